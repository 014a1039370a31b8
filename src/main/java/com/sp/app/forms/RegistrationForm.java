package com.sp.app.forms;

import com.sp.app.AppSettings;
import com.sp.app.forms.alerts.LogAlert;
import com.sp.app.forms.support.ChoiceListForm;
import com.sp.app.services.ServiceRequest;

import javax.microedition.lcdui.Graphics;

import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.ItemListener;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.frame.TitleBar;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.components.items.NumberField;
import lib.com.sp.common.gui.components.items.TextPanel;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.alert.MessageAlert;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.services.ServiceListener;
import lib.com.sp.common.services.ServiceDispatcher;
import lib.com.sp.common.utils.StringCodec;
import lib.com.sp.common.utils.PhoneUtils;
import lib.com.sp.common.utils.TextTokenizer;

public final class RegistrationForm extends ItemDialog
    implements ButtonListener, Runnable, ServiceListener, ItemListener {

  /**
   * Whether the timeout thread is running.
   */
  protected volatile boolean running = false;

  private ButtonEvent sendButton =
      new ButtonEvent(strings.getString(3));

  private ButtonEvent retryButton =
      new ButtonEvent(strings.getString(13));

  private TextPanel messageItem =
      new TextPanel(strings.getString(40));

  private InputField nameField =
      new InputField(this);

  private InputField phoneField =
      new InputField(this, (byte) 3);

  private InputField emailField =
      new InputField(this);

  private NumberField birthYearField =
     new NumberField(this, (byte) 0, new Integer(1));

  private ChoiceField countryChoice =
      new ChoiceField(this);

  private InputField passwordField =
      new InputField(this);

  private InputField passwordConfirmField =
      new InputField(this);

  int elapsedTicks = 0;
  /**
   * 240 ticks of 250 ms is 60 s. Because run tests elapsedTicks++ > maxTicks, the timeout fires on
   * the 242nd tick.
   */
  int maxTicks = 240; //1 minute

  boolean waitingForCode = false;

  String phoneNumber = null;
  String password = null;

  byte inputStep = 0;
  byte codeStep  = 1;
  /**
   * Starts in the number-entry step. finishVerification switches it to codeStep, which turns the
   * send button into profile submission.
   */
  byte step = inputStep;


  boolean completed = false;

  /**
   * Constructor.
   *
   * @param parent FormContainer Parent form container of this form.
   * @param title String Title text of this form.
   * @param smsPort String SMS port; not used here.
   */
  public RegistrationForm(FormContainer parent, String title, String smsPort) {
    super(parent, title, 5);

    TitleBar.setIcon(app.loadImage("app_icon.png"));

    messageItem.setFont(theme.getFont());

    messageItem.setAlignment(Graphics.HCENTER);

    softKeys = new ButtonBar ();
    softKeys.setLabel(strings.getString(4));
    softKeys.addButton(sendButton);
    softKeys.setListener(this);

    nameField.setLabel(strings.getString(53));
    phoneField.setLabel(strings.getString(54));

    countryChoice.setLabel(strings.getString(226));
    for (int i=0; i<strings.getCountryCount();i++) {
      countryChoice.addOption(""+"("+strings.getCountryCode(i)+") "+
                      strings.getCountryName(i));
    }
    // A country code with no matching dial code falls back to the first country.
    int pos = strings.indexOfCountryCode(app.getAreaCode());
    if (pos < 0) pos = 0;
    countryChoice.setSelectedIndex(pos);
    countryChoice.setListener(this);

    birthYearField.setLabel(strings.getString(58));
    passwordField.setLabel(strings.getString(59));
    passwordConfirmField.setLabel(strings.getString(271));
    passwordField.setPassword(true);
    passwordConfirmField.setPassword(true);

    emailField.setLabel("E-mail:");
    emailField.setEmailMode();

    birthYearField.setValue(new Integer(1980));
    birthYearField.setMinimum(new Integer(1900));
    birthYearField.setMaximum(new Integer(2004));

    // Pre-fills the dial code, because sending requires the number to start with it.
    phoneField.setText(""+strings.getCountryCode(countryChoice.getSelectedIndex()));
    countryChoice.setFocused(true);


    nameField.setNameMode();
    phoneField.setPhoneMode();

    addItem(messageItem);
    addItem(countryChoice);
    addItem(phoneField);

    AppSettings.alertForm = new LogAlert(this);
  }

  /**
   * Starts the verification of the entered phone number.
   */
  public final void startVerification () {
    strings.loadUserAgent();

    // Kept for dispatch, which stores it on the user after request 0 succeeds.
    phoneNumber = phoneField.getText().trim();

    clear();
    System.gc();
    messageItem.setText(strings.getString(35));
    addItem(messageItem);

    frame.setPosition(0);

    progress.setMode((byte) 2);
    progress.setActive(true);

    startTimer();
    // Set before onEvent runs. onEvent clears it again and resets elapsedTicks.
    waitingForCode = true;

    // Passes the number with a leading plus as the result that onEvent compares against the phone
    // field.
    this.onEvent(0,"+"+phoneField.getText().trim());
  }



  /**
   * Handle Button actions.
   * @param button The button being pushed.
   */
  public final void onButtonPressed (ButtonEvent button) {
    // Send and retry are ignored while a request is in progress. Cancel is checked below this
    // guard, so it always works.
    if (!progress.isActive()) {
      if (button == sendButton) {
        if (step == inputStep) {
          // The number must be valid and start with the selected dial code. With dial code 44, for
          // example, "4420..." passes and "20..." does not.
          if (PhoneUtils.isValidNumber (phoneField.getText().trim()) &&
              phoneField.getText().trim().startsWith(""+strings.getCountryCode(countryChoice.getSelectedIndex()))) {
            countryChoice.setFocused(false);


            MessageForm msgForm = new MessageForm(this, app.getLocale().getString(283),
                                                  phoneField.getText().trim(), this);
            app.getDisplay().setCurrent(msgForm);

          } else {
            app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR,
                strings.getString(41) + " " + strings.getCountryCode(countryChoice.getSelectedIndex()) + "."));
          }
        } else {
          //Verify entered fields
          password = passwordField.getText().trim();
          // The password must be trimmed, at least 3 characters and alphanumeric. The confirmation
          // is compared untrimmed, so trailing spaces in it fail the match.
          if (password != null && password.length() >= 3 && PhoneUtils.isAlphanumeric(password)) {
            if (passwordConfirmField.getText() != null &&
                password.compareTo(passwordConfirmField.getText()) == 0) {

              //Verify if the given name is OK.
              if (nameField.getText() == null ||
                  nameField.getText().length() < 2 ||
                  !PhoneUtils.isAlphanumeric(nameField.getText())) {
                app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, strings.getString(45)));
              } else if (! PhoneUtils.isValidEmail(emailField.getText())) {
                app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, "Wrong E-mail address."));
              } else {


                // Set before the request is queued, so further send presses are ignored until a
                // reply arrives.
                progress.setActive(true);

                // Store the profile and send it to the server
                app.getSelf().setNickname(nameField.getText().trim());
                app.getSelf().setName(nameField.getText().trim());
                app.getSelf().setPassword(password);
                app.getSelf().setUserType( (byte) 1);
                app.getSelf().setCountry(strings.getCountryLabel(countryChoice.getSelectedIndex()));
                app.getSelf().setEmail(emailField.getText());
                app.getSelf().setBirthYear(birthYearField.getValue());


                // Request 2 carries the user id and the serialized profile. Its reply falls
                // through to the success branch of dispatch.
                String[] params = new String[2];
                params[0] = String.valueOf(app.getSelf().getId());
                params[1] = app.getSelf().serialize();
                ServiceDispatcher.enqueue(new ServiceRequest(this,
                                           (byte) 2, params));
              }
            } else {
              app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, strings.getString(49)));
            }
          } else {
            app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR,strings.getString(45)));
          }
        }
      } else if (button == retryButton) {
        try {
          this.clear();
          System.gc();
          softKeys.clear();
          softKeys.addButton(sendButton);
          softKeys.setLabel(strings.getString(4));
          messageItem.setAlignment(Graphics.HCENTER);
          messageItem.setText(strings.getString(44));
          addItem(messageItem);
          // Retry rebuilds the profile step from the values stored on the user.
          nameField.setText(PhoneUtils.sanitize(app.getSelf().getName()));

          birthYearField.setValue(app.getSelf().getBirthYear());
          // An e-mail starting with "NaN" is treated as no e-mail.
          if (app.getSelf().getEmail().startsWith("NaN"))
            emailField.setText("");
          else emailField.setText(app.getSelf().getEmail());

          addItem(nameField);
          addItem(birthYearField);
          addItem(emailField);

          passwordField.setText(PhoneUtils.sanitize(app.getSelf().getPassword()));
          if (passwordField.getText().trim().length() > 0) passwordField.setMode((byte) 2);
          this.addItem(passwordField);
          this.addItem(passwordConfirmField);

          nameField.setFocused(true);


        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Checked regardless of the progress state.
    if (button == softKeys.getCancelButton()) {
      cancel();
    }
  }


  /**
   * Handle service events.
   * @param event int Service event.
   * @param info Object Error info.
   */
  public final void onEvent (int event, Object info) {

    // A country was selected in the choice list.
    if (event == 62) {
      // Event 62 carries the selected index as an Integer.
      Integer index = (Integer)info;

      countryChoice.setSelectedIndex(index.intValue());
      phoneField.setText(""+strings.getCountryCode(countryChoice.getSelectedIndex()));
      app.setAreaCode(strings.getCountryCode(countryChoice.getSelectedIndex()));
      repaint();
      return;
    }



    // Other events carry the number string. The timer passes "err".
    String resultMSISDN = (String)info;
    resultMSISDN = PhoneUtils.normalizeNumber(resultMSISDN);


    waitingForCode = false;
    elapsedTicks = 0;

    String originalMSISDN = PhoneUtils.normalizeNumber(phoneField.getText().trim());

    // The returned number must be a prefix of the normalized entered number. Otherwise the entry
    // screen is restored with an error.
    if ( originalMSISDN.startsWith(resultMSISDN) ){
      String[] params = new String[2];
      params[0] = originalMSISDN;
      String platformName = "Unknown";
      try {
        // Falls back to "Unknown" only if getProperty throws.
        platformName = System.getProperty("microedition.platform");
      }catch (Exception e) {}
      params[1] = StringCodec.encode(platformName);
      
      ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 0, params));


      return;
    }

    progress.setActive(false);
    clear();
    messageItem.setText(strings.getString(40));
    addItem(messageItem);
    addItem(phoneField);
    app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR,
            strings.getString(42)));

  }


  /**
   * Handle service events.
   * @param serviceCode int Service event request code.
   * @param dataCode int Service level code for server-sent error objects.
   * @param info Object Error info.
   */
  public final void dispatch (byte serviceCode, byte dataCode, Object info) {

    if (serviceCode == 0) {
        String payload = (String)info;
        TextTokenizer tokenizer =
                new TextTokenizer(payload,";");
        // The payload is "token;gatewayUrl". The token becomes the user id, so it must parse as a
        // long.
        String token = tokenizer.nextToken();

        String serverInfo = tokenizer.nextToken();
        // The gateway URL must contain "fm-server/gateway", or indexOf returns -1 and substring
        // throws. From base + "fm-server/gateway", the broker becomes base +
        // "gis-broker/gis-broker".
        String serverBase = serverInfo.substring(0,
                serverInfo.indexOf("fm-server/gateway"));

        app.setFmServerUrl(serverInfo);
        app.setGisBrokerUrl(serverBase+"gis-broker/gis-broker");
        app.getSelf().setPhoneNumber(phoneNumber);
        app.getSelf().setId(Long.parseLong(token));
        // Saved before request 1 so the id and URLs persist even if verification fails.
        app.saveData();

        String[] params = new String[1];
        params[0] = token;
        ServiceDispatcher.enqueue(new ServiceRequest(this,
                (byte) 1, params));
        return;
    }

    if (serviceCode == 1) {
        String res = (String)info;
        res = StringCodec.decode(res);
        app.saveUserInfo( res);

        // Depending on the account and the stored e-mail, send one more request or go on.
        String email = app.getSelf().getEmail();
        // With an account but no e-mail, request 104 is sent. With an account or an e-mail, the
        // flow goes straight on. With neither, request 105 is sent. Both replies end in
        // finishVerification.
        if (app.hasAccount() && (email == null || email.equals("NaN"))) {
          String[] params = new String[1];
          params[0] = String.valueOf(app.getSelf().getId());
          ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 104, params));
        } else if (app.hasAccount() || (email != null && !email.equals("NaN"))) {
          finishVerification();
        } else {
          String[] params = new String[1];
          params[0] = String.valueOf(app.getSelf().getId());
          ServiceDispatcher.enqueue(new ServiceRequest(this, (byte) 105, params));
        }

        return;
    }

    if (serviceCode == 104) {

      finishVerification();
      return;
    }

    if (serviceCode == 105) {

        finishVerification();
        return;
      }

    //Registered OK!
    app.getSelf().setPassword(password);
    app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_CONFIRM,
      strings.getString(48)));

    app.setRegistered(true);
    app.saveData();

    progress.setActive(false);
    stopTimer();
    clear();
  }

  private void finishVerification() {
    // A state of zero or below shows the profile step with the retry button. A positive state ends
    // the flow with an error and marks it completed.
    if (app.getSelf().getAccountState() <= 0) {
      clear();
      System.gc();
      step = codeStep;
      softKeys.clear();
      softKeys.setLabel(strings.getString(2));
      softKeys.addButton(retryButton);
      messageItem.setAlignment(Graphics.LEFT);
      messageItem.setText(strings.getUaKey());
      addItem(messageItem);

      progress.setActive(false);
    } else {

      progress.setActive(false);
      stopTimer();
      this.completed = true;

      app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, strings.getString(51)));
    }
  }

  /**
   * Handle service events.
   * @param serviceCode int Service event request code.
   * @param dataCode int Service level code for server-sent error objects.
   * @param info Object Error info.
   */
  public final void dispatch (byte serviceCode, byte dataCode, String info) {
    // Ends the flow on any service error. completed makes the next showNotify navigate with 98.
    app.getDisplay().setCurrent(new MessageAlert(this, MessageAlert.TYPE_ERROR, strings.getString(43)));
    progress.setActive(false);
    stopTimer();
    this.completed = true;
  }


  /**
   * This method checks if the Thread is Running
   * and starts if not
   */
  private void startTimer() {
    // Prevents a second timer thread if startVerification runs again.
    if (!this.running) {
      this.running = true;
      new Thread(this).start();
    }
  }

  /**
   * Stops the timer thread.
   */
  private void stopTimer() {
    this.running = false;
  }


  /**
   * Mindlessly pauses the execution for n milliseconds.
   * @param milliseconds int The  milliseconds to pause.
   */
  private static void pause(final int milliseconds) {
    try {
      Thread.sleep(milliseconds);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs the thread, and continues to process an inner loop.
   */
  public final void run() {
    while (this.running) {
      if (waitingForCode && elapsedTicks++ > maxTicks)
        this.onEvent(0, "err");

      pause(250);
      // Repaints every 250 ms to keep the progress indicator moving.
      this.repaint();
    }
  }


 /**
  * Notifies the parent when the user is already registered
  * or the registration has ended.
  */
 public final void showNotify () {
   super.showNotify();

   // Runs each time the form is shown again, for example after an alert. Registration takes
   // precedence over completion.
   if (app.isRegistered()) {
     parent.onEvent(97, null);
   } else if (completed) {
     parent.onEvent(98, null);
   }

 }


  /**
   * Stops the timer and notifies the parent of the cancel.
   */
  private void cancel () {
    progress.setActive(false);
    stopTimer();
    parent.onEvent(6, null);
  }


  /**
   * This is called when a key is repeated.
   *
   *  @param keyCode int The  key's int code.
   */
  protected final void keyRepeated(int keyCode) {
    // Repeats are handled like presses, so held keys keep scrolling.
    super.keyPressed(keyCode);
    int keyCommand = translateKey(keyCode);
    if (!progress.isActive()) {
      // Scrolling applies only when the message is longer than 5 lines.
      if (messageItem.getLineCount() > 5) {
        if (keyCommand == -1) {
          messageItem.scrollUp();
          this.frame.setPosition(messageItem.getScrollPosition());
        }
        if (keyCommand == -6) {
          messageItem.scrollDown();
          this.frame.setPosition(messageItem.getScrollPosition());
        }
        this.repaint();
      }
    }
  }

  /**
   * This is called when a key is pressed.
   *
   *  @param keyCode int The  key's int code.
   */
  protected final void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
    int keyCommand = translateKey(keyCode);
    if (!progress.isActive()) {
      if (messageItem.getLineCount() > 5) {
        if (keyCommand == -1) {
          messageItem.scrollUp();
          this.frame.setPosition(messageItem.getScrollPosition());
        }
        if (keyCommand == -6) {
          messageItem.scrollDown();
          this.frame.setPosition(messageItem.getScrollPosition());
        }
        this.repaint();
      }
    }

    // Open the country list from the focused choice item.
    if (countryChoice != null && countryChoice.isEnabled() &&
        countryChoice.isFocused()) {
      // Opens the country list. A selection comes back through onEvent with event 62.
      if (keyCommand == -23) {
        app.getDisplay().setCurrent(new ChoiceListForm(this, strings.getString(246)));

      }
    }

  }


  /**
   * Repaints this form.
   */
  public final void refresh () {
    this.repaint();
  }


  //Click on list item callback.
  public final void itemChanged(Painter item) {
    // Replaces the phone field with the dial code of the new country, dropping any typed number.
    phoneField.setText(""+strings.getCountryCode(countryChoice.getSelectedIndex()));
    app.setAreaCode(strings.getCountryCode(countryChoice.getSelectedIndex()));
  }

}
