/*
 * Tracks a trip from successive GeoFix readings and shows the name, status, elapsed time, report
 * count, direction, speed, maximum speed, distance and altitude as fields. The start button
 * notifies the parent with event 19 and turns on the shared progress indicator, which the first
 * valid reading or a satellite count update turns off again. onLocationChanged keeps an anchor
 * location, the running distance and the maxima between calls. reset clears them, and exitToMenu
 * resets before handing the display back to the parent.
 */
package com.sp.app.forms.report;

import java.util.Date;

import lib.com.sp.common.gis.items.CompassDirection;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.location.GeoFix;
import lib.com.sp.common.utils.PhoneUtils;

/**
 * Report form showing the statistics of the received locations
 */
public final class LocationReportForm extends ItemDialog implements ButtonListener {
	private ButtonEvent startButton = new ButtonEvent(BaseCanvas.texts.getText(15));
	private InputField nameItem = new InputField(this, (byte) 2), 
				statusItem = new InputField(this, (byte) 2), 
				timeItem = new InputField(this, (byte) 2), 
				altitudeItem = new InputField(this, (byte) 2), 
				directionItem = new InputField(this, (byte) 2), 
				distanceItem = new InputField(this, (byte) 2), 
				speedItem = new InputField(this, (byte) 2), 
				maxSpeedItem = new InputField(this, (byte) 2), 
				countItem = new InputField(this, (byte) 2);
	/**
	 * These accumulators persist across readings; totalDistance starts at zero by field default,
	 * and all three return to zero only in reset.
	 */
	private float totalDistance, maxSpeed = 0, maxAltitude = 0;
	private long startTime;
	/**
	 * Anchor that distance is measured from; it moves only on a reading whose converted speed
	 * exceeds 1, and null means no valid reading has arrived yet.
	 */
	private GeoFix lastLocation;
	private boolean running = false;
	/**
	 * This class only reads reportCounter; its value is set from outside the form and shared by all
	 * instances.
	 */
	public static int reportCounter = 0;
	
	/**
	 * Get the max speed
	 */
	public final float getMaxSpeed() {
		return maxSpeed;
	}
	
	/**
	 * Get the max altitude
	 */
	public final float getMaxAltitude() {
		return maxAltitude;
	}
	
	/**
	 * Public constructor
	 */
	public LocationReportForm(FormContainer parent, String caption, int style, String name) {
		super(parent, caption, style);
		
		softKeys = new ButtonBar();
		softKeys.addButton(startButton);
		softKeys.setListener(this);

		// Initialize the items		
		nameItem.setLabel(BaseCanvas.texts.getText(98) + ":");
		nameItem.setText(name);
		
		statusItem.setLabel(BaseCanvas.texts.getText(99) + ":");
		
		timeItem.setLabel(BaseCanvas.texts.getText(106) + ":");
		distanceItem.setLabel(BaseCanvas.texts.getText(107) + ":");
		speedItem.setLabel(BaseCanvas.texts.getText(108) + ":");
		maxSpeedItem.setLabel(BaseCanvas.texts.getText(109) + ":");
		countItem.setLabel(BaseCanvas.texts.getText(110) + ":");
		altitudeItem.setLabel(BaseCanvas.texts.getText(111) + ":");
		directionItem.setLabel(BaseCanvas.texts.getText(167) + ":");
		
		addItem(nameItem);
		addItem(statusItem);
		addItem(timeItem);
		addItem(countItem);
		addItem(directionItem);
		addItem(speedItem);
		addItem(maxSpeedItem);
		addItem(distanceItem);
		addItem(altitudeItem);
	}
	
