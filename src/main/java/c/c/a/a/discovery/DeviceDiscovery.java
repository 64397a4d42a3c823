/*
 * Finds devices on the local network over UDP. start() runs a listener thread that reads 114-byte
 * replies on port 9065, then a second thread that broadcasts one 114-byte request to port 9055.
 * Each reply is parsed into a DiscoveryPacket on the listener thread and posted through
 * ResponseHandler, so the DiscoveryListener is called on the thread that built this object. The
 * listening and sending flags are checked before either thread is started. stop() closes both
 * sockets, which ends the blocked receive and leaves the instance unable to run again.
 */
package c.c.a.a.discovery;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.util.SettingsStore;

public class DeviceDiscovery {
    /**
     * Unbound sender with broadcast enabled; it stays null if opening fails, because the
     * constructor only prints the exception.
     */
    private DatagramSocket broadcastSocket;
    private boolean listening = false;
    private DatagramSocket listenSocket;
    private DiscoveryListener listener;
    private boolean sending = false;
    /**
     * Passed to setSoTimeout, where 0 means receive blocks until a packet arrives or the socket is
     * closed.
     */
    private int timeout = 0;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread
     * constructing DeviceDiscovery; that thread needs a Looper, and listener callbacks run on it.
     */
    private ResponseHandler handler = new ResponseHandler();

    public DeviceDiscovery() {
        openListenSocket();
        openBroadcastSocket();
    }

    // Reads a little-endian integer of len bytes
    static int readInt(byte[] payload, int pos, int len) {
        // Byte i lands at bit 8*(i-pos), so bytes {0x01, 0x02} with len 2 give 0x0201 = 513; with
        // len 4, a top byte of 0x80 or more makes the result negative.
        int result = 0;
        int i = pos;
        int shift = 0;
        while (i < pos + len) {
            result |= ((payload[i] & 255) << (shift * 8));
            i++;
            shift++;
        }
        return result;
    }

    // Reads a zero-terminated string of at most len bytes
    static String readString(byte[] payload, int pos, int len) {
        // Each byte becomes one char with no charset decoding; reading stops at the first zero
        // byte or after len bytes, so a field with no terminator yields len characters.
        StringBuilder sb = new StringBuilder();
        for (int i = pos; i < pos + len && payload[i] != (byte) 0; i++) {
            sb.append((char) payload[i]);
        }
        return sb.toString();
    }

    private void openListenSocket() {
        try {
            // Fixed port 9065; if opening fails, listenSocket stays null and listenLoop returns at
            // once through its catch.
            this.listenSocket = new DatagramSocket(9065);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openBroadcastSocket() {
        try {
            this.broadcastSocket = new DatagramSocket();
            this.broadcastSocket.setBroadcast(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void listenLoop() {
        try {
            this.listenSocket.setSoTimeout(this.timeout);
            // One buffer serves every receive, which works because DiscoveryPacket copies its
            // fields into strings and ints before the next receive overwrites it.
            byte[] buf = new byte[114];
            while (this.listening) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                // Blocks here; when stop() closes the socket this throws, and the loop is left
                // through the catch below.
                this.listenSocket.receive(packet);
                byte[] payload = packet.getData();
                DiscoveryPacket p = new DiscoveryPacket(payload);
                Message msg = this.handler.obtainMessage();
                msg.obj = p;
                this.handler.sendMessage(msg);
            }
            try {
                if (this.listenSocket != null) {
                    this.listenSocket.disconnect();
                }
            } catch (Exception e2) {
                Log.getStackTraceString(e2);
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
            try {
                if (this.listenSocket != null) {
                    this.listenSocket.disconnect();
                }
            } catch (Exception e3) {
                Log.getStackTraceString(e3);
            }
        } catch (Throwable th) {
            try {
                if (this.listenSocket != null) {
                    this.listenSocket.disconnect();
                }
            } catch (Exception e4) {
                Log.getStackTraceString(e4);
            }
            throw th;
        }
    }

    private void sendDiscoveryBroadcast() {
        try {
            // The request is all zero bytes except byte 1, which is set to 16.
            byte[] data = new byte[114];
            data[1] = (byte) 16;
            InetAddress broadcast = InetAddress.getByName(SettingsStore.getDiscoveryAddress("255.255.255.255"));
            DatagramPacket packet = new DatagramPacket(data, data.length);
            packet.setAddress(broadcast);
            packet.setPort(9055);
            this.broadcastSocket.send(packet);
            this.broadcastSocket.disconnect();
            try {
                if (this.broadcastSocket != null) {
                    this.broadcastSocket.disconnect();
                }
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }
        } catch (IOException e2) {
            Log.getStackTraceString(e2);
            try {
                if (this.broadcastSocket != null) {
                    this.broadcastSocket.disconnect();
                }
            } catch (Exception e3) {
                Log.getStackTraceString(e3);
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
            try {
                if (this.broadcastSocket != null) {
                    this.broadcastSocket.disconnect();
                }
            } catch (Exception e4) {
                Log.getStackTraceString(e4);
            }
        } catch (Throwable th) {
            try {
                if (this.broadcastSocket != null) {
                    this.broadcastSocket.disconnect();
                }
            } catch (Exception e5) {
                Log.getStackTraceString(e5);
            }
            throw th;
        }
    }

    private void startListening() {
        if (!this.listening) {
            new Thread(new Runnable() {
                public void run() {
                    // The flag is set inside the new thread and cleared only when listenLoop
                    // returns, so startListening can start another listener only after the
                    // previous loop has ended.
                    DeviceDiscovery.this.listening = true;
                    DeviceDiscovery.this.listenLoop();
                    DeviceDiscovery.this.listening = false;
                }
            }).start();
        }
    }

    private void startSending() {
        if (!this.sending) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        DeviceDiscovery.this.sending = true;
                        // start() launches the listener first and this 500 ms sleep puts the
                        // broadcast after it; each start() sends exactly one request.
                        Thread.sleep(500);
                        DeviceDiscovery.this.sendDiscoveryBroadcast();
                        DeviceDiscovery.this.sending = false;
                    } catch (Exception e) {
                        Log.getStackTraceString(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Closing the socket is what unblocks receive. A closed socket cannot be reopened, so this
     * instance cannot listen or send again after stop.
     */
    public void stop() {
        if (this.listenSocket != null) {
            // Cleared before close, so the loop also stops if receive returns a packet instead of
            // throwing.
            this.listening = false;
            this.listenSocket.close();
        }
        if (this.broadcastSocket != null) {
            this.broadcastSocket.close();
        }
    }

    public void setListener(DiscoveryListener dl) {
        this.listener = dl;
    }

    public void start() {
        startListening();
        startSending();
    }

    private class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose object is not a DiscoveryResult, and any message that arrives while
            // no listener is set, are dropped rather than kept.
            if (DeviceDiscovery.this.listener != null && msg != null && (msg.obj instanceof DiscoveryResult)) {
                DeviceDiscovery.this.listener.onDiscovered((DiscoveryResult) msg.obj);
            }
        }
    }
}
