package com.sp.app.forms;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.forms.FormContainer;

/**
 * The initial SplashCanvas screen, showing the application logo.
 */
public final class SplashCanvas  extends BaseCanvas implements Runnable {

  /**
   * Written by the UI thread through stop and read by the splash loop, so it is volatile.
   */
  private volatile boolean running = false;
  private volatile boolean stopRequested = false;

  int tickCount = 0;
  /**
   * 10000 is the unconfigured default. Only a value below it lets a key press end the splash or
   * lets finish show nextForm.
   */
  int timeout = 10000;

  FormContainer nextForm = null;

  /**
   * The application logo, loaded in showNotify.
   */
  private Image logo = null;


  /**
   * Constructor for SplashCanvas.
   *
   * @param nextForm FormContainer Next form after splash.
   */
  public SplashCanvas (FormContainer nextForm) {
    this.nextForm = nextForm;
  }


  /**
   * Configure splash screen timeout and next form.
   *
   * @param nextForm FormContainer Next form after splash.
   * @param timeout int Timeout in ticks of 250 milliseconds.
   */
  public final void configure (FormContainer nextForm, int timeout) {
    this.nextForm = nextForm;
    this.timeout = timeout;
    this.stopRequested = false;
  }


  /**
   * Notifies the <code>Canvas</code> that it has been made visible.
   */
  protected final void showNotify () {
    super.showNotify();
    
    // Loaded on every show. When it is null, paint falls back to the loading text.
    logo = app.loadImage("app_logo.png");

    startThread();
  }

  /**
   * Notifies the Canvas that it has been hidden.
   */
  protected final void hideNotify () {
    super.hideNotify();
  }


  /**
   * Paints the logo, or a loading text when there is no logo.
   * @param graphics The graphics context to use.
   */
  protected final void paint (Graphics graphics) {
    graphics.setColor(58, 59, 58);
    graphics.fillRect (0, 0, width, height);
    
    if (logo != null) {
      // The anchor is TOP | LEFT, so subtracting half the image size centres it. For example, a
      // 100-wide image on a 240-wide screen is drawn at x = 70.
      graphics.drawImage(logo, width / 2 - logo.getWidth() / 2,
    		  				height / 2 - logo.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.setColor(theme.getTextColor());
      graphics.drawString("Loading...", width / 2,
                                                   height / 2, Graphics.TOP | Graphics.HCENTER);
    }

    progress.paint(graphics);
  }


  /**
   * Repaints until stopped or until the timeout is reached, then finishes.
   */
  public final void run() {

    // The post-increment gives exactly timeout ticks of 250 ms, so a timeout of 12 lasts about 3
    // s. tickCount is never reset, so a later show continues the count.
    while (running && !stopRequested && (tickCount++ < timeout)) {
      repaint();
      pause(250);
    }

    running = false;
    finish ();
  }


  /**
   * This is called when a key is pressed.
   *
   *  @param keyCode The key's int code.
   */
  protected final void keyPressed(int keyCode) {
    // The key only ends the loop. finish then runs on the splash thread.
    if (timeout < 10000) stop();
  }


  /**
   * Runs once per loop, after a stop or after the timeout.
   */
  private void finish() {
    progress.setActive(false);
    progress.setMode((byte) 2);

    // Only a configured timeout moves on to the next form.
    if (timeout < 10000) {
      app.getDisplay().setCurrent(nextForm.getDisplayable());
      nextForm.refresh();
    } else if (app.getDisplay().getCurrent() instanceof Canvas) {
      // The form shown meanwhile was painted with the indicator still on.
      ((Canvas) app.getDisplay().getCurrent()).repaint();
    }



  }


  /**
   * Starts the splash thread if it is not running yet.
   */
  private void startThread () {
    // Prevents a second loop thread when showNotify is called again while running.
    if (!running) {
      running = true;
      new Thread(this).start();
    }
  }


  /**
   * This method Signals an early death for the logic thread.
   */
  public final void stop() {
    stopRequested = true;
    running = false;
  }


  /**
   * Mindlessly pauses the execution for n milliseconds.
   * @param milliseconds The milliseconds to pause.
   */
  private static void pause(final int milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (Exception e) {
    }
  }



}
