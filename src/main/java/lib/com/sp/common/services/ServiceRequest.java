package lib.com.sp.common.services;

public interface ServiceRequest {

    public String getUrl();

    /**
     * Optional request body. If null or empty, HTTP GET is used.
     */
    public byte[] getBody();    

    /**
     * Called with the body only on HTTP 200, or with null if sending failed. Other status codes
     * produce no call.
     */
    public void onResponse(byte[] response);
    
}
