/*
 * Builds the query string for one service call from a type code and a positional params array,
 * picks the base URL by type, supplies a body from a static payload, and turns the text reply into
 * a listener dispatch. params[0] is the user id for every nonzero type; type 0 uses it as pn
 * instead, and type 103 reads it a second time for prop. payload and cachedData are static, so all
 * instances share them. A caller sets payload before constructing a request, each instance keeps
 * that object in sentPayload, and onResponse clears payload only while it still holds that same
 * object.
 */
package com.sp.app.services;

import com.sp.app.sobjects.Message;

import lib.com.sp.common.services.ServiceListener;

public final class ServiceRequest implements lib.com.sp.common.services.ServiceRequest {

    private byte type = -1;
    private final ServiceListener listener;

    // services common "SID & UID" parameters
    private StringBuffer query = new StringBuffer();

    // services body data
    public static Object payload = null;

    public static Object cachedData = null;

    // services response optional custom parameter
    private String param = null;

    // the payload when this request was made; a reply clears payload only while it is still this
    private final Object sentPayload = payload;

    /**
     * params must have as many entries as the type reads, up to params[5] for types 8 and 11, or
     * an ArrayIndexOutOfBoundsException is thrown. Type 1, and any type without a case, gets only
     * sid and uid.
     */
    public ServiceRequest(ServiceListener listener, byte requestType, String[] params) {
        this.listener = listener;
        this.type = requestType;

        // Every type except 0 starts with sid and uid. Example: type 9 with params {"42","7"}
        // gives ?sid=9&uid=42&frid=7.
        if (type != 0) {
            // service id (SID)
            query.append("?sid=");
            query.append(type);
            // user id param (UID)
            query.append("&uid=");
            query.append(params[0]);
        }

        switch (requestType) {
            case 0:
                // Type 0 skips the sid/uid prefix, so its query starts with ?rid=. Inside this
                // case type is always 0, so it always sends rid=0.
                query.append(
                        "?rid=" + type
                        + "&pn=" + params[0]
                        + "&mod=" + params[1]);

                break;

            case 1:

                break;

            case 2:
                query.append("&ud=");
                query.append(params[1]);
                break;

            case 3:
                query.append("&l=");
                query.append(params[1]);
                query.append("&rid=");
                query.append(params[2]);
                query.append("&s=");
                query.append(params[3]);
                query.append("&trc=");
                query.append(params[4]);
                break;

            case 4:
                query.append(
                        "&r=" + params[1]
                          + "&l=" + params[2]);
                break;

            case 5:
                // Types 5 and 8 keep params[1] in param, and onResponse hands it to the listener
                // when the reply is not ok.
                this.param = params[1];

                query.append("&pn=");
                query.append(params[1]);
                break;

            case 8:
                this.param = params[1];
                query.append("&frid=");
                query.append(params[1]);
                query.append("&frn=");
                query.append(params[2]);
                query.append("&prm=");
                query.append(params[3]);
                query.append("&vis=");
                query.append(params[4]);
                query.append("&grp=");
                query.append(params[5]);
                break;

            case 9:
                query.append("&frid=");
                query.append(params[1]);
                break;

            case 10:
                query.append("&l=");
                query.append(params[1]);
                query.append("&p=");
                query.append(params[2]);
                break;

            case 11:
                query.append("&grid=");
                query.append(params[1]);
                query.append("&grn=");
                query.append(params[2]);
                query.append("&prm=");
                query.append(params[3]);
                query.append("&vis=");
                query.append(params[4]);
                query.append("&frl=");
                query.append(params[5]);
                break;

            case 12:
                query.append("&grid=");
                query.append(params[1]);
                break;

            case 17:
                query.append("&rl=");
                query.append(params[1]);
                query.append("&m=");
                query.append(params[2]);
                query.append("&al=");
                query.append(params[3]);
                break;

            case 18:
                query.append("&mid=");
                query.append(params[1]);
                query.append("&lim=");
                query.append(params[2]);
                query.append("&atypes=NaN");
                break;

            case 19:
                query.append("&moid=");
                query.append(params[1]);
                query.append("&mid=");
                query.append(params[2]);
                query.append("&lim=");
                query.append(params[3]);
                query.append("&atypes=NaN");
                break;

            case 20:
                query.append("&moid=");
                query.append(params[1]);
                query.append("&mid=");
                query.append(params[2]);
                query.append("&aidl=");
                query.append(params[3]);
                break;

            case 21:
                query.append("&m=");
                query.append(params[1]);
                break;

            case 22:
                query.append("&mid=");
                query.append(params[1]);
                break;

            case 23:
                query.append("&banlist=");
                query.append(params[1]);
                break;

            case 24:
                query.append("&banlist=");
                query.append(params[1]);
                break;

            case 101:
                query.append("&product=");
                query.append(params[1]);
                query.append("&period=");
                query.append(params[2]);
                break;

            case 102:
                query.append("&country=");
                query.append(params[1]);
                break;

            case 103:
                // Type 103 reads params[0] again, so prop carries the same value as uid.
                query.append("&prop=");
                query.append(params[0]);
                break;
        }
    }

    /**
     * Request URL
     *
     * @return service or register url
     */
    public String getUrl() {
        // type is a byte. Values above 100 go to the services URL, 0 goes to the register URL, and
        // all others, negative values included, go to the FM server URL.
        if (type > 100) {
            return this.listener.getApp().getServicesUrl() + query.toString();
        } else if (type == 0) {
            return this.listener.getApp().getRegisterUrl() + query.toString();
        } else {
            return this.listener.getApp().getFmServerUrl() + query.toString();
        }
    }

    /**
     * Request body
     * @return serialized payload or null
     */
    public byte[] getBody() {
        // Only a Message payload produces a body. Any other payload, or a failed serialize,
        // yields null.
        if (payload != null) {
            if (payload instanceof Message) {
                try {
                    return ((Message) payload).serialize();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * On service response callback
     *
     * @param data byte[] data
     */
    public void onResponse(byte[] data) {
        try {
            // convert response (byte[] to String)
            String message = new String(data, "UTF-8");
            // An ok prefix in any letter case marks success.
            if (message.toLowerCase().startsWith("ok")) {
                String scode = "";
                // The code's start depends on the type. Example: for reply "OK - 77", type 3 takes
                // substring(5), giving "77", while type 10 takes substring(6), giving "7". A short
                // reply such as "ok" leaves the code empty.
                if (message.length() > 4 && type < 10) {
                    scode = message.substring(5);
                } else if (message.length() > 6 && type > 9) {
                    scode = message.substring(6);
                }
                // On success the request type is passed as both the type and the code argument.
                this.listener.dispatch(type, type, (Object) scode);
            } else {
                if (type == 5 || type == 8) {
                    // error code follows the status text; dispatch with the custom param
                    String scode = message.substring(6);
                    // For types 5 and 8, the text from index 6 on must parse as a byte. A shorter
                    // reply or non-numeric text throws, and the catch below handles it without any
                    // dispatch.
                    this.listener.dispatch(type, Byte.parseByte(scode), this.param);
                } else {
                    // Every other failure dispatches code -1 with the whole reply text.
                    this.listener.dispatch(type, (byte) -1, message);
                }
            }
            // Clears the shared static payload after a dispatch completes, unless a later request
            // has set it meanwhile (a position report in flight while a friend is added).
            if (payload == sentPayload) payload = null;
        }
        catch (Exception ex) {
            // Decoding, parsing and listener errors are only printed, and in that case payload is
            // not cleared.
            ex.printStackTrace();
            System.out.println("ServiceHelper.Exception->" + ex.toString());
        }
    }
}
