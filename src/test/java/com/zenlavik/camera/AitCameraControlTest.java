package com.zenlavik.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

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
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubs.AitCamera;

@RunWith(RobolectricTestRunner.class)
public class AitCameraControlTest {
    static final String HOST = "127.0.0.1";
    /**
     * The camera-side path of card/DCIM/MOVIE/a.MOV. The listing is expected to report it with the
     * /SD prefix even though it is asked for /DCIM/.
     */
    static final String CLIP = "/SD/DCIM/MOVIE/a.MOV";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File card;
    /**
     * Filled from Random(1) in setup, so the clip holds the same bytes on every run and a download
     * can be compared byte for byte.
     */
    private byte[] clip;
    private AitCamera standIn;
    private CameraBase camera;
    private RecordingListener listener;
    /**
     * The map returned by the connect in setup, kept so the first test can check what connect
     * reported.
     */
    private HashMap<String, Object> connected;

    @Before
    public void connect() throws Exception {
        card = folder.newFolder("card");
        clip = new byte[5000];
        new Random(1).nextBytes(clip);
        new File(card, "DCIM/MOVIE").mkdirs();
        Files.write(new File(card, "DCIM/MOVIE/a.MOV").toPath(), clip);
        File locked = new File(card, "DCIM/MOVIE/b.MOV");
        Files.write(locked.toPath(), "locked".getBytes());
        // Write access is taken away so the listing must mark this file as readonly while a.MOV
        // carries no permission entry.
        locked.setWritable(false);
        standIn = new AitCamera(card, HOST);
        standIn.start();
        camera = CameraBase.create(RuntimeEnvironment.getApplication(), "ait");
        // The listener registers itself with the control in its constructor, so it is in place
        // before connect runs.
        listener = new RecordingListener(camera);
        connected = camera.connect(HOST, false, -1);
    }

    @After
    public void close() {
        camera.closeSession(-1);
        standIn.stop();
    }

    @Test
    public void connectReportsPlatformFirmwareAndSettings() {
        // Zero is the success code in every result map these tests check.
        assertEquals(0, connected.get("errorCode"));
        assertEquals("ait", connected.get("platform"));
        assertEquals("STANDIN-1.0", connected.get("fw_ver"));
        assertEquals("Stand-in AIT camera", connected.get("model"));
        HashMap<String, Object> ev = RecordingListener.settingInfo(connected, "ev");
        assertEquals("0.0", ev.get("param"));
        // Options come as one string, with a semicolon after every option including the last.
        assertEquals("-2.0;-1.0;0.0;+1.0;+2.0;", ev.get("options"));
        assertEquals("settable", ev.get("permission"));
        assertEquals("readonly", RecordingListener.settingInfo(connected, "status").get("permission"));
        assertEquals("video", RecordingListener.settingInfo(connected, "mode").get("param"));
    }

    @Test
    public void getSettingReadsPlainAndWifiValues() {
        assertEquals("auto", camera.getSetting("wb", -1).get("param"));
        // The wifi value joins the SSID and password with a bar, in the same shape as the
        // "ssid|password" param from getSettingInfo.
        assertEquals("AIT-STANDIN|12345678", camera.getSetting("wifi", -1).get("param"));
    }

    @Test
    public void setSettingSendsTheCameraTokenAndTheClock() {
        assertEquals(0, camera.setSetting("ev", "+1.0", -1).get("errorCode"));
        assertEquals("EVP100", standIn.get("Camera.Menu.EV"));
        assertEquals("+1.0", camera.getSetting("ev", -1).get("param"));
        // A reset takes an empty value, answers "complete" and puts EV back to its default of 0.0,
        // as the next assertion shows.
        HashMap<String, Object> reset = camera.setSetting("camera_reset", "", -1);
        assertEquals(0, reset.get("errorCode"));
        assertEquals("complete", reset.get("param"));
        assertEquals("0.0", camera.getSetting("ev", -1).get("param"));

        assertEquals(0, camera.setSetting("camera_clock", "2030-05-06 07:08:09", -1).get("errorCode"));
        Duration drift = Duration.between(LocalDateTime.of(2030, 5, 6, 7, 8, 9), standIn.clock());
        assertTrue(drift.getSeconds() >= 0 && drift.getSeconds() < 5);
    }

