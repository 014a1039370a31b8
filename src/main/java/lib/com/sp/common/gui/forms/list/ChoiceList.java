package lib.com.sp.common.gui.forms.list;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.ListEntry;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Scrollable list of items.
 * 
 * 
 */
public abstract class ChoiceList extends ScrollableList implements ButtonListener {

    public ChoiceList(FormContainer parentForm, String formLabel) {
        super(parentForm, formLabel);
        layout = Graphics.LEFT;
        selectedIndex = 0;

        font = BaseCanvas.skin.getListFont();
        // Two text lines per row plus padding, e.g. 3 + 2 × 14 = 31 px.
        rowHeight = padding + 2 * font.getHeight();
    }

    public final void setEntries(String entries[][]) {
        try {
            // clear list
            items.removeAllElements();

            // hide overlay
            BaseCanvas.overlay.setVisible(false);

            // add entries as indexed pairs of items
            for (int i = 0; i < entries.length; i++) {
                // Each row must hold a label and a description. A shorter row throws, the
                // exception is swallowed, and the entries added before it are kept.
                ListEntry entry = new ListEntry(entries[i][0], entries[i][1]);
                items.addElement(entry);
            }

            // select first entry; with no entries the frame counts no rows
            selectedIndex = 0;
            frame.setCount(items.size());
        }
        catch (Exception e) {
        }
    }

    public abstract void onButtonPressed(ButtonEvent evt);

    public final ListEntry getSelected() {
        // Returns null instead of throwing when the index is out of range.
        if (selectedIndex > -1 && items.size() > selectedIndex) {
            return (ListEntry) items.elementAt(selectedIndex);
        }

        return null;
    }

    // key event handlers
    protected void keyPressed(int keyCode) {
        keyCode = translateKey(keyCode);

        // internal processing of scrollable list
        super.keyPressed(keyCode);

        // confirm selected (-23)
        if (keyCode == -23) {
            // Runs after the superclass handling, so with the menu open fire both presses the left
            // soft key and reaches onEvent.
            onEvent(0, null);
        }

        repaint();
    }

    protected void keyReleased(int keyCode) {
        keyCode = translateKey(keyCode);

        super.keyReleased(keyCode);

        repaint();
    }

    /**
     * Draw list item.
     * 
     * @param g
     *            Graphic context
     * @param item
     *            List item
     * @param x
     *            Horizontal item position
     * @param y
     *            Vertical item position
     */
    public final void drawItem(Graphics g, Object item, int x, int y, boolean isCurrent) {
        ListEntry entry = (ListEntry) item;

        int drawX = x + 10;

        if (entry.hasCheckBox()) {
            int height = font.getHeight();
            // The check box is a square of font height at x + 5, and the text starts 2 px to its
            // right. drawY centres it, e.g. (31 − 14) / 2 = 8 px down.
            drawX = x + height + 7;
            int drawY = y + (rowHeight - height) / 2;

            BaseForm.drawSelectionBox(g, entry.isChecked(), x + 5, drawY, height, isCurrent);
        }

        // draw list entry at given position
        drawEntry(g, entry, drawX, y, isCurrent);
    }

    /**
     * Draw list entry at given position.
     * 
     * @param g
     *            Graphics context.
     * @param entry
     * @param x
     *            X pos to start drawing.
     * @param y
     *            Y pos to start drawing.
     * @param isCurrent
     *            Is this item selected
     */
    private void drawEntry(Graphics g, ListEntry entry, int x, int y, boolean isCurrent) {
        g.setFont(font);
        g.setColor(BaseCanvas.skin.getTextColor());

        int topLayout = layout | Graphics.TOP;
        int secondLineY = y + padding + font.getHeight();

        // draw label & description if icon is present
        if (entry.getIcon() != null) {
            drawIcon(g, entry, x, y);

            // if list entry is active then draw label & description
            if (isCurrent) {
                // Only the current row shows the description on a second line. Other rows show the
                // label alone in the text font, 2 px lower.
                g.drawString(entry.getLabel(), x + entry.getIcon().getWidth() + 5, y, topLayout);
                g.drawString(entry.getDescription(), x + entry.getIcon().getWidth() + 5, secondLineY, topLayout);
            }
            else {
                g.setFont(BaseCanvas.skin.getTextFont());
                g.drawString(entry.getLabel(), x + entry.getIcon().getWidth() + 5, y + 2, topLayout);
            }
        }
        // or without icon
        else {
            // Without an icon, the description is shown only when it is longer than one character.
            if (isCurrent && entry.getDescription().length() > 1) {
                g.drawString(entry.getLabel(), x, y, topLayout);
                g.drawString(entry.getDescription(), x, secondLineY, topLayout);
            }
            else {
                g.setFont(BaseCanvas.skin.getTextFont());
                g.drawString(entry.getLabel(), x, y, topLayout);
            }
        }
    }

    /**
     * Draw list item's icon at specified position.
     * 
     * @param g
     *            Grpahic context
     * @param entry
     *            List entry
     * @param x
     *            Horizontal icon position
     * @param y
     *            Vertical icon position
     */
    private void drawIcon(Graphics g, ListEntry entry, int x, int y) {
        int iconX = 0;
        // The icon is centred on the row's vertical middle.
        int iconY = y + rowHeight / 2;

        // draw on absolute left
        if (layout == Graphics.LEFT) {
            g.drawImage(entry.getIcon(), x, iconY, Graphics.LEFT | Graphics.VCENTER);
        }
        else {
            // For non-left layouts the icon is mirrored, with x measured from the right screen
            // edge.
            iconX = BaseCanvas.screenWidth - x;
            g.drawImage(entry.getIcon(), iconX, iconY, Graphics.RIGHT | Graphics.VCENTER);
        }
    }

    public void pointerPressed(int px, int py) {
        if (softKeys.containsLeft(px, py)) {
            softKeys.pressLeft();
        }
        else if (softKeys.containsRight(px, py)) {
            softKeys.pressRight();
        }
        else {
            // Unlike ScrollableList, presses here are not filtered by the frame's area and select
            // on press.
            selectItemAt(py);
        }
    }

    public void pointerReleased(int px, int py) {
        if (softKeys.containsLeft(px, py)) {
            softKeys.releaseLeft();
        }
        else if (softKeys.containsRight(px, py)) {
            softKeys.releaseRight();
        }
    }

    public final void selectItemAt(int py) {
        int startY = BaseCanvas.skin.getContentTop() + 7;
        // Rows start at firstIndex with the same +7 offset as drawList, so taps match the drawn
        // rows.
        for (int i = firstIndex; i < items.size(); i++) {
            if (py > startY && py < (startY + rowHeight)) {
                if (selectedIndex == i) {
                    BaseCanvas.clickCount++;
                }

                selectedIndex = i;

                break;
            }

            startY += rowHeight;
        }

        // if clicked again, release the soft key
        if (BaseCanvas.clickCount > 0) {
            BaseCanvas.clickCount = 0;

            // A second tap on the selected row calls releaseLeft on the soft keys.
            softKeys.pressLeft();
            softKeys.releaseLeft();
        }

        // point at selected index
        frame.setPosition(selectedIndex);

        repaint();
    }
}
