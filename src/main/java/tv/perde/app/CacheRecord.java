/*
 * Plain mutable holder for a key, string data and a long timestamp.
 */
package tv.perde.app;

public final class CacheRecord {
    public String data;
    public long timestamp;
    public String key;
}
