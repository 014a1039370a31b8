package com.sp.app.forms.support;

import java.util.Vector;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.items.ListEntry;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.list.ChoiceList;

/**
 * This form can be used as helper to select options and return value to callee
 */
public final class ChoiceListForm extends ChoiceList {
    /**
     * Label comes from language string 3; this exact instance is the one onButtonPressed compares
     * against.
     */
    private ButtonEvent okButton = new ButtonEvent(BaseCanvas.language.getString(3));

    /**
     * Build option list and size elements, set labels and other
     */
    public ChoiceListForm(FormContainer container, String text) {
        super(container, text);

        this.softKeys = new ButtonBar();
        softKeys.setMainText(BaseCanvas.language.getString(4));
        softKeys.addButton(okButton);

        softKeys.setListener(this);

        // Each item's value is its entry index, labelled "(code) name".
        Vector entries = new Vector(5);
        for (int i = 0; i < BaseCanvas.language.getCountryCount(); i++) {
            entries.addElement(new ListEntry("(" + BaseCanvas.language.getCountryCode(i) + ") " + BaseCanvas.language.getCountryName(i),
                    null, i));
        }
        setItems(entries);

        // indexOfCountryCode gives a negative index when the current code has no entry; fall back to the
        // first item.
        int i = BaseCanvas.language.indexOfCountryCode(BaseCanvas.app.getAreaCode());
        if (i < 0) {
            i = 0;
        }
        setSelectedIndex(i);
    }

    /**
     * Only okButton reports the selection under event 62; any other button closes without
     * sending one.
     */
    public void onButtonPressed(ButtonEvent button) {
        if (button == okButton) {
            parent.onEvent(
                    62, new Integer(getSelectedIndex()));
        }
        closeAndReturn();
    }

    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        switch (translateKey(keyCode)) {
            // Key -23 reports the selection the same way the OK button does, then closes.
            case -23:
                parent.onEvent(
                        62, new Integer(getSelectedIndex()));
                closeAndReturn();
                break;
        }
        repaint();
    }

    private void closeAndReturn() {
        // Close first, then show whatever screen the parent holds as current and refresh it.
        release();
        BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
        parent.refresh();
    }

    public void onEvent(int i, Object value) {
    }
}
