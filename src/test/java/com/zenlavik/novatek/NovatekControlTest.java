package com.zenlavik.novatek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.zenlavik.camera.CameraBase;
import com.zenlavik.camera.RecordingListener;
import com.zenlavik.event.DownloadErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.NovatekCamera;

@RunWith(RobolectricTestRunner.class)
public class NovatekControlTest {
    static final String HOST = "127.0.0.1";
    /**
     * Unlike the card layout for the ait control, the camera-side path here matches the folder
     * layout on the card directly.
     */
    static final String CLIP = "/CARDV/MOVIE/a.MP4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File card;
    private byte[] clip;
    private NovatekCamera standIn;
    private CameraBase camera;
    private RecordingListener listener;
    private HashMap<String, Object> connected;

    @Before
    public void connect() throws Exception {
        card = folder.newFolder("card");
        clip = new byte[5000];
        // The seeded Random gives the clip the same bytes on every run, so downloads can be
        // compared byte for byte.
        new Random(2).nextBytes(clip);
        new File(card, "CARDV/MOVIE").mkdirs();
        Files.write(new File(card, "CARDV/MOVIE/a.MP4").toPath(), clip);
        File locked = new File(card, "CARDV/MOVIE/b.MP4");
        Files.write(locked.toPath(), "locked".getBytes());
        // Without write access, this file should be listed as readonly.
        locked.setWritable(false);
        standIn = new NovatekCamera(card, HOST);
        standIn.start();
        camera = CameraBase.create(RuntimeEnvironment.getApplication(), "novatek");
        listener = new RecordingListener(camera);
        connected = camera.connect(HOST, false, -1);
    }

    @After
    public void close() throws Exception {
        camera.closeSession(-1);
        standIn.stop();
    }

    @SuppressWarnings("unchecked")
    private List<HashMap<String, Object>> listFiles() {
        // The listing is asked for /CARDV/, and each entry is a map of name, path, size, date and
        // sometimes permission.
        return (List<HashMap<String, Object>>) camera.listFiles("/CARDV/", -1).get("param");
    }

    /** Records a clip of about one second and returns its path. */
    private String recordClip() throws InterruptedException {
        // Recording for a little over a second leaves a clip whose duration is reported as 1 in
        // the download's details.
        camera.startRecording(-1);
        Thread.sleep(1100);
        camera.stopRecording(-1);
        for (HashMap<String, Object> file : listFiles()) {
            // The first listed file that is neither of the two written in setup is taken as the
            // new clip.
            if (!file.get("name").equals("a.MP4") && !file.get("name").equals("b.MP4")) {
                return (String) file.get("path");
            }
        }
        throw new AssertionError("no clip");
    }

    @Test
    public void connectReportsPlatformFirmwareAndSettings() {
        assertEquals(0, connected.get("errorCode"));
        assertEquals("novatek", connected.get("platform"));
        assertEquals("STANDIN-1.0", connected.get("fw_ver"));
        assertEquals("NT96670", connected.get("chip"));
        HashMap<String, Object> ev = RecordingListener.settingInfo(connected, "ev");
        assertEquals("0.0", ev.get("param"));
        // Options are listed from the highest value down, each ending with a semicolon.
        assertTrue(((String) ev.get("options")).startsWith("+2.0;+1.6;"));
        assertEquals("settable", ev.get("permission"));
        // Before any recording, the status reads "idle" and cannot be set.
        assertEquals("idle", RecordingListener.settingInfo(connected, "status").get("param"));
        assertEquals("readonly", RecordingListener.settingInfo(connected, "status").get("permission"));
        assertEquals("video", RecordingListener.settingInfo(connected, "mode").get("param"));
    }

    @Test
    public void getSettingReadsPlainAndWifiValues() {
        assertEquals("3 min", camera.getSetting("video_cyclic", -1).get("param"));
        assertEquals("NVT-STANDIN|12345678", camera.getSetting("wifi", -1).get("param"));
    }

