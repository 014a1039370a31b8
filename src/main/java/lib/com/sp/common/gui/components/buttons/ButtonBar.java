/*
 * A soft-key bar: a main button on the right and, on the left, either the only item or a toggle
 * button that opens a list drawn upward above the bar with a scroll bar beside it. Arrow keys move
 * a wrapping selection, or go to the selected item's child while the list is open. press and
 * release come in pairs: press marks a button pressed, and release clears it and reports it to the
 * listener. paint sets the anchors that hitLeft and hitRight test against, so both hit tests
 * return false until the first paint.
 * A release whose press this bar did not see (the press went to another screen) is ignored.
 */
package lib.com.sp.common.gui.components.buttons;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.draw.Point;

public final class ButtonBar extends ButtonPanel {
	protected boolean expanded;
	protected ButtonListener listener;

	/**
	 * Items in list order; item 0 is painted on the row nearest the bar, and later items stack
	 * upward.
	 */
	protected Vector items;

	/**
	 * Index of the highlighted item; navigation wraps it within 0..size-1, and clear and reset set
	 * it back to 0.
	 */
	protected int selected;
	/**
	 * Width given to the main, toggle and single-item buttons; every paint sets it to half the
	 * screen width minus 5.
	 */
	int buttonWidth;

	private ButtonEvent mainButton;
	private ButtonEvent toggleButton;
	/** Set by press and pressMain, cleared by the release that counts. */
	private boolean leftDown, mainDown;
	boolean barVisible;
	/**
	 * Index of the item on the lowest list row; paintItems slides it so the selection stays on
	 * screen.
	 */
	protected int firstVisible;
	/**
	 * Selection seen by the previous paintItems call, which uses it to tell whether the selection
	 * moved up or down.
	 */
	protected int lastSelected;

	int maxVisible;
	int visibleCount;
	boolean compact;

	/**
	 * Top-left corners of the two slots; paint sets them and the hit tests read them.
	 */
	Point leftAnchor;
	Point rightAnchor;

	protected ScrollBar scrollBar;

	public ButtonBar() {
		expanded = false;
		listener = null;
		items = null;
		selected = 0;
		buttonWidth = 0;
		mainButton = new ButtonEvent (Painter.texts .getText (5));
		toggleButton = new ButtonEvent (Painter.texts .getText (220));

		barVisible = false;

		firstVisible = 0;
		lastSelected = 0;

		maxVisible = 4;
		visibleCount = 0;
		compact = false;

		leftAnchor = null;
		rightAnchor = null;

		scrollBar = null;

		items = new Vector (2);
		// Both buttons must exist before these calls, which set each one's height to the bar
		// height less 4.
		setToggleButton (toggleButton);
		setMainButton (mainButton);
	}

	public ButtonBar(final boolean iscompact) {
		expanded = false;
		listener = null;
		items = null;
		selected = 0;
		buttonWidth = 0;
		mainButton = new ButtonEvent (Painter.texts .getText (5));
		toggleButton = new ButtonEvent (Painter.texts .getText (220));

		barVisible = false;

		firstVisible = 0;
		lastSelected = 0;

		maxVisible = 4;

		visibleCount = 0;
		compact = false;

		leftAnchor = null;
		rightAnchor = null;

		scrollBar = null;
		compact = iscompact;

		items = new Vector (2);
		setToggleButton (toggleButton);
		setMainButton (mainButton);
	}

	public final int itemCount() {
		if (items != null) {
			return items.size();
		}

		return 0;
	}

