package lib.com.sp.common.gui.forms.alert;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;

/**
 * Alert form showing a scrollable text panel with an optional image
 *
 */
public abstract class BaseAlert extends ItemDialog {

	/**
	 * The only item of the alert. The scroll bar's length and position follow this panel's height
	 * and offset.
	 */
	protected TextPanel content = null;
	
	public BaseAlert(FormContainer parent, String title, String message, Image image) {
		super(parent, title, 5);
		
		this.content = new TextPanel(message, image);
		this.content.setFont(theme.getFont());
		this.content.setBackground(getBackgroundColor());
		this.content.setPaddingX(theme.getScrollBarWidth() + 5);
		this.content.setPaddingY(theme.getTitleBarHeight() + 5);
		
		// The scroll bar length is taken once from the panel. It only changes again when
		// updateMessage builds a new panel.
		this.frame.setCount(this.content.getLineCount());
		this.addItem(this.content);
	}
	
	public BaseAlert(FormContainer parent, String title, String message, Image image, int style) {
		super(parent, title, 5);
		
		this.content = new TextPanel(message, image);
		this.content.setStyle(style);
		this.content.setFont(theme.getFont());
		this.content.setBackground(getBackgroundColor());
		this.content.setPaddingX(theme.getScrollBarWidth() + 5);
		this.content.setPaddingY(theme.getTitleBarHeight() + 5);
		
		this.frame.setCount(this.content.getLineCount());
		this.addItem(this.content);
	}
	
	/**
	 * Update message of alert
	 * @param title
	 * @param message
	 * @param image
	 */
	public final void updateMessage(String title, String message, Image image) {
		this.setFormTitle(title);
		
		// A new panel replaces the old one rather than editing it, and it is added as an item
		// again. A style set by the five-argument constructor is not carried over.
		this.content = new TextPanel(message, image);
		this.content.setFont(theme.getFont());
		this.content.setBackground(getBackgroundColor());
		this.content.setPaddingX(theme.getScrollBarWidth() + 5);
		this.content.setPaddingY(theme.getTitleBarHeight() + 5);
		
		this.frame.setCount(this.content.getLineCount());
		this.addItem(this.content);
	}
	
	/**
	 * Constructor for objects that will override the contents of this class
	 * @param parent
	 */
	public BaseAlert(FormContainer parent) {
		// content stays null here. updateMessage or a subclass must create it before paint or any
		// key handler runs, since those use it directly.
		super(parent, 5);
	}
	
	public BaseAlert(String title) {
		super(title, 5);
	}
	
	/**
	 * Paints the alert
	 */
	protected void paint(Graphics g) {
		/* Draw background */
		this.titleBar.paintBackground(g);
		
		/* Draw content */
		this.content.paint(g);
		
		/* Display component */
		this.titleBar.paintTitle(g);
		// The title text, divider and scroll bar are drawn after the content, so scrolled text
		// never covers them. Soft keys and the overlay are drawn last, on top.
		this.titleBar.paintBorder(g);
		this.frame.paint(g);
		
		/* Paint soft keys over the top */
		if(softKeys != null) {
			softKeys.paint(g);
		}
		
		/* Paint overlay if necessary */
		if(overlay.isVisible())
			overlay.paint(g);
	}
	
	/**
	 * Returns to the parent screen
	 */
	public final void goBack() {
		app.getDisplay().setCurrent(this.parent.getDisplayable());
		this.parent.refresh();
	}
	
	/**
	 * Required by interface but unused in Alert
	 */
	public void onEvent(int eventId, Object data) {}
	
	/**
	 *  Handle key event
	 */
	protected void keyPressed(int keyPress) {
		int kcode = translateKey(keyPress);

		/* Soft keys are handled while no overlay is shown */
		if(!overlay.isVisible()) {
			// -21 presses the left soft key, and both -22 and -23 press the right one. With the
			// overlay shown, only KEY_NUM0 is handled here, and it hides the overlay.
			if(kcode == -21) 
				softKeys.pressLeft();		
			else if(kcode == -22) 
				softKeys.pressRight();		
			else if(kcode == -23)
				softKeys.pressRight();
		}
		else {
			if(kcode == KEY_NUM0) 
				overlay.setVisible(false);				
		}
		
		/* Check for event concerning softkeys */
		if(softKeys.isExpanded()) {
			// While the soft key bar is active, -1 and -6 move between soft keys instead of
			// scrolling the text.
			if(kcode == -1)
				softKeys.selectPrevious();
			if(kcode == -6) 
				softKeys.selectNext();
		}
		else {
			if(kcode == -1)
				content.scrollUp();
			if(kcode == -6) 
				content.scrollDown();
		}
	
		/* Update scroll bar */
		this.frame.setPosition(this.content.getScrollOffset());
		// The scroll bar is resynced after every key, including keys that did not scroll.
		this.repaint();
	}
	
	/**Overrides javax.microedition.lcdui.Canvas.keyRepeated(int)  */
	protected void keyRepeated(int keyPress) {	
		super.keyPressed(keyPress);
		int kcode = translateKey(keyPress);
		
		if(!overlay.isVisible()) {
			// Repeats scroll only when the content is taller than 5. Soft key selection is not
			// repeated.
			if(this.content.getLineCount() > 5) {
				if(kcode == -1) {
					this.content.scrollUp();
					this.frame.setPosition(this.content.getScrollOffset());
				}
				if(kcode == -6) {
					this.content.scrollDown();
					this.frame.setPosition(this.content.getScrollOffset());
				}
				this.repaint();
			}
		}
	
	}
	
	/**
	 * Releases the pressed soft key
	 */
	protected void keyReleased(int keyPress) {
		int kcode = translateKey(keyPress);
		
		// Releases mirror the press mapping and run even while the overlay is visible, so a
		// pressed soft key is always released.
		if(kcode == -21)
			softKeys.releaseLeft();		
		else if(kcode == -22)
			softKeys.releaseRight();			
		else if(kcode == -23)
			softKeys.releaseRight();
		
		this.repaint();
	}

}
