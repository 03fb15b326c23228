// Stand-in for a Novatek Wi-Fi dash camera, the device that NovatekControl drives. It is written from
// what the control sends and reads, not from the device's firmware: "/?custom=1&cmd=N" commands
// over HTTP (port 80) answered in XML, the card's files at their paths with "?custom=1&cmd=4001"
// for a thumbnail and "cmd=4005" for a clip's details, and <Function> messages pushed to every
// link on TCP port 3333. Its settings, clock and recording state live in memory; its card is a
// folder. Run alone: java stubs/NovatekCamera.java <media folder> [address]; a number on standard
// input is pushed as a status, "close" drops the links as a camera that goes away.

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class NovatekCamera {
    public static final int HTTP_PORT = 80;
    public static final int NOTIFY_PORT = 3333;
    static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    /** Command, number of options and default index of each setting the camera keeps. */
    static final int[][] SETTINGS = {
        {1002, 8, 0}, {2002, 4, 0}, {2003, 4, 1}, {2005, 13, 6}, {2006, 2, 0}, {2007, 2, 1},
        {2008, 2, 1}, {2010, 5, 0}, {3001, 3, 1}, {3007, 4, 0}, {3008, 10, 0},
    };
    /** Width, height and frame rate of each video_resolution index. */
    static final int[][] VIDEO_SIZES = {{1920, 1080, 30}, {1280, 720, 30}, {848, 480, 30}, {640, 480, 30}};
    /** Commands that the camera lists beside its settings. */
    static final String OTHER_COMMANDS = "1003,2009,3003,3004,3005,3006,3010,3011,3017,3018,3019,3024,3029,3035,2019,4005,15013,15018";

    private final File card;
    private final InetAddress address;
    private final Map<String, Integer> settings = new LinkedHashMap<>();
    /** Card path -> width, height, frame rate and seconds of each clip this camera recorded. */
    private final Map<String, long[]> clips = new HashMap<>();
    private final List<Socket> links = new ArrayList<>();
    private String ssid = "NVT-STANDIN";
    private String passphrase = "12345678";
    private String driverId = "";
    private Duration clockOffset = Duration.ZERO;
    private long recordStart;
    private HttpServer server;
    private ServerSocket notifyServer;
    private Thread acceptor;

    public NovatekCamera(File card, String address) throws IOException {
        this.card = card.getCanonicalFile();
        this.address = InetAddress.getByName(address);
        resetSettings();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        notifyServer = new ServerSocket();
        notifyServer.setReuseAddress(true);
        notifyServer.bind(new InetSocketAddress(address, NOTIFY_PORT));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket link = notifyServer.accept();
                    synchronized (links) {
                        links.add(link);
                    }
                }
            } catch (IOException e) {
                // the server socket was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException, InterruptedException {
        server.stop(0);
        // The port is free only once the accepting thread has left accept().
        notifyServer.close();
        acceptor.join();
        drop();
    }

    /** The index a setting command holds, for example 2005 for the exposure. */
    public synchronized int get(int command) {
        return settings.get(String.valueOf(command));
    }

    public synchronized LocalDateTime clock() {
        return LocalDateTime.now().plus(clockOffset);
    }

    public synchronized boolean isRecording() {
        return recordStart != 0;
    }

    /** Pushes a status message for command. */
    public void push(int command, int status) {
        send("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + command + "</Cmd>\n<Status>" + status + "</Status>\n</Function>\n");
    }

    /** Writes text to every link at once, as it stands. */
    public void send(String text) {
        synchronized (links) {
            for (Socket link : new ArrayList<>(links)) {
                try {
                    link.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                    link.getOutputStream().flush();
                } catch (IOException e) {
                    links.remove(link);
                }
            }
        }
    }

    /** Closes every link, as a camera that goes away. */
    public void drop() throws IOException {
        synchronized (links) {
            for (Socket link : links) {
                link.close();
            }
            links.clear();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            List<String[]> query = query(exchange.getRequestURI().getRawQuery());
            String command = first(query, "cmd");
            File file = cardFile(path);
            if (command == null) {
                serveFile(exchange, file);
            } else if (path.equals("/")) {
                reply(exchange, 200, command(command, first(query, "par"), first(query, "str")).getBytes(StandardCharsets.UTF_8));
            } else if (command.equals("4001") && file != null && file.isFile()) {
                // Every file gets the same solid green JPEG, whatever it holds, unlike a camera,
                // whose thumbnail shows the photo or clip itself.
                reply(exchange, 200, image(new Color(60, 160, 90)));
            } else if (command.equals("4005") && clip(path) != null) {
                long[] clip = clip(path);
                reply(exchange, 200, status(4005, 0, "<String>Width:" + clip[0] + ", Height:" + clip[1] + ", FrameRate:" + clip[2]
                        + ", Length:" + clip[3] + " sec</String>\n").getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, status(Integer.parseInt(command), -1, "").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized long[] clip(String path) {
        return clips.get(path);
    }

    private synchronized String command(String command, String par, String str) throws IOException {
        int cmd;
        try {
            cmd = Integer.parseInt(command);
        } catch (NumberFormatException e) {
            return status(0, -256, "");
        }
        long free = card.getUsableSpace();
        switch (cmd) {
            case 3002: {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
                for (String listed : settings.keySet()) {
                    xml.append("<Cmd>").append(listed).append("</Cmd>\n");
                }
                for (String listed : OTHER_COMMANDS.split(",")) {
                    xml.append("<Cmd>").append(listed).append("</Cmd>\n");
                }
                return xml.append("</Function>\n").toString();
            }
            case 3014: {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n");
                for (Map.Entry<String, Integer> setting : settings.entrySet()) {
                    xml.append("<Cmd>").append(setting.getKey()).append("</Cmd>\n<Status>").append(setting.getValue()).append("</Status>\n");
                }
                return xml.append("<Cmd>2016</Cmd>\n<Status>").append(isRecording() ? 1 : 0).append("</Status>\n</Function>\n").toString();
            }
            case 3012:
                return status(cmd, 0, "<String>STANDIN-1.0</String>\n<Chip>NT96670</Chip>\n");
            case 3023: case 3035: case 3036: case 3016: case 3018: case 2015:
                return status(cmd, 0, "");
            case 3029:
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<SSID>" + escape(ssid) + "</SSID>\n<PASSPHRASE>"
                        + escape(passphrase) + "</PASSPHRASE>\n</LIST>\n";
            case 2019:
                return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n<MovieLiveViewLink>rtsp://" + address.getHostAddress()
                        + "/xxx.mov</MovieLiveViewLink>\n<PhotoLiveViewLink>http://" + address.getHostAddress()
                        + ":8192</PhotoLiveViewLink>\n</LIST>\n";
            case 2001:
                if ("1".equals(par) && recordStart == 0) {
                    recordStart = System.currentTimeMillis();
                } else if ("0".equals(par) && recordStart != 0) {
                    saveClip((System.currentTimeMillis() - recordStart) / 1000);
                    recordStart = 0;
                }
                return status(cmd, 0, "");
            case 2016:
                return status(cmd, 0, "<Value>" + (recordStart == 0 ? 0 : (System.currentTimeMillis() - recordStart) / 1000) + "</Value>\n");
            case 1001: {
                File photo = newFile("PHOTO", ".JPG");
                // The captured "photo" is a solid red JPEG made on the spot, not a picture from a
                // lens.
                Files.write(photo.toPath(), image(new Color(220, 60, 60)));
                return status(cmd, 0, "<File>\n<NAME>" + photo.getName() + "</NAME>\n<FPATH>" + escape(cardPath(photo))
                        + "</FPATH>\n</File>\n<FREEPICNUM>" + free / (2 << 20) + "</FREEPICNUM>\n");
            }
            case 3015: {
                List<File> files = new ArrayList<>();
                collect(card, files);
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
                for (File file : files) {
                    xml.append("<ALLFile><File>\n<NAME>").append(escape(file.getName())).append("</NAME>\n<FPATH>")
                            .append(escape(cardPath(file))).append("</FPATH>\n<SIZE>").append(file.length())
                            .append("</SIZE>\n<TIME>").append(time(file, "yyyy/MM/dd HH:mm:ss")).append("</TIME>\n<ATTR>")
                            .append(readOnly(file) ? 33 : 32).append("</ATTR>\n</File>\n</ALLFile>\n");
                }
                return xml.append("</LIST>\n").toString();
            }
            case 4003: {
                File file = str == null ? null : cardFile(str.replaceFirst("^A:", "").replace('\\', '/'));
                boolean deleted = file != null && file.isFile() && !readOnly(file) && file.delete();
                return status(cmd, deleted ? 0 : -1, "");
            }
            case 1003:
                return value(cmd, free / (2 << 20));
            case 2009:
                return value(cmd, free / (1 << 20));
            case 3017:
                return value(cmd, free);
            case 3019:
                return value(cmd, 0);
            case 3024:
                return value(cmd, card.isDirectory() ? 1 : 0);
            case 15018:
                return status(cmd, 0, "<String>" + escape(driverId) + "</String>\n");
            case 3003: case 3004: case 15013:
                if (str == null || str.length() > (cmd == 15013 ? 8 : 32)) {
                    return status(cmd, -21, "");
                } else if (cmd == 3003) {
                    ssid = str;
                } else if (cmd == 3004) {
                    passphrase = str;
                } else {
                    driverId = str;
                }
                return status(cmd, 0, "");
            case 3005: case 3006:
                try {
                    LocalDateTime now = clock();
                    LocalDateTime time = cmd == 3005 ? LocalDate.parse(str).atTime(now.toLocalTime())
                            : now.toLocalDate().atTime(LocalTime.parse(str));
                    clockOffset = Duration.between(LocalDateTime.now(), time);
                    return status(cmd, 0, "");
                } catch (RuntimeException e) {
                    return status(cmd, -21, "");
                }
            case 3010:
                if ("1".equals(par)) {
                    deleteAll(card);
                }
                return status(cmd, 0, "");
            case 3011:
                resetSettings();
                return status(cmd, 0, "");
            default:
                return setIndex(cmd, par);
        }
    }

    private String setIndex(int cmd, String par) {
        Integer options = null;
        for (int[] setting : SETTINGS) {
            if (setting[0] == cmd) {
                options = setting[1];
            }
        }
        if (options == null) {
            return status(cmd, -256, "");
        }
        int index;
        try {
            index = Integer.parseInt(par);
        } catch (NumberFormatException e) {
            return status(cmd, -21, "");
        }
        if (index < 0 || index >= options) {
            return status(cmd, -21, "");
        }
        settings.put(String.valueOf(cmd), index);
        if (cmd == 3001) {
            // The mode: 0 photo, 1 video, 2 playback, each announced with its own status.
            push(3001, index == 0 ? 23 : index == 1 ? 22 : 24);
        }
        return status(cmd, 0, "");
    }

    private void resetSettings() {
        for (int[] setting : SETTINGS) {
            settings.put(String.valueOf(setting[0]), setting[2]);
        }
    }

    private void saveClip(long seconds) throws IOException {
        int[] size = VIDEO_SIZES[settings.get("2002")];
        File clip = newFile("MOVIE", ".MP4");
        String line = "stand-in clip " + size[0] + "x" + size[1] + " " + size[2] + "P, " + seconds + " s\n";
        // The clip is 64 copies of one text line, not video, so only its name, place, size and
        // time resemble a camera's recording; its real size, rate and length are kept in clips for
        // the 4005 reply instead of being read from the file.
        Files.write(clip.toPath(), line.repeat(64).getBytes(StandardCharsets.UTF_8));
        clips.put(cardPath(clip).substring(2).replace('\\', '/'), new long[] {size[0], size[1], size[2], seconds});
    }

    private File newFile(String folder, String extension) {
        File dir = new File(card, "CARDV/" + folder);
        dir.mkdirs();
        String name = clock().format(NAME_TIME);
        File file = new File(dir, name + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + extension);
        }
        return file;
    }

    /** A file's path as the camera names it, for example "A:\CARDV\MOVIE\a.MP4". */
    private String cardPath(File file) {
        return "A:" + file.getPath().substring(card.getPath().length()).replace(File.separatorChar, '\\');
    }

    static String status(int command, int status, String more) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + command + "</Cmd>\n<Status>" + status
                + "</Status>\n" + more + "</Function>\n";
    }

    static String value(int command, long value) {
        return status(command, 0, "<Value>" + value + "</Value>\n");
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
            System.err.println("usage: java stubs/NovatekCamera.java <media folder> [address]");
            System.exit(2);
        }
        NovatekCamera camera = new NovatekCamera(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
        camera.start();
        System.out.println("Novatek stand-in camera on http://" + camera.address.getHostAddress() + "/ with card " + camera.card);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.trim().equals("close")) {
                camera.drop();
            } else if (line.trim().matches("-?\\d+")) {
                camera.push(0, Integer.parseInt(line.trim()));
            }
        }
    }
}
