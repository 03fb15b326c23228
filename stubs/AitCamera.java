// Stand-in for an AIT Wi-Fi dash camera, the device that AitCameraControl drives. It is written from
// what the control sends and reads, not from the device's firmware: Config.cgi over HTTP (port 80),
// the card's files under /SD/, their thumbnails under /thumb/, and notifications as UDP datagrams
// to port 49142. Its settings, clock and recording state live in memory; its card is a folder.
// Run alone: java stubs/AitCamera.java <media folder> [address]; each line on standard input is
// sent as a notification.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class AitCamera {
    public static final int HTTP_PORT = 80;
    public static final int NOTIFY_PORT = 49142;
    static final String RECORD = "Camera.Preview.MJPEG.status.record";
    static final String RECORD_TIME = "Camera.Preview.MJPEG.status.recordtime";
    static final String MUTE = "Camera.Preview.MJPEG.status.mute";
    static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private final File card;
    private final InetAddress address;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final String[][] defaults;
    private Duration clockOffset = Duration.ZERO;
    private long recordStart;
    private HttpServer server;

    public AitCamera(File card, String address) throws IOException {
        this.card = card.getCanonicalFile();
        this.address = InetAddress.getByName(address);
        defaults = new String[][] {
            {"Vendor.DeviceInfo.model", "Stand-in AIT camera"},
            {"Vendor.DeviceInfo.brand", "Stand-in"},
            {RECORD, "Standby"},
            {MUTE, "OFF"},
            {RECORD_TIME, "0"},
            {"Camera.Preview.RTSP.av", "1"},
            {"Camera.Preview.Source.1.Camid", "front"},
            {"Camera.Menu.FWversion", "STANDIN-1.0"},
            {"Camera.Menu.UIMode", "VIDEO"},
            {"Camera.Menu.List.UIMode", "VIDEO,CAMERA"},
            {"Camera.Menu.Playback", "exit"},
            {"Camera.Menu.AWB", "Auto"},
            {"Camera.Menu.List.AWB", "Auto,Daylight,Cloudy,Fluorescent1,Incandescent"},
            {"Camera.Menu.EV", "EV0"},
            {"Camera.Menu.List.EV", "EVN200,EVN100,EV0,EVP100,EVP200"},
            {"Camera.Menu.Flicker", "50Hz"},
            {"Camera.Menu.List.Flicker", "50Hz,60Hz"},
            {"Camera.Menu.VideoRes", "1080P30"},
            {"Camera.Menu.List.VideoRes", "1080P30,720P30,720P60"},
            {"Camera.Menu.VideoClipTime", "3MIN"},
            {"Camera.Menu.List.VideoClipTime", "OFF,1MIN,3MIN,5MIN"},
            {"Camera.Menu.MTD", "Off"},
            {"Net.WIFI_AP.SSID", "AIT-STANDIN"},
            {"Net.WIFI_AP.CryptoKey", "12345678"},
        };
        for (String[] p : defaults) {
            properties.put(p[0], p[1]);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value of a property as the camera keeps it, for example "Camera.Menu.EV". */
    public synchronized String get(String property) {
        return properties.get(property);
    }

    public synchronized LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset);
    }

    /** Sends text as one notification datagram. */
    public void notify(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, address, NOTIFY_PORT));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/cgi-bin/Config.cgi")) {
                reply(exchange, 200, cgi(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/SD/")) {
                serveFile(exchange, cardFile(path.substring(3)));
            } else {
                byte[] thumbnail = path.startsWith("/thumb/") ? thumbnail(path.substring(6)) : null;
                reply(exchange, thumbnail != null ? 200 : 404, thumbnail != null ? thumbnail : "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The thumbnail of the file at a card path, or null when there is no such file. */
    private synchronized byte[] thumbnail(String path) throws IOException {
        File file = cardFile(path);
        // Every file on the card gets the same solid-colour 160 by 120 JPEG, whatever it holds,
        // unlike a camera, whose thumbnail shows the photo or clip itself.
        return file != null && file.isFile() ? image(new Color(40, 110, 200)) : null;
    }

    private synchronized String cgi(List<String[]> query) throws IOException {
        String action = first(query, "action");
        String property = first(query, "property");
        if (property == null) {
            return error(703);
        } else if ("get".equals(action)) {
            properties.put(RECORD_TIME, String.valueOf(recordStart == 0 ? 0 : System.currentTimeMillis() - recordStart));
            String prefix = property.endsWith("*") ? property.substring(0, property.length() - 1) : null;
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, String> p : properties.entrySet()) {
                if (prefix != null ? p.getKey().startsWith(prefix) : p.getKey().equals(property)) {
                    lines.append(p.getKey()).append('=').append(p.getValue()).append('\n');
                }
            }
            return lines.length() == 0 ? error(703) : "0\nOK\n" + lines;
        } else if ("set".equals(action)) {
            // One request may carry several property/value pairs; they are set in order.
            for (int i = 0; i + 1 < query.size(); i++) {
                if (query.get(i)[0].equals("property") && query.get(i + 1)[0].equals("value")) {
                    int code = set(query.get(i)[1], query.get(i + 1)[1]);
                    if (code != 0) {
                        return error(code);
                    }
                }
            }
            return "0\nOK\n";
        } else if ("dir".equals(action)) {
            return listing(property, Integer.parseInt(first(query, "from")), Integer.parseInt(first(query, "count")));
        } else if ("del".equals(action)) {
            File file = cardFile(property.replace('$', '/').replaceFirst("^/SD/", "/"));
            return file != null && file.isFile() && !readOnly(file) && file.delete() ? "0\nOK\n" : error(703);
        }
        return error(703);
    }

    /** Returns 0, 701 for a value the property does not take, or 703 for an unknown property. */
    private int set(String property, String value) throws IOException {
        if (property.equals("Video")) {
            if (value.equals("record")) {
                record();
            } else if (value.equals("capture")) {
                // The captured "photo" is a solid-colour JPEG made on the spot, not a picture from
                // a lens.
                Files.write(newFile("PHOTO", ".JPG").toPath(), image(new Color(200, 120, 40)));
            } else if (value.equals("mute")) {
                properties.put(MUTE, properties.get(MUTE).equals("ON") ? "OFF" : "ON");
            } else {
                return 701;
            }
        } else if (property.equals("Playback")) {
            if (value.equals("enter") || value.equals("exit")) {
                properties.put("Camera.Menu.Playback", value.equals("enter") ? "running" : "exit");
            } else if (!value.equals("heartbeat")) {
                return 701;
            }
        } else if (property.equals("TimeSettings")) {
            try {
                LocalDateTime time = LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy$MM$dd$HH$mm$ss"));
                clockOffset = Duration.between(LocalDateTime.now(), time);
            } catch (RuntimeException e) {
                return 701;
            }
        } else if (property.equals("SD0") && value.equals("format")) {
            deleteAll(card);
        } else if (property.equals("camera_reset")) {
            // Every setting goes back to its default; the status, which follows the recording, stays.
            for (String[] p : defaults) {
                if (!p[0].startsWith("Camera.Preview.MJPEG.status.")) {
                    properties.put(p[0], p[1]);
                }
            }
        } else if (property.equals("wifi_reconnect")) {
            // Taken as a camera that restarts its Wi-Fi; the stand-in has none to restart.
        } else {
            String name = properties.containsKey(property) ? property : "Camera.Menu." + property;
            if (!properties.containsKey(name)) {
                return 703;
            }
            int dot = name.lastIndexOf('.');
            String list = properties.get(name.substring(0, dot) + ".List" + name.substring(dot));
            if (list != null && !Arrays.asList(list.split(",")).contains(value)) {
                return 701;
            }
            properties.put(name, value);
        }
        return 0;
    }

    /** Starts recording, or stops it and keeps the clip on the card. */
    private void record() throws IOException {
        String state;
        if (recordStart == 0) {
            recordStart = System.currentTimeMillis();
            state = "Recording";
        } else {
            long seconds = (System.currentTimeMillis() - recordStart) / 1000;
            recordStart = 0;
            state = "Standby";
            String line = "stand-in clip " + properties.get("Camera.Menu.VideoRes") + ", " + seconds + " s\n";
            // The kept clip is 64 copies of one text line naming the resolution and the length in
            // seconds, not video, so only its name, place, size and time resemble a camera's
            // recording.
            Files.write(newFile("MOVIE", ".MOV").toPath(), line.repeat(64).getBytes(StandardCharsets.UTF_8));
        }
        properties.put(RECORD, state);
        notify(RECORD + "=" + state);
    }

    private String listing(String folder, int from, int count) throws IOException {
        List<File> files = new ArrayList<>();
        collect(cardFile("/" + folder), files);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
        for (int i = from; i < files.size() && i < from + count; i++) {
            File file = files.get(i);
            String name = "/SD" + file.getPath().substring(card.getPath().length()).replace(File.separatorChar, '/');
            String type = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            xml.append("<file>\n<name>").append(escape(name)).append("</name>\n<format>").append(escape(type))
                    .append("</format>\n<size>").append(file.length()).append("</size>\n<attr>")
                    .append(readOnly(file) ? "R" : "RW").append("</attr>\n<time>")
                    .append(time(file, "yyyy-MM-dd HH:mm:ss")).append("</time>\n</file>\n");
        }
        return xml.append("<amount>").append(files.size()).append("</amount>\n</DCIM>\n").toString();
    }

    private File newFile(String folder, String extension) {
        File dir = new File(card, "DCIM/" + folder);
        dir.mkdirs();
        String name = clock().format(NAME_TIME);
        File file = new File(dir, name + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + extension);
        }
        return file;
    }

    // The part below is the same in both stand-in cameras, as each runs alone from one file.

    /** The file at a path on the card, or null for a path that leaves it. */
    private File cardFile(String path) throws IOException {
        File file = new File(card, path).getCanonicalFile();
        return file.getPath().startsWith(card.getPath()) ? file : null;
    }

    static void collect(File dir, List<File> files) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child);
                }
            }
        }
    }

    static void deleteAll(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
                child.delete();
            }
        }
    }

    static boolean readOnly(File file) throws IOException {
        return !Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
    }

    static String time(File file, String pattern) {
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()), java.time.ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern(pattern));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String error(int code) {
        return code + "\nError\n";
    }

    static String first(List<String[]> query, String name) {
        for (String[] pair : query) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    static List<String[]> query(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String name = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                pairs.add(new String[] {URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)});
            }
        }
        return pairs;
    }

    /** A small plain placeholder picture of one colour, as a JPEG. */
    static byte[] image(Color color) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** Sends a file, or its rest from the offset of a "Range: bytes=N-" request. */
    static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            reply(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            offset = Long.parseLong(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(offset > 0 ? 206 : 200, length - offset == 0 ? -1 : length - offset);
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset);
            OutputStream output = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/AitCamera.java <media folder> [address]");
            System.exit(2);
        }
        AitCamera camera = new AitCamera(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
        camera.start();
        System.out.println("AIT stand-in camera on http://" + camera.address.getHostAddress() + "/ with card " + camera.card);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            camera.notify(line);
        }
    }
}
