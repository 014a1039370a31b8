/*
 * Shows a scrollable list of MenuItem rows in boxed or plain style, moved with keys or a pointer.
 * The selection is tracked with soft keys, a status frame and alerts shared through BaseCanvas.
 * Key and pointer handlers change selectedIndex and push it to the scroll frame, then call
 * repaint. While painting, drawItems uses selectedIndex, lastSelected and firstVisible to choose
 * the visible rows before any row is drawn. Row geometry (header height plus 7, font height plus
 * twice the padding minus 3) is used both when drawing and in selectAtY, so a change to one needs
 * the same change in the other.
 */
package lib.com.sp.common.gui.forms.menu;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.frame.StatusBar;
import lib.com.sp.common.gui.components.items.MenuItem;
import lib.com.sp.common.gui.forms.BaseForm;
import lib.com.sp.common.gui.forms.FormContainer;

public abstract class SelectableMenu extends BaseForm {

	protected Vector items = null;
	protected int selectedIndex = 0;
	/**
	 * Static, so every menu instance shares one status frame, built hidden by whichever
	 * constructor runs first and toggled with '#'.
	 */
	public static StatusBar statusPanel = null;
	protected ButtonBar softKeys = null;
	/** The name MainMenu uses for softKeys; paint copies it into softKeys while that is unset. */
	protected ButtonBar buttonBar = null;
	/**
	 * Set while a soft key is pressed by key or pointer; the boxed style then draws the selected
	 * row flat instead of raised.
	 */
	private boolean keyHeld = false;
	protected int itemPadding = 8;
	protected static final int boxedStyle = 0;
	protected static final int plainStyle = 1;
	private byte layoutStyle = plainStyle;
	/**
	 * Index of the top drawn row, kept between paints so the list only scrolls when the selection
	 * nears an edge.
	 */
	private int firstVisible = 0;
	/**
	 * Selection at the previous paint; comparing it with selectedIndex tells drawItems which way
	 * the selection moved.
	 */
	private int lastSelected = 0;

	public SelectableMenu(FormContainer parent, int itemPadding, byte layoutStyle) {
		super(parent);
		items = new Vector(3);
		this.layoutStyle = layoutStyle;
		this.layout = Graphics.LEFT;
		this.itemPadding = itemPadding;

		if (statusPanel == null) {
			statusPanel = new StatusBar();
			statusPanel.setVisible(false);
		}

	}

	public SelectableMenu(FormContainer parent, String title, int itemPadding, byte layoutStyle) {
		super(parent, title);
		items = new Vector(3);
		this.layoutStyle = layoutStyle;
		this.layout = Graphics.LEFT;
		this.itemPadding = itemPadding;

		if (statusPanel == null) {
			statusPanel = new StatusBar();
			statusPanel.setVisible(false);
		}

	}

	/**
	 * Wraps from the last item to the first and resets firstVisible, so the list jumps back to the
	 * top.
	 */
	public final void selectNext() {
		if (selectedIndex < items.size() - 1) {
			selectedIndex++;
		} else {
			selectedIndex = 0;
			firstVisible = 0;
		}
	}

