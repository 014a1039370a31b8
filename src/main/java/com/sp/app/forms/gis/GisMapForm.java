/*
 * Full-screen map canvas that draws a background map from a shared MapView, a toolbar of status
 * slot icons, an optional Tracker and the layer items of the current viewMode, and turns keys,
 * pointer taps, soft-menu buttons and numeric events into changes of zoom, icon set, mode and map
 * position. Painting is gated by needsRedraw: refresh, redraw, showNotify and several events set
 * it, and paint clears it before redrawing map, toolbar, tracker, layers and crosshair, while the
 * soft menu, title bar and progress box are painted on every call. Zoom level and icon set are
 * read from app at construction and written back through app.setMapView before each
 * mapView.moveTo. While the progress box is visible, buttons are ignored and keys are ignored
 * except 0, which hides it. The MapView lives in a static field, so the static helpers act on the
 * view of the most recently constructed form.
 */
package com.sp.app.forms.gis;

import com.sp.app.AppSettings;
import com.sp.app.forms.bookmarks.BookmarkEditForm;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.services.map.MapService;
import com.sp.app.sobjects.ContactIcons;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.frame.StatusBar;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gis.items.GeoPoint;
import lib.com.sp.common.gis.items.Tracker;
import lib.com.sp.common.gis.map.MapView;
import lib.com.sp.common.gis.map.ZoomLevels;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.services.ServiceListener;

/**
 * Map canvas showing the map view, the toolbar and the soft menu.
 */
