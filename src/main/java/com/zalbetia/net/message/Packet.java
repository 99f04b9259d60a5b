/*
 * Carries one message: a service code, the raw payload bytes with their length, and an optional
 * JSON body. parseBody turns incoming payloads into a body. Outgoing bodies become payload bytes
 * either when SocketIoThread.send finds the data empty or directly through setData or
 * setArrayData. Typed getters read the body and return defaults or null when it is absent.
 */
package com.zalbetia.net.message;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packet {

    /**
     * Leading marker of each frame written by SocketIoThread.send, encoded with the platform
     * default charset.
     */
    public static final byte[] MAGIC = "EM".getBytes();
    /**
     * Kept in step with data by setData and setArrayData. It stays 0 on a new packet, which is
     * what makes send serialize the body.
     */
    private short dataLength = 0;
    private short service = 0;
    private byte[] data = new byte[0];
    /**
     * Package-private, so classes in this package can assign it directly.
     */
    JSONObject body = null;
    private int version;
    private int flag;

    private int id = 0;

    public Packet() {
    }

    public Packet(PacketType pType) {
        this.service = pType.getCode();
    }

    public Packet(short service) {
        this.service = service;
    }

    public JSONObject getBody() {
        return body;
    }

    public Object getValue(String key) {
        JSONObject obj = getBody();
        Object o = null;
        try {
            // A missing key makes org.json throw JSONException, which is printed and turned into a
            // null result.
            o = obj.get(key);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return o;
    }

    public void putValue(String key, Object value) {
        if (body == null) {
            body = new JSONObject();
        }
        try {
            body.put(key, value);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String data = null;
        if (body == null) {
            // Without a body the raw bytes are shown, decoded with the platform default charset.
            data = new String(getData());
        } else {
            data = body.toString();
        }
        if (PacketType.fromCode(this.getService()) != null) {
            return "Service=" + PacketType.fromCode(this.getService())
                    + " | DATA=" + data;
        } else {
            // Codes with no matching PacketType constant are printed as numbers followed by an
            // unknown marker.
            int code = this.getService();
            return "Service=" + code + " (UNKNOW_PACKET)"
                    + " | DATA=" + data;
        }
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        // The cast keeps only the low 16 bits, so payloads over 32767 bytes give a negative
        // length: 40000 bytes becomes -25536.
        this.dataLength = (short) data.length;
    }

    public short getDataLength() {
        return dataLength;
    }

    public short getService() {
        return service;
    }

    /**
     * Returns defValue when there is no body or the key is absent. The two getters below behave
     * the same way.
     */
    public Integer getOptInteger(String key, Integer defValue) {
        if (body != null) {
            return body.optInt(key, defValue);
        } else {
            return defValue;
        }
    }

    public String getOptString(String key, String defValue) {
        if (body != null) {
            return body.optString(key, defValue);
        } else {
            return defValue;
        }
    }

    public Double getOptDouble(String key, Double defValue) {
        if (body != null) {
            return body.optDouble(key, defValue);
        } else {
            return defValue;
        }
    }

    public void parseBody() {
        // Does nothing for an empty payload. If decoding or JSON parsing fails, the error is
        // printed and body keeps its previous value.
        if (dataLength > 0) {
            try {
                body = new JSONObject(new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                try {
                    body = new JSONObject(new String(data));
                } catch (JSONException ex2) {
                    ex2.printStackTrace();
                }
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getString(String key) throws JSONException {
        // With no body the result is null. With a body, a missing key throws JSONException to the
        // caller, and getInteger below behaves the same way.
        if (body != null) {
            String value = body.getString(key);
            return value;
        } else {
            return null;
        }
    }

    public Integer getInteger(String key) throws JSONException {
        if (body != null) {
            Integer value = body.getInt(key);
            return value;
        } else {
            return null;
        }
    }

    public boolean getBoolean(String key) throws JSONException {
        // With no body the answer is false, which cannot be told apart from a stored false.
        if (body != null) {
            return body.getBoolean(key);
        } else {
            return false;
        }
    }

    public void setArrayData(JSONArray array) {
        // Uses the platform default charset, unlike send, which encodes bodies as UTF-8.
        data = array.toString().getBytes();
        this.dataLength = (short) data.length;

    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return the flag
     */
    public int getFlag() {
        return flag;
    }
}
