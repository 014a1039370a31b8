/*
 * Shows the captured JPEG on a canvas, lets the user pan it with keys or taps, and reports back to
 * whoever called showImage. showImage decodes CameraForm.snapshotBytes and centres images larger
 * than the screen. onButtonPressed then either returns to the caller's screen or sends command 14
 * with the state of the tag toggle. Pan offsets change by 5 pixels for each key press or repeat.
 */
package com.sp.app.forms.camera;

import com.sp.app.AppSettings;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.forms.FormContainer;

public final class PreviewForm extends BaseCanvas implements ButtonListener, FormContainer
{

  private ButtonEvent saveButton = new ButtonEvent( resources.getString(15) );

  private ButtonBar buttons = null;

  FormContainer parentListener = null;

  /**
   * Offsets are where the image's top-left corner is drawn; showImage centres an image larger
   * than the screen and puts a smaller one at 0, whatever the last view was panned to.
   */
  int offsetX = 0;
  int offsetY = 0;
  private Image previewImage = null;
  private ButtonEvent tagToggle = new ButtonEvent( resources.getString(270) );

public PreviewForm()
	{
   buttons = new ButtonBar();

   initButtons();

	}

public void showImage( FormContainer listener )
  {
  parentListener = listener;
  // Requires snapshotBytes to be set.
  previewImage = Image.createImage( CameraForm.snapshotBytes, 0, CameraForm.snapshotBytes.length );


  // Centres an oversized image; for example 640x480 on a 240x320 screen gives offsetX = -(640 -
  // 240) / 2 = -200 and offsetY = -(480 - 320) / 2 = -80.
  if ( previewImage.getWidth() > screenWidth )
  offsetX = 0 - ( previewImage.getWidth() - screenWidth ) / 2;
  else offsetX = 0;

  if ( previewImage.getHeight() > screenHeight )
    offsetY = 0 - ( previewImage.getHeight() - screenHeight ) / 2;
  else offsetY = 0;

  // Clears the indicator that CameraForm.takeSnapshot turned on.
  busyIndicator.setVisible( false );
  repaint();

  }

private void initButtons()
	{
	// Buttons are added only while the bar is empty, so repeated calls do not duplicate them.
	if ( buttons.itemCount() == 0 )
     {
   buttons.addButton( saveButton );

   buttons.addButton( tagToggle );
   tagToggle.setToggle( this, true );

      buttons.setListener( this );
      buttons.setBarVisible( true );
      }

	repaint();
	}

  /* (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
   */
  public final void paint( Graphics g )
    {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());

  if ( previewImage != null )
    g.drawImage( previewImage, offsetX, offsetY, g.TOP|g.LEFT );

    if(buttons != null)
      {
      buttons.paint(g);
      }

    if ( busyIndicator.isShowing() )
      {
      busyIndicator.paint( g );
      }
    }

/**
 * The main button closes the preview. The tag toggle flips its state and returns without resetting
 * the bar. Save sends command 14 carrying the toggle's state and drops the image, leaving the
 * screen change to the parent.
 */
public void onButtonPressed(ButtonEvent b)
	{
    if(buttons != null)
      {
     if( b == buttons.getMainButton() )
        {
      closePreview();
      }

			 else if ( b == tagToggle )
        {
        tagToggle.setChecked( !tagToggle.isChecked() );
        return;
        }

      else if( b == saveButton )
        {
    	if (tagToggle.isChecked())
    		parentListener.onEvent( 14, new Boolean( tagToggle.isChecked() ) );

    	else parentListener.onEvent( 14, Boolean.FALSE);

        previewImage = null;
        }

      else if( buttons.getToggleButton() == b )
        {
        if( !buttons.isExpanded())
          {
          buttons.setExpanded(true);
          return;
          }
        }
        else
          {
          if( buttons.getMainButton() != b )
            return;
          if (!buttons.isExpanded())
          	closePreview();
          }
      buttons.reset();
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

private void closePreview()
  {
  previewImage = null;
  app.getDisplay().setCurrent(parentListener.getDisplayable());
  Runtime.getRuntime().gc();
  }

/**
 * The preview accepts no events from other forms.
 */
public void onEvent( int command, Object parameter )
	{

	}

public void refresh()
  {
  repaint();
  }

public final void keyPressed(int keyCode)
		  {
		  // give button bar press/release priority
		  int action = translateKey(keyCode);
		  if (action == -23)
		  {
		  	buttons.press();
		  }

		  if( action == -22 )
		    {
		    buttons.pressMain();
		    }

		    else if (action == -21)
		    {
		    	buttons.press();
		    }
		  // control button bar as normal
			  if ( buttons.isExpanded() )
			  {
				if(action == -1)
					buttons.selectNext();
			    else if(action == -6)
			      buttons.selectPrevious();
			  }

			  // scroll image otherwise
		    else if(action == -1)
		    {
		    	offsetY -= 5;
		    }

		    else if(action == -6)
		    {
		    	offsetY += 5;
		    }

		    else if(action == -2)
		    {
		    	offsetX -= 5;
		    }


		    else if(action == -5)
		    {
		    	offsetX += 5;
		    }

		  repaint();

		  }

protected final void keyRepeated( int keyCode )
	{
	// Repeats always pan, whether or not the bar is expanded.
	int action = translateKey(keyCode);

		    if(action == -1)
		    {
		    	offsetY -= 5;
		    }

		    else if(action == -6)
		    {
		    	offsetY += 5;
		    }

		    else if(action == -2)
		    {
		    	offsetX -= 5;
		    }


		    else if(action == -5)
		    {
		    	offsetX += 5;
		    }

		  repaint();
	}
protected final void keyReleased(int key)
{
	int keyCode = translateKey(key);

   switch (keyCode)
   {


   case -23:
   {
   	buttons.release();
   } break;

	case -21:
   {
   	buttons.release();
   } break;

	case -22:
   {
   	buttons.releaseMain();
   } break;

}

   repaint();

}

public void pointerPressed(int x, int y)
	{
	if(buttons.hitLeft(x, y))
	    {
	    buttons.press();
	    }
	 else if(buttons.hitRight(x, y))
	    {
	    buttons.pressMain();
	    }
	}

public void pointerReleased(int x, int y)
 	{
	// A tap outside the bar is counted on its first occurrence; the next tap moves the image so
	// the tapped point lands at the screen centre.
	if( buttons.hitLeft(x, y) )
	    {
	    buttons.release();
	    }
	  else if(buttons.hitRight(x, y))
	    {
	    buttons.releaseMain();
	    }

	  else if(buttons.isExpanded())
	    {
	    buttons.selectAt( y );
	    }

	  else
	   {
	   	// every second tap centres the image on the tapped point
	   	if (tapCount > 0)
	   	{
	   		tapCount = 0;

	   	// On a 240x320 screen a tap at (200, 100) shifts the image by (-80, 60).
	   	int shiftX = screenWidth / 2 - x;
	   	int shiftY = screenHeight / 2 - y;

	   	offsetX += shiftX;
	   	offsetY += shiftY;

	   	}

	   	else tapCount++;
	   }
	}


}
