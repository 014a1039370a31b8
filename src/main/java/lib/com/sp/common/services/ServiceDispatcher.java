/*
 * Sends queued ServiceRequest objects over HTTP on its own thread and returns each response body
 * to the request. enqueue() pushes requests onto a static stack, and the run loop pops them, so
 * the newest pending request is sent first. A request with a null or empty body is sent as GET;
 * otherwise the body is written as a POST. An HTTP 200 response is read fully and passed to
 * onResponse; any exception instead produces onResponse(null), and other response codes produce no
 * callback. The transport fields and queue are static, so every dispatcher instance shares them.
 */
package lib.com.sp.common.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.sp.app.AppSettings;

/**
 * 
 * ServiceDispatcher is a thread that sends queued ServiceRequest
 * instances over HTTP and hands the responses back to them.
 * 
 */
public final class ServiceDispatcher extends Thread {

    /**
     * Volatile so that shutdown() called from another thread is seen by the loop. The request in
     * progress still finishes before the loop exits.
     */
    protected volatile boolean running = false;

    // Transport
    private static HttpConnection connection = null;
    private static InputStream input = null;
    private static OutputStream output = null;

    /**
     * java.util.Stack is synchronized, so callers can push from other threads while the dispatcher
     * pops.
     */
    private static Stack requestQueue = new Stack();
    static byte[] requestBody = null;

    static ByteArrayInputStream bodyStream = null;
    static ByteArrayOutputStream responseBuffer = null;
    static byte[] readBuffer = null;

    /**
     * Starts the ServiceDispatcher into its execution loop.
     * 
     */
    public ServiceDispatcher() {
        super();

        // running must be true before start(), otherwise the loop would exit at once.
        running = true;
        start();
    }

    public static void enqueue(ServiceRequest request) {
        requestQueue.push(request);
    }

    private static void pause(int interval) {

        try {
            // An interrupt during the sleep is printed and swallowed, so it does not stop the
            // loop.
            Thread.sleep(interval);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shuts down the ServiceDispatcher.
     */
    public final void shutdown() {
        running = false;
    }

    public final void run() {

        int responseCode = 0;

        while (running) {

            try {

                // With an empty queue the thread sleeps for one second before checking again, so a
                // new request can wait up to about a second.
                if (requestQueue.size() > 0) {

                    pause(50);

                    ServiceRequest request = (ServiceRequest) requestQueue.pop();

                    try {

                        if (AppSettings.debugEnabled) {
                            AppSettings.alertForm.log("ServiceDispatcher()->"
                                    + request.getUrl());
                        }

                        String url = request.getUrl();

                        if (AppSettings.debugEnabled) {
                            AppSettings.alertForm.log("ServiceDispatcher(url)->" + url);
                        }

                        connection = (HttpConnection) Connector.open(url);

                        // determine execution based on the request data
                        int length = 0;
                        requestBody = request.getBody();
                        if (requestBody != null) {
                            length = requestBody.length;
                        }

                        // A null body counts as length 0, so both null and empty bodies become GET
                        // requests without a Content-Length header.
                        if (length == 0) {

                            if (AppSettings.debugEnabled) {
                                AppSettings.alertForm.log("ServiceDispatcher(GET)->");
                            }
                            connection.setRequestMethod(HttpConnection.GET);

                        } else {

                            if (AppSettings.debugEnabled) {
                                AppSettings.alertForm.log("ServiceDispatcher(POST)->");
                            }
                            connection.setRequestMethod(HttpConnection.POST);

                            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Confirguration/CLDC-1.1");
                            connection.setRequestProperty("Content-Type", "application/octet-stream");
                            connection.setRequestProperty("Content-Length", String.valueOf(length));


                            output = connection.openOutputStream();

                            // Bodies over 256 bytes are copied through a 256-byte buffer. For
                            // example, a 600-byte body is written as 256, 256 and 88 bytes.
                            if (length > 256) {

                                byte[] buffer = new byte[256];
                                bodyStream = new ByteArrayInputStream(requestBody);

                                while (bodyStream.available() > 0) {

                                    int count = bodyStream.read(buffer, 0, buffer.length);

                                    output.write(buffer, 0, count);
                                    if (AppSettings.debugEnabled) {
                                        AppSettings.alertForm.log("http_os.write()->"
                                                + buffer.length);
                                    }
                                }

                            } else {
                                output.write(requestBody, 0, length);
                            }


                            // AppSettings.bytesSent accumulates the bytes sent, meaning the body
                            // length plus the URL length.
                            AppSettings.bytesSent += length;
                        }


                        // The URL length is added for every request. For example, a 100-byte POST
                        // to a 40-character URL adds 140 to bytesSent, while a GET to the same URL
                        // adds 40.
                        AppSettings.bytesSent += request.getUrl().length();
                        responseCode = connection.getResponseCode();

                        // Non-200 responses skip the callback entirely, so the request gets
                        // neither data nor null.
                        if (responseCode == HttpConnection.HTTP_OK) {

                            input = connection.openInputStream();

                            int read = 0;
                            readBuffer = new byte[512];
                            responseBuffer = new ByteArrayOutputStream();

                            while (true) {

                                // A full 512-byte read writes the whole buffer; a shorter read
                                // writes only the bytes read. The loop stops at end of stream
                                // (-1).
                                read = input.read(readBuffer);
                                if (read == -1) {
                                    break;
                                } else if (read < readBuffer.length) {
                                    responseBuffer.write(readBuffer, 0, read);
                                } else {
                                    responseBuffer.write(readBuffer);
                                }

                                readBuffer = new byte[512];
                            }

                            // AppSettings.bytesReceived accumulates the received response size in
                            // bytes.
                            AppSettings.bytesReceived += responseBuffer.size();

                            request.onResponse(responseBuffer.toByteArray());
                        }

                    } catch (Exception ex) {
                        AppSettings.alertForm.log("ServiceDispatcher(1).Exception->" + ex);
                        // Signals failure to the request with a null response. If onResponse
                        // itself throws here, the outer catch keeps the loop running.
                        request.onResponse(null);
                    } finally {

                        // The streams and connection are closed on every path, success or failure.
                        // Only the connection field is set back to null afterward.
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }

                            if (connection != null) {
                                connection.close();
                            }

                            connection = null;
                        } catch (Exception ex) {
                            AppSettings.alertForm.log("ServiceDispatcher(2).Exception->" + ex);
                        }

                        Runtime.getRuntime().gc();
                        System.gc();
                    }

                } else {
                    pause(1000);
                }

            } catch (Exception ex) {
                // Catches anything that escapes the per-request handling so one failure does not
                // end the dispatcher thread.
                ex.printStackTrace();
            }
        }
    }
}