	public final void setListener(final ButtonListener l) {
		listener = l;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final void setMainText(final String text) {
		mainButton.setText (text);
	}

	/**
	 * Closes the list and restores the default labels, resetting every item but keeping the items
	 * themselves.
	 */
	public final void reset() {
		selected = 0;
		expanded = false;
		toggleButton.setText (Painter.texts .getText (220));
		for (int i = 0; i < items.size(); i++) {
			( (ButtonEvent) items.elementAt (i)) .reset();
		}

		if (compact) {
			mainButton.setText (Painter.texts .getText (20));
		} else {
			mainButton.setText (Painter.texts .getText (5));
		}
	}

	public final ButtonEvent getMainButton() {
		return mainButton;
	}

	public final ButtonEvent getToggleButton() {
		return toggleButton;
	}

	public final void setBarVisible(final boolean val) {
		barVisible = val;
	}

	/**
	 * Opening needs at least one item and should follow addButton, because the panel height
	 * depends on visibleCount and on the first item's height.
	 */
	public final void setExpanded(final boolean val) {
		expanded = val;
		if (expanded && items.size() > 0) {
			selected = 0;

			final int h = ( (ButtonEvent) items.elementAt (0)) .getHeight();
			// Example: 4 visible rows of height 20 give 10 + 80 = 90, the same panel height that
			// paint fills.
			final int panelHeight = 10 + visibleCount * h;

			// Places the scroll bar's top at the panel's top: screen height minus the bar height
			// minus the panel height, plus 2.
			scrollBar = new ScrollBar (BaseCanvas.screenHeight - (getHeight() + panelHeight - 2)) ;
			scrollBar.setCount (items.size());
			if (Painter.texts .getTextDirection() == 0) {
				scrollBar.setSide (0);
			} else {
				scrollBar.setSide (1);
			}
			// Item 0 is drawn lowest, so selection 0 puts the thumb at the last position; with 5
			// items that position is 4.
			scrollBar.setPosition (items.size() - 1);

			toggleButton.setText (Painter.texts .getText (36));
			mainButton.setText (Painter.texts .getText (4));
		} else {
			toggleButton.setText (Painter.texts .getText (220));
			mainButton.setText (Painter.texts .getText (5));
		}
	}

	public final void clear() {
		selected = 0;
		items.removeAllElements();
	}

	public final void setMainButton(final ButtonEvent ev) {
		ev.setHeight (getHeight() - 4);
		mainButton = ev;
	}

	private void setToggleButton(final ButtonEvent ev) {
		ev.setHeight (getHeight() - 4);
		toggleButton = ev;
	}

	/**
	 * After each add, visibleCount becomes the item count capped at maxVisible: 3 items give 3
	 * rows, and 6 items give 4.
	 */
	public final void addButton(final ButtonEvent ev) {
		ev.setHeight (getHeight() - 4);
		items.addElement (ev);

		if (items.size() > maxVisible) {
			visibleCount = maxVisible;
		}
		else {
			visibleCount = items.size();
		}

	}

	/**
	 * While the list is open, an item with a child passes the key to that child. Otherwise the
	 * selection steps down and wraps from 0 to the last item; with 5 items, 0 becomes 4.
	 */
	public final void selectPrevious() {
		if (expanded && ( (ButtonEvent) items.elementAt (selected)) .hasChild()) {
			( (ButtonEvent) items.elementAt (selected)) .getChild().previous();
		} else {
			if (-1 < selected - 1) {
				selected--;
			} else {
				selected = items.size() - 1;
			}
			if (scrollBar != null) {
				// The position is mirrored as size - selected - 1 because the list grows upward
				// from item 0 while the thumb moves downward from position 0.
				scrollBar.setPosition (items.size() - selected - 1);
			}
		}
	}

	public final void selectNext() {
		if (expanded && ( (ButtonEvent) items.elementAt (selected)) .hasChild()) {
			( (ButtonEvent) items.elementAt (selected)) .getChild().next();
		} else {
			if (items.size() > selected + 1) {
				selected++;
			} else {
				selected = 0;
			}

			if (scrollBar != null) {
				scrollBar.setPosition (items.size() - selected - 1);
			}
		}
	}

	/**
	 * When the list is closed and the bar has zero or several items, the key goes to the toggle
	 * button. When the list is open, or when exactly one item stands in for the toggle, it goes to
	 * the selected item or to its child.
	 */
	public final void press() {
		leftDown = true;
		if (!expanded && items.size() != 1) {
			toggleButton.setPressed (true);
		} else {
			if ( ( (ButtonEvent) items.elementAt (selected)) .hasChild()) {
				( (ButtonEvent) items.elementAt (selected)) .getChild().press();
			} else {
				( (ButtonEvent) items.elementAt (selected)) .setPressed (true);
			}
		}
	}

	public final void pressMain() {
		mainDown = true;
		mainButton.setPressed (true);
	}

	/**
	 * Makes the same choice as press. The listener must be set first; a child gets only its own
	 * release call, and the listener is not told.
	 */
	public final void release() {
		if (!leftDown) {
			return;
		}
		leftDown = false;
		if (!expanded && items.size() != 1) {
			toggleButton.setPressed (false);
			listener.onButtonPressed (toggleButton);
		} else {
			if ( ( (ButtonEvent) items.elementAt (selected)) .hasChild()) {
				( (ButtonEvent) items.elementAt (selected)) .getChild().release();
			} else {
				( (ButtonEvent) items.elementAt (selected)) .setPressed (false);
				listener.onButtonPressed ( (ButtonEvent) items.elementAt (selected));
			}
		}
	}

	public final void releaseMain() {
		if (!mainDown) {
			return;
		}
		mainDown = false;
		mainButton.setPressed (false);

		listener.onButtonPressed (mainButton);
	}

	/**
	 * Inclusive box test around the left anchor, using the main button's width and height; paint
	 * gives the left button the same width.
	 */
	public final boolean hitLeft(final int x, final int y) {
		if (leftAnchor != null && mainButton != null) {
			if (x >= leftAnchor.getX() && x <= leftAnchor.getX() + mainButton.getWidth()) {
				if (y >= leftAnchor.getY() && y <= leftAnchor.getY() + mainButton.getHeight()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return false;
	}

	public final boolean hitRight(final int x, final int y) {
		if (rightAnchor != null && mainButton != null) {
			if (x >= rightAnchor.getX() &&
			        x <= rightAnchor.getX() + mainButton.getWidth()) {
				if (y >= rightAnchor.getY() &&
				        y <= rightAnchor.getY() + mainButton.getHeight()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Converts a screen y into a list row, walking up from firstVisible with the same row formula
	 * paintItems uses. The bounds are strict, so a y exactly on a row edge leaves the selection
	 * unchanged.
	 */
	public final void selectAt(final int y) {
		if (items.size() > 0) {
			final int rowHeight = ( (ButtonEvent) items.elementAt (0)).getHeight();

			int paintY;
			for (int i = firstVisible, j = 0; i < items.size(); i++, j++) {
				// Example: a 320-pixel screen, a 30-pixel bar and 20-pixel rows give row 0 a top
				// of 292 - 28 = 264.
				paintY =
				    BaseCanvas.screenHeight
				    - getHeight()
				    + 2
				    - (8 + (j + 1) * rowHeight);

				if (y > paintY &&
				        y < paintY +
				        ( (ButtonEvent) items.elementAt (0)) .getHeight()) {
					selected = i;
					break;
				}
			}

			// Needs the scroll bar, which exists only after setExpanded(true) has run with items
			// present.
			scrollBar.setPosition (items.size() - selected - 1);
		}
	}

	public final void paint(final Graphics g) {
		try {
			// Example: a 240-pixel-wide screen gives buttonWidth 115 and a right anchor at x 123, so
			// both buttons end 2 pixels from the screen edges.
			buttonWidth = BaseCanvas.screenWidth / 2 - 5;

			leftAnchor = new Point (2, BaseCanvas.screenHeight - getHeight() + 2);
			rightAnchor =
			    new Point (BaseCanvas.screenWidth - buttonWidth - 2, BaseCanvas.screenHeight - getHeight() + 2);

			if (barVisible) {
				g.setColor (0xc0c0c0);
				g.fillRect (0, BaseCanvas.screenHeight - Painter.theme.getSoftKeyBarHeight(), BaseCanvas.screenWidth,
				            Painter.theme.getSoftKeyBarHeight());
			}

			if (compact) {
				mainButton.setText (Painter.texts.getText (20));
			}

			if (mainButton != null) {
				mainButton.setWidth (buttonWidth);
				mainButton.setPosition (rightAnchor);
				mainButton.paint (g);
			}

			// With one item, that item takes the left slot and no toggle or list is drawn; with no
			// items, only the main button appears.
			if (items.size() <= 1) {
				if (items.size() == 1 && items.elementAt (selected) != null) {
					( (ButtonEvent) items.elementAt (selected)) .setWidth (buttonWidth);
					( (ButtonEvent) items.elementAt (selected)) .setPosition (leftAnchor);
					( (ButtonEvent) items.elementAt (selected)) .paintFocused (g, !expanded);
				}

				return;
			}

			if (toggleButton != null && !compact) {
				toggleButton.setWidth (buttonWidth);
				toggleButton.setPosition (leftAnchor);
				toggleButton.paintFocused (g, !expanded);
			}

			if (!expanded) {
				return;
			}

			final int h = ( (ButtonEvent) items.elementAt (0)).getHeight();
			final int panelHeight = 10 + visibleCount * h;

			final int panelWidth = BaseCanvas.screenWidth - 2;

			g.setColor (0xc0c0c0);
			// A grey panel sits directly above the bar, spanning almost the full screen width.
			g.fillRect (1, BaseCanvas.screenHeight - getHeight() - panelHeight, panelWidth, panelHeight - 3);

			scrollBar.paint (g);
			paintItems (g);
		} catch (Exception e) {
			System.out.println ("GLeftRightButtonPanel.drawIt->" + e);
		}
	}

	private void paintItems(final Graphics g) {
		int selectedOffset = 0;
		int paintY;
		int end;

		// Moving down past the second-to-last row raises firstVisible so the selection lands on
		// the top row; for example, 4 rows and selection 5 give firstVisible 2, showing rows 2..5.
		if (lastSelected < selected && selected > visibleCount - 2) {
			if (firstVisible <= selected - (visibleCount - 1)) {
				firstVisible = selected - (visibleCount - 1);
			}
		} else if (lastSelected > selected && selected < firstVisible) {
			firstVisible = selected;
		}

		end = Math.min (firstVisible + maxVisible, items.size());
		if (selected == end - 1 && end < visibleCount) {
			firstVisible++;
			end++;
		} else if (selected == firstVisible && firstVisible > 0) {
			firstVisible--;
			end--;
		}

		lastSelected = selected;

		final int rowHeight = ( (ButtonEvent) items.elementAt (0)).getHeight();

		// Rows start at x 2, or at x 20 when the text direction is not 0; in that case setExpanded
		// puts the scroll bar on the left.
		final Point anchor = new Point (2, BaseCanvas.screenHeight - getHeight() + 2);
		final Point altAnchor = new Point (2, BaseCanvas.screenHeight - getHeight() + 2);

		if (Painter.texts.getTextDirection() != 0) {
			anchor.setX (20);
			altAnchor.setX (20);
		}

		int j = 0;
		// Row j is drawn 8 + (j+1)*rowHeight above the bar top plus 2. This loop only records the
		// selected row.
		for (int i = firstVisible; i < end; i++, j++) {
			anchor.setY (BaseCanvas.screenHeight - getHeight() + 2 - (8 + (j + 1) * rowHeight));
			altAnchor.setY (BaseCanvas.screenHeight - getHeight() + 2 - (8 + (j + 1) * rowHeight));

			if (i != selected) {
				if (Painter.texts.getTextDirection() != 0) {
					( (ButtonEvent) items.elementAt (i)) .setPosition (altAnchor);
				} else {
					( (ButtonEvent) items.elementAt (i)) .setPosition (anchor);
				}

				( (ButtonEvent) items.elementAt (i)) .paintItem (g, false, true);
			} else {
				selectedOffset = j;
			}
		}

		// The selection is painted last so it covers its neighbours; if it lies outside the
		// window, selectedOffset stays 0 and it is drawn on the lowest row.
		anchor.setY (BaseCanvas.screenHeight - getHeight() + 2 - (8 + (selectedOffset + 1) * rowHeight));
		altAnchor.setY (BaseCanvas.screenHeight - getHeight() + 2 - (8 + (selectedOffset + 1) * rowHeight));

		if (Painter.texts.getTextDirection() != 0) {
			( (ButtonEvent) items.elementAt (selected)) .setPosition (altAnchor);
		} else {
			( (ButtonEvent) items.elementAt (selected)) .setPosition (anchor);
		}

		( (ButtonEvent) items.elementAt (selected)) .paintItem (g, true, false);
	}

	// Names callers use for the members above.
	public final boolean isMenuOpen() { return isExpanded(); }
	public final void setMenuOpen(final boolean val) { setExpanded(val); }
	public final void closeMenu() { reset(); }
	public final void collapse() { reset(); }
	public final void pressLeft() { press(); }
	public final void releaseLeft() { release(); }
	public final void releaseSelected() { release(); }
	public final void pressRight() { pressMain(); }
	public final void releaseRight() { releaseMain(); }
	public final boolean containsLeft(final int x, final int y) { return hitLeft(x, y); }
	public final boolean containsRight(final int x, final int y) { return hitRight(x, y); }
	public final ButtonEvent getBackButton() { return mainButton; }
	public final ButtonEvent getCancelButton() { return mainButton; }
	public final ButtonEvent getRightButton() { return mainButton; }
	public final ButtonEvent getMenuButton() { return toggleButton; }
	public final void add(final ButtonEvent ev) { addButton(ev); }
	public final void setActionButton(final ButtonEvent ev) { addButton(ev); }
	public final void setLeftButton(final ButtonEvent ev) { addButton(ev); }
	public final void setRightButton(final ButtonEvent ev) { setMainButton(ev); }
	public final void setLabel(final String text) { setMainText(text); }

	/**
	 * The button in the left slot: the only item, or else the toggle.
	 */
	public final ButtonEvent getLeftButton() {
		return items.size() == 1 ? (ButtonEvent) items.elementAt(0) : toggleButton;
	}
}
