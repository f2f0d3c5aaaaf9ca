/*
 * Keeps one TCP connection to the tracking server, logs in with the stored credentials and sends
 * packets, matching each request with the reply line it expects. A ReaderTask thread owns the read
 * side: it adds every incoming line to the shared responses vector and hands "#M#" lines to the
 * MessageListener. The sending methods write to the socket and then poll that vector through
 * awaitResponse. connect always builds a fresh connection, while tryConnect first reuses a live
 * one that still answers a ping. sendRequest, which FileSender calls, connects with retries and
 * then sends plain packet data or an image file in acknowledged chunks.
 */
package net.obderia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

import protocol.Packet;

public class SocketClient {
    private static final int CHUNKSIZE = 50000;
    /**
     * Milliseconds, used both as the socket connect timeout and as the reply wait in
     * awaitResponse.
     */
    private static final int TIMEOUT = 5000;

    // The system properties point the client at another server, such as a stand-in on this machine.
    private static String address() {
        return System.getProperty("tracking.host", "203.0.113.10");
    }

    private static int port() {
        return Integer.getInteger("tracking.port", 20460);
    }

    private String username, password;

    /**
     * Epoch milliseconds of the last answered ping; ping is the only place that sets it.
     */
    public long lastActivity;

    private Socket socket = null;
    private Thread reader = null;
    private ReaderTask readerTask = null;

    private MessageListener listener;

    /**
     * Filled by the reader thread and searched by the sending thread; Vector's synchronized add,
     * contains and remove let the two threads share it one call at a time.
     */
    private final Vector<String> responses = new Vector<>();
    private final Context context;

    /**
     * Receives the messages pushed by the server.
     */
    public interface MessageListener {
        public void onMessage(String message);
    }

    private class ReaderTask implements Runnable {
        private boolean stop = false;

        public void stop() {
            stop = true;
        }

