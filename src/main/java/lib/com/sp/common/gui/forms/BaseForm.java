package lib.com.sp.common.gui.forms;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.frame.ScrollBar;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.CheckBox;

/**
 * Basic elements of each form: title bar, scroll bar and parent reference
 *
 */
public abstract class BaseForm extends BaseCanvas implements FormContainer {

	protected TitleBar titleBar = null;
	protected ScrollBar frame = null;
	protected FormContainer parent;
	/**
	 * Returned unchanged by getLayout unless a subclass assigns it.
	 */
	protected int layout = Graphics.LEFT;
	protected int itemAnchor = Graphics.LEFT;
	
	/**
	 * Basic GUI component<br>
	 * Parameter contains only parent reference
	 * @param parent
	 */
	public BaseForm(FormContainer parent) {	
		this.parent = parent;
		// app and theme come from BaseCanvas and are used here, so they must be set before any
		// form is constructed. The title is the account name that showMainScreen sets just before
		// it builds the menu.
		this.titleBar = new TitleBar(app.getAppName());
		this.frame = new ScrollBar(theme.getScrollBarWidth());
		this.frame.setPosition(0);
	}	
	
	/**
	 * No parent is stored here. Anything that returns to the parent, such as goBack in alerts,
	 * needs one of the other constructors.
	 */
	public BaseForm(String title) {
		this.titleBar = new TitleBar(title);
		this.frame = new ScrollBar(theme.getScrollBarWidth());
		this.frame.setPosition(0);
	}
	
	/**
	 * Basic GUI component<br>
	 * Parameter contains parent reference and form title text
	 * @param parent
	 * @param title
	 */
	public BaseForm(FormContainer parent, String title) {	
		this.parent = parent;
		this.titleBar = new TitleBar(title);
		this.frame = new ScrollBar(theme.getScrollBarWidth());
		this.frame.setPosition(0);
	}
	
	/**
	 * Sets title of form
	 * @param title
	 */
	public final void setFormTitle(String title) {
		this.titleBar.setText(title);
	}
	
	/**
	 * Returns the layout value of the form
	 */
	public final int getLayout() { return layout; }
	
	@Override
	public final Displayable getDisplayable() {
		// The form is itself the canvas, so returning to a form means calling setCurrent on this
		// object.
		return this;
	}
	
	@Override
	public void refresh() {
		this.repaint();
	}
	
	@Override
	public final AppSettings getApp() {
		return app;
	}
	
	/**
	 * Draws a selection box, marked when selected
	 * @param g
	 * @param selected
	 * @param x
	 * @param y
	 * @param length
	 * @param isDark
	 */
	public static void drawSelectionBox(Graphics g, boolean selected, int x, int y, int length, boolean isDark) {
		// The box is square, with length used as both width and height. The selected mark is inset
		// by one pixel on each side, so length 10 gives an 8x8 fill. A cached image is drawn at
		// the same inset and is not scaled.
		Painter.drawBox(g, x, y, length, length, isDark);
		
		if(selected) {	
			g.setColor(theme.getHighlightColor());
			int innerLength = length - 2;
			
			if(CheckBox.getCheckImage() != null) {
				g.drawImage(CheckBox.getCheckImage(), (x + 1), (y + 1), Graphics.TOP|Graphics.LEFT);
			}else
				g.fillRect(x+1, y+1, innerLength, innerLength);
		}
	}
	
	/**
	 * Process event callback form platform/framework
	 * @param eventId
	 * @param data
	 */
	public abstract void onEvent(int eventId, Object data);
}
