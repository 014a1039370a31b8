/*
 * Shows a vertical stack of Painter items with a soft-key bar, keeping one item selected and
 * focused and scrolling the view so the selection stays on screen. Key presses go first to the
 * soft keys, then to moveUp/moveDown, which step the selection and scroll TextPanel items line by
 * line, and finally to the selected item itself. A TextPanel's scroll range is stored in
 * scrollOffset and added to every frame position, so the frame counts panel lines plus items.
 * drawVisibleItems lays items out from topIndex on each paint, and selectItemAt uses the same
 * origin and gap to map taps back to items.
 */
package lib.com.sp.common.gui.forms.dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.items.ActionItem;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Base dialog holding a list of items.
 * 
 * The up / down keys move the selection through the items.
 * 
 */
public abstract class ItemDialog extends BaseForm {

    /**
     * Collection of painters present in dialog.
     */
    protected Vector items = null;

    /**
     * Index of currently selected painter.
     */
    protected int selectedIndex = 0;
    /**
     * Painted after the frame; every soft-key code, pointer tap on a key, and key press while its
     * menu is open is routed here.
     */
    protected ButtonBar softKeys = null;
    /**
     * Number of pixels between items in dialog.
     */
    protected int itemGap = 3;

    /**
     * Index of the first visible item on dialog.
     */
    private int topIndex = 0;

    /**
     * Constructor.
     * 
     * @param parentForm
     *            Parent form
     * @param formLabel
     *            Label caption
     * @param itemPadding
     *            Number of pixels between items enlisted into form.
     */
    public ItemDialog(FormContainer parentForm, String formLabel, int itemPadding) {
        super(parentForm, formLabel);
        // Each constructor applies the same defaults: left layout, the caller's gap, and an empty
        // item vector.
        layout = Graphics.LEFT;
        this.itemGap = itemPadding;

        items = new Vector(3);
    }

    public ItemDialog(FormContainer parentForm, int itemPadding) {
        super(parentForm);
        layout = Graphics.LEFT;
        this.itemGap = itemPadding;

        items = new Vector(3);
    }

    public ItemDialog(String formLabel, int itemPadding) {
        super(formLabel);
        layout = Graphics.LEFT;
        this.itemGap = itemPadding;

        items = new Vector(3);
    }

    /**
     * Item offset within text panel.
     */
    private int scrollOffset = 0;

    /**
     * Move one painter position down.
     */
    private void moveDown() {
        // getClass() == TextPanel.class matches only TextPanel itself, so a subclass of it is
        // moved over like any other item.
        if (getCurrentItem().getClass() == TextPanel.class) {
            // Lines that fit the content area plus three, used as the visible-line count for the
            // end test; e.g. content 200 px and a 16 px font give 12 + 3 = 15.
            int visLines = (BaseCanvas.getContentHeight() / BaseCanvas.skin.getListFont().getHeight()) + 3;

            if (!((TextPanel) getCurrentItem()).isAtEnd(visLines)) {
                ((TextPanel) getCurrentItem()).scrollDown();

                frame.setPosition(((TextPanel) getCurrentItem()).getScrollPosition());
            }
            else {
                // Once the panel is scrolled to its end, the selection leaves it and wraps to the
                // first item after the last one.
                if (selectedIndex < (items.size() - 1)) {
                    selectedIndex++;
                }
                else {
                    selectedIndex = 0;
                }

                // Frame positions past the panel's scroll range: with scrollOffset 5 and selection
                // 2 the frame shows position 7.
                frame.setPosition(scrollOffset + selectedIndex);
            }
        }
        else {
            int from = selectedIndex;

            if (selectedIndex < (items.size() - 1)) {
                selectedIndex++;
            }

            // Non-focusable items are skipped by recursing, but only while scrollOffset is below
            // 4 and the index moved. On this path the selection does not wrap at the last index.
            if (!getCurrentItem().isFocusable()) {
                if (scrollOffset < 4 && selectedIndex != from) {
                    moveDown();
                }
            }

            frame.setPosition(scrollOffset + selectedIndex);
        }

        // If the new selection is a TextPanel other than the last item, recursion scrolls it down
        // one step per call until it is at its end and then moves past it.
        if (getCurrentItem().getClass() == TextPanel.class) {
            if (selectedIndex < (items.size() - 1)) {
                moveDown();
            }
        }
    }