    @Test
    public void setModeWaitsForTheAppsAnswerToEvent59() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(0, camera.setSetting("mode", "photo", -1).get("errorCode"));
        // The answer came before the wait began, and still ends it at once.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // This shows that event 59 did reach the listener, which answered it through
        // onCameraEvent(59) while the setSetting call was running.
        listener.awaitEvent(59);
        // The mode "photo" is stored on the camera as the UI mode CAMERA.
        assertEquals("CAMERA", standIn.get("Camera.Menu.UIMode"));
        assertEquals("photo", camera.getSetting("mode", -1).get("param"));
    }

    @Test
    public void getSettingInfoGivesOptionsPermissionAndLimits() {
        HashMap<String, Object> info = camera.getSettingInfo("wifi", -1);
        assertEquals("ssid|password", info.get("param"));
        assertEquals("settable", info.get("permission"));
        // Length limits are joined the same way as the param: 1 to 32 characters for the SSID and
        // 8 to 32 for the password.
        assertEquals("1-32|8-32", info.get("limit_length"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listFilesGivesTheCardsFiles() {
        HashMap<String, Object> result = camera.listFiles("/DCIM/", -1);
        List<HashMap<String, String>> files = (List<HashMap<String, String>>) result.get("param");
        // Only the two files written in setup exist, and a.MOV comes before b.MOV.
        assertEquals(2, files.size());
        assertEquals("a.MOV", files.get(0).get("name"));
        assertEquals(CLIP, files.get(0).get("path"));
        // The size is a decimal string, equal to the 5000 bytes written in setup.
        assertEquals("5000", files.get(0).get("size"));
        assertNotNull(files.get(0).get("date"));
        assertFalse(files.get(0).containsKey("permission"));
        assertEquals("readonly", files.get(1).get("permission"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listFilesPagesThroughMoreThanSixteen() throws IOException {
        // Twenty one-byte files named ca.MOV to ct.MOV join a.MOV and b.MOV, so the listing has to
        // bring back 22 entries.
        for (int i = 0; i < 20; i++) {
            Files.write(new File(card, "DCIM/MOVIE/c" + (char) ('a' + i) + ".MOV").toPath(), new byte[1]);
        }
        List<HashMap<String, String>> files = (List<HashMap<String, String>>) camera.listFiles("/DCIM/", -1).get("param");
        assertEquals(22, files.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deleteFileRemovesItFromCardAndListing() {
        // The delete must take the file off the card and out of the next listing, so that only
        // b.MOV is left.
        assertEquals(0, camera.deleteFile(CLIP, -1).get("errorCode"));
        assertFalse(new File(card, "DCIM/MOVIE/a.MOV").exists());
        List<HashMap<String, String>> files = (List<HashMap<String, String>>) camera.listFiles("/DCIM/", -1).get("param");
        assertEquals(1, files.size());
    }

    @Test
    public void recordingFollowsStartAndStopAndKeepsTheClip() throws Exception {
        assertEquals(0, camera.startRecording(-1).get("errorCode"));
        assertEquals("Recording", standIn.get("Camera.Preview.MJPEG.status.record"));
        // Waiting a little over a second lets the record time reach at least 1.
        Thread.sleep(1100);
        assertTrue(Long.parseLong((String) camera.getRecordTime(-1).get("param")) >= 1);
        assertEquals(0, camera.stopRecording(-1).get("errorCode"));
        assertEquals("Standby", standIn.get("Camera.Preview.MJPEG.status.record"));
        // Files starting with "a." or "b." are the two from setup, so exactly one other file means
        // that stopping kept one new clip.
        assertEquals(1, new File(card, "DCIM/MOVIE").list((dir, name) -> !name.startsWith("a.") && !name.startsWith("b.")).length);
    }

    @Test
    public void capturePhotoAddsAPhoto() {
        assertEquals(0, camera.capturePhoto(-1).get("errorCode"));
        // DCIM/PHOTO does not exist before the capture, so exactly one entry there is the new
        // photo.
        assertEquals(1, new File(card, "DCIM/PHOTO").list().length);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void liveViewAndStreamUrls() {
        List<HashMap<String, String>> urls = (List<HashMap<String, String>>) camera.getLiveViewUrls(-1).get("param");
        assertEquals("rtsp://" + HOST + "/liveRTSP/av1", urls.get(0).get("param"));
        // A stream URL of kind "main" is plain HTTP on the host followed by the camera-side path.
        assertEquals("http://" + HOST + CLIP, camera.getStreamUrl(CLIP, "main", -1).get("param"));
    }

    @Test
    public void downloadFileBringsTheFilesBytes() throws Exception {
        File target = new File(folder.getRoot(), "a.MOV");
        camera.downloadFile("tag", target, CLIP, true, 0, false, -1);
        // Download reports arrive through the listener; awaitDownload also runs the main looper
        // while it waits.
        RecordingListener.Download download = listener.awaitDownload();
        assertEquals(DownloadErrorCode.DOWNLOADED, download.code);
        // The total is the clip's full size of 5000 bytes.
        assertEquals(5000, download.total);
        assertArrayEquals(clip, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadHttpStopsARunningDownload() throws Exception {
        // A 4 MiB file, 4 << 20 = 4194304 zero bytes, is large enough that the transfer is still
        // running when the stop is sent.
        Files.write(new File(card, "DCIM/MOVIE/big.MOV").toPath(), new byte[4 << 20]);
        File target = new File(folder.getRoot(), "big.MOV");
        // A one-byte buffer keeps the transfer running long enough to stop it.
        camera.downloadFile("tag", target, "/SD/DCIM/MOVIE/big.MOV", true, 1, false, -1);
        // The stop is sent only after the first bytes reach the target, so it hits a transfer that
        // is already running.
        while (target.length() == 0) {
            Thread.sleep(10);
        }
        camera.downloadHttp("/SD/DCIM/MOVIE/big.MOV", true, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_STOPPED, listener.awaitDownload().code);
        // The target ends shorter than 4194304 bytes, which shows the transfer really ended early.
        assertTrue(target.length() < 4 << 20);
    }

    @Test
    public void downloadOfAMissingOrNullFileFails() throws Exception {
        // Each failing download sends its own report, and the two are awaited in order: first a
        // source that is not on the card, then a null target.
        camera.downloadFile("tag", new File(folder.getRoot(), "x"), "/SD/DCIM/none.MOV", true, 0, false, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND, listener.awaitDownload().code);
        camera.downloadFile("tag", null, CLIP, true, 0, false, -1);
        assertEquals(DownloadErrorCode.DOWNLOAD_FILE_CREATE_FAIL, listener.awaitDownload().code);
    }

    @Test
    public void downloadThumbnailBringsADecodedPicture() throws Exception {
        camera.downloadThumbnail("tag", new File(folder.getRoot(), "a.jpg"), CLIP, true, 0, -1);
        RecordingListener.Download download = listener.awaitDownload();
        assertEquals(DownloadErrorCode.DOWNLOADED, download.code);
        // The report brings the picture already decoded to a bitmap, 160 pixels wide.
        assertEquals(160, download.thumbnail.getWidth());
    }

    @Test
    public void aRunningThumbnailCannotBeStopped() throws Exception {
        // While the stand-in is held, the thumbnail's request waits, so the transfer is running.
        synchronized (standIn) {
            camera.downloadThumbnail("tag", new File(folder.getRoot(), "a.jpg"), CLIP, true, 0, -1);
            // Half a second gives the download time to start before the cancel is sent.
            Thread.sleep(500);
            camera.cancelThumbDownload(CLIP, -1);
            assertEquals(DownloadErrorCode.DOWNLOAD_CANNOT_STOP, listener.awaitDownload().code);
        }
        assertEquals(DownloadErrorCode.DOWNLOADED, listener.awaitDownload().code);
    }

    @Test
    public void udpNotificationsBecomeEvents() throws Exception {
        standIn.notify("Camera.Preview.MJPEG.status.record=Recording");
        // Event 0 carries the notification text unchanged as its param.
        assertEquals("Camera.Preview.MJPEG.status.record=Recording", listener.awaitEvent(0).get("param"));
    }

    @Test
    public void wifiReconnectClosesTheSession() throws Exception {
        HashMap<String, Object> result = camera.setSetting("wifi_reconnect", "", -1);
        assertEquals(0, result.get("errorCode"));
        assertEquals("reset_immediate", result.get("param"));
        // A wifi reconnect must lead to onClosed within 10 seconds.
        assertEquals(Boolean.TRUE, listener.closed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void closeSessionEndsTheRequests() {
        assertEquals(0, camera.closeSession(-1).get("errorCode"));
        // Once the session is closed, later requests fail with -26 instead of reaching the camera.
        assertEquals(-26, camera.getSetting("wb", -1).get("errorCode"));
    }

    @Test
    public void connectWithoutWifiIsRefused() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertEquals(-7, camera.connect(HOST, false, -1).get("errorCode"));
    }

    @Test
    public void aConnectRightAfterAFailedOneHearsNotifications() throws Exception {
        standIn.stop();
        assertEquals(-2, camera.connect(HOST, false, 2000).get("errorCode"));
        standIn.start();
        assertEquals(0, camera.connect(HOST, false, -1).get("errorCode"));
        // Past the old listener's 500 ms receive timeout, only the new listener can still hear it.
        Thread.sleep(1000);
        standIn.notify("Camera.Preview.MJPEG.status.record=Recording");
        assertEquals("Camera.Preview.MJPEG.status.record=Recording", listener.awaitEvent(0).get("param"));
    }

    @Test
    public void refusedSettingsGiveTheirCodes() {
        // A null setting type gives -5, and writing the readonly status gives -2.
        assertEquals(-5, camera.setSetting(null, "x", -1).get("errorCode"));
        assertEquals(-2, camera.setSetting("status", "record", -1).get("errorCode"));
        // The camera answers 701 for a value its list does not hold.
        assertEquals(-5, camera.setSetting("ev", "+3.0", -1).get("errorCode"));
    }
}
