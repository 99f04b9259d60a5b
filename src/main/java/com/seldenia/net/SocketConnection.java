/*
 * Runs a TCP client on its own thread. It connects to a fixed address, feeds every received chunk
 * to a SocketHandler, and writes framed Packets back. The thread must be started with start()
 * before data flows, because run() is what connects. The listener is called three ways:
 * onConnected once after a successful connect, parseStream for each read, and onLoop once when the
 * thread ends, whatever the reason. sendPacket may be called from other threads once the output
 * stream exists.
 */
package com.seldenia.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.seldenia.packet.Packet;

public class SocketConnection extends Thread {

    protected int channel;
    public Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Connect timeout in milliseconds, passed to Socket.connect. Zero means wait without limit.
     */
    private int timeout = 10000;
    /**
     * Collects bytes across reads so that a frame split over several TCP segments can be parsed
     * once complete.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(1024 * 1024);
    long startTime = System.currentTimeMillis();
    private SocketAddress address;


    public SocketHandler listener;

    public SocketConnection(SocketHandler listener, InetSocketAddress address) {
        super("io-thread");
        this.address = address;
        this.listener = listener;
        socket = new Socket();
    }

    public SocketConnection(SocketHandler listener, String string, int i) {
        this(listener, new InetSocketAddress(string, i));
    }

    /**
     * Returns false and leaves input and output null when the connect fails, so sendPacket then
     * writes nothing.
     */
    private boolean connect(int timeout) {
        this.timeout = timeout;
        try {
            System.out.println("+++++++Connecting SDK Server...");
            socket.connect(address, timeout);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            return true;
        } catch (IOException ex) {
            System.out.println("+++++++Error 1: " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            System.out.println("+++++++Error 2: " + ex.getMessage());
        }
        return false;
    }

    @Override
    public void run() {


        // run() connects only when the socket isn't already connected.
        if (!socket.isConnected()) {
            connect(timeout);
        }

        // If the connect failed, the read loop is skipped and the thread goes straight to close()
        // and onLoop().
        if (socket.isConnected()) {
            listener.onConnected();

            while (socket.isConnected()) {
                try {
                    byte[] temp = new byte[4096];
                    // Blocks until data arrives. A return of -1 means the peer closed the stream.
                    int numRead = input.read(temp);
                    if (numRead > 0) {
                        readBuffer.put(temp, 0, numRead);
                        ((Buffer) readBuffer).flip();
                        listener.parseStream(this, readBuffer);
                        readBuffer.compact();
                    } else if (numRead < 0) {
                        break;
                    }
                } catch (IOException ex) {
                    break;
                }
            }
        }
        // Reached on end of stream, on a read error or after a failed connect, so onLoop is always
        // the listener's last call.
        close();
        listener.onLoop();
    }


    public final void close() {
        // Each resource is closed separately, so a failure on one still lets the others be closed.
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns false when the socket isn't connected or the write throws. The error is logged, not
     * rethrown.
     */
    private boolean writeBytes(byte[] bytes, int c) {
        boolean success = false;
        if (socket.isConnected()) {
            try {
                output.write(bytes, 0, c);
                success = true;
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return success;
    }

    public final boolean sendPacket(Packet packet) {
        // A JSON body is serialized to UTF-8 only when no raw data has been set. A length of zero
        // means it hasn't been.
        if (packet.json != null && packet.length == 0) {
            try {
                packet.setData(packet.json.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                return false;
            }
        }
        // 6-byte header: magic (2) + length (2) + service (2), then the payload
        ByteBuffer bytes = ByteBuffer.allocate(packet.length + 6);
        bytes.put(Packet.MAGIC);
        bytes.putShort(packet.length);
        bytes.putShort(packet.service);
        bytes.put(packet.data);
        ((Buffer) bytes).flip();

        // After flip, remaining equals the bytes written. For a 10-byte payload that is 16, the
        // whole array.
        return writeBytes(bytes.array(), bytes.remaining());
    }


    public final void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Reports the local interface the socket is bound to.
     */
    public final String getLocalIp() {
        return socket.getLocalAddress().getHostAddress();
    }


}