    /**
     * Move one painter position up.
     */
    private void moveUp() {
        if (getCurrentItem().getClass() == TextPanel.class) {
            if (!((TextPanel) getCurrentItem()).isAtStart()) {
                ((TextPanel) getCurrentItem()).scrollUp();

                frame.setPosition(((TextPanel) getCurrentItem()).getScrollPosition());
            }
            else {

                // Unlike moveDown, the panel branch does not wrap at the first item.
                if (selectedIndex > 0) {
                    selectedIndex--;
                }

                frame.setPosition(scrollOffset + selectedIndex);
            }
        }
        else {
            int from = selectedIndex;

            if (selectedIndex > 0) {
                // From index 1 the selection never steps back onto a TextPanel at index 0; that
                // panel is only reached while already selected.
                if (selectedIndex != 1 || getItem(0).getClass() != TextPanel.class) {
                    selectedIndex--;
                }
            }

            if (!getCurrentItem().isFocusable()) {
                if (scrollOffset < 4 && selectedIndex != from) {
                    moveUp();
                }
            }

            frame.setPosition(scrollOffset + selectedIndex);
        }

        // Mirrors moveDown: a TextPanel reached above index 0 is scrolled up to its start and then
        // left.
        if (getCurrentItem().getClass() == TextPanel.class) {
            if (selectedIndex > 0) {
                moveUp();
            }
        }
    }

    public final void addItem(Painter painter) {

        // add painter to collection
        items.addElement(painter);

        // if text panel
        if (painter.getClass() == TextPanel.class) {
            // Only the latest added TextPanel sets scrollOffset, replacing any earlier value.
            scrollOffset = ((TextPanel) painter).getScrollRange();
        }

        // if text-scroll move offset
        if (scrollOffset > 0 && items.size() > 1) {
            // With a scrolling panel first, selection starts on the item after it once a second
            // item exists.
            selectedIndex = 1;
        }
        else if (selectedIndex < 0) {
            // Restores a valid index after clear(), which leaves selectedIndex at -1.
            selectedIndex = 0;
        }

        // Frame length is items plus panel scroll lines, e.g. a panel with range 5 and two more
        // items gives 8.
        frame.setCount(items.size() + scrollOffset);

        topIndex = 0;
    }

    public final void clear() {
        items.removeAllElements();
        scrollOffset = 0;

        // -1 makes getCurrentItem return null until an item is added, so key handling skips moving
        // and focusing.
        selectedIndex = -1;
    }

    public final Painter getItem(int index) {
        return (Painter) items.elementAt(index);
    }

    /**
     * Border and title are painted after the items so they cover any item overlapping the edges;
     * the overlay goes last to stay on top.
     */
    protected void paint(Graphics g) {
        // draw background
        titleBar.paintBackground(g);

        // draw items
        drawItems(g);

        // draw border
        titleBar.paintBorder(g);

        // draw title
        titleBar.paintTitle(g);

        // draw frame
        frame.paint(g);

        // draw soft-keys
        if (softKeys != null) {
            softKeys.paint(g);
        }

        // draw overlay
        if (BaseCanvas.overlay.isVisible()) {
            BaseCanvas.overlay.paint(g);
        }
    }

    /**
     * Iterate all items and draw it to canvas.
     */
    protected final void drawItems(Graphics g) {
        // A painting failure is logged and swallowed so border, title, frame and soft keys are
        // still drawn.
        try {
            if (items.size() > 0) {
                drawVisibleItems(g);
            }
        }
        catch (Exception e) {
            if (AppSettings.debugEnabled) {
                AppSettings.alertForm.appendLog("BaseDialog.drawItems()->" + e.toString());
            }

            e.printStackTrace();
        }
    }

