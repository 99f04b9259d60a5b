/*
 * Runs one client TCP connection on its own thread. run connects if needed and reports onConnected
 * to the handler. It then feeds each chunk read from the socket into a shared buffer that the
 * handler's parsePackets consumes, and at the end it closes the streams and reports
 * onDisconnected. Outgoing packets go through send, which frames them and writes synchronously on
 * the caller's thread through write. The handler therefore gets callbacks both from the reading
 * thread and from whichever thread calls send.
 */
package com.zalbetia.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.zalbetia.net.message.Packet;

public class SocketIoThread extends Thread {
    /**
     * Holds received bytes across reads, so a frame split over several reads can be completed
     * later. Only the reading loop in run touches it.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(1048576);
    protected int status;
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Connect timeout in milliseconds. run uses this 20000 ms default when connect was not called
     * first.
     */
    private int timeout = 20000;
    private SocketAddress address;
    private BaseConnectionHandler listener;
    /**
     * Starts at construction time and changes only through setLastActivity.
     */
    private long lastActivity = System.currentTimeMillis();

    public SocketIoThread(BaseConnectionHandler listener, InetSocketAddress endpoint) {
        super("io-thread");
        this.address = endpoint;
        this.listener = listener;
        // The socket is created unconnected. The connection is made in connect, called either
        // directly or from run.
        socket = new Socket();
    }

    public SocketIoThread(BaseConnectionHandler listener, String host, int port) {
        this(listener, new InetSocketAddress(host, port));
    }

    public boolean connect(int timeout) {
        this.timeout = timeout;
        try {
            System.out.println("+++++++Connecting...");
            // Returns false instead of throwing: IOException covers refused or timed-out
            // connections, and IllegalArgumentException covers a negative timeout or an unusable
            // address.
            socket.connect(address, timeout);
            input = socket.getInputStream();
            output = socket.getOutputStream();
            return true;
        } catch (IOException e) {
            System.out.println("+++++++Error 1: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            System.out.println("+++++++Error 2: " + e.getMessage());
        }

        return false;
    }

    @Override
    public void run() {
        // If the caller has already connected the socket, run skips reconnecting and goes straight
        // to reading.
        if (!socket.isConnected()) {
            connect(timeout);
        }
        if (socket.isConnected()) {
            listener.onConnected(this);

            // Ends when read reports end of stream or throws, which is also how a close from
            // another thread stops it.
            while (socket.isConnected()) {
                try {
                    int bytesRead;
                    byte[] data = new byte[4096];
                    bytesRead = input.read(data);
                    if (bytesRead > 0) {
                        readBuffer.put(data, 0, bytesRead);
                        // The flip exposes the held bytes to parsePackets, and compact then moves
                        // any bytes it left unread to the front, so a partial frame survives until
                        // the rest arrives. Example: 10 bytes held, the handler consumes 6,
                        // compact keeps 4, and the next read appends after them.
                        readBuffer.flip();
                        listener.parsePackets(this, readBuffer);
                        readBuffer.compact();
                    } else if (bytesRead < 0) {
                        break;
                    }
                } catch (IOException ex) {
                    break;
                }
            }
        }
        // Reached on every exit, including a failed connect, so onDisconnected fires even when
        // onConnected never did.
        close();
        listener.onDisconnected(this);
    }

    public void close() {
        // Each resource is closed on its own, and a failure is only logged so the remaining ones
        // still get closed.
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketIoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketIoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketIoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public boolean write(byte data[], int offset, int length) {
        // Returns false when the socket is not connected or the write fails; the failure is
        // logged, not thrown.
        if (socket.isConnected()) {
            try {
                output.write(data, offset, length);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(SocketIoThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    /**
     * Send a packet
     *
     * @return true if the packet has been sent successfully
     */
    public boolean send(Packet pak) {
        // if packet data is empty, serialize the JSON body into it
        if (pak.getBody() != null && pak.getDataLength() == 0) {
            JSONObject obj = pak.getBody();
            try {
                pak.setData(obj.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                return false;
            }
        }

        // Frame layout, big-endian by ByteBuffer default: the magic marker, the data length as a
        // short, the service code as a short, then the data. The 6 counts the two magic bytes plus
        // both shorts, so a 10-byte payload yields a 16-byte frame.
        ByteBuffer obuf = ByteBuffer.allocate(pak.getDataLength() + 6);
        obuf.put(Packet.MAGIC);
        obuf.putShort(pak.getDataLength());
        obuf.putShort(pak.getService());
        obuf.put(pak.getData());
        obuf.flip();

        // obuf is heap-allocated, so array() is its full backing array, and after the flip
        // remaining() equals the frame length.
        boolean result = write(obuf.array(), 0, obuf.remaining());
        if (result) {
            // The handler hears about the packet only after a successful write.
            listener.onMessageSent(pak, this);
        }
        return result;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOpen() {
        return socket.isConnected() && !socket.isClosed();
    }

    public Socket getSocket() {
        return socket;
    }

    public BaseConnectionHandler getListener() {
        return listener;
    }

    public void setListener(BaseConnectionHandler listener) {
        this.listener = listener;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

}
