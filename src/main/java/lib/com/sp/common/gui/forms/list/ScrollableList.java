package lib.com.sp.common.gui.forms.list;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * Scrollable list of items.
 * 
 * 
 */
public abstract class ScrollableList extends BaseForm {

    /**
     * First visible entry.
     */
    protected int firstIndex = 0;

    /**
     * Height in pixels of each row.
     */
    protected int rowHeight = 0;

    /**
     * Selected index at the previous paint.
     */
    protected int lastIndex = 0;

    /**
     * Number of pixels to add to top row offset when rendering the row
     * vertically.
     */
    protected int padding = 3;

    /**
     * Base font to render list rows.
     */
    protected Font font = null;
    protected ButtonBar softKeys = null;

    /**
     * Vector of list items.
     */
    protected Vector items = new Vector(5);

    /**
     * Selected item index.
     */
    protected int selectedIndex = 0;

    /**
     * Shared by all lists. -1000 makes drawScrolledString restart from margin on its next step.
     */
    protected static int scrollX = -1000;
    protected static int scrollStep = 10;
    protected static int scrollPause = 10;
    protected static int scrollCounter = 0;

    private boolean showEmptyMessage = true;

    public final void setShowEmptyMessage(boolean showEmptyMessage) {
        this.showEmptyMessage = showEmptyMessage;
    }

    /**
     * Constructor.
     * 
     * @param parentForm
     *            Parent form
     * @param formLabel
     *            Screen caption
     */
    public ScrollableList(FormContainer parentForm, String formLabel) {
        super(parentForm, formLabel);
        layout = Graphics.LEFT;

        selectedIndex = 0;
    }

    public void setItems(Vector items) {
        // The vector is kept by reference. The frame count is taken now and is not updated if the
        // vector changes later. A selection past the new end moves to the last item.
        this.items = items;
        if (selectedIndex >= items.size()) selectedIndex = Math.max(items.size() - 1, 0);
        if (firstIndex > selectedIndex) firstIndex = selectedIndex;
        frame.setCount(items.size());
    }

    // menu items navigation
    public final void selectNext() {
        if (selectedIndex < (items.size() - 1)) {
            selectedIndex++;
        }
        else {
            selectedIndex = 0;
        }

        // A selection change restarts horizontal scrolling for the newly selected text.
        scrollX = -1000;
    }

    public final void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        else {
            // Wraps to the last item; on an empty list this leaves -1.
            selectedIndex = items.size() - 1;
        }

        scrollX = -1000;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void setSelectedIndex(int selectedIndex) {
        // No range check, and the frame position is not updated here.
        this.selectedIndex = selectedIndex;
    }

