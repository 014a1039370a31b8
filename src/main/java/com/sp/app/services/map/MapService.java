package com.sp.app.services.map;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gis.map.MapState;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.services.ServiceListener;

/**
 * Loads a map image for a listener (the map form), whose dispatch receives the reply.
 */
public final class MapService {

   private final ServiceListener listener;

   public MapService(ServiceListener listener) {
      this.listener = listener;
   }

   /**
    * Asks for the map image centred on the item when it is a GeoPoint, otherwise on the map's
    * centre, at the map's zoom and screen size.
    */
   public void load(Object item) {
      MapState s = new MapState(MapState.getInstance());
      if (item instanceof GeoPoint) {
         s.setCenter((GeoPoint) item);
      }
      if (s.getCenter() != null) {
         ServiceDispatcher.enqueue(new MapServiceRequest(listener, s));
      }
   }
}