    /**
     * Draw all items or only those visible when dialog is scrollable.
     * 
     * @param g
     *            Graphics context.
     */
    private void drawVisibleItems(Graphics g) {
        Painter p = null;
        // The +7 offset is repeated in selectItemAt; both must match or taps hit the wrong item.
        int y = BaseCanvas.skin.getContentTop() + 7;
        int x = BaseCanvas.skin.getContentLeft() + 1;

        int bottomMin = BaseCanvas.screenHeight - BaseCanvas.skin.getBottomMargin();
        selectedBottom = 0;

        // lay out items to find the bottom of the selected one
        for (int i = topIndex; i < items.size(); i++) {
            p = (Painter) items.elementAt(i);
            p.setX(x);
            p.setY(y);

            if (i == selectedIndex) {
                selectedBottom = y + p.getHeight() + itemGap;
            }

            y += p.getHeight() + itemGap;

            // The item that crosses bottomMin is still laid out; the loop stops only after it.
            if (y > bottomMin) {
                break;
            }
        }

        // topIndex advances one item per paint when the selection ends below bottomMin or was not
        // laid out at all (selectedBottom stays 0), e.g. selection above topIndex or past the
        // break.
        if ((selectedBottom > bottomMin && items.size() > 1) || selectedBottom == 0) {
            topIndex += 1;
        }

        // Keep one item above the selection visible once the selection reaches the top row, or
        // lies above it.
        if (topIndex > 0 && selectedIndex <= topIndex) {
            topIndex = Math.max(selectedIndex - 1, 0);
        }

        // Second pass repeats the layout from the possibly changed topIndex and paints it.
        y = BaseCanvas.skin.getContentTop() + 7;
        // draw
        for (int i = topIndex; i < items.size(); i++) {
            p = (Painter) items.elementAt(i);
            p.setX(x);
            p.setY(y);

            p.paint(g);

            y += p.getHeight() + itemGap;

            if (y > bottomMin) {
                break;
            }
        }
    }

    /**
     * Bottom edge plus gap of the selected item from the last layout pass, or 0 when it was not
     * laid out.
     */
    int selectedBottom = 0;