    @Test
    public void setSettingSendsTheIndexAndTheClock() {
        assertEquals(0, camera.setSetting("ev", "+1.0", -1).get("errorCode"));
        assertEquals(3, standIn.get(2005));
        assertEquals("+1.0", camera.getSetting("ev", -1).get("param"));

        assertEquals(0, camera.setSetting("camera_clock", "2030-05-06 07:08:09", -1).get("errorCode"));
        Duration drift = Duration.between(LocalDateTime.of(2030, 5, 6, 7, 8, 9), standIn.clock());
        assertTrue(drift.getSeconds() >= 0 && drift.getSeconds() < 5);
    }

    @Test
    public void setModeChangesTheCamerasMode() throws Exception {
        assertEquals(0, camera.setSetting("mode", "photo", -1).get("errorCode"));
        assertEquals(0, standIn.get(3001));
        // The mode change shows up as event 45 before the new mode is read back.
        listener.awaitEvent(45);
        assertEquals("photo", camera.getSetting("mode", -1).get("param"));
    }

    @Test
    public void getSettingInfoGivesOptionsPermissionAndLimits() {
        HashMap<String, Object> info = camera.getSettingInfo("video_cyclic", -1);
        // For this setting, the param of getSettingInfo is the full list of options, each followed
        // by a semicolon.
        assertEquals("off;3 min;5 min;10 min;", info.get("param"));
        assertEquals("settable", info.get("permission"));
        assertEquals("1-32|8-32", camera.getSettingInfo("wifi", -1).get("limit_length"));
    }

