// Stand-in for the tracking server (TCP, lines ending \r\n) that can't be had here; the app's
// net.obderia.SocketClient is its client. Run from the repo root:
//   java stubs/servers/TrackingServer.java [port] [accounts file]
// Every line typed on standard input is pushed to the connected app as #M#line.

package servers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class TrackingServer {
    private static final Pattern POSITION = Pattern.compile(String.join(";",
            "(\\d{6}|NA)", "(\\d{6}|NA)",                               // date DDMMYY, time HHMMSS
            "(\\d{4}\\.\\d+|NA)", "([NS]|NA)", "(\\d{5}\\.\\d+|NA)", "([EW]|NA)",
            "(-?\\d+(\\.\\d+)?|NA)", "(\\d+(\\.\\d+)?|NA)", "(-?\\d+(\\.\\d+)?|NA)", // speed, course, height
            "(\\d+|NA)", "(\\d+(\\.\\d+)?|NA)", "(\\d+|NA)", "(\\d+|NA)",   // sats, hdop, inputs, outputs
            "((-?\\d+(\\.\\d+)?(,-?\\d+(\\.\\d+)?)*)?|NA)", "([^;]*)",       // adc, ibutton
            "(([^,:;]+:[123]:[^,;]*(,[^,:;]+:[123]:[^,;]*)*)?|NA)"));      // params NAME:type:value

    private final int port;
    private final Map<String, String> passwords = new HashMap<>();
    private final Path imagesDir;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public TrackingServer(int port, Path accounts) throws IOException {
        this.port = port;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(accounts)) {
            p.load(r);
        }
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("account.") && key.endsWith(".login")) {
                String prefix = key.substring(0, key.length() - "login".length());
                passwords.put(p.getProperty(key).toLowerCase(), p.getProperty(prefix + "password"));
            }
        }
        imagesDir = Files.createTempDirectory("tracking-images");
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 20460,
                Path.of(args.length > 1 ? args[1] : "stubs/servers/accounts.properties"));
        server.start();
        System.out.println("tracking server on 127.0.0.1:" + server.port() + ", images go to "
                + server.imagesDir() + "; type a line to send it to the app");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            server.push(line);
        }
        Thread.currentThread().join(); // standard input closed: keep serving
    }

    /** Binds 127.0.0.1:port and accepts clients in background threads. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        background(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    background(() -> serve(client));
                }
            } catch (IOException e) {
                // server socket closed by stop()
            }
        });
    }

    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** The port it listens on (the bound one when started with port 0). */
    public int port() {
        return server.getLocalPort();
    }

    public Path imagesDir() {
        return imagesDir;
    }

    /** Every line received so far, image chunk headers included. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Sends #M#text to every connected client. */
    public void push(String text) {
        if (clients.isEmpty()) {
            System.out.println("(no client connected)");
        }
        for (Socket client : clients) {
            send(client, "#M#" + text);
        }
    }

    private static void background(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) {
        Map<String, ByteArrayOutputStream> images = new HashMap<>();
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            for (String line; (line = readLine(in)) != null; ) {
                System.out.println("<- " + line);
                received.add(line);
                if (line.startsWith("#I#")) {
                    receiveChunk(client, in, line.substring(3), images);
                } else {
                    String answer = answer(line);
                    if (answer != null) {
                        send(client, answer);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        } finally {
            clients.remove(client);
        }
    }

    /** A line read byte by byte (raw image bytes follow some lines), without its \r\n; null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
            line.write(b);
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private String answer(String line) {
        if (line.startsWith("#L#")) {
            // Reads only the #L#login;password form; an IPS 2.0 login such as
            // #L#2.0;imei;password;crc splits into login "2.0" and the rest as password, so it is
            // refused.
            String[] credentials = line.substring(3).split(";", 2);
            boolean known = credentials.length == 2
                    && credentials[1].equals(passwords.get(credentials[0].toLowerCase()));
            // Every refusal here is #AL#0, never the #AL#01 that the Wialon IPS protocol uses for
            // a wrong password.
            return known ? "#AL#1" : "#AL#0";
        }
        if (line.equals("#P#")) {
            return "#AP#";
        }
        if (line.startsWith("#D#")) {
            // Answers only 1 or -1, while the real server also names a bad time, coordinates or
            // other field with code 0 or codes from 10 up.
            return POSITION.matcher(line.substring(3)).matches() ? "#AD#1" : "#AD#-1";
        }
        if (line.startsWith("#M#")) {
            int cut = line.lastIndexOf(';');
            boolean valid = cut >= 3 && crcHex(line.substring(3, cut).getBytes(StandardCharsets.UTF_8))
                    .equals(line.substring(cut + 1));
            return valid ? "#AM#1" : "#AM#0";
        }
        // Other packets, such as #SD# short data or #B# black box, get no answer here, where the
        // real server replies #ASD# or #AB#.
        return null;
    }

    /** Header chunkSize;i;lastIndex;imageId;fileName;CRC, then chunkSize raw bytes. */
    private void receiveChunk(Socket client, InputStream in, String header,
                              Map<String, ByteArrayOutputStream> images) throws IOException {
        String[] f = header.split(";", -1);
        int size, index, last;
        try {
            size = Integer.parseInt(f[0]);
            index = Integer.parseInt(f[1]);
            last = Integer.parseInt(f[2]);
        } catch (RuntimeException e) {
            System.out.println("(image header not readable)");
            return;
        }
        String imageId = f.length > 3 ? f[3] : "";
        byte[] chunk = in.readNBytes(size);
        if (chunk.length < size) {
            return;
        }
        if (index == 0) {
            images.put(imageId, new ByteArrayOutputStream());
        }
        ByteArrayOutputStream image = images.get(imageId);
        if (image == null || f.length < 6 || !crcHex(chunk).equals(f[f.length - 1])) {
            images.remove(imageId);
            send(client, "#AI#" + index + ";0");
            return;
        }
        image.write(chunk);
        send(client, "#AI#" + index + ";1");
        if (index == last) {
            images.remove(imageId);
            String name = String.join(";", List.of(f).subList(4, f.length - 1));
            Path file = imagesDir.resolve(Path.of(name.isBlank() ? imageId : name).getFileName());
            Files.write(file, image.toByteArray());
            System.out.println("stored " + file + " (" + image.size() + " bytes)");
            send(client, "#AI#1");
        }
    }

    private static void send(Socket client, String answer) {
        System.out.println("-> " + answer);
        try {
            OutputStream out = client.getOutputStream();
            synchronized (client) {
                out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("(not sent: " + e.getMessage() + ")");
        }
    }

    /** CRC-16/ARC (reflected polynomial 0xA001, initial 0) as upper-case hex without leading zeros. */
    private static String crcHex(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return Integer.toHexString(crc).toUpperCase();
    }
}