    // renderer
    protected void paint(Graphics g) {
        // draw background
        titleBar.paintBackground(g);

        // draw items
        drawList(g);

        // draw border
        titleBar.paintBorder(g);

        // draw title
        titleBar.paintTitle(g);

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

    // key event handlers
    protected void keyPressed(int keyCode) {
        // fire (-23) while the soft-key menu is open
        if (softKeys.isMenuOpen() && keyCode == -23) {
            // Key codes arrive unmapped here, unlike keyRepeated; ChoiceList maps them before
            // calling. With the menu open, fire presses the left soft key.
            softKeys.pressLeft();
        }

        // -22 and -21 are the soft keys
        if (keyCode == -22) {
            softKeys.pressRight();
        }
        else if (keyCode == -21) {
            softKeys.pressLeft();
        }
        // navigating over soft-key buttons (-1 up, -6 down)
        if (softKeys.isMenuOpen()) {
            if (keyCode == -1) {
                softKeys.selectPrevious();
            }
            if (keyCode == -6) {
                softKeys.selectNext();
            }
        }
        else {
            // The selection moves only while the soft-key menu is closed.
            if (keyCode == -1) {
                selectPrevious();
            }
            if (keyCode == -6) {
                selectNext();
            }

            frame.setPosition(selectedIndex);
        }
    }

    protected void keyRepeated(int keyCode) {
        keyCode = translateKey(keyCode);

        if (!softKeys.isMenuOpen()) {
            if (keyCode == -1) {
                selectPrevious();
            }
            if (keyCode == -6) {
                selectNext();
            }

            frame.setPosition(selectedIndex);
        }

        repaint();
    }

    protected void keyReleased(int keyCode) {
        // fire (-23) while the soft-key menu is open
        if (softKeys.isMenuOpen() && keyCode == -23) {
            softKeys.releaseLeft();
        }

        if (keyCode == -22) {
            softKeys.releaseRight();
        }
        else if (keyCode == -21) {
            softKeys.releaseLeft();
        }
    }

    /**
     * Draw list of items onto game canvas.
     * 
     * @param g
     *            Graphics context.
     */
    public final void drawList(Graphics g) {
        try {
            int y = BaseCanvas.skin.getContentTop() + 7;
            int x = BaseCanvas.skin.getContentLeft() + 1;

            if (items.size() > 0) {
                // Paging example: 200 px / 31 px rows = 6 rows. Moving down from index 5 on keeps
                // the selection on the last row (firstIndex = selected − 5). Moving up above
                // firstIndex makes it the first row. rowHeight must be above 0, or the division
                // throws and nothing is drawn.
                int itemsInPage = BaseCanvas.getContentHeight() / rowHeight;
                if (lastIndex < selectedIndex && selectedIndex > itemsInPage - 2) {
                    if (firstIndex <= selectedIndex - (itemsInPage - 1)) {
                        firstIndex = selectedIndex - (itemsInPage - 1);
                    }
                }
                else if (lastIndex > selectedIndex && selectedIndex < firstIndex) {
                    firstIndex = selectedIndex;
                }

                // calculate last item to draw
                int lastVisible = Math.min(firstIndex + itemsInPage, items.size());
                // Shift the window by one so a row beyond the selection stays visible when more
                // rows exist on that side.
                if (selectedIndex == (lastVisible - 1) && lastVisible < items.size()) {
                    firstIndex++;
                    lastVisible++;
                }
                else if (selectedIndex == firstIndex && firstIndex > 0) {
                    firstIndex--;
                    lastVisible--;
                }

                // store current index
                this.lastIndex = selectedIndex;

                // draw list items
                for (int i = firstIndex; i < lastVisible; i++) {
                    if (i == selectedIndex) {
                        // draw current item background
                        g.setColor(BaseCanvas.skin.getSelectionColor());
                        g.fillRect(x, y, BaseCanvas.getContentWidth(), rowHeight);

                        g.setColor(BaseCanvas.skin.getSelectedTextColor());
                    }
                    else {
                        g.setColor(BaseCanvas.skin.getItemColor());
                    }

                    // draw list entry at given position
                    drawItem(g, items.elementAt(i), x, y, (i == selectedIndex));

                    y += rowHeight;
                }
            }
            else if (showEmptyMessage) {
                // Shown only for an empty list, unless setShowEmptyMessage(false) was called.
                drawText(g, BaseCanvas.resources.getString(259), x, y);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Object getSelectedItem() {
        // Throws for an out-of-range index, whereas ChoiceList.getSelected returns null.
        return items.elementAt(selectedIndex);
    }

    private void drawText(Graphics g, String text, int x, int y) {
        g.setColor(BaseCanvas.skin.getTextColor());

        int topLayout = layout | Graphics.TOP;
        g.setFont(BaseCanvas.skin.getTextFont());
        g.drawString(text, x, y, topLayout);
    }

    /**
     * Scroll text horizontally (if too long) for currently selected item to
     * read full text.
     * 
     * @param g
     *            Graphics context.
     * @param font
     *            Select text font.
     * @param text
     *            Text rendered.
     * @param x
     *            First text character X pos.
     * @param y
     *            Text row Y pos.
     * @param margin
     *            X pos the scrolling restarts from.
     * @param align
     *            Text alignment.
     */
    public static void drawScrolledString(Graphics g, Font font, String text, int x, int y,
            int margin, int align) {
        // Text is drawn at scrollX, not x; x only decides whether and how far to scroll.
        g.drawString(text, scrollX, y, align);

        int textWidth = font.stringWidth(text);
        // scrollCounter is never reset here, so after scrollPause + 1 calls every call advances
        // the text.
        if (x + textWidth > BaseCanvas.getContentWidth() && scrollCounter++ > scrollPause) {
            scrollX -= scrollStep;

            if (scrollX < x - textWidth) {
                // Once the text's right end passes x, scrolling restarts at margin − step, e.g. x
                // 10 and width 300 wrap below −290.
                scrollX = margin - scrollStep;
            }
        }
    }

    /**
     * Draw list item at specified position.
     * 
     * @param g
     *            Graphic context
     * @param item
     *            List item
     * @param x
     *            Horizontal item position
     * @param y
     *            Vertical item position
     * @param isCurrent
     *            <CODE>true</CODE> if current item
     */
    public abstract void drawItem(Graphics g, Object item, int x, int y, boolean isCurrent);

    public void pointerPressed(int px, int py) {
        if (softKeys.containsLeft(px, py)) {
            softKeys.pressLeft();
        }
        else if (softKeys.containsRight(px, py)) {
            softKeys.pressRight();
        }
        else if (px > frame.getX() && px < frame.getX() + frame.getWidth()) {
            // ignore presses on the frame
        }
        else if (softKeys.isMenuOpen()) {
            softKeys.selectAt(py);
        }
        else {
            // Selection happens on press; pointerReleased only handles the soft keys.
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

    public void selectItemAt(int py) {
        int startY = BaseCanvas.skin.getContentTop() + 7;
        for (int i = firstIndex; i < items.size(); i++) {
            // Rows are rowHeight apart from firstIndex with the +7 offset drawList uses. A tap
            // below the last row keeps the selection but still updates the frame and repaints.
            if (py > startY && py < (startY + rowHeight)) {
                // inc click counter if same item is selected
                if (selectedIndex == i) {
                    BaseCanvas.clickCount++;
                }
                else {
                    scrollX = -1000;
                }

                selectedIndex = i;

                break;
            }

            startY += rowHeight;
        }

        // if clicked again, release the soft key
        if (BaseCanvas.clickCount > 0) {
            BaseCanvas.clickCount = 0;

            softKeys.pressLeft();
            softKeys.releaseLeft();
        }

        // point at selected index
        frame.setPosition(selectedIndex);

        repaint();
    }

}
