/*
 * Builds protocol lines from Android locations, text and image paths, and parses stored lines back
 * into packets. PacketFactory makes each kind with its fixed head, and PacketField appends extra
 * fields to a position's params. getData joins head, params and line end; getMessage returns that
 * for storage, and fromMessage reverses it.
 */
package protocol;

import android.location.Location;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.util.AppConstants;
import net.obderia.Checksum;

/**
 * One packet of the line-based tracking protocol: login "#L#", ping "#P#", position "#D#", text
 * "#M#" and image chunks "#I#" (sent by SocketClient from the file path). Lines end with CRLF.
 */
public class Packet implements Message {

    public enum PacketType {
        /**
         * The second value is the server's acknowledgement line for that kind, returned by both
         * getExpectedResponse and getSuccessAnswer.
         */
        LOGIN(1, "#AL#1"), PING(2, "#AP#"), DATA(3, "#AD#1"), MESSAGES(4, "#AM#1"), IMAGE(5, "#AI#1");

        private final int code;
        private final String answer;

        PacketType(int code, String answer) {
            this.code = code;
            this.answer = answer;
        }

        public int getCode() {
            return code;
        }
    }

    private static final String CRLF = "\r\n";

    private final PacketType type;
    private final String head;
    /** The part of a position after its date and time ... ibutton fields; params follow it. */
    private final StringBuilder params = new StringBuilder();
    private String id = "";

    private Packet(PacketType type, String head) {
        this.type = type;
        this.head = head;
    }

    public PacketType getType() {
        return type;
    }

    @Override
    public String getData() {
        switch (type) {
            case DATA:
                // The params may be empty, which leaves the line ending in ";" before the CRLF.
                return "#D#" + head + ";" + params + CRLF;
            case IMAGE:
                // No CRLF is added, since the head is a file path rather than a protocol line.
                return head;
            default:
                return head + CRLF;
        }
    }

    public String getExpectedResponse() {
        return type.answer;
    }

    public String getSuccessAnswer() {
        return type.answer;
    }

    /** What MessageStore keeps and PacketField.fromMessage reads back. */
    public String getMessage() {
        return getData();
    }

    /** The packet's text without its line end, for logs. */
    public String getContent() {
        return getData().trim();
    }

    /** The image id that the chunks of an image carry. */
    public String getId() {
        return id;
    }

    public boolean hasPayload() {
        return false;
    }

    public byte[] getPayload() {
        return null;
    }

    public static class PacketFactory {

        public static Packet createLogin(String user, String password) {
            return new Packet(PacketType.LOGIN, "#L#" + user + ";" + password);
        }

        public static Packet createPing() {
            return new Packet(PacketType.PING, "#P#");
        }

        /** Asks the server for pending messages; it is answered like a ping. */
        public static Packet empty() {
            return createPing();
        }

        public static Packet withText(String text) {
            // toHexString drops leading zeros, so a CRC of 0x0ABC is sent as "ABC".
            String crc = Integer.toHexString(
                    Checksum.compute(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
            return new Packet(PacketType.MESSAGES, "#M#" + text + ";" + crc);
        }

        public static Packet fromLocation(Location location) {
            Bundle extras = location.getExtras();
            // Without extras, or without the satellites entry in them, the count is 0.
            int satellites = extras == null ? 0 : extras.getInt(AppConstants.INSTANCE.getSatellitesTag(), 0);
            // Speed arrives in metres per second and is multiplied by 3.6, so 10 m/s is sent as
            // 36. Course and height are rounded to whole numbers.
            return position(location, String.format(Locale.US, "%d;%d;%d;%d",
                    Math.round(location.getSpeed() * 3.6f), Math.round(location.getBearing()),
                    Math.round(location.getAltitude()), satellites));
        }

        public static Packet withCommand(Location location, String field) {
            Packet packet = fromLocation(location);
            PacketField.addField(packet, field);
            return packet;
        }

        /** Date, time and coordinates only; speed, course, height and satellites are NA. */
        public static Packet locationOnly(Location location) {
            return position(location, "NA;NA;NA;NA");
        }

        public static Packet withImage(String path, Date date) {
            Packet packet = new Packet(PacketType.IMAGE, path);
            // The id is the date in whole seconds since the epoch, with the milliseconds dropped.
            packet.id = String.valueOf(date.getTime() / 1000);
            return packet;
        }

        private static Packet position(Location location, String motion) {
            // Date and time are written in UTC, whatever the device's zone, as day, month and
            // two-digit year, then hours, minutes and seconds.
            SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // After the motion values, the head ends in fixed fields: three NA, an empty field and
            // a final NA.
            return new Packet(PacketType.DATA, format.format(new Date(location.getTime())) + ";"
                    + coordinate(location.getLatitude(), "%02d%08.5f", "N", "S") + ";"
                    + coordinate(location.getLongitude(), "%03d%08.5f", "E", "W") + ";"
                    + motion + ";NA;NA;NA;;NA");
        }

        /** Degrees and minutes, e.g. 51.5 gives 5130.00000;N. */
        private static String coordinate(double value, String pattern, String positive, String negative) {
            double abs = Math.abs(value);
            int degrees = (int) abs;
            // Longitude -0.1278 gives 0 degrees and 7.668 minutes, formatted as "00007.66800;W";
            // the sign only picks the hemisphere letter.
            return String.format(Locale.US, pattern, degrees, (abs - degrees) * 60)
                    + ";" + (value < 0 ? negative : positive);
        }
    }

    public static class PacketField {

        /** Appends NAME:type:value to a position's params; other packets have none. */
        public static void addField(Packet packet, String field) {
            if (packet.type != PacketType.DATA) {
                return;
            }
            // Fields are separated by commas: adding "A:1:x" and then "B:1:y" gives the params
            // "A:1:x,B:1:y".
            if (packet.params.length() > 0) {
                packet.params.append(',');
            }
            packet.params.append(field);
        }

        /** Reads back a stored message; null when it is no packet this class writes. */
        public static Packet fromMessage(String message) {
            if (message == null) {
                return null;
            }
            // trim removes the CRLF that getData added before the line was stored.
            String line = message.trim();
            // The last ";" splits head from params, since fields are joined with commas. With
            // empty params, cut is the final character and the params stay empty.
            if (line.startsWith("#D#") && line.lastIndexOf(';') > 2) {
                int cut = line.lastIndexOf(';');
                Packet packet = new Packet(PacketType.DATA, line.substring(3, cut));
                packet.params.append(line.substring(cut + 1));
                return packet;
            }
            if (line.startsWith("#M#") && line.lastIndexOf(';') > 2) {
                // A text packet is rebuilt with the whole line, "#M#" and CRC included, as its
                // head, so getData returns it unchanged plus CRLF.
                return new Packet(PacketType.MESSAGES, line);
            }
            if (line.startsWith("#P#")) {
                // A ping carries nothing else, so a fresh one stands in for the stored line.
                return PacketFactory.createPing();
            }
            // Login and image lines, and any other text, are not rebuilt.
            return null;
        }
    }
}