        @Override
        public void run() {
            // Reads from the socket captured at start, so a later replacement of the field does
            // not switch this task to the new stream.
            Socket current = socket;
            BufferedReader in;
            try {
                in = new BufferedReader(new InputStreamReader(current.getInputStream()));
                while (!stop) {
                    // ready is polled so the loop checks the stop flag every 100 ms instead of
                    // blocking inside readLine.
                    if (in.ready()) {
                        String response = in.readLine();

                        if (response != null) {
                            Log.d("WIAOLON", response);
                            // Check type of message.
                            if (response.startsWith("#M#")) {
                                // A message pushed by the server.
                                listener.onMessage(response.substring(3));
                            }

                            // Server pushes are kept in responses as well, so awaitResponse can
                            // match them like any other reply.
                            responses.add(response);
                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public SocketClient(Context context) {
        this.context = context;
    }

    private synchronized boolean tryConnect() {
        if (!isNetworkAvailable())
            return false;

        // A connection that still answers a ping is reused without a new login.
        if (ping())
            return true;

        try {
            // Stops the old reader and closes the old socket first, so only one ReaderTask feeds
            // responses.
            disconnect();

            final InetSocketAddress serverAddress = new InetSocketAddress(address(), port());

            socket = new Socket();

            socket.connect(serverAddress, TIMEOUT);
            socket.setKeepAlive(true);

            if (!socket.isConnected()) {
                return false;
            }

            responses.clear();

            // The reader starts before the login is written so that the login reply is captured
            // into responses.
            readerTask = new ReaderTask();
            reader = new Thread(readerTask);
            reader.start();

            final Packet loginPack = Packet.PacketFactory.createLogin(username, password);
            PrintWriter out;

            out = new PrintWriter(socket.getOutputStream());
            out.write(loginPack.getData());
            out.flush();

            final String receivedMessage = awaitResponse(loginPack.getExpectedResponse());
            // Any result but the expected login reply within TIMEOUT counts as a failed login, and
            // the connection is torn down.
            if (receivedMessage.compareTo("OK") != 0) {//vi har et problem med at logge ind

                disconnect();

                return false;
            }

        } catch (SocketTimeoutException e) {
            // A connect timeout does not return here; control falls to the final ping, which
            // returns false because the socket never connected.
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The new connection is only reported usable once it also answers a ping, which also sets
        // lastActivity.
        return ping();
    }


    private String awaitResponse(String prompt) {
        final String timeout = "Timeout";
        String receivedMessage;

        // With TIMEOUT 5000 and 500 ms sleeps the vector is checked about ten times, so a reply
        // can take up to about 5.5 s to be noticed.
        final long timeoutTime = System.currentTimeMillis() + TIMEOUT;
        while (!responses.contains(prompt)) {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            if (timeoutTime < System.currentTimeMillis()) {
                prompt = timeout;
                break;
            }
        }
        // On success one matching line is removed, so a second wait for the same text needs a new
        // reply from the server.
        if (responses.contains(prompt)) {
            receivedMessage = "OK";
            responses.remove(prompt);
        } else {//timeouts
            receivedMessage = timeout;
        }

        return receivedMessage;
    }

    private boolean ping() {
        if (socket == null || !socket.isConnected()) {
            return false;
        }

        try {
            final PrintWriter out = new PrintWriter(socket.getOutputStream());
            final Packet ping = Packet.PacketFactory.createPing();
            out.write(ping.getData());
            out.flush();

            // Await ping reply
            if (awaitResponse(ping.getExpectedResponse()).compareTo("OK") == 0) {
                lastActivity = System.currentTimeMillis();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Helper method that can be used to test whether or not the client can access the network
     *
     * @return true if there is an active Wi-Fi, cellular or ethernet connection
     */
    private boolean isNetworkAvailable() {
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Android Q the active network must use Wi-Fi, cellular or ethernet transport;
            // older versions only need the active NetworkInfo to be connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network current = connectivityManager.getActiveNetwork();
                if (current == null) return false;
                NetworkCapabilities actNw =
                        connectivityManager.getNetworkCapabilities(current);
                if (actNw != null && (
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                   ||   actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                   ||   actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    ) {
                    return true;
                }
            } else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                return activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        }
        return false;
    }

    public synchronized void disconnect() {
        if (reader != null) {
            if (reader.isAlive()) {
                // Asks the reader loop to end, waits up to about 500 ms in 100 ms steps, then
                // interrupts the thread if it is still alive.
                readerTask.stop();

                long killTime = System.currentTimeMillis() + 500;
                while (reader.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (System.currentTimeMillis() > killTime) {
                        reader.interrupt();
                        break;
                    }
                }

                readerTask = null;
            }
            reader = null;
        }

        if (socket != null && !socket.isClosed() && !socket.isInputShutdown()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * @return True if we are connected, false if not
     */
    public synchronized boolean connect() {
        // Unlike tryConnect, this always replaces the connection and skips the network check and
        // the final ping; a successful login alone gives true.
        try {
            disconnect();
            final InetSocketAddress serverAddress = new InetSocketAddress(address(), port());

            socket = new Socket();

            socket.connect(serverAddress, TIMEOUT);
            socket.setKeepAlive(true);

            if (!socket.isConnected()) {
                return false;
            }

            responses.clear();

            readerTask = new ReaderTask();
            reader = new Thread(readerTask);
            reader.start();

            final Packet loginPack = Packet.PacketFactory.createLogin(username, password);
            PrintWriter out;

            out = new PrintWriter(socket.getOutputStream());
            out.write(loginPack.getData());
            out.flush();

            final String receivedMessage = awaitResponse(loginPack.getExpectedResponse());
            if (receivedMessage.compareTo("OK") != 0) {//vi har et problem med at logge ind

                disconnect();

                return false;
            }

            return true;
        } catch (SocketTimeoutException e) {
            disconnect();
            return false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            disconnect();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
            return false;
        }
    }

    /**
     * Connects (up to five attempts) and sends the packet; images are sent in chunks.
     *
     * @param p the packet to send
     * @return true if the server acknowledged the packet
     * @throws InterruptedException if interrupted while waiting between attempts
     */
    boolean sendRequest(Packet p) throws InterruptedException {
        synchronized (this) {

            boolean connected = false;
            int retryCounter = 0;
            // Up to five tryConnect attempts with a 2 s pause after each failure, so an
            // unreachable server costs 10 s of sleeping before false is returned.
            while (!connected && retryCounter < 5) {
                if (tryConnect()) {
                    connected = true;
                } else {
                    Thread.sleep(2000);
                    retryCounter++;
                }
            }

            if (!connected) {
                return false;
            }

            try {
                // Leftover ping and login lines must not be mistaken for acknowledgments of this
                // packet.
                responses.clear();

                final PrintWriter out = new PrintWriter(socket.getOutputStream());

                if (p.getType() == Packet.PacketType.IMAGE) {
                    // For IMAGE packets getData holds a file path; a missing file fails before
                    // anything is written.
                    File gpsImgFile = new File(p.getData());

                    if (!gpsImgFile.exists()) {
                        return false;
                    }

                    // The file is closed on every way out of the chunk loop.
                    try (BufferedInputStream gpsImg =
                                 new BufferedInputStream(new FileInputStream(p.getData()))) {
                        int length = gpsImg.available();
                        // Example: 120000 bytes gives numChunks 2 and remaining 20000, so the loop
                        // over i = 0..2 sends 50000, 50000 and 20000 bytes; 100000 bytes ends with
                        // a header for a 0-byte chunk.
                        int numChunks = length / CHUNKSIZE;
                        int remaining = length - (numChunks * CHUNKSIZE);
                        String imgid = p.getId();
                        String[] nameParts = p.getData().split("/");

                        for (int i = 0; i <= numChunks; i++) {
                            int chunkSize;
                            if (i != numChunks) {
                                chunkSize = CHUNKSIZE;
                            } else {
                                chunkSize = remaining;
                            }

                            byte[] chunk = new byte[chunkSize];

                            // Header fields: chunk size, chunk index, numChunks (the last index,
                            // not the count), image id and the file name after the last slash; the
                            // checksum is appended below.
                            String text =
                                    "#I#" + chunkSize + ";" + i + ";" + numChunks + ";" + imgid + ";" +
                                            nameParts[nameParts.length - 1];

                            gpsImg.read(chunk, 0, chunkSize);
                            String checksum =
                                    Integer.toHexString(Checksum.compute(chunk)).toUpperCase();

                            // The header line is flushed through the writer before the raw bytes
                            // go to the same stream, so the server sees the header first.
                            out.write(text + ";" + checksum + "\r\n");
                            out.flush();

                            socket.getOutputStream().write(chunk);
                            socket.getOutputStream().flush();
                            Log.d("WIAOLON SEND", text + ";" + checksum + "\r\n");

                            String chunkAccepted = "#AI#" + i + ";1";
                            String chunkRejected = "#AI#" + i + ";0";

                            // If the accept line does not arrive, a second wait consumes a
                            // possible reject line before the whole send fails.
                            if (awaitResponse(chunkAccepted).compareTo("OK") != 0) {
                                awaitResponse(chunkRejected);
                                return false;
                            }
                        }

                        // After the last chunk the server must still confirm the whole image with
                        // "#AI#1".
                        return (awaitResponse("#AI#1").compareTo("OK") == 0);
                    }
                } else {
                    // An empty data string writes no text, so a packet can consist of its payload
                    // only.
                    if (!p.getData().equals("")) {
                        out.write(p.getData());
                        out.flush();
                    }

                    if (p.hasPayload()) {
                        socket.getOutputStream().write(p.getPayload());
                        socket.getOutputStream().flush();
                    }

                    return (awaitResponse(p.getExpectedResponse()).compareTo("OK") == 0);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Needed before the first server push, because ReaderTask calls the listener directly for each
     * "#M#" line.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }
}
