/*
 * Paints four overlay layers on the map and keeps a cursor into each one. The layers are friend
 * tags from MainMenu.pendingList, tracked tags from MainMenu.geoTags, items from
 * MainMenu.selectedFriends and points from MainMenu.pendingRequests. paintLayers draws the layers
 * in a per-layer order so that the active layer lands on top. The drawing goes through drawMarker,
 * which centres the icon and, for the active entry only, adds a shadow and a label. The cursors
 * are plain ints into those shared static vectors, so callers must keep them in range or set them
 * to -1 for none. Item navigation sends event 18 to MainMenu.gisForm to recentre the map on the
 * chosen item.
 */
package com.sp.app.forms.gis;

import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Contact;
import com.sp.app.sobjects.ContactIcons;
import com.sp.app.sobjects.Message;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gis.items.MapLabel;
import lib.com.sp.common.gis.map.MapProjection;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.draw.Point;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.PhoneUtils;

public final class MapOverlayPainter implements ContactIcons {

    /**
     * Cursor into MainMenu.pendingRequests. The only point painted is the one at this index, and
     * -1 (or an empty list) paints nothing.
     */
    private int poiIndex = 0;

    public final int getPoiIndex() {
        return this.poiIndex;
    }

    public final void setPoiIndex(int index) {
        this.poiIndex = index;
    }

    public MapOverlayPainter(Theme th) {
        theme = th;
    }

    //Layer codes: 0 items, 1 tracked tags, 2 friend tags
    public final void toggleLayer(byte layer) {

        if (layer == 2) {
            friendsVisible = !friendsVisible;
        } else if (layer == 1) {
            trackedVisible = !trackedVisible;
        } else {
            itemsVisible = !itemsVisible;
        }
    }

    /**
     * Codes other than 0, 1 and 2 report true, so asking about the points layer here does not
     * reflect pointsVisible.
     */
    public final boolean isLayerVisible(byte layer) {

        if (layer == 2) {
            return friendsVisible;
        } else if (layer == 1) {
            return trackedVisible;
        } else if (layer == 0) {
            return itemsVisible;
        } else {
            return true;
        }
    }

    public final void setShowLabels(boolean b) {
        showLabels = b;
    }

    public final void setCompactLabels(boolean newValue) {
        compactLabels = newValue;
    }

    /**
     * The layer argument is not read, and only the items cursor moves. A cursor of -1 (after
     * resetSelection) makes this a no-op rather than selecting the first item.
     */
    public final void selectNextOnLayer(byte layer) {

        //When repositioning items, an item cursor index is used
        if (itemIndex > -1) {
            advanceItemIndex();
        } else {
            return;
        }

        //Skip hidden items while any item is visible
        if ((!((Contact) MainMenu.selectedFriends.elementAt(itemIndex)).isVisible()) && hasActiveItems((byte) 0)) {
            selectNextOnLayer(layer);
            return;
        }

        GeoFix fix = ((Contact) MainMenu.selectedFriends.elementAt(itemIndex)).getLocation();

        //18: reposition the map
        MainMenu.gisForm.onEvent(18, fix.toPoint());
    }

    /** An empty fix (point null) when the layer has no current entry. */
    public final GeoFix getFix(byte layer) {GeoFix f = getLocationOnLayer(layer); return f != null ? f : new GeoFix();}

    /**
     * Layer 2 reads pendingList, layer 1 reads geoTags, and any other code reads selectedFriends.
     * An index of -1 or one past the end of its list yields null instead of throwing.
     */
    public final GeoFix getLocationOnLayer(byte layer) {

        if (layer == 2) {
            if ((friendIndex > -1 && friendIndex < MainMenu.pendingList.size())) {
                return ((Message) MainMenu.pendingList.elementAt(friendIndex)).getLocation();
            }
            return null;
        } else if (layer == 1) {
            if ((trackedIndex > -1 && trackedIndex < MainMenu.geoTags.size())) {
                return ((Message) MainMenu.geoTags.elementAt(trackedIndex)).getLocation();
            }
            return null;
        } else {
            if ((this.itemIndex > -1 && this.itemIndex < MainMenu.selectedFriends.size())) {
                return ((Contact) MainMenu.selectedFriends.elementAt(this.itemIndex)).getLocation();
            }
            return null;
        }

    }
    private boolean compactLabels = false;
    private boolean showLabels = true;
    private boolean trackedVisible = true;
    private boolean itemsVisible = true;
    private boolean friendsVisible = true;
    private boolean pointsVisible = true;
    private Theme theme = null;
    private int itemIndex = 0;

