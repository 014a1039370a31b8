package lib.com.sp.common.services;

/**
 * 
 * ServiceData holds a timestamp and a block of data. The data is
 * shared by all instances.
 * 
 */
public final class ServiceData {

    private long timestamp;
    private static byte[] sharedData;

    public final long getTimestamp() {
        return timestamp;
    }

    public static byte[] getData() {
        return sharedData;
    }

    /**
     * Stores the timestamp and replaces the shared data.
     * 
     * @param timestamp (long)
     * @param data (byte[])
     * @param cache (boolean) unused
     */
    public ServiceData(long timestamp, byte[] data, boolean cache) {
        // Every construction overwrites the static data, so getData() always returns the bytes
        // from the most recent instance.
        sharedData = data;
        this.timestamp = timestamp;
    }
}
