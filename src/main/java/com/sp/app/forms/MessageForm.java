package com.sp.app.forms;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.services.ServiceListener;

/**
 * Shows the entered phone number so the user can confirm it
 * before the registration goes on.
 */
public final class MessageForm extends ItemDialog
    implements ButtonListener, ServiceListener {

  /**
   * The only button added to the soft keys; pressing it confirms the number and starts
   * verification.
   */
  private ButtonEvent okButton =
    new ButtonEvent(strings.getString(3));

  private TextPanel messageItem =
      new TextPanel(strings.getString(40));

  RegistrationForm owner = null;


  /**
   * Public constructor.
   *
   * @param parent FormContainer Parent form container of this form.
   * @param title  String        Title text of this form.
   * @param msisdn String        Phone number shown in the message.
   * @param owner  RegistrationForm Form to return to.
   */
  public MessageForm (FormContainer parent, String title, String msisdn, RegistrationForm owner) {
    super(parent, title, 5);
    this.owner = owner;
    msisdn = msisdn.trim();

    softKeys = new ButtonBar ();
    softKeys.addButton(okButton);
    softKeys.setListener(this);

    messageItem.setFont(theme.getFont());

    messageItem.setAlignment(Graphics.HCENTER);
    messageItem.setText(msisdn);
    addItem(messageItem);

    repaint();
  }


  /**
   * Handle service events.
   * @param event int Service event.
   * @param info Object Error info.
   */
  public final void onEvent (int event, Object info) {
  }


  /**
   * Handle Button actions.
   * @param button The button being pushed.
   */
  public final void onButtonPressed (ButtonEvent button) {
    if (button == okButton) {
      // Show the owner before calling startVerification, so the progress and message it sets up appear on
      // the visible form.
      app.getDisplay().setCurrent(owner);
      owner.startVerification();
    }
    else {
      // Any other button returns to the owner without sending the number.
      app.getDisplay().setCurrent(owner);
    }
  }


  /**
   * Handle service events.
   * @param serviceCode int Service event request code.
   * @param dataCode int Service level code for server-sent error objects.
   * @param info Object Error info.
   */
  public final void dispatch (byte serviceCode, byte dataCode, Object info) {
  }


  /**
   * The String overload reports a service error: it shows an alert over this form and stops the
   * progress indicator.
   */
  public final void dispatch (byte serviceCode, byte dataCode, String info) {
    app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, strings.getString(43)));
    progress.setActive(false);
  }


}
