/*
 * Shows a choice list and, on confirmation, saves the selected entry's label and description as
 * the app's GPS device name and address. It reports success to the parent as event 16 and failure
 * as event 4. The constructor also sets the shared location settings to source type 2 and enables
 * them.
 */
package com.sp.app.forms.gis;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.items.ListEntry;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.list.ChoiceList;
import lib.com.sp.common.location.LocationPair;

public final class LocationForm extends ChoiceList {

  public LocationForm(FormContainer parent, LocationPair pair, String title) {
    super(parent, title);

    softKeys = new ButtonBar();
    softKeys.setMainText(BaseCanvas.strings.getText(4));
    softKeys.addButton(submitButton);
    softKeys.setListener(this);

    BaseCanvas.locationSettings.setSourceType((byte) 2);
    BaseCanvas.locationSettings.setEnabled(true);
  }


  /**
   * This initializer runs after super() returns but before the rest of the constructor body, so
   * the addButton call in the constructor already sees this button.
   */
  private ButtonEvent submitButton = new ButtonEvent(BaseCanvas.strings.getText(3));


  public final void onButtonPressed(ButtonEvent button) {
    if (button == submitButton) {
      // Apply the selected location.
      BaseCanvas.locationSettings.setEnabled(true);

      try {
        // If nothing is selected, getLabel throws on null; the catch below then sends event 4 to
        // the parent with the exception's message.
        ListEntry selected = getSelected();
        BaseCanvas.app.setGpsDeviceName(selected.getLabel());
        BaseCanvas.app.setGpsDeviceAddress(selected.getDescription());

        parent.onEvent(16, null);
      } catch (Exception ex) {
        parent.onEvent(4, ex.getMessage());
      }
    } else {
      // Any other button, such as the bar's own back or menu buttons, is treated as cancel.
      parent.onEvent(11, null);
    }

    // This runs after every branch, so the form is always released and the parent redrawn,
    // whatever the outcome.
    release();
    parent.refresh();
  }

  public final void onEvent(int code, Object data) {
  }


  protected final void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
    // The superclass gets the raw code, and only the -23 check uses the translated value. Unlike
    // the button path, this path neither releases the form nor refreshes the parent.
    keyCode = translateKey(keyCode);

    if (keyCode == -23) {
      // Apply the selected location.
      BaseCanvas.locationSettings.setEnabled(true);

      try {
        ListEntry selected = getSelected();
        BaseCanvas.app.setGpsDeviceName(selected.getLabel());
        BaseCanvas.app.setGpsDeviceAddress(selected.getDescription());

        parent.onEvent(16, null);
      } catch (Exception ex) {
        parent.onEvent(4, ex.getMessage());
      }
    }

    repaint();
  }

}