	/**
	 * Wrapping from 0 to the last item leaves firstVisible alone; the next drawItems sees a
	 * downward move and scrolls the last rows into view.
	 */
	public final void selectPrevious() {
		if (selectedIndex > 0) {
			selectedIndex--;
		} else {
			selectedIndex = items.size() - 1;
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Each add updates the scroll frame's item count and resets the selection to the first item.
	 */
	public final void addItem(MenuItem item) {
		items.addElement(item);
		frame.setCount(items.size());
		selectedIndex = 0;
	}

	public final void clearItems() {
		items.removeAllElements();
		selectedIndex = -1;
	}

	public final MenuItem getItem(int i) {
		return (MenuItem) items.elementAt(i);
	}

	public final void setKeyHeld(boolean held) {
		keyHeld = held;
	}

	/**
	 * Paint order sets the stacking: background, rows, title and border over the rows, then scroll
	 * bar, soft keys, status frame, overlay, and finally any visible alert on top.
	 */
	protected void paint(Graphics gc) {
		titleBar.paintBackground(gc);
		/** List items are painted over the background */
		drawItems(gc);
		titleBar.paintTitle(gc);
		titleBar.paintBorder(gc);
		/** Scroll bar */
		frame.paint(gc);

		// the softkeys are painted here, since they are not part of the cmp framework
		if (softKeys == null) {
			softKeys = buttonBar;
		}
		if (softKeys != null) {
			softKeys.paint(gc);
		}

		/* draw the info frame if it is active */
		if (statusPanel.isVisible()) {
			statusPanel.paint(gc);
		}

		BaseCanvas.paintOverlay(gc);

		if (BaseCanvas.progress.isVisible()) {
			BaseCanvas.progress.paint(gc);
		}
	}

	protected final void drawItems(Graphics g) {
		try {
			MenuItem item;

			g.setFont(BaseCanvas.theme.getFont());

			int x = 5;
			int y = BaseCanvas.theme.getHeaderHeight() + 7;
			// With a 14 pixel font and padding 8, each row is 14 + 16 - 3 = 27 pixels tall.
			int itemHeight = BaseCanvas.theme.getFont().getHeight() + 2 * itemPadding - 3;
			// RIGHT moves the menu column to the right edge, 8 pixels in from the screen side.
			if (getLayout() == Graphics.RIGHT) {
				x = this.getWidth() - BaseCanvas.getMenuWidth() - 8;
			}

			//DECIDE WHICH ITEM TO START DRAWING AT (AFTER CALCULATING THE NUMBER OF ITEMS THAT CAN BE DRAWN)
			//ONLY RECALCULATE IF WE HAVE CHANGED SELECTION
			//USE FIRST APPEARANCE METHOD SO THAT WE ONLY START SCROLLING THE PAGE WHEN REQUIRED
			int visibleItems = BaseCanvas.getContentHeight() / itemHeight;

			//SCROLL DOWN (INCREMENT)
			if (lastSelected < selectedIndex && selectedIndex > visibleItems - 2/*minimum distance from the bottom*/) {
				//INCREMENT FIRST APPEARANCE IF NECESSARY ONLY
				if (firstVisible <= selectedIndex - (visibleItems - 1/*set distance from the bottom*/ )) {
					// Keeps the selection at least one row above the bottom. With 10 visible rows,
					// moving from 8 to 9 gives 9 - 9 = 0, so firstVisible stays 0.
					firstVisible = selectedIndex - (visibleItems - 1/*set distance from the bottom*/ );
				}
			} else if (lastSelected > selectedIndex && selectedIndex < firstVisible) {
				//SCROLL UP (DECREMENT)
				firstVisible = selectedIndex;
			}

			// With firstVisible 0, 10 visible rows and 20 items, lastVisible is 10.
			int lastVisible = Math.min(firstVisible + visibleItems, items.size());

			//INCREMENT FIRST AND LAST APPEARANCE IF SELECTED INDEX HAS ALREADY REACHED LAST VISIBLE ITEM
			if (selectedIndex == lastVisible - 1 && lastVisible < items.size()) {
				// Continuing the trace, selection 9 equals lastVisible - 1 and items remain, so
				// the window shifts to rows 1 through 10 and one row stays visible below the
				// selection.
				firstVisible++;
				lastVisible++;
				//DECREMENT FIRST AND LAST APPEARANCE IF SELECTED INDEX HAS ALREADY REACHED FIRST VISIBLE ITEM
			} else if (selectedIndex == firstVisible && firstVisible > 0) {
				firstVisible--;
				lastVisible--;
			}

			// Saved after the window is settled, so the next paint only scrolls if the selection
			// has changed since.
			lastSelected = selectedIndex;

			for (int i = firstVisible; i < lastVisible; i++) {
				item = (MenuItem) items.elementAt(i);

				if (layoutStyle == boxedStyle) {
					drawBoxedItem(g, item, i, x, y, itemHeight);
				} else {
					// Plain rows start 5 pixels further left than boxed rows, so at the default x
					// of 5 they begin at the screen edge.
					drawPlainItem(g, item, i, x - 5, y, itemHeight);
				}

				y += itemHeight;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void drawBoxedItem(Graphics gc, MenuItem item, int i, int x, int y, int itemHeight) {
		Image img = item.getImage();
		int imgWidth = 0;

		if (img != null) {
			imgWidth = img.getWidth();
		}

		// Raised rows use -4 to lift the text and image by the same 4 pixels the raised box is
		// shifted up from its shadow.
		int xOffset = 0;
		//DRAW CURRENT SELECTION, KEY NOT HELD (RAISED OVER ITS SHADOW)
		if (i == selectedIndex && !keyHeld) {
			// The selected row first draws a shadow in the border color at the normal position,
			// then the item box 4 pixels left and up, which makes it look raised.
			gc.setColor(BaseCanvas.theme.getBorderColor());
			gc.fillRoundRect(x + 2, y + 5, BaseCanvas.getMenuWidth() - 7, itemHeight + 1, 20, 20);

			gc.setColor(BaseCanvas.theme.getItemColor());
			gc.fillRoundRect(x - 2, y + 1, BaseCanvas.getMenuWidth() - 7, itemHeight + 1, 20, 20);
			gc.setColor(BaseCanvas.theme.getTextColor());

			xOffset = -4;

			//DRAW ITEM NOT SELECTED
		} else if (i != selectedIndex) {

			// Unselected rows set no text color, so their text is drawn in the border color, the
			// last color set here.
			gc.setColor(BaseCanvas.theme.getItemColor());
			gc.fillRoundRect(x + 2, y + 5, BaseCanvas.getMenuWidth() - 7, itemHeight + 1, 20, 20);
			gc.setColor(BaseCanvas.theme.getBorderColor());
			gc.drawRoundRect(x + 2, y + 5, BaseCanvas.getMenuWidth() - 7, itemHeight + 1, 20, 20);
			//DRAW CURRENT SELECTION WHILE KEY HELD
		} else {
			// While a key is held the selected row is drawn flat, like an unselected row, but with
			// the theme text color.
			gc.setColor(BaseCanvas.theme.getItemColor());
			gc.fillRoundRect(x + 2, y + 5, BaseCanvas.getMenuWidth() - 7, itemHeight + 1, 20, 20);
			gc.setColor(BaseCanvas.theme.getBorderColor());
			gc.drawRoundRect(x + 2, y + 5, BaseCanvas.getMenuWidth() - 7, itemHeight + 1, 20, 20);
			gc.setColor(BaseCanvas.theme.getTextColor());
		}

		// HCENTER centres the text across the screen.
		if (layout == Graphics.HCENTER) {
			gc.drawString(BaseCanvas.localizer.translate(item.getText()), BaseCanvas.screenWidth / 2,
					y + itemHeight, Graphics.HCENTER | Graphics.BOTTOM);

		} //IF THIS IS A SIDE MENU ITEM, TEXT AND IMAGE FOLLOW PARENT FORM ALIGNMENT
		//DRAW TITLE AND IMAGE TO THE EXTREME LEFT
		else if (layout == Graphics.LEFT) {
			gc.drawString(BaseCanvas.localizer.translate(item.getText()), x + imgWidth + 3 + 4, y + itemHeight + xOffset, Graphics.LEFT | Graphics.BOTTOM);

			if (img != null) {
				gc.drawImage(img, x + 4, y + 1 + itemHeight + xOffset, Graphics.LEFT | Graphics.BOTTOM);
			}

			//DRAW TITLE AND IMAGE TO THE EXTREME RIGHT
		} else {
			gc.drawString(BaseCanvas.localizer.translate(item.getText()), BaseCanvas.screenWidth - x - imgWidth - 5 + 4, y + itemHeight + xOffset, Graphics.RIGHT | Graphics.BOTTOM);

			if (img != null) {
				gc.drawImage(img, BaseCanvas.screenWidth - x - 4, y + 1 + itemHeight + xOffset, Graphics.RIGHT | Graphics.BOTTOM);
			}

		}
	}

	private void drawPlainItem(Graphics gc, MenuItem item, int i, int x, int y, int itemHeight) {
		Image img = item.getImage();
		int imgWidth = 0;

		if (img != null) {
			imgWidth = img.getWidth();
		}

		//DRAW CURRENT SELECTION
		if (i == selectedIndex) {
			gc.setColor(BaseCanvas.theme.getSelectionColor());
			gc.fillRect(x, y + 2, BaseCanvas.getMenuWidth(), itemHeight - 1);
			gc.setColor(BaseCanvas.theme.getSelectedTextColor());
		} else { //DRAW ITEM NOT SELECTED
			gc.setColor(BaseCanvas.theme.getTextColor());
		}

		if (layout == Graphics.HCENTER) {
			gc.drawString(BaseCanvas.localizer.translate(item.getText()), BaseCanvas.screenWidth / 2,
					y + (itemHeight - itemPadding), Graphics.HCENTER | Graphics.BOTTOM);

		} //IF THIS IS A SIDE MENU ITEM, TEXT AND IMAGE FOLLOW PARENT FORM ALIGNMENT
		//DRAW TITLE AND IMAGE TO THE EXTREME LEFT
		else if (layout == Graphics.LEFT) {
			gc.drawString(BaseCanvas.localizer.translate(item.getText()), imgWidth + 5 + 5,
					y + (itemHeight - itemPadding), Graphics.LEFT | Graphics.BOTTOM);

			if (img != null) {
				// The image is centred vertically in the row, while the text is bottom-aligned
				// itemPadding above the row's lower edge.
				gc.drawImage(img, x + 5, y + 2 + itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
			}

			//DRAW TITLE AND IMAGE TO THE EXTREME RIGHT
		} else {
			gc.drawString(BaseCanvas.localizer.translate(item.getText()), BaseCanvas.screenWidth - imgWidth - 5 - 5,
					y + (itemHeight - itemPadding), Graphics.RIGHT | Graphics.BOTTOM);

			if (img != null) {
				gc.drawImage(img, BaseCanvas.screenWidth - img.getWidth() - x - 5, y + 2 + itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
			}

		}

		//DRAW SEPARATOR LINES BELOW ITEMS THAT ASK FOR ONE
		if (item.hasSeparator()) {
			gc.setColor(BaseCanvas.theme.getSeparatorColor());

			// The selection fill covers rows y+2 through y+itemHeight. Skipping this line on the
			// selected row keeps that last row in the selection color.
			if (i != selectedIndex) {
				gc.drawLine(x, y + itemHeight, BaseCanvas.getMenuWidth() + x - 1, y
						+ itemHeight);
			}
			gc.drawLine(x, y + (itemHeight + 1), BaseCanvas.getMenuWidth() + x - 1, y
					+ (itemHeight + 1));
			gc.drawLine(x, y + (itemHeight + 2), BaseCanvas.getMenuWidth() + x - 1, y
					+ (itemHeight + 2));
		}

	}

	protected void keyPressed(int keyCode) {

		final int gameKey = translateKey(keyCode);

		// The parent handler receives the code already passed through translateKey, so both sides test
		// the same mapped values.
		super.keyPressed(gameKey);

		if (!BaseCanvas.progress.isVisible()) {

			if (gameKey == -22) {
				softKeys.pressMain();
			} else if (gameKey == -21) {
				this.setKeyHeld(true);
				softKeys.press();
			} else if (gameKey == -23) {
				this.setKeyHeld(true);
				softKeys.press();
			}

		} else {
			// While an alert is showing, soft key codes are ignored and only '0' dismisses the
			// alert.
			if (gameKey == '0') {
				BaseCanvas.progress.setVisible(false);
			}
		}

		//while the softkey menu is expanded, up/down move within it
		if (softKeys.isExpanded()) {
			// Up and down (-1 and -6) move inside the soft key menu while it is expanded, and
			// through the list items otherwise.
			if (gameKey == -1) {
				softKeys.selectNext();
			}
			if (gameKey == -6) {
				softKeys.selectPrevious();
			}

		} else {
			//MENU ITEM SELECTION
			if (gameKey == -1) {
				selectPrevious();
			}

			if (gameKey == -6) {
				selectNext();
			}
		}

		if (gameKey == '#') {
			if (statusPanel.isVisible()) {
				statusPanel.setVisible(false);
			} else {
				statusPanel.setVisible(true);
			}
		}

		// '1' plays the info sound and shows a test ticker, or hides the ticker if it is already
		// showing.
		if (gameKey == '1') {
			//shows or hides a test ticker message
			if (!BaseCanvas.isTickerVisible()) {
				AlertType.INFO.playSound(BaseCanvas.app.getDisplay());
				BaseCanvas.showTicker("Test for the ticker string");
			} else {
				BaseCanvas.hideTicker();
			}
		}

		// The scroll frame is told the selection after every key, even when it did not change.
		frame.setPosition(selectedIndex);

		repaint();
	}

	protected void keyReleased(int keyCode) {
		final int gameKey = translateKey(keyCode);

		super.keyReleased(gameKey);

		// Releasing a soft key clears keyHeld, so the boxed selection is drawn raised again on the
		// repaint.
		if (gameKey == -22) {
			softKeys.releaseMain();
		} else if (gameKey == -21) {
			this.setKeyHeld(false);
			softKeys.release();
		} else if (gameKey == -23) {
			this.setKeyHeld(false);
			softKeys.release();
		}

		repaint();
	}

	public void pointerPressed(int x, int y) {

		if (softKeys.hitLeft(x, y)) {
			this.setKeyHeld(true);
			softKeys.press();
			return;

		} else if (softKeys.hitRight(x, y)) {
			this.setKeyHeld(true);
			softKeys.pressMain();
			return;
		} else if (x > frame.getX() && x < frame.getX() + frame.getWidth()) {
			return;
		}

		selectAtY(y);
	}

	/**
	 * Only releases over a soft key are handled; releases over list rows do nothing.
	 */
	public void pointerReleased(int x, int y) {
		if (softKeys.hitLeft(x, y)) {
			this.setKeyHeld(false);
			softKeys.release();

		} else if (softKeys.hitRight(x, y)) {
			this.setKeyHeld(false);
			softKeys.releaseMain();
		}
	}

	//SELECTS THE ITEM UNDER THE GIVEN Y; TAPPING THE SELECTED ITEM AGAIN RELEASES THE SOFTKEY
	public final void selectAtY(int y) {
		int selectY = BaseCanvas.theme.getHeaderHeight() + 7;
		int selectHeight = BaseCanvas.theme.getFont().getHeight() + 2 * itemPadding - 3;

		// Rows are counted from firstVisible, matching drawItems. A y on a boundary pixel or below
		// the last row leaves the selection unchanged.
		for (int i = firstVisible; i < items.size(); i++) {
			if (y > selectY && y < selectY + selectHeight) {
				if (selectedIndex == i) {
					// Tapping the row that is already selected counts as a second tap; the check
					// below then resets the count and releases the soft key.
					BaseCanvas.tapCount++;
				}
				selectedIndex = i;
				break;
				//move on to next selection box
			} else {
				selectY += selectHeight;
			}
		}

		if (BaseCanvas.tapCount > 0) {
			BaseCanvas.tapCount = 0;
			this.setKeyHeld(false);
			softKeys.press();
			softKeys.release();
		}

		frame.setPosition(selectedIndex);

		repaint();
	}

}
