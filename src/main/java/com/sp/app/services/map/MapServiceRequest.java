package com.sp.app.services.map;

import java.io.UnsupportedEncodingException;

import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gis.map.MapState;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.services.ServiceRequest;

/**
 * A request to the gis-broker (AppSettings.getGisBrokerUrl()), always a GET:
 * <ul>
 * <li>15, address of a point: "?sid=15&amp;lat=&lt;lat&gt;&amp;lng=&lt;lng&gt;", reply "ok -- &lt;address text&gt;";</li>
 * <li>16, point of an address: "?sid=16&amp;addr=&lt;UTF-8, percent-encoded&gt;", reply "ok -- &lt;lat&gt;:&lt;lng&gt;";</li>
 * <li>14, map image: "?sid=14&amp;lat=&lt;lat&gt;&amp;lng=&lt;lng&gt;&amp;z=&lt;0..15&gt;&amp;w=&lt;px&gt;&amp;h=&lt;px&gt;&amp;o=&lt;0|1&gt;", reply
 * the PNG of w x h pixels centred on the point, spherical Web Mercator at zoom z on 256-pixel tiles.</li>
 * </ul>
 * As in the fm-server framing, a text reply starting with "ok" loses its first 6 characters and
 * the rest is dispatched as the Object result; any other reply (or a failed send, as "err") is
 * dispatched as the String error with code -1. A map image is dispatched as this request (see
 * getData/getState).
 */
public final class MapServiceRequest implements ServiceRequest {

   private final ServiceListener listener;
   private final byte type;
   private final StringBuffer query = new StringBuffer();
   private MapState state = null;
   private byte[] data = null;

   /**
    * Type 15: reverse geocode of the point.
    */
   public MapServiceRequest(ServiceListener listener, byte type, GeoPoint point) {
      this.listener = listener;
      this.type = type;
      query.append("?sid=").append(type);
      query.append("&lat=").append(point.getLatitude());
      query.append("&lng=").append(point.getLongitude());
   }

   /**
    * Type 16: geocode of the address text.
    */
   public MapServiceRequest(ServiceListener listener, byte type, String address) {
      this.listener = listener;
      this.type = type;
      query.append("?sid=").append(type);
      query.append("&addr=").append(encode(address));
   }

   /**
    * Type 14: the map image of the given state (a snapshot, kept for the reply).
    */
   public MapServiceRequest(ServiceListener listener, MapState state) {
      this.listener = listener;
      this.type = 14;
      this.state = state;
      query.append("?sid=14");
      query.append("&lat=").append(state.getCenter().getLatitude());
      query.append("&lng=").append(state.getCenter().getLongitude());
      query.append("&z=").append(state.getZoom());
      query.append("&w=").append(state.getWidth());
      query.append("&h=").append(state.getHeight());
      query.append("&o=").append(state.getOption());
   }

   public String getUrl() {
      return listener.getApp().getGisBrokerUrl() + query.toString();
   }

   public byte[] getBody() {
      return null;
   }

   /**
    * The PNG bytes of a map image reply.
    */
   public byte[] getData() {
      return data;
   }

   /**
    * The map state a map image was asked for.
    */
   public MapState getState() {
      return state;
   }

   public void onResponse(byte[] response) {
      try {
         if (response == null) {
            listener.dispatch(type, (byte) -1, "err");
            return;
         }
         // A PNG starts with 0x89 'P' 'N' 'G'.
         if (type == 14 && response.length > 3 && response[0] == (byte) 0x89 && response[1] == 'P'
               && response[2] == 'N' && response[3] == 'G') {
            data = response;
            listener.dispatch(type, type, (Object) this);
            return;
         }
         String message = new String(response, "UTF-8");
         if (type != 14 && message.toLowerCase().startsWith("ok")) {
            String text = "";
            if (message.length() > 6) {
               text = message.substring(6);
            }
            listener.dispatch(type, type, (Object) text);
         } else {
            listener.dispatch(type, (byte) -1, message);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Percent-encodes the UTF-8 bytes of the text except letters, digits and "-_.~"; e.g.
    * "Riga, Main 1" gives "Riga%2C%20Main%201".
    */
   private static String encode(String text) {
      byte[] bytes;
      try {
         bytes = text.getBytes("UTF-8");
      } catch (UnsupportedEncodingException ex) {
         bytes = text.getBytes();
      }
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
         int b = bytes[i] & 0xff;
         if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-'
               || b == '_' || b == '.' || b == '~') {
            sb.append((char) b);
         } else {
            sb.append('%');
            sb.append("0123456789ABCDEF".charAt(b >> 4));
            sb.append("0123456789ABCDEF".charAt(b & 15));
         }
      }
      return sb.toString();
   }
}
