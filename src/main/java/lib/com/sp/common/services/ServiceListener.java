/*
 * Declares an app getter and dispatch callbacks taking either an object or a message.
 */
package lib.com.sp.common.services;

import com.sp.app.AppSettings;

public interface ServiceListener {
    public AppSettings getApp();
    public void dispatch(byte type, byte event, Object extra);
    public void dispatch(byte type, byte event, String message);
}