    protected void keyPressed(int keyCode) {
        keyCode = translateKey(keyCode);

        // The base form sees the translated code before the soft keys or items do.
        super.keyPressed(keyCode);

        // buttons interaction (-22 and -21 are the soft keys)
        if (keyCode == -22) {
            softKeys.pressRight();
        }
        else if (keyCode == -21) {
            softKeys.pressLeft();
        }
        else if (!softKeys.isMenuOpen()) {
            Painter current = getCurrentItem();

            if (current != null) {
                // Focus is removed before moving and given back below, so only the item selected
                // after the move is focused.
                current.setFocused(false);
            }

            // -1 moves up, -6 moves down; an empty dialog has nothing to move over
            if (keyCode == -1 && current != null) {
                moveUp();
            }

            if (keyCode == -6 && current != null) {
                moveDown();
            }
        }
        else if (keyCode == -23) {
            softKeys.pressLeft();
        }

        // navigating over soft-key buttons
        if (softKeys.isMenuOpen()) {
            if (keyCode == -1) {
                softKeys.selectPrevious();
            }
            if (keyCode == -6) {
                softKeys.selectNext();
            }
        }

        // The selected item receives every key except the two soft keys, including the up/down
        // keys that just moved the selection.
        if (keyCode != -22 && keyCode != -21 && !softKeys.isMenuOpen()) {
            Painter p = getCurrentItem();

            if (p != null) {
                p.setFocused(true);
                p.onKeyPressed(keyCode);
            }
        }

        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyCode = translateKey(keyCode);

        // Repeats are only forwarded to the selected item; holding up/down does not move the
        // selection, and no repaint is requested here.
        if (keyCode != -22 && keyCode != -21 && !softKeys.isMenuOpen()) {
            Painter p = getCurrentItem();

            if (p != null) {
                p.setFocused(true);
                p.onKeyRepeated(keyCode);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        keyCode = translateKey(keyCode);

        super.keyReleased(keyCode);

        if (keyCode == -22) {
            softKeys.releaseRight();
        }
        else if (keyCode == -21) {
            softKeys.releaseLeft();
        }
        else if (softKeys.isMenuOpen() && keyCode == -23) {
            softKeys.releaseLeft();
        }

        repaint();
    }

    protected final Painter getCurrentItem() {
        try {
            // An out-of-range index, such as -1 after clear() or any index in an empty list,
            // throws here and yields null.
            return (Painter) items.elementAt(selectedIndex);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Presses only arm the soft keys; item selection happens on release.
     */
    public void pointerPressed(int px, int py) {
        if (softKeys.containsLeft(px, py)) {
            softKeys.pressLeft();
        }
        else if (softKeys.containsRight(px, py)) {
            softKeys.pressRight();
        }

        repaint();
    }

    public void pointerReleased(int px, int py) {
        if (softKeys.containsLeft(px, py)) {
            softKeys.releaseLeft();
        }
        else if (softKeys.containsRight(px, py)) {
            softKeys.releaseRight();
        }
        else if (softKeys.isMenuOpen()) {
            softKeys.selectAt(py);
        }
        else {
            // Taps outside both soft keys and an open menu select items.
            selectItemAt(py);
        }

        repaint();
    }

    public final void selectItemAt(int py) {
        if (items != null && items.size() > 1) {
            // Walks items from topIndex with the same origin and gap as drawVisibleItems; bounds
            // are strict, so a tap on an item's edge line or in the gap selects nothing.
            int startY = BaseCanvas.skin.getContentTop() + 7;
            for (int i = topIndex; i < items.size(); i++) {
                Painter p = (Painter) items.elementAt(i);

                if (py > startY && py < (startY + p.getHeight())) {
                    if (selectedIndex == i) {
                        // A tap on the already selected item counts as a second click, handled
                        // below.
                        BaseCanvas.clickCount++;
                    }
                    else {
                        Painter current = getCurrentItem();
                        if (current != null) {
                            current.setFocused(false);
                        }

                        selectedIndex = i;

                        current = getCurrentItem();
                        if (current != null) {
                            current.setFocused(true);
                        }
                    }

                    break;
                }

                startY += p.getHeight() + itemGap;
            }

            // second tap on the same item sends a fire key to it
            if (BaseCanvas.clickCount > 0) {
                // The shared click count is reset before the item gets its key, so one double tap
                // fires only once.
                BaseCanvas.clickCount = 0;

                Painter cursorItem = getCurrentItem();

                if (cursorItem != null) {
                    cursorItem.setFocused(true);
                    if (cursorItem instanceof ActionItem || cursorItem instanceof ChoiceField) {
                        // ActionItem and ChoiceField receive -5, other painters receive -23.
                        cursorItem.onKeyPressed(-5);
                    }
                    else {
                        cursorItem.onKeyPressed(-23);
                    }
                }
            }

            frame.setPosition(scrollOffset + selectedIndex);
        }
        else 
		
		if (items != null && items.size() == 1) {
            Painter p = (Painter) items.elementAt(0);
			
			if (p instanceof TextPanel) {
				// With a single TextPanel, a tap in the lower half of the screen scrolls down and
				// one in the upper half scrolls up.
				if (py > (BaseCanvas.screenHeight / 2)) {
					((TextPanel)p).scrollDown();
				}
				else {
					((TextPanel)p).scrollUp();
				}
				
				frame.setPosition(((TextPanel)getCurrentItem()).getScrollPosition());
			}
        }

    }
}
