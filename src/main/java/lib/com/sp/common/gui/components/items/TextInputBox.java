package lib.com.sp.common.gui.components.items;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.sp.app.AppSettings;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.lang.LanguageResources;
import lib.com.sp.common.utils.PhoneUtils;

/**
 * Text entry screen with three uses, chosen by the constructor: submit the text to a receiver,
 * dial the entered number, or report the text to the owner form as an event. Any command ends by
 * returning to the owner form.
 */
public final class TextInputBox extends TextBox implements CommandListener {

	private final Command leftCommand;
	private Command rightCommand;
	private final TextReceiver target;
	private final FormContainer owner;
	private LanguageResources strings = null;
	private AppSettings app = null;
	/**
	 * Event id passed to owner.onEvent. It stays -1 unless the event-reporting constructor sets
	 * it.
	 */
	private byte eventId = -1;
	

	/**
	 * Creates a text box that submits its text to a receiver
	 * @param screen form to return to
	 * @param target receiver of the entered text
	 * @param title title of the text box
	 * @param old_text initial text
	 * @param max_size maximum text length
	 * @param constraints input constraints
	 * @param splitString text appended to the initial text
	 * @param strings language resources
	 */
	public TextInputBox(FormContainer screen, TextReceiver target, String title, String old_text, int max_size, int constraints, String splitString, LanguageResources strings) {
		super(title, old_text, max_size, constraints);
		
		this.strings = strings;
		this.owner = screen;
		this.target = target;
		
		// Command to exit without changes
		String cmd = this.strings.getMessage(4);
        this.leftCommand = new Command(cmd, Command.CANCEL, 1);
        this.addCommand(leftCommand);
        
		// Command to accept changes
		cmd = this.strings.getMessage(3);
        this.rightCommand = new Command(cmd, Command.OK, 2);
        this.addCommand(rightCommand);
        
        // splitString is appended after the initial text, so the box opens with old_text followed
        // by it. The joined text must still fit max_size and the constraints, or TextBox.setString
        // throws IllegalArgumentException.
        super.setString(this.getString() + splitString);
        
        /* Set command listener */
        this.setCommandListener(this);
	}

	
	/**
	 * Creates a text box whose right command calls the entered number
	 * @param screen form to return to
	 * @param title title of the text box
	 * @param old_text initial text
	 * @param max_size maximum text length
	 * @param constraints input constraints
	 * @param strings language resources
	 * @param app application used for the call request
	 */
	public TextInputBox(FormContainer screen, String title, String old_text, int max_size, int constraints, LanguageResources strings, AppSettings app) {
		super(title, old_text, max_size, constraints);
		
		this.strings = strings;
		this.app = app;
		
		this.owner = screen;
		this.target = null;
		
		String cmd = this.strings.getMessage(4);
		
		// Command to exit without changes
        this.leftCommand = new Command(cmd, Command.CANCEL, 1);
        this.addCommand(leftCommand);
        
		// Command to call the entered number
		cmd = this.strings.getMessage(24);
        this.rightCommand = new Command(cmd, Command.OK, 2);
        this.addCommand(rightCommand);
        
        /* Set command listener */
        this.setCommandListener(this);
	}

	/**
	 * Creates a text box whose right command reports the text to the form
	 * @param screen form to return to
	 * @param title title of the text box
	 * @param old_text initial text
	 * @param max_size maximum text length
	 * @param constraints input constraints
	 * @param strings language resources
	 * @param eventId event id reported to the form
	 */
	public TextInputBox(FormContainer screen, String title, String old_text, int max_size, int constraints, LanguageResources strings, byte eventId) {
		super(title, old_text, max_size, constraints);
			
		this.strings = strings;
		this.eventId = eventId;
		
		this.owner = screen;
		this.target = null;
		
		String cmd = this.strings.getMessage(4);
		
		// Command to exit without changes
        this.leftCommand = new Command(cmd, Command.CANCEL, 1);
        this.addCommand(leftCommand);
        
		// Command to report the text to the form
		cmd = this.strings.getMessage(16);
        this.rightCommand = new Command(cmd, Command.OK, 2);
        this.addCommand(rightCommand);
        
        /* Set command listener */
        this.setCommandListener(this);
	}

	/**
	 * Command event<br>
	 * - right command : call the number, report the text to the form or submit it to the target<br>
	 * - any command : return to the previous screen
	 */
	public final void commandAction(Command command, Displayable displayable) {
		
		if (command == rightCommand) {
			// The branch is picked by comparing the right command's label with resource texts.
			// Messages 24 and 16 must therefore differ from each other and must not be prefixes of
			// message 3, or the wrong action runs. app is set only by the dialling constructor.
			if(this.app != null && rightCommand.getLabel().startsWith(strings.getMessage(24))) {
				try {					
					StringBuffer tel = new StringBuffer();
					tel.append("tel:");
					
					// A number that already starts with "+" is dialled as entered. Otherwise
					// PhoneUtils decides whether to put "+" in front; for example "+4912" becomes
					// "tel:+4912".
					if(this.getString().startsWith("+"))
						tel.append(this.getString());
					else {						
						if(PhoneUtils.needsPlusPrefix(this.getString(), strings))
							tel.append("+");
						tel.append(this.getString());
					}
					
					// Failures of platformRequest are only printed, and the screen still returns
					// to the owner below.
					this.app.getMidlet().platformRequest(tel.toString());
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			else if(rightCommand.getLabel().startsWith(strings.getMessage(16))) {
				this.owner.onEvent(eventId, this.getString());
				
				//Restore display to previous screen
		        this.owner.getApp().getDisplay().setCurrent(this.owner.getDisplayable());
		        this.owner.refresh();		
			}
			else {			
				// Only the receiver constructor sets target. The other two constructors must
				// always match one of the earlier branches.
				target.submit(this.getString());
				
				//Restore display to previous screen
		        this.owner.getApp().getDisplay().setCurrent(this.owner.getDisplayable());
		        this.owner.refresh();
			}
		}

        //Restore display to previous screen
        this.owner.getApp().getDisplay().setCurrent(this.owner.getDisplayable());
        
        //Refresh screen
        this.owner.refresh();
	}
    
}
