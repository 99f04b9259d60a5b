/*
 * Holds one protocol message: a 16-bit service code, a payload byte array with its 16-bit length,
 * and an optional JSON view of that payload. Bytes from the network become JSON through
 * parseJson(). For sending, putValue builds JSON that SocketConnection.sendPacket serializes.
 * Typed getters read the JSON and fall back to defaults or null when none was parsed.
 */
package com.seldenia.packet;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Packet {
    /**
     * Two-byte frame marker written before every packet header.
     */
    public static final byte[] MAGIC = "BC".getBytes();

    public int flags;
    public int status;
    public int reserved;
    public int sequence;
    public short length = 0;
    public short service = 0;
    public byte[] data = new byte[0];
    public JSONObject json = null;

    public Packet() {
    }

    /**
     * Copies only the service and status, so the new packet starts with empty data and no JSON.
     */
    public Packet(Packet packet) {
        this.service = packet.service;
        this.status = packet.status;
    }

    public Packet(ServiceType serviceType) {
        this.service = serviceType.code;
    }

    public Packet(short service) {
        this.service = service;
    }

    /**
     * Returns null when the key is absent.
     */
    public final Object getValue(String key) {
        try {
            return json.get(key);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the JSON object on first use.
     */
    public final void putValue(String key, Object value) {
        if (json == null) json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        String dataStr = "";
        if (json == null) {
            dataStr = new String(data);
        } else {
            dataStr = json.toString();
        }

        // Codes that ServiceType doesn't know are labelled as unknown instead of being named.
        if (ServiceType.fromCode(service) == null)
            return "Service=" + service + " (UNKNOW_PACKET)" + " | DATA=" + dataStr;
        else
            return "Service=" + ServiceType.fromCode(service) + " | DATA=" + dataStr;
    }

    /**
     * Length is cast to short, so an array longer than 32767 bytes wraps to a negative length.
     */
    public final void setData(byte[] data) {
        this.data = data;
        this.length = (short) data.length;
    }

    /**
     * The default is returned both when no JSON exists and when the key is missing or can't be
     * converted.
     */
    public final Integer optInteger(String key, Integer defaultValue) {
        if (json != null) {
            return json.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    public final Long optLong(String key, Long defaultValue) {
        if (json != null) {
            return json.optLong(key, defaultValue);
        }
        return defaultValue;
    }

    public final String optString(String key, String defaultValue) {
        if (json != null) {
            return json.optString(key, defaultValue);
        }
        return defaultValue;
    }

    public final Double optDouble(String key, Double defaultValue) {
        if (json != null) {
            return json.optDouble(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Does nothing for an empty payload. If parsing fails, json keeps its previous value.
     */
    public final void parseJson() {
        if (length > 0) {
            try {
                json = new JSONObject(new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                try {
                    json = new JSONObject(new String(data));
                } catch (JSONException ex2) {
                    ex2.printStackTrace();
                }
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null without JSON, but throws JSONException when JSON exists and the key is missing.
     */
    public final String getString(String key) throws JSONException {
        if (json != null) {
            return json.getString(key);
        }
        return null;
    }

    public final Integer getInteger(String key) throws JSONException {
        if (json != null) {
            return json.getInt(key);
        }
        return null;
    }

    /**
     * Without JSON this yields false, which callers can't tell apart from a stored false.
     */
    public final boolean getBoolean(String key) throws JSONException {
        if (json != null) {
            return json.getBoolean(key);
        }
        return false;
    }
}