    @Test
    public void listFilesGivesTheCardsFiles() {
        List<HashMap<String, Object>> files = listFiles();
        assertEquals(2, files.size());
        assertEquals("a.MP4", files.get(0).get("name"));
        assertEquals(CLIP, files.get(0).get("path"));
        assertEquals("5000", files.get(0).get("size"));
        // Dates come as year-month-day and 24-hour time, separated by one space.
        assertTrue(((String) files.get(0).get("date")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertFalse(files.get(0).containsKey("permission"));
        assertEquals("readonly", files.get(1).get("permission"));
    }

    @Test
    public void deleteFileRemovesItFromCardAndListing() {
        assertEquals(0, camera.deleteFile(CLIP, -1).get("errorCode"));
        assertFalse(new File(card, "CARDV/MOVIE/a.MP4").exists());
        assertEquals(1, listFiles().size());
    }

    @Test
    public void recordingFollowsStartAndStop() throws Exception {
        assertEquals(0, camera.startRecording(-1).get("errorCode"));
        assertTrue(standIn.isRecording());
        Thread.sleep(1100);
        assertTrue(Long.parseLong((String) camera.getRecordTime(-1).get("param")) >= 1);
        assertEquals(0, camera.stopRecording(-1).get("errorCode"));
        assertFalse(standIn.isRecording());
    }

    @Test
    public void capturePhotoReturnsTheNewPhotosPath() {
        HashMap<String, Object> result = camera.capturePhoto(-1);
        assertEquals(0, result.get("errorCode"));
        // The param is the new photo's camera-side path, which names a real file when resolved
        // under the card folder.
        assertTrue(new File(card, (String) result.get("param")).isFile());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void liveViewAndStreamUrls() {
        List<HashMap<String, Object>> urls = (List<HashMap<String, Object>>) camera.getLiveViewUrls(-1).get("param");
        // Live view is a fixed RTSP address on the host.
        assertEquals("rtsp://" + HOST + "/xxx.mov", urls.get(0).get("param"));
        // Stream kind "RTSP" gives an rtsp URL and "main" gives an http URL for the same path.
        assertEquals("rtsp://" + HOST + CLIP, camera.getStreamUrl(CLIP, "RTSP", -1).get("param"));
        assertEquals("http://" + HOST + CLIP, camera.getStreamUrl(CLIP, "main", -1).get("param"));
    }

    @Test
    public void downloadFileBringsTheBytesAndTheClipsDetails() throws Exception {
        String path = recordClip();
        File target = new File(folder.getRoot(), "clip.MP4");
        camera.downloadFile("tag", target, path, true, 0, false, -1);
        RecordingListener.Download download = listener.awaitDownload();
        assertEquals(DownloadErrorCode.DOWNLOADED, download.code);
        assertArrayEquals(Files.readAllBytes(new File(card, path).toPath()), Files.readAllBytes(target.toPath()));
        assertEquals("1920x1080", download.extras.get("resolution"));
        assertEquals("30", download.extras.get("fps"));
        // A recording of about 1.1 seconds is reported as a duration of "1", next to its
        // resolution and frame rate.
        assertEquals("1", download.extras.get("duration"));
    }

    @Test
    public void downloadHttpStopsARunningDownload() throws Exception {
        Files.write(new File(card, "CARDV/MOVIE/big.MP4").toPath(), new byte[4 << 20]);
        File target = new File(folder.getRoot(), "big.MP4");
        // A one-byte buffer keeps the transfer running long enough to stop it.
        camera.downloadFile("tag", target, "/CARDV/MOVIE/big.MP4", true, 1, false, -1);
        // The stop is sent only once the transfer has written its first bytes.
        while (target.length() == 0) {
            Thread.sleep(10);
        }
        // No path is given, yet the download that is running still stops.
        camera.downloadHttp(null, true, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_STOPPED, listener.awaitDownload().code);
        assertTrue(target.length() < 4 << 20);
    }

    @Test
    public void downloadResumesAPartialFile() throws Exception {
        File target = new File(folder.getRoot(), "a.MP4");
        // The target already holds the clip's first 1200 bytes, and the last argument asks for the
        // download to resume. If all 5000 bytes were added after them, the file would be 6200
        // bytes and the comparison would fail.
        Files.write(target.toPath(), Arrays.copyOf(clip, 1200));
        camera.downloadFile("tag", target, CLIP, false, 0, true, -1);
        assertEquals(DownloadErrorCode.DOWNLOADED, listener.awaitDownload().code);
        assertArrayEquals(clip, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadOfAMissingOrNullFileFails() throws Exception {
        camera.downloadFile("tag", new File(folder.getRoot(), "x"), "/CARDV/none.MP4", true, 0, false, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND, listener.awaitDownload().code);
        camera.downloadFile("tag", null, CLIP, true, 0, false, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_FILE_CREATE_FAIL, listener.awaitDownload().code);
    }

    @Test
    public void downloadThumbnailBringsADecodedPicture() throws Exception {
        camera.downloadThumbnail("tag", new File(folder.getRoot(), "a.jpg"), CLIP, true, 0, -1);
        RecordingListener.Download download = listener.awaitDownload();
        assertEquals(DownloadErrorCode.DOWNLOADED, download.code);
        assertEquals(160, download.thumbnail.getWidth());
    }

    @Test
    public void anErrorPageInsteadOfAThumbnailIsNotFound() throws Exception {
        File target = new File(folder.getRoot(), "none.jpg");
        camera.downloadThumbnail("tag", target, "/CARDV/none.MP4", true, 0, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND, listener.awaitDownload().code);
        // The error page is not saved, so no target file is left behind.
        assertFalse(target.exists());
    }

    @Test
    public void aRunningThumbnailCannotBeStopped() throws Exception {
        // While the stand-in is held, the thumbnail's details request waits, so the transfer runs.
        synchronized (standIn) {
            camera.downloadThumbnail("tag", new File(folder.getRoot(), "a.jpg"), CLIP, true, 0, -1);
            Thread.sleep(500);
            camera.cancelThumbDownload(CLIP, -1);
            assertEquals(DownloadErrorCode.DOWNLOAD_CANNOT_STOP, listener.awaitDownload().code);
        }
        assertEquals(DownloadErrorCode.DOWNLOADED, listener.awaitDownload().code);
    }

    @Test
    public void pushedStatusesBecomeEventsHoweverTheyAreCut() throws Exception {
        // Each pushed message ends with a newline, and the two are sent in one write.
        String three = "<Function><Cmd>1</Cmd><Status>3</Status></Function>\n";
        String four = "<Function><Cmd>1</Cmd><Status>4</Status></Function>\n";
        standIn.send(three + four);
        // Event 2 carries only the first message, newline included, which shows the two were split
        // apart.
        assertEquals(three, listener.awaitEvent(2).get("param"));
        listener.awaitEvent(38);
        // The message is cut in the middle of a tag, and the rest follows 200 ms later; event 39
        // comes only if the two halves are joined before parsing.
        standIn.send("<Function><Cmd>1</Cmd><Sta");
        Thread.sleep(200);
        standIn.send("tus>5</Status></Function>");
        listener.awaitEvent(39);
    }

    @Test
    public void getDeviceStatusAsksTheCamera() {
        // Zero means the camera answered the status request.
        assertEquals(0, camera.getDeviceStatus(-1).get("errorCode"));
    }

    @Test
    public void closeSessionEndsTheRequestsEvenOneInFlight() throws Exception {
        final LinkedBlockingQueue<HashMap<String, Object>> inFlight = new LinkedBlockingQueue<>();
        // While the stand-in is held, the request waits for its answer.
        synchronized (standIn) {
            new Thread(() -> inFlight.add(camera.getSetting("ev", -1))).start();
            Thread.sleep(300);
            // Closing with a 500 ms limit must end the waiting request with -26; the poll allows 2
            // seconds for that.
            camera.closeSession(500);
            assertEquals(-26, inFlight.poll(2, TimeUnit.SECONDS).get("errorCode"));
        }
        assertEquals(-26, camera.getSetting("ev", -1).get("errorCode"));
    }

    @Test
    public void aCameraThatGoesAwayClosesTheSession() throws Exception {
        standIn.drop();
        assertEquals(Boolean.TRUE, listener.closed.poll(10, TimeUnit.SECONDS));
        assertEquals(-26, camera.getSetting("ev", -1).get("errorCode"));
    }

    @Test
    public void wifiReconnectClosesTheSession() throws Exception {
        // A wifi reconnect answers "reset_immediate" and then closes the session.
        assertEquals("reset_immediate", camera.setSetting("wifi_reconnect", "", -1).get("param"));
        assertEquals(Boolean.TRUE, listener.closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectWithoutWifiIsRefused() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // With Wi-Fi turned off in the emulated system, connect gives -7.
        assertEquals(-7, camera.connect(HOST, false, -1).get("errorCode"));
    }

    @Test
    public void connectWithNoCameraFails() throws Exception {
        camera.closeSession(-1);
        standIn.stop();
        // With nothing listening and a 2000 ms limit, connect fails with -2.
        assertEquals(-2, camera.connect(HOST, false, 2000).get("errorCode"));
        standIn.start();
    }

    @Test
    public void aReplyThatDoesNotParseIsReported() throws Exception {
        camera.closeSession(-1);
        standIn.stop();
        // A device at the address that answers with text that is no XML.
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, NovatekCamera.HTTP_PORT), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        server.start();
        // A listening socket on the notification port lets that part of connect succeed, so the
        // failure comes from the reply.
        try (ServerSocket link = new ServerSocket(NovatekCamera.NOTIFY_PORT, 1, InetAddress.getByName(HOST))) {
            // -6 is the code expected when the camera's reply cannot be read.
            assertEquals(-6, camera.connect(HOST, false, -1).get("errorCode"));
        } finally {
            server.stop(0);
        }
        standIn.start();
    }

    @Test
    public void refusedSettingsGiveTheirCodes() throws Exception {
        assertEquals(-5, camera.setSetting(null, "x", -1).get("errorCode"));
        // A null type gives -5, and the readonly status gives -2.
        assertEquals(-2, camera.setSetting("status", "record", -1).get("errorCode"));
        // The camera answers -21 for an index it does not have.
        assertEquals(-5, camera.setSetting("ev", "13", -1).get("errorCode"));

        camera.startRecording(-1);
        // Settings are refused with -30 while a recording runs.
        assertEquals(-30, camera.setSetting("ev", "+1.0", -1).get("errorCode"));
        camera.stopRecording(-1);

        camera.setSetting("mode", "photo", -1);
        listener.awaitEvent(45);
        // After a switch to photo mode, a video setting is refused with -29.
        assertEquals(-29, camera.setSetting("video_resolution", "1280x720 30P", -1).get("errorCode"));
    }
}
