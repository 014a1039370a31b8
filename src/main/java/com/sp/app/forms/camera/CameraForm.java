/*
 * Shows a live camera viewfinder on a canvas, lets the user step through snapshot resolutions and
 * capture a JPEG, then hands the bytes to a shared preview screen. The constructor picks the list
 * of encoding strings, showNotify starts the player, and initPlayback creates and realizes it and
 * places the video overlay above the resolution label. Capture runs on a background thread that
 * stores the bytes in the static snapshotBytes and switches to the preview. When the preview
 * reports back with command 14, onEvent wraps the bytes, plus a location item when asked, in a
 * Message for the parent. The player and video control are static, so every instance shares one
 * camera session.
 */
package com.sp.app.forms.camera;

import com.sp.app.AppSettings;
import com.sp.app.forms.menu.MainMenu;
import com.sp.app.sobjects.Message;
import com.sp.app.sobjects.MessageItem;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.utils.PhoneUtils;
import lib.com.sp.common.utils.TextTokenizer;

public final class CameraForm extends BaseCanvas implements FormContainer, ButtonListener
  {

  private ButtonBar controls = null;
  private ButtonEvent captureButton = new ButtonEvent( resources.getString(221 ));
  /**
   * One preview screen is shared by all instances; its showImage decodes the static snapshotBytes
   * rather than taking the bytes as an argument.
   */
  private final static PreviewForm previewForm = new PreviewForm();

  /**
   * Set by createCameraPlayer and cleared by stopAndClose or closePlayer; creation in initPlayback
   * and teardown in stopAndClose both lock on this instance.
   */
  private static Player player = null;
  private static VideoControl videoControl;
  /**
   * Public so PreviewForm can decode it; cleared in closeAndReturn so the image data can be
   * collected.
   */
  public static byte[] snapshotBytes = null;
  /**
   * Tracks whether the overlay is visible so refresh calls setVisible only when the state has to
   * change.
   */
  private boolean videoShown = true;

  /**
   * Read and then always cleared by startIfPending.
   */
  private boolean pendingStart = false;
  FormContainer parentListener = null;
  private String resolutionLabel = null;
/**
 * Index into activeEncodings; the key and tap handlers wrap it at both ends.
 */
private byte resolutionIndex = 0;
/**
 * Set once in the constructor to the thumbnail list, the fixed capture list or the device's own
 * list.
 */
private String[] activeEncodings;
/**
 * Holds one label per captureEncodings entry in the same order; onEvent uses it as the photo label
 * while captureEncodings is the active list.
 */
private String[] sizeNames ={
		   "320X240",
		   "640X480"
		};

private String[] captureEncodings =
		{
		   "encoding=jpeg&width=320&height=240",
		   "encoding=jpeg&width=640&height=480"
		};
/**
 * Holds a single entry, so stepping the resolution on this list always lands back on index 0.
 */
private String[] thumbnailEncodings =
{
   "encoding=jpeg&width=160&height=120"
};
String[] supportedEncodings;


  public CameraForm( FormContainer listener )
    {
    super(true);

    parentListener = listener;

    // get the available encoding types
    String encodings = System.getProperty("video.snapshot.encodings");
    // The property lists encodings separated by spaces; each token becomes one entry of
    // supportedEncodings.
    TextTokenizer tokenizer = new TextTokenizer(encodings, " ");

	supportedEncodings = new String[tokenizer.countTokens()];
	int n = 0;
	while (tokenizer.hasMoreElements())
	{
		supportedEncodings[n++] = tokenizer.nextToken();
	}

    // Platform type 3 always gets the thumbnail list. Otherwise the device list is used only when
    // its first entry carries a width= parameter that parseResolution can read; for example a
    // first token "encoding=jpeg", or no property at all, selects the fixed captureEncodings instead.
    if (getPlatformType() == 3)
		activeEncodings = thumbnailEncodings;
	else if (supportedEncodings.length == 0 || supportedEncodings[0].indexOf("width=") < 0)
		activeEncodings = captureEncodings;
	else
	    activeEncodings = supportedEncodings;


    // The label starts from the first entry, since resolutionIndex is still 0.
    resolutionLabel = parseResolution(activeEncodings[resolutionIndex]);

    controls = new ButtonBar();

    controls.addButton(captureButton);

    controls.setListener( this );
    controls.setBarVisible( true );

    }

  /**
   * Turns an encoding string into a "WIDTHXHEIGHT" label.
   */
  private static String parseResolution(String encoding)
  {
	  // Width is the text between "width=" and "&height=", and height is everything after
	  // "height=". For "encoding=jpeg&width=320&height=240" this gives "320" and "240", so the
	  // result is "320X240"; any parameters after height would end up in the height part.
	  String width = encoding.substring(encoding.indexOf("width=") + "width=".length(), encoding.indexOf("&height="));
	  String height = encoding.substring(encoding.indexOf("height=") + "height=".length());
	  return new StringBuffer().append(width).append("X").append(height).toString();
  }

  /* (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#showNotify()
   */
  protected final void showNotify()
    {
    super.showNotify();
    // Any pending start runs first; startPlayer then returns at once if no player has been created
    // yet.
    startIfPending();
    startPlayer();
    }

  /* (non-Javadoc)
   * @see lib.com.sp.common.gui.BaseCanvas#hideNotify()
   */
  public final void hideNotify()
  {
  }

/**
 * Draws a pair of triangles x_left pixels from the left edge and a mirrored pair x_right pixels
 * from the right edge, all centred vertically on y.
 */
private static void drawArrows(Graphics g, int y, int x_left, int x_right)
{

	 g.fillTriangle(x_left, y, x_left + 12, y, x_left + 18, y - 6);
	 g.fillTriangle(x_left, y, x_left + 12, y, x_left + 18, y + 6);
	 g.fillTriangle(screenWidth -x_right, y, screenWidth -x_right - 13, y, screenWidth -x_right - 19, y - 6);
	 g.fillTriangle(screenWidth -x_right, y, screenWidth -x_right - 13, y, screenWidth -x_right - 19, y + 6);
}

  /* (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
   */
  public final void paint(Graphics g)
    {
    g.setColor(theme.getBackgroundColor());
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (resolutionLabel != null)
    {
    	int y;

    	 // The offset uses the height of the font current before the small font is set, keeping
    	 // the label above the soft key area.
    	 y = screenHeight - theme.getSoftKeyBarHeight() - g.getFont().getHeight() - 10;

        g.setFont(theme.getSmallFont());
    	g.setColor(theme.getTextColor());
    	g.drawString(resolutionLabel, getWidth() / 2, y, Graphics.TOP|Graphics.HCENTER);

    	// The arrows sit 10 pixels below the label's top and 50 pixels in from each edge, flanking
    	// the label.
    	drawArrows(g, y + 10, 50, 50);

    }

    if ( controls != null )
      {
      controls.paint( g );
      }

    if ( busyIndicator.isShowing() )
      {
      busyIndicator.paint( g );
      }

    }

public AppSettings getApp()
  {
  return app;
  }

public Displayable getDisplayable()
  {
  return this;
  }

/**
 * The player is deallocated before stopAndClose stops, closes and nulls it. The snapshot is
 * dropped and gc requested before control returns to the parent's screen.
 */
private void closeAndReturn()
  {
  super.hideNotify();
  //stop the player completely
  deallocatePlayer();
  stopAndClose();

  snapshotBytes = null;
  Runtime.getRuntime().gc();
  app.getDisplay().setCurrent(parentListener.getDisplayable());
  }

/**
 * For command 14 the parameter must be a Boolean carrying the preview's tag toggle; every other
 * command passes through unchanged.
 */
public void onEvent( int command, Object parameter )
  {
  if( command == 14 )
    {
    // Return camera capture event

    Boolean autoLoc = (Boolean) parameter;

    Message msg = new Message();

    msg.setTitle("Photo-tag[" + PhoneUtils.getDeviceId() + "]");
    msg.setTimestamp(System.currentTimeMillis());
    msg.setGroup((byte) app.getSelf().getSelectedGroup());

    // create photo item
    MessageItem item = MessageItem.create((byte) 4, true, true);
    item.setIndex((byte)0);
    // The fixed capture list uses its size names; the other lists' labels are parsed from the
    // encoding, for example index 2 of a three-entry device list.
    item.setLabel(activeEncodings == captureEncodings && resolutionIndex < sizeNames.length ? sizeNames[resolutionIndex]
        : parseResolution(activeEncodings[resolutionIndex]));
    item.setData(snapshotBytes);
    msg.addItem(item);

    // Add the location data
    if (MainMenu.isTracking() || (autoLoc.booleanValue() && MainMenu.getCurrentLocation() != null))
    	{
    	item = MessageItem.create((byte) 1, true, true);
    	item.setLocation(MainMenu.getCurrentLocation());
    	msg.addItem(item);
    	}

    // forward to the parent form
    parentListener.onEvent(14, msg);
    }
  else
	  parentListener.onEvent(command, parameter);
  Runtime.getRuntime().gc();
  }

	/**
	 * While the preview is shown, only the preview is refreshed. Otherwise the direct-video
	 * overlay is hidden while the busy indicator shows, so the indicator can be seen, and is shown
	 * again once the indicator is gone.
	 */
	public void refresh()
		{
		if (previewForm != null && previewForm.isShown())
			{
			previewForm.refresh();
			return;
			}

		if ( busyIndicator.isShowing() )
		  {
		  if ( videoShown )
			{
			videoShown = false;
			videoControl.setVisible(false);
		  	}

		  repaint();
		  }

		else if ( !videoShown )
		  {
		  videoShown = true;
		  videoControl.setVisible(true);
		  }
		}


	/**
	 * Tries three capture locators in turn, each only after the previous createPlayer threw. The
	 * messages of the last two failures are appended to resolutionLabel, so they appear on screen.
	 * Exceptions from these attempts are swallowed, so a true result does not by itself mean
	 * player is set.
	 */
	private boolean createCameraPlayer()
	{

		try {
		    		try
		    		{
		    			player = Manager.createPlayer("capture://image");
		    			if (AppSettings.debugEnabled) AppSettings.alertForm.log("initCamera(1)->");

		    		}
		    		catch ( Exception e)
		    		{
		    			try
		    			{
		    				player = Manager.createPlayer("capture://video");
		    				if (AppSettings.debugEnabled) AppSettings.alertForm.log("initCamera(2)->");

		    			}
		    			catch ( Exception be)
		    			{
		    				resolutionLabel += be.getMessage();

		    				// fall back, last try at index zero
		    				try
		    				{
		    					player = Manager.createPlayer("capture://devcam0");
		    					if (AppSettings.debugEnabled) AppSettings.alertForm.log("initCamera(3)->");
		    				}
		    				catch (Exception e2)
		    				{
			    				resolutionLabel += e2.getMessage();
		    				}

		    		}

		    	}
	} catch (SecurityException se)
	{
		 closePlayer();
		 if (AppSettings.debugEnabled) AppSettings.alertForm.log(new StringBuffer().append("SecurityException()->").append(se.getMessage()).toString() );
		 return false;
	}

	return true;
	}


/**
 * Closes and clears both static references, so the next initPlayback creates a new player.
 */
private static void closePlayer()
{
	if (player != null)
	   	{
	   	player.close();
	   	player = null;
	   }
   videoControl = null;
}

  /**
   * Creates the camera player if needed and sets up the viewfinder.
   */
  public void initPlayback()
    {

    try
      {
    	// Locks on this so that only one caller creates the player.
    	synchronized(this)
    	{

		if (player == null)
			createCameraPlayer();
    	}
      // The player has to be realized before getControl can return the VideoControl.
      player.realize();

      videoControl = (VideoControl)player.getControl("VideoControl");

      if (videoControl != null)
      {
        // Direct video draws the camera image onto this canvas itself.
        videoControl.initDisplayMode(videoControl.USE_DIRECT_VIDEO, this);

        videoControl.setDisplayFullScreen(false);

        videoControl.setDisplayLocation(0, 0);
        // Leaves room below the viewer for the label and arrows; for example a 320-pixel screen
        // with a 30-pixel soft key area and a 14-pixel small font gives 320 - 30 - 14 - 15 = 261.
        int viewerHeight = screenHeight - theme.getSoftKeyBarHeight() -
           theme.getSmallFont().getHeight() - 15;

        videoControl.setDisplaySize(screenWidth, viewerHeight);

        videoControl.setVisible(true);

        }

	// Platform type 3 is left realized without prefetch.
	if (getPlatformType() != 3)
		player.prefetch();

      }
    catch ( Exception e )
      {
      // Any failure during setup tears the player down, so startPlayer later finds it null and
      // does nothing.
      System.err.println( e );
      stopAndClose();
      }
    }

  private void startPlayer()
    {
    if (player == null) return;

    try
      {
      player.getDuration();

      player.start();
      }
    catch ( Exception e )
      {
      System.err.println( e );
      stopAndClose();
      }
    }

  /**
   * Uses the same lock as player creation in initPlayback.
   */
  private void stopAndClose()
    {
	synchronized(this)
	{
    stopPlayer();

    if ( player != null )
      {
      player.close();
      player = null;
      }
	}
    }

  private static void stopPlayer()
    {
    if ( player != null )
      {
      try
        {
        player.stop();
        }
      catch ( MediaException e )
        {
        // A failed stop is only logged, so stopAndClose still closes the player.
        System.err.println( e );
        }
      }
    }

  private void takeSnapshot(final FormContainer listener)
    {

    // refresh hides the video overlay while this indicator shows, and onButtonPressed ignores further
    // capture presses.
    busyIndicator.setVisible( true );

    new Thread()
      {
      // Keeps the caller's listener for the preview, since the thread outlives this call.
      private final FormContainer parentListener = listener;

      public void run()
        {
        try
          {
          // these platforms take the snapshot in the default encoding
          if (getPlatformType() == 3 || getPlatformVariant() == 8)
          	{
          	// A null encoding asks the control for its default format.
          	snapshotBytes = getVideoControl().getSnapshot(null);
          	}

        else
          snapshotBytes = getVideoControl().getSnapshot( getEncodings(CameraForm.this)[getResolutionIndex(CameraForm.this)]);

	// The display switches only when bytes came back; showImage then decodes them and hides the
	// busy indicator. Without bytes, or when the snapshot fails, the indicator is hidden here.
	if (snapshotBytes != null)
          {
	      app.getDisplay().setCurrent( getPreviewForm() );
		  getPreviewForm().showImage(parentListener);
          }
	else busyIndicator.setVisible( false );
        }
      catch ( Exception e )
        {
        busyIndicator.setVisible( false );

        if (AppSettings.debugEnabled) AppSettings.alertForm.log(new StringBuffer().append("doSnapshot(3)->").append(e.getMessage()).toString() );
        }
      }
      }.start();

    }

  /**
   * Releases the player's resources but keeps the object; stopAndClose closes and clears it
   * afterwards.
   */
  private synchronized static void deallocatePlayer()
    {
	if ( player != null )
    {
    player.deallocate();
    }

    }

protected final void keyReleased(int key)
{
	int keyCode = translateKey(key);

   // Each release code ends the matching press made in keyPressed or pointerPressed.
   switch (keyCode)
   {
	case -23:
   {
   	controls.release();
   } break;

	case -21:
   {
   	controls.release();
   } break;

	case -22:
   {
   	controls.releaseMain();
   } break;

}

   repaint();

}

public final void keyPressed(int key)
  {
  // give button bar press/release priority
  int keyCode = translateKey(key);
  if (keyCode == -23)
  {
  	controls.press();
  }

  // While the bar is expanded these two codes move the selection.
  if ( controls.isExpanded() )
  {
if(keyCode == -1)
      controls.selectNext();
    else if(keyCode == -6)
      controls.selectPrevious();
  }

 {
 if(keyCode == -22)
    {
    controls.pressMain();
    }
  else if (keyCode == -21)
  {
  	controls.press();
  }
}

	// step through the resolutions
   if (keyCode == -2)
   {
   	// Steps back with wraparound; with two entries, index 0 goes to 1.
   	if (resolutionIndex > 0)
   		resolutionIndex--;
   	else resolutionIndex = (byte)(activeEncodings.length - 1);

   	resolutionLabel = parseResolution(activeEncodings[resolutionIndex]);

   } else if (keyCode == -5)
   {
   	// Steps forward with wraparound; with two entries, index 1 goes back to 0.
   	if (resolutionIndex < activeEncodings.length - 1)
   		resolutionIndex++;
   	else resolutionIndex = 0;
  	resolutionLabel = parseResolution(activeEncodings[resolutionIndex]);

   }

  repaint();
  }

/**
 * Prefetches and starts the player only when a start was flagged; the flag is cleared either way.
 */
private synchronized void startIfPending()
{
if (player != null && pendingStart)
	{
	try {
		player.prefetch();
		player.start(); } catch (MediaException me)
	{
		System.err.println(me);
	}

	}

pendingStart = false;
}

public void onButtonPressed(ButtonEvent b)
  {
  if( controls != null )
    {
    if( b == controls.getMainButton())
      {
      // The main button collapses the bar and leaves the camera.
      controls.reset();
      closeAndReturn();

      }
    else if ( b == captureButton )
      {
      // A capture is ignored while an earlier one is still in progress.
      if ( !busyIndicator.isShowing() )
      takeSnapshot( this );
      controls.reset();
      }
    else if( controls.getToggleButton() == b )
      {
      if( controls.isExpanded())
        {
        controls.reset();
        }
      else
        {
        controls.setExpanded( true );
        }
      }
    }
  }

/* (non-Javadoc)
 * @see javax.microedition.lcdui.Canvas#pointerPressed(int, int)
 */
public void pointerPressed(int x, int y)
{
// Presses in the bar's left and right zones match the key presses handled in keyPressed.
if(controls.hitLeft(x, y))
    {
    controls.press();
    }
 else if(controls.hitRight(x, y))
    {
    controls.pressMain();
    }



  repaint();

}

/* (non-Javadoc)
 * @see javax.microedition.lcdui.Canvas#pointerReleased(int, int)
 */
public void pointerReleased(int x, int y)
{
  if( controls.hitLeft(x, y) )
    {
    controls.release();
    }
  else if(controls.hitRight(x, y))
    {
    controls.releaseMain();
    }

  else if(controls.isExpanded())
    {
    controls.selectAt( y );
    }

  else if (x < screenWidth / 2)
   {
   	if (resolutionIndex > 0)
   		resolutionIndex--;
   	else resolutionIndex = (byte)(activeEncodings.length - 1);

   	resolutionLabel = parseResolution(activeEncodings[resolutionIndex]);

   } else if (x > screenWidth / 2)
   {
   	if (resolutionIndex < activeEncodings.length - 1)
   		resolutionIndex++;
   	else resolutionIndex = 0;
  	resolutionLabel = parseResolution(activeEncodings[resolutionIndex]);

   }

  repaint();

}

  /**
   * These static accessors let the anonymous thread in takeSnapshot reach the camera state.
   */
  static byte getPlatformType()
  {
	return BaseCanvas.platformType;
  }

  static byte getPlatformVariant()
  {
	return BaseCanvas.platformType;
  }

  static VideoControl getVideoControl()
  {
	return videoControl;
  }

  static String[] getEncodings(CameraForm f)
  {
	return f.activeEncodings;
  }

  static byte getResolutionIndex(CameraForm f)
  {
	return f.resolutionIndex;
  }

  static PreviewForm getPreviewForm()

  {
	return previewForm;
  }

  static AppSettings getAppInstance()
  {
	return app;
  }

  }