	/**
	 * Get running flag
	 * @return the running flag
	 */
	public final boolean isRunning() {
		return running;
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.components.buttons.ButtonListener#onButtonPressed(lib.com.sp.common.gui.components.buttons.ButtonEvent)
	 */
	public final void onButtonPressed(ButtonEvent be) {
		// While the progress indicator is active, a start press matches none of the branches and
		// returns, so event 19 cannot be sent twice before data arrives.
		if (!BaseCanvas.progress.isActive() && be == startButton) {
			// Notify the parent that the start button was pressed
			parent.onEvent(19, null);
			running = true;
			BaseCanvas.progress.setActive(true);
		}
		else if (softKeys.getMenuButton() == be) {
			// A closed menu is opened and the method returns; a press with the menu already open
			// reaches closeMenu below, so this key toggles the menu.
			if (!softKeys.isMenuOpen()) {
				softKeys.setMenuOpen(true);
				return;
			}
		}
		else if (softKeys.getBackButton() == be) {
			if (!softKeys.isMenuOpen()) exitToMenu();
		}
		else return;
		softKeys.closeMenu();
	}
	
	/**
	 * Clear the statistics and mark the form closed
	 */
	public final void reset() {
		// startTime is not cleared here, but because lastLocation becomes null, the next valid
		// reading overwrites it.
		release();
		running = false;
		lastLocation = null;
		totalDistance = maxSpeed = maxAltitude = 0;
	}

	/**
	 * Close the form and return to the parent
	 */
	private void exitToMenu() {
		reset();
		BaseCanvas.progress.setActive(false);
		BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
		parent.refresh();
	}
	
	/* (non-Javadoc)
	 * @see lib.com.sp.common.gui.forms.FormContainer#onEvent(int, java.lang.Object)
	 */
	public final void onEvent(int eventType, Object obj) {}
	
	/**
	 * Update the statistics with a new location fix
	 */
	public final void onLocationChanged(GeoFix lastFix) {
		if (lastFix != null && lastFix.isValid()) {
			BaseCanvas.progress.setActive(false);
			
			// On the first valid reading, the altitude field shows -1 and
			// CompassDirection.fromBearing receives -1; the speed fields are not written until a
			// second reading.
			int speed = 0, altitude = -1, direction = -1;
			if (lastLocation == null) {
				lastLocation = lastFix;
				startTime = new Date().getTime();
			}
			else {
				speed = PhoneUtils.convertSpeed(lastFix.getSpeed());
				altitude = (int)lastFix.getAltitude();
				direction = (int)lastFix.getBearing();
				
				// Readings at a converted speed of 1 or less add no distance and keep the old
				// anchor. For converted speeds 3, 1 and 7, distance is added for the 3 and the 7,
				// the 7 leg is measured from the anchor set at the 3, and maxSpeed ends at 7.
				if (speed > 1) {
					totalDistance += lastLocation.distanceTo(lastFix);
					lastLocation = lastFix;
					distanceItem.setText(String.valueOf(totalDistance));
					maxSpeed = Math.max(maxSpeed, speed);
					// maxAltitude is updated only on these moving readings, so altitudes reported
					// while standing still never raise it.
					maxAltitude = Math.max(maxAltitude, altitude);
				}
				// maxSpeed is a float, so it shows with a decimal part such as "7.0", while the
				// int speed shows as "7".
				maxSpeedItem.setText(String.valueOf(maxSpeed));
				speedItem.setText(String.valueOf(speed));
			}
			
			countItem.setText(String.valueOf(reportCounter));
			// Elapsed time runs from the first valid reading, which therefore shows a duration
			// close to zero.
			timeItem.setText(PhoneUtils.formatDuration(new Date().getTime() - startTime));
			altitudeItem.setText(String.valueOf(altitude));
			directionItem.setText(CompassDirection.fromBearing(direction));
			showStatus(STATUS_ACTIVE);
		}
		else {
			// A null or invalid reading leaves the statistics and the anchor untouched and changes
			// only the status and time lines.
			showStatus(STATUS_CONNECTING);
			// Before the first valid fix no time has run.
			timeItem.setText(PhoneUtils.formatDuration(lastLocation == null ? 0 : System.currentTimeMillis() - startTime));
		}
		repaint();
	}
	
	/**
	 * Show the new satellite count
	 */
	public final void onSatelliteCountChanged(int value) {
		// The satellite count is written to the same field that showStatus writes, so the status
		// line shows whichever of the two was updated last.
		statusItem.setText(String.valueOf(value));
		BaseCanvas.progress.setActive(false);
		repaint();
	}

	/**
	 * Status codes for showStatus; any other value leaves the status field unchanged.
	 */
	private static final int STATUS_ACTIVE = 0x01, STATUS_CONNECTING = 0x02, STATUS_STOPPED = 0x03;
	/**
	 * Show the given status
	 */
	private void showStatus(int status) {
		switch (status) {
			case STATUS_ACTIVE: {
				statusItem.setText(BaseCanvas.texts.getText(112));
				break;
			}
			case STATUS_CONNECTING: {
				statusItem.setText(BaseCanvas.texts.getText(113) + "...");
				break;
			}
			case STATUS_STOPPED: {
				statusItem.setText(BaseCanvas.texts.getText(114));
				break;
			}
		}
	}
}
