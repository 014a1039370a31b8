package lib.com.sp.common.gui.forms;

import javax.microedition.lcdui.Displayable;

import com.sp.app.AppSettings;

/**
 * Interface of screen forms that receive events from their items
 *
 */
public interface FormContainer {
	
	/**
	 * Event method used by items to interact with the form container
	 * @param id
	 * @param data
	 */
	public void onEvent(int id, Object data);
	
	/**
	 * Get Displayable component of class object
	 */
	public Displayable getDisplayable();
	
	/**
	 * Refresh graphics
	 */
	public void refresh();
	
	/**
	 * @return the application object
	 */
	public AppSettings getApp();
}