    /**
     * Sets the friend, tracked and item cursors to -1 (none), which stops their highlight.
     * poiIndex is left unchanged.
     */
    public final void resetSelection() {
        this.trackedIndex = -1;
        this.friendIndex = -1;
        this.itemIndex = -1;
    }

    /**
     * Unlike selectNextOnLayer, there is no -1 guard here. From -1 with several items,
     * retreatItemIndex wraps to the last item. For example, with 4 items the cursor becomes 3.
     */
    public final void selectPreviousOnLayer(byte layer) {
        retreatItemIndex();

        // Same skip-hidden recursion as the forward direction. It terminates only because at least
        // one item is visible when hasActiveItems(0) is true.
        if ((!((Contact) MainMenu.selectedFriends.elementAt(itemIndex)).isVisible()) && hasActiveItems((byte) 0)) {
            selectPreviousOnLayer(layer);
            return;
        }

        GeoFix fix = ((Contact) MainMenu.selectedFriends.elementAt(itemIndex)).getLocation();

        //18: reposition the map
        MainMenu.gisForm.onEvent(18, fix.toPoint());
    }

    public final boolean isItemSelected() {
        // Expects itemIndex to point into selectedFriends, or -1 (resetSelection: none). The item
        // must be both visible and pinned to count.
        if (this.itemsVisible && this.itemIndex > -1 && hasActiveItems((byte) 0)) {
            return ((Contact) MainMenu.selectedFriends.elementAt(itemIndex)).isVisible() && ((Contact) MainMenu.selectedFriends.elementAt(itemIndex)).isTracked();
        } else {
            return false;
        }
    }

