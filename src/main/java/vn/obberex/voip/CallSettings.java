/*
 * Mutable holder of call connection fields, with version starting at 1 and retries at 0.
 */
package vn.obberex.voip;

public final class CallSettings {

    public long timestamp;
    public int mode;
    public int state;
    public String host;
    public int version = 1;
    public int port;
    public String token;
    public int retries = 0;
}
