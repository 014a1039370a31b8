/*
 * An empty MIDlet: start, pause and destroy do nothing, so launching it shows no screen and keeps
 * no state.
 */
package com.sp.app;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TestMidlet extends MIDlet { 

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        
    }

    protected void pauseApp() {
        
    }

    protected void startApp() throws MIDletStateChangeException {
        
    }

}