public final class GisMapForm extends BaseCanvas implements ButtonListener,
        FormContainer, ServiceListener {

    /**
     * Built with this form; event 55 hands its item to this service's load.
     */
    MapService mapService = new MapService(this);

    // Frame slots
    // first slot always in use
    public static byte mapSlot = 0;
    /**
     * Slot indexes are multiplied by the toolbar icon width in drawToolbar to get x offsets; with
     * a 20-pixel slot image the width is 18, so the fourth slot starts at x = 20 + 18 * 4 = 92.
     */
    public static byte secondSlot = 1;
    public static byte fourthSlot = 4;
    public static byte fifthSlot = 5;
    /**
     * drawToolbar compares leftIcon and leftState with noSlot (-1): only values above it draw an
     * icon.
     */
    public static byte noSlot = -1;
    public static byte homeSlot = 0;
    /**
     * These three are copied from a StatusBar by loadFrameSlots; rightState starts at homeSlot
     * (0), which is not 1, so the first slot is slashed until a StatusBar supplies 1.
     */
    byte leftIcon = 0;
    byte rightState = homeSlot;
    byte leftState = noSlot;
    /**
     * Indexed by viewMode, so setModeImage must be called for every mode in 0..3 before the
     * toolbar draws that mode.
     */
    public static Image modeImages[] = new Image[4];

    /**
     * There is no bounds check, so a mode outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    public static void setModeImage(Image im, byte mode) {
        GisMapForm.modeImages[mode] = im;
    }

    /**
     * Set by event, key and refresh handlers and cleared by paint; volatile, so a write from
     * another thread is seen by the next paint call.
     */
    protected volatile boolean needsRedraw = true;
    private boolean showCrosshair = true;
    private boolean labelsShown = true;
    /**
     * Mode 0..3 selects which fix and layer mapSelector uses and which modeImages entry is drawn;
     * in mode 3 the selector's target is used when one exists.
     */
    private byte viewMode = 3;
    /**
     * Non-null only while tracking; the track and clear buttons set it back to null when they stop
     * it.
     */
    private Tracker tracker = null;
    private ButtonBar softMenu = null;
    /**
     * Static, so isLoading, isMapReady and sizeChanged see the view of the last form built.
     */
    private static MapView mapView = null;

    // Main Menu
    private ButtonEvent layersMenuButton = new ButtonEvent(texts.get(254));
    private ButtonEvent peopleModeButton = new ButtonEvent(texts.get(255));
    private ButtonEvent placesModeButton = new ButtonEvent(texts.get(256));
    private ButtonEvent messagesModeButton = new ButtonEvent(texts.get(257));
    private ButtonEvent targetModeButton = new ButtonEvent(texts.get(258));
    private ButtonEvent locateButton = new ButtonEvent(texts.get(151));
    private ButtonEvent zoomMenuButton = new ButtonEvent(texts.get(152));
    private ButtonEvent sizeMenuButton = new ButtonEvent(texts.get(154));
    private ButtonEvent viewSelectButton = new ButtonEvent(texts.get(155));
    private ButtonEvent trackButton = new ButtonEvent(texts.get(156));
    private ButtonEvent geoTagButton = new ButtonEvent(texts.get(130));
    private ButtonEvent detailsButton = new ButtonEvent(texts.get(162));
    private ButtonEvent aboutButton = new ButtonEvent("About");
    private ButtonEvent smallIconButton = new ButtonEvent(texts.get(235));
    private ButtonEvent largeIconButton = new ButtonEvent(texts.get(236));
    private ButtonEvent listButton = new ButtonEvent(texts.get(268));

    // Zoom Sub-Menu
    private ButtonEvent zoomLevel1Button = new ButtonEvent("-1- " + texts.get(230));
    /**
     * The fifteen zoom entries are added in level order, so the sub-menu index of level n is n -
     * 1.
     */
    private ButtonEvent zoomLevel2Button = new ButtonEvent("-2- " + texts.get(230));
    private ButtonEvent zoomLevel3Button = new ButtonEvent("-3- " + texts.get(230));
    private ButtonEvent zoomLevel4Button = new ButtonEvent("-4- " + texts.get(231));
    private ButtonEvent zoomLevel5Button = new ButtonEvent("-5- " + texts.get(231));
    private ButtonEvent zoomLevel6Button = new ButtonEvent("-6- " + texts.get(231));
    private ButtonEvent zoomLevel7Button = new ButtonEvent("-7- " + texts.get(232));
    private ButtonEvent zoomLevel8Button = new ButtonEvent("-8- " + texts.get(232));
    private ButtonEvent zoomLevel9Button = new ButtonEvent("-9- " + texts.get(232));
    private ButtonEvent zoomLevel10Button = new ButtonEvent("-10- " + texts.get(232));
    private ButtonEvent zoomLevel11Button = new ButtonEvent("-11- " + texts.get(233));
    private ButtonEvent zoomLevel12Button = new ButtonEvent("-12- " + texts.get(233));
    private ButtonEvent zoomLevel13Button = new ButtonEvent("-13- " + texts.get(233));
    private ButtonEvent zoomLevel14Button = new ButtonEvent("-14- " + texts.get(233));
    private ButtonEvent zoomLevel15Button = new ButtonEvent("-15- " + texts.get(233));

    private ButtonEvent clearButton = new ButtonEvent(texts.get(260));
    private ButtonEvent helpButton = new ButtonEvent(texts.get(84));

    /**
     * Receives forwarded events 14, 19, 25 and 41, and is shown again by showParentForm.
     */
    FormContainer parentForm = null;

    /**
     * Stays 0 only until the constructor reads app.getMapZoom(); zoomIn and zoomOut clamp it to
     * the ZoomLevels bounds.
     */
    byte zoomLevel = 0;
    /**
     * 0 for the small icon button and 1 for the large one.
     */
    byte iconSet = 0;
    /**
     * Counts tick calls between recentring checks; pressing 6 resets it.
     */
    int frameCounter = 0;
    public PlaceListForm listForm = new PlaceListForm(this, texts.get(268));

    public static boolean isMapReady() {
        // Delegates to the shared static mapView.
        return mapView.isReady();
    }

    /**
     * A map image request is out.
     */
    public static boolean isLoading() {
        // Returns false when no view has been built yet.
        return mapView != null && !mapView.isIdle();
    }

    /**
     * Same effect as loadFrameSlots.
     */
    public final void setStatus(StatusBar frameSlots) {loadFrameSlots(frameSlots);}

    /**
     * The values reach the screen only on the next full redraw, since drawToolbar runs only while
     * needsRedraw is set and this method does not set it.
     */
    public final void loadFrameSlots(StatusBar frameSlots) {
        leftIcon = frameSlots.getLeftIcon();
        rightState = frameSlots.getRightState();
        leftState = frameSlots.getLeftState();
    }

    public final void showNotify() {
        // Forces a full redraw whenever the canvas becomes visible again, for example after an
        // alert or edit form is dismissed.
        super.showNotify();
        needsRedraw = true;
    }

    public static boolean isItemVisible(GeoPoint p) {
        // Delegates to the static MapView check.
        return MapView.isVisible(p);
    }

    /**
     * Recenters on the item of the main mode every few ticks and repaints.
     */
    public final void tick() {

        // Recentring only happens in mode 0 with a fix present, the selector locked and the mode's
        // layer visible.
        if (MainMenu.mapSelector.getFix(viewMode) != null) {

            if (viewMode == 0 && MainMenu.mapSelector.isLocked()
                    && MainMenu.mapSelector.isLayerVisible(viewMode)) {
                // only recenter every few ticks
                if (frameCounter++ > 12) {
                    // The post-increment compares the old value, so the counter passes 0 through
                    // 12 and the check fires on the fourteenth qualifying tick, when the old value
                    // is 13.
                    frameCounter = 0;
                    GeoPoint p = MainMenu.mapSelector.getFix(viewMode).getPoint();
                    if (p != null) {
                      // centerOn only runs when MapView.needsCentering reports true for the point.
                      if(MapView.needsCentering(p)){
                            centerOn(p);
                          }
                    }
                }
            }
        }
        // needsRedraw is not set here, so unless something else set it only the soft menu, title
        // bar and progress box are redrawn.
        this.repaint();
    }

    /**
     * Creates a new GISmapForm with the given form as its parent
     */
    public GisMapForm(FormContainer parent) {
        super();
        this.parentForm = parent;
        // ZoomLevels.init() runs next, before any code reads the zoom bounds used by zoomIn and
        // zoomOut.
        this.setFullScreenMode(true);

        // init zoom levels
        ZoomLevels.init();

        // The stored zoom and icon set seed the menus' selection and every later moveTo.
        this.zoomLevel = app.getMapZoom();
        this.iconSet = app.getMapIconSet();

        // Replaces the static view, so the static helpers now follow this form.
        mapView = new MapView(this, app);
        softMenu = new ButtonBar();
        buildMenus();
    }

    private void buildMenus() {

        // The guard fills the menus only once, so calling buildMenus again does not add duplicate
        // buttons.
        if (softMenu.itemCount() == 0) {
            sizeMenuButton.addItem(this.smallIconButton);
            sizeMenuButton.addItem(this.largeIconButton);
            // Each parent button has this form as its listener, so presses on sub-menu entries
            // come back to onButtonPressed.
            sizeMenuButton.setListener(this);

            zoomMenuButton.addItem(this.zoomLevel1Button);
            zoomMenuButton.addItem(this.zoomLevel2Button);
            zoomMenuButton.addItem(this.zoomLevel3Button);
            zoomMenuButton.addItem(this.zoomLevel4Button);
            zoomMenuButton.addItem(this.zoomLevel5Button);
            zoomMenuButton.addItem(this.zoomLevel6Button);
            zoomMenuButton.addItem(this.zoomLevel7Button);
            zoomMenuButton.addItem(this.zoomLevel8Button);
            zoomMenuButton.addItem(this.zoomLevel9Button);
            zoomMenuButton.addItem(this.zoomLevel10Button);
            zoomMenuButton.addItem(this.zoomLevel11Button);
            zoomMenuButton.addItem(this.zoomLevel12Button);
            zoomMenuButton.addItem(this.zoomLevel13Button);
            zoomMenuButton.addItem(this.zoomLevel14Button);
            zoomMenuButton.addItem(this.zoomLevel15Button);
            zoomMenuButton.setListener(this);
            layersMenuButton.addItem(this.peopleModeButton);
            layersMenuButton.addItem(this.placesModeButton);
            layersMenuButton.addItem(this.messagesModeButton);
            layersMenuButton.addItem(this.targetModeButton);
            layersMenuButton.setListener(this);
            // The addButton order is the order of entries in the soft menu.
            softMenu.addButton(layersMenuButton);
            softMenu.addButton(viewSelectButton);
            softMenu.addButton(locateButton);
            softMenu.addButton(trackButton);
            softMenu.addButton(geoTagButton);
            softMenu.addButton(zoomMenuButton);

            softMenu.addButton(sizeMenuButton);
            softMenu.addButton(detailsButton);
            softMenu.addButton(listButton);
            softMenu.addButton(clearButton);

            softMenu.addButton(helpButton);
            softMenu.addButton(aboutButton);
            softMenu.setListener(this);
            softMenu.setVisible(true);
        }
    }

    public final void setParentForm(FormContainer parent) {
        this.parentForm = parent;
    }

    /**
     * Paints the toolbar, the tracker and all items of the current mode.
     */
    private void paintMapContent(Graphics g) {

        // The toolbar is drawn first and the layer items last, so items end up on top of the
        // tracker and heading marker.
        drawToolbar(g);

        if (this.tracker != null && this.tracker.isActive()) {

            GeoFix src = null;

            // Same source rule as the track button and event 54: the target's fix in mode 3 when a
            // target exists, otherwise the fix of the current mode.
            if (viewMode == 3
                    && MainMenu.mapSelector.getTarget() != null) {
                src = MainMenu.mapSelector.getTarget().getFix();
            } else {
                src = MainMenu.mapSelector.getFix(viewMode);
            }

            // The tracker is updated from the current map state on every full redraw before it
            // paints.
            this.tracker.update(app.getMapState(), src);
            this.tracker.paint(g, MainMenu.isTracking(), app.getMapState().getZoom());

        } else {
            // Without an active tracker only a heading marker is drawn, 8 pixels from the right
            // and top edges.
            Tracker.drawHeading(g, BaseCanvas.screenWidth - 8, 8, app.getMapState().getHeading(),
                    8, 8);
        }

        /*
         * Paint all the items of the current mode
         */
        MainMenu.mapSelector.paintLayers(g, this.viewMode);
    }

    public final void refresh() {
        // Same as redraw.
        this.needsRedraw = true;
        this.repaint();
    }

    /**
     * Paints the Canvas
     */
    protected final void paint(Graphics g) {
        // Any exception ends this paint early and is only printed, so the later parts of that
        // frame are skipped.
        try {
            if (this.needsRedraw) {

                // Light grey background under the map.
                g.setColor(0xe6e6e6);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // The flag is cleared before drawing, so a refresh requested while this frame is
                // being drawn leaves it set for the next paint; if drawing throws, it stays
                // cleared.
                this.needsRedraw = false;

                // Rebuild the background map image
                drawMap(g);

                // Draw the toolbar, the tracker and the items on the map
                paintMapContent(g);

                drawCrosshair(g);
            }

            if (this.softMenu != null) {
                this.softMenu.paint(g);
            }

            paintTitleBar(g);

            if (progress.isVisible()) {
                progress.paint(g);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void centerOn(GeoPoint pos) {
        // Saves the form's zoom and icon set in app before moving, so the view keeps the current
        // zoom.
        BaseCanvas.app.setMapView(zoomLevel, iconSet);
        mapView.moveTo(pos, zoomLevel, iconSet);
    }

    public final void showPlaces() {
        // No full redraw is requested, so the mode change appears on the next paint that has
        // needsRedraw set.
        viewMode = 1;
        this.repaint();
    }

    /**
     * Handles the events sent to this form.
     */
    public final void onEvent(int e, Object item) {

        // Event 54 carries a String; one starting with "err" shows an error alert, any other
        // becomes the source of the target's fix in mode 3 or of the current mode's fix, and
        // nothing happens when neither exists.
        if (e == 54) {
            String msg = (String) item;
            if (msg.startsWith("err")) {
                BaseCanvas.app.getDisplay().setCurrent(
                        new MessageAlert(this, MessageAlert.TYPE_ERROR,
                        (texts.get(
                        162)
                        + " "
                        + texts.get(
                        219))));
            } else {
                if (viewMode == 3
                        && MainMenu.mapSelector.getTarget() != null) {
                    MainMenu.mapSelector.getTarget().getFix().setSource(msg);
                    this.refresh();
                } else if (MainMenu.mapSelector.getFix(viewMode) != null) {
                    MainMenu.mapSelector.getFix(viewMode).setSource(msg);
                    this.refresh();
                }
            }
        } else if (e == 18) {

            // centers the map on the given location
            centerOn((GeoPoint) item);
            this.repaint();

        } else if (e == 14) {
            // Events 14, 25 and 41 are passed to the parent form unchanged.
            this.parentForm.onEvent(14,
                    item);
        } else if (e == 66) {

            // Events 66, 15, 36 and 13 or 68 set viewMode to 3, 1, 2 and 0 and then center on the
            // item, which must be a GeoPoint.
            this.viewMode = 3;
            centerOn((GeoPoint) item);
            this.repaint();
        } else if (e == 15) {
            this.viewMode = 1;
            centerOn((GeoPoint) item);
            this.repaint();
        } else if (e == 25) {
            this.parentForm.onEvent(25,
                    item);
        } else if (e == 36) {
            this.viewMode = 2;
            centerOn((GeoPoint) item);
            this.repaint();
        } else if (e == 56) {
            // Event 56 hides the progress box and forces a full redraw.
            this.needsRedraw = true;
            this.clearOverlay();
        } else if (e == 55) {
            // Event 55 shows the progress box before the load; it stays up until event 56,
            // addBookmark or key 0 hides it.
            progress.setVisible(true);
            this.mapService.load(item);
            this.needsRedraw = true;
            this.repaint();
        } else if (e == 63) {
            this.needsRedraw = true;
            this.repaint();
        } else if (e == 41) {
            this.parentForm.onEvent(41,
                    item);
        } else if (e == 13 || e == 68) {
            // Event 68 is logged only when debugging is enabled.
            if (e == 68 && AppSettings.debugEnabled) {
                AppSettings.alertForm.log("map()->" + e);
            }
            this.viewMode = 0;
            centerOn((GeoPoint) item);
            this.repaint();
        }
    }

    /**
     * Handles the soft menu and its entries.
     */
    public final void onButtonPressed(ButtonEvent e) {

        // Ignore buttons while the status box is shown
        if (progress.isVisible()) {
            // This blocks the soft keys too; only key 0 in keyPressed clears the box.
            return;
        }

        if (e == aboutButton) {
            // The progress box is made visible before the alert replaces this canvas.
            progress.setVisible(true);

            StringBuffer buffer = new StringBuffer();
            // Name and version come from the MIDlet's application properties.
            buffer.append(app.getMidlet().getAppProperty("MIDlet-Name"));
            buffer.append("\n");
            buffer.append(texts.get(284));
            buffer.append(app.getMidlet().getAppProperty("MIDlet-Version"));
            buffer.append("\n");
            buffer.append(texts.get(285));
            buffer.append("\n");
            buffer.append("\n");
            buffer.append(texts.get(286));
            buffer.append("\n");
            buffer.append(texts.get(287));
            buffer.append("\n");
            buffer.append("www.maptracker.example");

            BaseCanvas.app.getDisplay().setCurrent(
                    new MessageAlert(this,
                    "About",
                    buffer.toString(),
                    app.loadImage("Midlet.png"), 1));

            return;
        } else if (e == helpButton) {
            progress.setVisible(true);
            BaseCanvas.app.getDisplay().setCurrent(
                    new MessageAlert(this, texts.get(84),
                    texts.getHelpText(),
                    false));

            return;
        } else if (e == targetModeButton) {
            // Each mode button sets viewMode and then closes every sub-menu and the menu through
            // resetMenus.
            viewMode = 3;
            this.resetMenus();
            return;
        } else if (e == placesModeButton) {

            viewMode = 1;
            this.resetMenus();
            return;
        } else if (e == messagesModeButton) {
            viewMode = 2;
            this.resetMenus();
            return;

        } else if (e == peopleModeButton) {
            viewMode = 0;
            this.resetMenus();
            return;

        } else if (e == this.layersMenuButton) {
            // When opening, the sub-menu selection is set to viewMode, which matches the entry
            // order people, places, messages, target for modes 0 to 3.
            if (layersMenuButton.isExpanded()) {
                layersMenuButton.getSubMenu().setVisible(false);
                layersMenuButton.setExpanded(false);
            } else {
                layersMenuButton.getSubMenu().setSelectedIndex(viewMode);
                layersMenuButton.getSubMenu().setVisible(true);
                layersMenuButton.setExpanded(true);
            }

            return;
        } else if (e == locateButton) {
            // get last position
            if (MainMenu.hasSession()) {
                // With a session the map centers on the current location; otherwise an alert is
                // shown and the mode is forced to 0.
                centerOn(MainMenu.getCurrentLocation().getPoint());
            } else {
                BaseCanvas.app.getDisplay().setCurrent(
                        new MessageAlert(this, texts.get(26),
                        texts.get(90),
                        BaseCanvas.app.loadImage("hand.png")));
                viewMode = 0;
            }

            this.softMenu.closeMenu();
            return;
        } else if (e == this.zoomMenuButton) {
            if (zoomMenuButton.isExpanded()) {

                zoomMenuButton.getSubMenu().setVisible(false);
                zoomMenuButton.setExpanded(false);
            } else {
                // The highlighted entry follows the current level, so zoom level 7 selects index
                // 6, the "-7-" entry.
                zoomMenuButton.getSubMenu().setSelectedIndex(zoomLevel - 1);
                zoomMenuButton.getSubMenu().setVisible(true);
                zoomMenuButton.setExpanded(true);
            }
            return;
        } else if (e == this.trackButton) {

            // already tracking => stop tracking
            if (tracker != null && tracker.isActive()) {
                // Labels are hidden while tracking starts and shown again when it stops.
                labelsShown = true;
                MainMenu.mapSelector.setShowLabels(labelsShown);

                tracker.setActive(false);
                tracker = null;
            } else {
                // track the item of the current mode
                GeoFix src = null;
                if (viewMode == 3
                        && MainMenu.mapSelector.getTarget() != null) {
                    src = MainMenu.mapSelector.getTarget().getFix();
                } else {
                    src = MainMenu.mapSelector.getFix(viewMode);
                }
                // When no source fix exists, tracking is not started but the menu still closes.
                if (src != null) {

                    labelsShown = false;
                    MainMenu.mapSelector.setShowLabels(labelsShown);

                    tracker = new Tracker();
                    tracker.update(app.getMapState(), src);
                    tracker.setActive(true);
                    tracker.setFollowing(true);
                }
            }
            softMenu.closeMenu();
            return;

        } else if (e == this.geoTagButton) {

            // New geo-tags are only allowed while the number of existing tags is below
            // AppSettings.maxPlaces. Otherwise error text 96 is shown.
            if (MainMenu.geoTags.size() < AppSettings.maxPlaces) {
                // The tag is placed at the map center; nothing opens when the center is null.
                GeoPoint pos = MapView.getCenter();
                if (pos != null) {
                    MainMenu.currentForm = this;
                    MainMenu.bookmarkEditForm = new BookmarkEditForm(
                            this,
                            texts.get(130),
                            "Geo-tag",
                            pos);

                    BaseCanvas.app.getDisplay().setCurrent(MainMenu.bookmarkEditForm);

                }
            } else {
                BaseCanvas.app.getDisplay().setCurrent(
                        (new MessageAlert(this, MessageAlert.TYPE_ERROR, texts.get(
                                96))));

            }
            softMenu.closeMenu();
            return;
        } else if (e == this.viewSelectButton) {
            // Toggles visibility of the current mode's layer and then falls through to closeMenu
            // at the end.
            MainMenu.mapSelector.toggleLayer(viewMode);

        } else if (e == this.clearButton) {
            // Unlocks the selector, clears both selections and stops any active tracker.
            MainMenu.mapSelector.setLocked(false);
            MainMenu.resetSelection();
            MainMenu.mapSelector.resetSelection();

            // Disable tracking
            if (tracker != null && tracker.isActive()) {
                tracker.setActive(false);
                tracker = null;
            }
            this.softMenu.closeMenu();
            return;

        } else if (e == this.detailsButton) {
            // show the details of the item of the current mode
            GeoPoint targetLoc = MainMenu.mapSelector.getFix(viewMode).getPoint();
            if (targetLoc != null) {
                // The selected item's point is sent to the parent as event 25.
                parentForm.onEvent(25,
                        targetLoc);
            }
            this.softMenu.closeMenu();
            return;
        } else if (e == this.listButton) {
            // Shows the pending requests and falls through to closeMenu.
            listForm.setItems(MainMenu.pendingRequests);
            BaseCanvas.app.getDisplay().setCurrent(listForm);

        }
        else if (e == this.zoomLevel1Button) {
            // Zoom entries set an absolute level and applyZoom moves the view to it at the current
            // center.
            this.zoomLevel = 1;
            applyZoom();
            return;
        } else if (e == this.zoomLevel2Button) {
            this.zoomLevel = 2;
            applyZoom();
            return;
        } else if (e == this.zoomLevel3Button) {
            this.zoomLevel = 3;
            applyZoom();
            return;
        } else if (e == this.zoomLevel4Button) {
            this.zoomLevel = 4;
            applyZoom();
            return;
        } else if (e == this.zoomLevel5Button) {
            this.zoomLevel = 5;
            applyZoom();
            return;
        } else if (e == this.zoomLevel6Button) {
            this.zoomLevel = 6;
            applyZoom();
            return;
        } else if (e == this.zoomLevel7Button) {
            this.zoomLevel = 7;
            applyZoom();
            return;
        } else if (e == this.zoomLevel8Button) {
            this.zoomLevel = 8;
            applyZoom();
            return;
        } else if (e == this.zoomLevel9Button) {
            this.zoomLevel = 9;
            applyZoom();
            return;
        } else if (e == this.zoomLevel10Button) {
            this.zoomLevel = 10;
            applyZoom();
            return;
        } else if (e == this.zoomLevel11Button) {
            this.zoomLevel = 11;
            applyZoom();
            return;
        } else if (e == this.zoomLevel12Button) {
            this.zoomLevel = 12;
            applyZoom();
            return;
        } else if (e == this.zoomLevel13Button) {
            this.zoomLevel = 13;
            applyZoom();
            return;
        } else if (e == this.zoomLevel14Button) {
            this.zoomLevel = 14;
            applyZoom();
            return;
        } else if (e == this.zoomLevel15Button) {
            this.zoomLevel = 15;
            applyZoom();
            return;
        } else if (e == this.smallIconButton) {
            // The size entries change only the icon set; applyZoom reapplies it with the current
            // zoom.
            this.iconSet = 0;
            applyZoom();
            return;
        } else if (e == this.largeIconButton) {
            this.iconSet = 1;
            applyZoom();
            return;
        } else if (e == this.sizeMenuButton) {
            if (sizeMenuButton.isExpanded()) {
                sizeMenuButton.getSubMenu().setVisible(false);
                sizeMenuButton.setExpanded(false);
            } else {
                // The highlighted entry matches iconSet, 0 for small and 1 for large.
                sizeMenuButton.getSubMenu().setSelectedIndex(iconSet);
                sizeMenuButton.getSubMenu().setVisible(true);
                sizeMenuButton.setExpanded(true);
            }
            return;
        }
        else if (this.softMenu.getLeftButton() == e) {
            // Open the menu if it is not shown yet
            if (!softMenu.isMenuOpen()) {
                // When the menu is already open, this falls through to closeMenu, so a second left
                // press closes it.
                this.softMenu.setMenuOpen(true);
                return;
            }

        } else if (this.softMenu.getRightButton() == e) {
            // With the menu closed, the right soft button returns to the parent form; with it
            // open, the sub-menus are collapsed and closeMenu runs at the end.
            if (!softMenu.isMenuOpen()) {
                showParentForm();
            } else {
                // close the open sub-menus
                zoomMenuButton.getSubMenu().close();

                sizeMenuButton.getSubMenu().close();
                layersMenuButton.getSubMenu().close();
                layersMenuButton.setExpanded(false);
                sizeMenuButton.setExpanded(false);
                zoomMenuButton.setExpanded(false);
            }
        } else {
            // Unmatched buttons return without closing the menu.
            return;
        }
        this.softMenu.closeMenu();
    }

    public final void addBookmark(GeoFix p) {

        // A null fix does nothing; otherwise the progress box is hidden before the edit form is
        // shown.
        if (p != null) {
            MainMenu.currentForm = this;
            MainMenu.bookmarkEditForm = new BookmarkEditForm(
                    this,
                    texts.get(130),
                    "Geo-tag",
                    p);

            progress.setVisible(false);

            this.repaint();
            BaseCanvas.app.getDisplay().setCurrent(
                    MainMenu.bookmarkEditForm);
        }
    }

    /**
     * Collapses all three sub-menus, then closes the soft menu.
     */
    private void resetMenus() {
        layersMenuButton.getSubMenu().setVisible(false);
        layersMenuButton.setExpanded(false);
        sizeMenuButton.getSubMenu().setVisible(false);
        sizeMenuButton.setExpanded(false);
        zoomMenuButton.getSubMenu().setVisible(false);
        zoomMenuButton.setExpanded(false);

        softMenu.closeMenu();
    }

    private void applyZoom() {
        // Keeps the current center and applies the new zoom and icon set; only the zoom and size
        // sub-menus are collapsed here.
        BaseCanvas.app.setMapView(this.zoomLevel, this.iconSet);
        mapView.moveTo(MapView.getCenter(),
                this.zoomLevel, this.iconSet);

        sizeMenuButton.getSubMenu().setVisible(false);
        sizeMenuButton.setExpanded(false);
        zoomMenuButton.getSubMenu().setVisible(false);
        zoomMenuButton.setExpanded(false);
        softMenu.closeMenu();
    }

    public final void keyPressed(int keyCode) {

        // When the progress box is visible, only key 0 is handled, and it hides the box; every
        // path ends with refresh, so each key press causes a full redraw.
        int c = super.translateKey(keyCode);

        if (!progress.isVisible()) {
            if (c == Canvas.KEY_NUM8) {

                // Key 8 steps the selector to the next point and recenters on the target's point
                // if needed.
                if (c == Canvas.KEY_NUM8) {
                    // show next item
                    MainMenu.mapSelector.nextPoint();
                } else {
                    // show previous item
                    MainMenu.mapSelector.previousPoint();
                }

                GeoPoint p = MainMenu.mapSelector.getTarget().getFix().getPoint();
                if (p != null) {
                  if(MapView.needsCentering(p)){
                    centerOn(p);
                        }
                }

              this.repaint();

            } else if (c == Canvas.KEY_NUM4) {
                // Labels go compact while 4 is held; keyReleased undoes it.
                if (labelsShown) {
                    MainMenu.mapSelector.setCompactLabels(true);
                }

            } else if (c == Canvas.KEY_NUM6) {
                // go to next mode
                if (viewMode < 3) {
                    // Key 6 cycles the mode 0, 1, 2, 3, 0 and restarts the tick count used for
                    // recentring.
                    viewMode++;
                } else {
                    viewMode = 0;
                }

                frameCounter = 0;

                // return to main form
            } else if (c == Canvas.KEY_NUM5) {
                // Key 5 shows the progress box and sends event 19 with no item to the parent.
                progress.setVisible(true);
                parentForm.onEvent(19,
                        null);

                // toggle the labels
            } else if (c == Canvas.KEY_POUND) {
                // The pound key toggles labels on and off.
                if (labelsShown) {
                    labelsShown = false;
                    MainMenu.mapSelector.setShowLabels(labelsShown);
                }
                else {
                    labelsShown = true;
                    MainMenu.mapSelector.setShowLabels(labelsShown);
                }
            }

            if (c == -23) {

                // Code -23 sends the map center as a mode-1 fix only in mode 0 with the menu
                // closed; in other modes it acts as a left soft press.
                if ((!this.softMenu.isMenuOpen()) && (this.viewMode == 0)) {
                    GeoFix cur = new GeoFix(MapView.getCenter());
                    cur.setMode((byte) 1);
                    MainMenu.sendFix(cur);
                }

                if (viewMode != 0) {
                   softMenu.pressLeft();
                }
            }

            if (!this.softMenu.isMenuOpen()) {

                // Move the map while the menu is hidden
                if (c == -1) {
                    // With the menu closed, codes -1, -6, -2 and -5 scroll the map one unit, for
                    // example -1 scrolls by (0, 1).
                    mapView.scroll(0, 1);

                } else if (c == -6) {
                    mapView.scroll(0, -1);

                } else if (c == -2) {
                    mapView.scroll(1, 0);

                } else if (c == -5) {
                    mapView.scroll(-1, 0);
                }

                // Selection and zoom keys act only while no map image request is out.
                if (mapView.isIdle()) {

                    if ((c == Canvas.KEY_NUM7)) {
                        MainMenu.mapSelector.selectPreviousOnLayer(viewMode);
                    } else if ((c == Canvas.KEY_NUM9)) {
                        MainMenu.mapSelector.selectNextOnLayer(viewMode);
                    }
                    else if (c == Canvas.KEY_NUM3) {

                        // Keys 3 and 1 step the zoom by one within the ZoomLevels bounds; at a
                        // bound the same level is applied again.
                        this.zoomOut();
                        this.applyZoom();
                    } else if (c == Canvas.KEY_NUM1) {
                        zoomIn();
                        this.applyZoom();
                    }
                }

            }
            else {

                // With the menu open, -1 and -6 move the menu selection instead of the map.
                if (c == -1) {
                    softMenu.selectPrevious();
                } else if (c == -6) {
                    softMenu.selectNext();
                }

                if (c == -5) {
                    softMenu.pressLeft();
                } else if (c == -2) {
                    // Code -2 collapses all sub-menus while leaving the menu open.
                    zoomMenuButton.getSubMenu().setVisible(false);
                    zoomMenuButton.setExpanded(false);
                    sizeMenuButton.getSubMenu().setVisible(false);
                    sizeMenuButton.setExpanded(false);
                    layersMenuButton.getSubMenu().setVisible(false);
                    layersMenuButton.setExpanded(false);
                }

            }

            if (c == -22) {
                // Codes -22 and -21 press the right and left soft keys in either menu state;
                // keyReleased releases them.
                softMenu.pressRight();
            } else if (c == -21) {
                softMenu.pressLeft();
            }
        } else if (c == Canvas.KEY_NUM0) {
            progress.setVisible(false);
        }

        this.refresh();
    }

    protected final void keyReleased(int keyCode) {
        int c = super.translateKey(keyCode);
        // The translated code is passed to the base canvas's keyPressed.
        super.keyPressed(c);

        switch (c) {
            case -22:
                softMenu.releaseRight();
                break;

            case -21:
                softMenu.releaseLeft();
                break;

            case Canvas.KEY_NUM4:
                if (labelsShown) {
                // Ends the compact labels started by pressing 4.
                MainMenu.mapSelector.setCompactLabels(false);

                }
                break;

            default:
                break;
        }

        // Releases the left soft key pressed by -5 or -23 while the menu was open; with the menu
        // closed, -23 releases it only in modes other than 0, matching the press in keyPressed.
        if (softMenu.isMenuOpen() && ((c == -23)||(c== -5))){
            softMenu.releaseLeft();
        } else if (c == -23) {

            if (viewMode != 0) {
               softMenu.releaseLeft();
            }
        }

        this.refresh();
    }

    public final AppSettings getApp() {
        return app;
    }

    public final void dispatch(byte type, byte event, Object extra) {
        // type and event are ignored; only the extra object reaches the map view.
        mapView.onData(extra);

    }

    public final void dispatch(byte group, byte type, String message) {
        // group and type are ignored; only the message reaches the map view.
        mapView.onMessage(message);

    }

    public final Displayable getDisplayable() {
        return this;
    }

    private void showParentForm() {
        // Makes the parent's displayable current; this canvas is not disposed.
        BaseCanvas.app.getDisplay().setCurrent(parentForm.getDisplayable());
    }

    public final void redraw() {
        // Same as refresh.
        this.needsRedraw = true;
        this.repaint();
    }

    /**
     * Hides the status box and repaints.
     */
    private void clearOverlay() {

        // Hides the progress box without itself setting needsRedraw.
        progress.setVisible(false);
        this.repaint();
    }

    private void drawCrosshair(Graphics g) {
        if (this.showCrosshair) {
            // Draws an 11-pixel cross at the screen center, so on a 240 by 320 screen the lines
            // run from (115, 160) to (125, 160) and from (120, 155) to (120, 165).
            int x = screenWidth / 2;
            int y = screenHeight / 2;
            g.setColor(0x000000);
            g.drawLine(x - 5, y, x + 5, y);
            g.drawLine(x, y - 5, x, y + 5);
        }
    }

    /**
     * Draws the map and the north arrow.
     */
    private void drawMap(Graphics g) {

        // The map is painted first so the north arrow lies over it.
        mapView.paint(g);
        drawNorthArrow(g);
    }

    /**
     * Draws an arrow pointing north in the top-right corner
     */
    private static void drawNorthArrow(Graphics g) {

        // With d = 9 and integer division, d*2/3 = 6, d*4/3 = 12 and 2*d = 18; on a 240-wide
        // screen x = 237, giving lines from (231, 0) to (225, 18) and on to (231, 12), a filled
        // triangle (231, 0), (231, 12), (237, 18), and the "N" centered at x 231 with its bottom
        // at y 27.
        int x = screenWidth - 3;
        int y = 0;
        int d = 9;

        // Draw arrow
        g.setColor(0x000000);
        g.drawLine(x - d * 2 / 3, y, x - d * 4 / 3, 2 * d);
        g.drawLine(x - d * 4 / 3, 2 * d, x - d * 2 / 3, 4 * d / 3);
        g.fillTriangle(x - d * 2 / 3, y, x - d * 2 / 3, 4 * d / 3, x, 2
                * d);

        // Draw "N"
        g.setFont(BaseCanvas.theme.getSmallFont());
        y = 3 * d;
        x = (x - d * 2 / 3);


        g.drawString("N", x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    private void zoomIn() {
        // Stops at ZoomLevels.MAX, so repeated presses of 1 leave the level there.
        if (zoomLevel < ZoomLevels.MAX) {
            zoomLevel++;
        }
    }

    private void zoomOut() {
        // Stops at ZoomLevels.MIN.
        if (zoomLevel > ZoomLevels.MIN) {
            zoomLevel--;
        }
    }

    /**
     * Draws the Toolbar on MapCanvas.
     */
    private void drawToolbar(Graphics g) {

         // Exceptions are caught and printed here, so a missing image stops the rest of the
         // toolbar but not the rest of the paint.
         try {
            // Slots are spaced two pixels less than the image size, starting at x 20 and y 1.
            int width = ContactIcons.slotImages[0].getWidth() - 2;
            int height = ContactIcons.slotImages[0].getHeight() - 2;

            // first slot always in use
            g.drawImage(ContactIcons.slotImages[0],20 + width
                    * mapSlot, 1,
                    Graphics.TOP | Graphics.LEFT);


            // The first slot is slashed unless rightState is exactly 1.
            if (rightState != 1)
            {
            // draw a line through the first slot
            g.setColor(0xff0000);
            // The slash runs from the slot's bottom-left to its top-right corner.
            GisMapForm.drawSelectionLine(g, 20+width * mapSlot, 1+height,  20 + width*mapSlot+width -2, 1);

            }
            // leftIcon indexes stateImages, and noSlot (-1) means nothing is drawn in the second
            // position.
            if (this.leftIcon > GisMapForm.noSlot)
             g.drawImage(ContactIcons.stateImages[this.leftIcon], 20
                    + width * secondSlot, 1,
                    Graphics.TOP | Graphics.LEFT);

                if ((this.leftState > GisMapForm.noSlot)) {
                g.drawImage(ContactIcons.slotImages[fourthSlot],
                        20 + width * fourthSlot, 1,
                        Graphics.TOP | Graphics.LEFT);

                // The fourth slot is only drawn while leftState is set, and it is slashed when
                // leftState equals homeSlot (0).
                if(leftState ==GisMapForm.homeSlot){

                g.setColor(0xff0000);
                GisMapForm.drawSelectionLine(g, 20+width * fourthSlot, 1+height,  20 + width*fourthSlot+width -2, 1);

            }
        }

            // Draw the current mode
             g.drawImage(modeImages[viewMode],
                    20 + width * fifthSlot, 1,
                    Graphics.TOP | Graphics.LEFT);

             // The mode icon is slashed when the current layer is hidden.
             if(!MainMenu.mapSelector.isLayerVisible(viewMode)){
                 // The slash is sized from the mode image: with a 16 by 16 image w is 17, so the
                 // line runs from (105, 17) to (120, 1).
                 int w = (modeImages[viewMode].getWidth()+1);
                 int h = modeImages[viewMode].getHeight();

            g.setColor(0xff0000);
            GisMapForm.drawSelectionLine(g, 20+ w * fifthSlot, 1+h, 20+ w * fifthSlot+w -2, 1);
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawSelectionLine(Graphics g, int xa, int ya,
            int xb, int yb) {
        // Three parallel lines, each one pixel apart, give a thicker diagonal.
        g.drawLine(xa, ya + 1, xb + 1, yb);
        g.drawLine(xa, ya, xb, yb);
        g.drawLine(xa - 1, ya, xb, yb - 1);
    }

    /**
     * Presses the soft key under the pointer.
     */
    public final void pointerPressed(int x, int y) {
        // Only the soft-key areas respond to a press.
        if (softMenu.hitLeft(x, y)) {
            softMenu.pressLeft();
        } else if (softMenu.hitRight(x, y)) {
            softMenu.pressRight();
        }

    }

    /**
     * Releases the soft key under the pointer, picks a menu entry or, on a
     * second tap, pans the map to the tapped point.
     */
    public final void pointerReleased(int x, int y) {
        // Soft keys are released first; with the menu open a tap picks the entry at that height.
        if (softMenu.hitLeft(x, y)) {
            softMenu.releaseLeft();
        } else if (softMenu.hitRight(x, y)) {
            softMenu.releaseRight();
        } else if (softMenu.isMenuOpen()) {

            softMenu.selectAt(y);

        } else if (tapCount > 0) {

            // The first map tap only counts, and the second pans by the offset from the tapped
            // point to the screen center, so a tap at (200, 100) on a 240 by 320 screen pans by
            // (-80, 60); the counter then restarts.
            tapCount = 0;

            int mx = (screenWidth / 2) - x;
            int my = (screenHeight / 2) - y;
            mapView.pan(mx, my);
        } else {
            tapCount++;
        }

    }

    public final void sizeChanged(int w, int h) {
        // Only a width change resets the static map view; a height-only change does nothing, and
        // the repaint does not set needsRedraw.
        if (w != screenWidth) {
            if (mapView != null) {
                MapView.reset();
            }
            repaint();
        }
    }
}