    /**
     * The tag layers need more than one selected tag, so that selected flags [T,F,T] return true
     * at i=2. The items layer needs just one visible item. Each loop returns as soon as its
     * threshold is reached.
     */
    private static boolean hasActiveItems(byte layer) {

        int activeCount = 0;

        if (layer == 2) {
            Message friendTag;
            for (int i = 0; i < MainMenu.pendingList.size(); i++) {
                friendTag = (Message) MainMenu.pendingList.elementAt(i);
                if (friendTag.isSelected()) {
                    activeCount++;
                }
                if (activeCount > 1) {
                    return true;
                }
            }
        } else if (layer == 1) {
            Message geoTag;
            for (int i = 0; i < MainMenu.geoTags.size(); i++) {
                geoTag = (Message) MainMenu.geoTags.elementAt(i);
                if (geoTag.isSelected()) {
                    activeCount++;
                }
                if (activeCount > 1) {
                    return true;
                }
            }
        } else {
            Contact item;
            for (int i = 0; i < MainMenu.selectedFriends.size(); i++) {
                item = (Contact) MainMenu.selectedFriends.elementAt(i);
                if (item.isVisible()) {
                    activeCount++;
                }
                if (activeCount > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    //This method moves the cursor index forwards through the selected items
    private void advanceItemIndex() {
        // Wraps to the first item past the end. For example, with 4 items, cursor 3 becomes 0, and
        // a single-item list always stays at 0.
        if (MainMenu.selectedFriends.size() == 1 || itemIndex >= (MainMenu.selectedFriends.size() - 1)) {
            itemIndex = 0;
        } else {
            itemIndex++;
        }
    }

    //This method moves the cursor index backwards through the selected items
    private void retreatItemIndex() {
        // Wraps backwards, so with 4 items, cursor 0 becomes 3.
        if (MainMenu.selectedFriends.size() == 1) {
            itemIndex = 0;
        } else {
            if (itemIndex > 0) {
                itemIndex--;
            } else {
                itemIndex = MainMenu.selectedFriends.size() - 1;
            }

        }
    }

    //The active layer is painted last, with its current entry highlighted
    public final void paintLayers(Graphics g, byte layer) {
        // Layer codes follow toggleLayer, and any other code makes points the active layer. Only
        // the active layer's current entry is drawn with active=true, giving it a shadow and a
        // label.
        try {

            if (layer == 2) {

                if (pointsVisible) {
                    paintPoints(g, false);
                }

                if (itemsVisible) {
                    paintItems(g, false);
                }

                if (trackedVisible) {
                    paintTracked(g, false);
                }

                if (friendsVisible) {
                    paintFriends(g, true);
                }

            } else if (layer == 1) {

                if (friendsVisible) {
                    paintFriends(g, false);
                }
                if (pointsVisible) {
                    paintPoints(g, false);
                }
                if (itemsVisible) {
                    paintItems(g, false);
                }

                if (trackedVisible) {
                    paintTracked(g, true);
                }

            } else if (layer == 0) {

                if (friendsVisible) {
                    paintFriends(g, false);
                }

                if (trackedVisible) {
                    paintTracked(g, false);
                }

                if (pointsVisible) {
                    paintPoints(g, false);
                }
                if (itemsVisible) {
                    paintItems(g, true);
                }
            } else {
                if (friendsVisible) {
                    paintFriends(g, false);
                }
                if (trackedVisible) {
                    paintTracked(g, false);
                }
                if (itemsVisible) {
                    paintItems(g, false);
                }
                if (pointsVisible) {
                    paintPoints(g, true);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean getPointsVisible() {
        return pointsVisible;
    }

    public final void setPointsVisible(boolean b) {
        pointsVisible = b;
    }

    /**
     * Steps backwards and wraps to the last request. On an empty list the cursor becomes -1, which
     * getTarget and paintPoints treat as no point.
     */
    public final void previousPoint() {
        if (poiIndex > 0) {
            poiIndex--;
        } else {
            poiIndex = MainMenu.pendingRequests.size() - 1;
        }
    }

    /**
     * Steps forward and wraps to 0 after the last request. For example, with 5 requests, 4 becomes
     * 0.
     */
    public final void nextPoint() {
        if (poiIndex < MainMenu.pendingRequests.size() - 1) {
            poiIndex++;
        } else {
            poiIndex = 0;
        }
    }

    /**
     * Does no bounds check, so poiIndex must be within pendingRequests. getTarget is the guarded
     * variant.
     */
    public final Contact getCurrentPoint() {
        return (Contact) MainMenu.pendingRequests.elementAt(poiIndex);
    }

    /**
     * The current point, or an entry with an empty fix (point null) when there is none.
     */
    public final Contact getTarget() {
        if (poiIndex > -1 && poiIndex < MainMenu.pendingRequests.size()) {
            return getCurrentPoint();
        }
        Contact none = new Contact();
        none.setLocation(new GeoFix());
        return none;
    }

    private void paintPoints(Graphics g, boolean active) {
        // Paints only the point under poiIndex, not the whole pendingRequests list.
        if (MainMenu.pendingRequests.size() > 0 && poiIndex > -1) {
            Contact item = (Contact) MainMenu.pendingRequests.elementAt(poiIndex);
            if (item.isVisible()) {
                paintPoint(g, item, active);
            }
        }

    }

    private void paintItems(Graphics g, boolean active) {
        if (MainMenu.selectedFriends.size() > 0) {

            Contact item;
            // Visible non-current items are drawn first as inactive. The current item is drawn
            // afterwards, so its marker and label sit on top of the others.
            for (int i = 0; i < MainMenu.selectedFriends.size(); i++) {
                item = (Contact) MainMenu.selectedFriends.elementAt(i);

                if (item.isVisible() && i != itemIndex) {
                    paintItem(g, item, false);
                }
            }
            if (itemIndex > -1) {

                item = (Contact) MainMenu.selectedFriends.elementAt(itemIndex);
                if (item.isVisible()) {
                    paintItem(g, item, active);
                }
            }

        }
    }

    /**
     * Cursors into geoTags and pendingList. They start at 0, and -1 means no current entry.
     */
    private int trackedIndex = 0;
    private int friendIndex = 0;

    public final void setFriendIndex(int i) {
        this.friendIndex = i;
    }

    public final void setTrackedIndex(int i) {
        this.trackedIndex = i;
    }

    public final void setItemIndex(int i) {
        this.itemIndex = i;
        // Selecting an item locks the map on it again.
        this.locked = true;
    }

    /**
     * While locked, the map keeps the current item of the items layer in view (GisMapForm.tick);
     * Clear unlocks it.
     */
    private boolean locked = true;

    /**
     * Only the stored flag changes. isLocked still needs a selected, visible, tracked item to
     * report true.
     */
    public final void setLocked(boolean b) {
        this.locked = b;
    }

    public final boolean isLocked() {
        // The flag alone is not enough, because an unlocked-looking state results whenever
        // isItemSelected is false.
        return locked && isItemSelected();
    }

    /**
     * Tracked tags get the short label (name and source). Friend tags use paintFriendMarker with
     * the fuller detail.
     */
    private void paintTracked(Graphics g, boolean active) {
        if (MainMenu.geoTags.size() > 0) {
            Message geoTag;
            // Selected tags other than the current one are painted inactive. The current tag is
            // painted last so that it overlaps them.
            for (int i = 0; i < MainMenu.geoTags.size(); i++) {
                geoTag = (Message) MainMenu.geoTags.elementAt(i);
                if (geoTag.isSelected() && i != trackedIndex) {
                    paintTrackedLabel(g, geoTag, false);
                }
            }


            if (trackedIndex > -1) {
                geoTag = (Message) MainMenu.geoTags.elementAt(trackedIndex);
                if (geoTag.isSelected()) {
                    paintTrackedLabel(g, geoTag, active);
                }
            }

        }
    }

    private void paintFriends(Graphics g, boolean active) {
        if (MainMenu.pendingList.size() > 0) {
            Message friendTag;
            // Same two-pass order as paintTracked: the other selected tags first, then the current
            // friend tag on top.
            for (int i = 0; i < MainMenu.pendingList.size(); i++) {
                friendTag = (Message) MainMenu.pendingList.elementAt(i);
                if (friendTag.isSelected() && i != friendIndex) {
                    paintFriendMarker(g, friendTag, false);
                }
            }


            if (friendIndex > -1) {
                friendTag = (Message) MainMenu.pendingList.elementAt(friendIndex);
                if (friendTag.isSelected()) {

                    paintFriendMarker(g, friendTag, active);
                }
            }

        }
    }

    private void paintFriendMarker(Graphics g, Message geoTag, boolean active) {
        try {
            // Tags without a location, or whose point GisMapForm.isItemVisible rejects, are
            // skipped without building a label.
            if (geoTag.getLocation() != null && GisMapForm.isItemVisible(geoTag.getLocation().toPoint())) {
                GeoFix fix = geoTag.getLocation();
                MapLabel label = new MapLabel("     " + geoTag.getTitle());
                // Provider strings starting with "NaN" or "-mz:" are kept off the label. Source
                // strings are filtered case-insensitively on a "nan" prefix.
                if (fix.getProvider() != null && !fix.getProvider().startsWith("NaN") && !fix.getProvider().startsWith("-mz:")) {
                    label.addLine(fix.getProvider());
                }
                if (fix.getSource() != null && !fix.getSource().toLowerCase().startsWith("nan")) {
                    label.addLine(fix.getSource());
                }
                Image icon = geoTag.getIcon();
                // A tag counts as SOS either by type or by a title starting with "SOS". It then
                // gets the SOS icon plus detail, speed, whole-metre altitude (truncated by the int
                // cast) and time lines.
                if (geoTag.getType() == Message.TYPE_SOS || geoTag.getTitle().startsWith("SOS")) {
                    icon = Message.iconFor(Message.TYPE_SOS);
                    //Fill in the sos detail
                    label.addLine(geoTag.getDetail());
                    label.addLine(PhoneUtils.formatDecimal(geoTag.getLocation().getSpeed()) + "km/h " + (int) geoTag.getLocation().getAltitude() + "m ");
                    label.addLine(PhoneUtils.formatTime(geoTag.getLocation().getTime()));
                } else if (geoTag.getType() == Message.TYPE_FIND_ME || geoTag.getTitle().startsWith("Find Me")) {
                    icon = Message.iconFor(Message.TYPE_FIND_ME);

                    //Fill in the findme detail
                    label.addLine(geoTag.getDetail());
                    label.addLine(PhoneUtils.formatDecimal(geoTag.getLocation().getSpeed()) + "km/h " + (int) geoTag.getLocation().getAltitude() + "m ");
                    label.addLine(PhoneUtils.formatTime(geoTag.getLocation().getTime()));

                }
                drawMarker(g, fix, icon, label, active);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void paintTrackedLabel(Graphics g, Message geoTag, boolean active) {
        try {
            if (geoTag.getLocation() != null && GisMapForm.isItemVisible(geoTag.getLocation().toPoint())) {
                GeoFix fix = geoTag.getLocation();
                // The label holds only the title and, when it is usable, the fix source.
                MapLabel label = new MapLabel("     " + geoTag.getTitle());
                if (fix.getSource() != null && !fix.getSource().toLowerCase().startsWith("nan")) {
                    label.addLine(fix.getSource());
                }
                drawMarker(g, fix, geoTag.getIcon(), label, active);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void paintPoint(Graphics g, Contact point, boolean active) {
        try {
            if (point.getLocation() != null && GisMapForm.isItemVisible(point.getLocation().toPoint())) {

                GeoFix fix = point.getLocation();
                // The heading shows the cursor 1-based against the list size. For example,
                // poiIndex 0 with 5 requests gives "1 of 5".
                MapLabel label = new MapLabel("     " + (poiIndex + 1) + " of " + MainMenu.pendingRequests.size());

                label.addLine(PhoneUtils.formatTime(point.getLocation().getTime()));
                label.addLine(point.getTitle());

                label.addLine((PhoneUtils.formatDecimal(point.getLocation().getSpeed()) + "km/h ") + (int) point.getLocation().getAltitude() + "m ");
                if (fix.getSource() != null && !fix.getSource().toLowerCase().startsWith("nan")) {
                    label.addLine(fix.getSource());
                }

                // The icon is chosen by the point's icon index into ContactIcons.ICONS. An index
                // outside that array throws and is caught below, so the point is not drawn.
                drawMarker(g, fix, ContactIcons.ICONS[point.getIconIndex()], label, active);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Preset coordinates used when no real fix is known
    private static boolean isDefaultLocation(GeoFix fix) {
        // Uses exact double equality against five fixed latitude/longitude pairs, so a fix must
        // carry exactly these values to match.
        double lat = fix.getLatitude();
        double lon = fix.getLongitude();

        if (lat == 31.7857 && lon == 35.2007) {
            return true;
        }
        if (lat == 54.6869175 && lon == 25.2849181) {
            return true;
        }
        if (lat == 42.6985429 && lon == 23.317247) {
            return true;
        }
        if (lat == 56.9465378 && lon == 24.1048495) {
            return true;
        }
        if (lat == 48.56024979174329 && lon == 7.7783203125) {
            return true;
        }
        return false;
    }

    private void paintItem(Graphics g, Contact item, boolean active) {
        try {
            if (item.getLocation() != null && GisMapForm.isItemVisible(item.getLocation().toPoint())) {
                GeoFix fix = item.getLocation();
                // The label heading is a single space, and the time, title and subtitle follow as
                // lines.
                MapLabel label = new MapLabel(" ");
                label.addLine(PhoneUtils.formatTime(item.getLocation().getTime()));
                label.addLine(item.getTitle());
                label.addLine(item.getSubtitle());

                label.addLine((PhoneUtils.formatDecimal(item.getLocation().getSpeed()) + "km/h ") + (int) item.getLocation().getAltitude() + "m ");
                // Flags fixes that sit exactly on one of the preset coordinates with an extra
                // label line.
                if (isDefaultLocation(fix)) {
                    label.addLine("Default location");
                }
                if (fix.getSource() != null && !fix.getSource().toLowerCase().startsWith("nan")) {
                    label.addLine(fix.getSource());
                }
                drawMarker(g, fix, ContactIcons.ICONS[item.getIconIndex()], label, active);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawMarker(Graphics g, GeoFix fix, Image icon, MapLabel label, boolean active) {
        try {

            Point pos = null;
            // Draws only when the projected position has 0 <= x <= screenWidth and 0 <= y <=
            // screenHeight and an icon exists. An off-screen fix or missing icon draws nothing.
            if (fix != null && fix.toPoint() != null && GisMapForm.isItemVisible(fix.toPoint()) && (pos = MapProjection.toScreen(fix.toPoint())) != null && (pos.getX() > (-1) && pos.getX() < BaseCanvas.screenWidth + 1) && (pos.getY() > (-1) && pos.getY() < BaseCanvas.screenHeight + 1) && icon != null) {
                int w = icon.getWidth();
                int h = icon.getHeight();
                // Centres the icon on the projected point. For example, a 16x16 icon at (100,50)
                // is drawn from (92,42).
                int x = pos.getX() - (icon.getWidth() / 2);
                int y = pos.getY() - (icon.getHeight() / 2);

                if (active) {
                    //draw a shadow under the active marker
                    int sh = (int) (h * 0.4);
                    g.setColor(theme.getShadowColor());
                    g.fillArc(x - 1, (y + h) - sh, w + 1, sh, 0, 360);
                }

                g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);

                // Labels appear only for the active marker, and only while showLabels is on.
                if (active && label != null && showLabels) {

                    // Centres the label horizontally over the icon and places it 7 pixels above
                    // the icon's top edge.
                    int lx = x - (label.getWidth() / 2) + (w / 2);
                    int ly = y - label.getHeight() - 7;

                    if (!compactLabels) {
                        label.setStyle(theme.getLabelStyle());

                        int tipX = pos.getX();
                        int tipY = pos.getY() - (icon.getHeight() / 2);

                        g.setColor(theme.getPointerColor());
                        // When the label would start above the screen top, it moves 7 pixels below
                        // the icon. The 20-pixel-wide pointer then points up from the icon's
                        // bottom edge instead of down onto its top edge.
                        if (ly < 0) {
                            ly = y + h + 7;
                            tipX = pos.getX();
                            tipY = pos.getY() + (icon.getHeight() / 2);
                            g.fillTriangle(tipX, tipY, tipX - 10, tipY + 10, tipX + 10, tipY + 10);
                        } else {
                            g.fillTriangle(tipX, tipY, tipX - 10, tipY - 10, tipX + 10, tipY - 10);
                        }
                    } else {
                        // Compact labels ignore the marker position and sit at (5,5) with no
                        // pointer triangle.
                        lx = ly = 5;
                        label.setStyle(theme.getCompactLabelStyle());
                    }

                    label.setBordered(true);
                    // The label is highlighted for any fix whose mode is not 0.
                    label.setHighlighted(fix.getMode() != 0);
                    label.setPosition(new Point(lx, ly));
                    label.paint(g);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
