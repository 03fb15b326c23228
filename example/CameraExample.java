/*
 * Runs one camera session from start to end on the test thread, printing what each call returns.
 * The listener handles events, download outcomes and the session end, and it adds every download
 * outcome to one shared queue. await drains that queue and lets the main looper run while it
 * waits. setListener comes before connect, and each download is awaited before the next starts, so
 * every await consumes only its own outcome.
 */
import android.graphics.Bitmap;
import android.os.Looper;

import com.zenlavik.camera.CameraBase;
import com.zenlavik.event.AitEventListener;
import com.zenlavik.event.DownloadErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with a camera, run under Robolectric, the Android host here: it connects to
 * the camera at -Dhost (a "-Dplatform" of ait or novatek), prints the settings, reads one setting
 * and changes it, lists the files, downloads the first file and its thumbnail into -Ddownloads
 * (target/example by default) and closes the session.
 * mvn -B test -Dtest=CameraExample -Dplatform=novatek -Dhost=127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        String platform = System.getProperty("platform", "novatek");
        String host = System.getProperty("host", "127.0.0.1");
        File downloads = new File(System.getProperty("downloads", "target/example"));
        // platform must be "novatek" or "ait", because create returns null for any other name.
        final CameraBase camera = CameraBase.create(RuntimeEnvironment.getApplication(), platform);
        // Unbounded, so the listener's add never blocks the main looper; each download adds
        // exactly one code here.
        final LinkedBlockingQueue<DownloadErrorCode> outcomes = new LinkedBlockingQueue<>();
        camera.setListener(new AitEventListener() {
            @Override
            public void onEvent(int event, HashMap<String, Object> params) {
                System.out.println("event " + event + " " + params);
                // Event 59 is handed back through onCameraEvent, which is how the app answers an
                // event it was sent.
                if (event == 59) {
                    camera.onCameraEvent(59);
                }
            }

            @Override
            public void onFileDownloaded(Object tag, File file, String path, long received, long total,
                                         HashMap<String, String> extras, DownloadErrorCode code) {
                System.out.println("file " + path + " -> " + file + ": " + code + ", " + received + " of " + total + " bytes " + extras);
                // Adding the code here ends the await that is waiting for this download.
                outcomes.add(code);
            }

            @Override
            public void onThumbnailDownloaded(Object tag, File file, String path, long received, long total,
                                              HashMap<String, String> extras, Bitmap thumbnail, DownloadErrorCode code) {
                System.out.println("thumbnail " + path + " -> " + file + ": " + code
                        + (thumbnail != null ? ", " + thumbnail.getWidth() + "x" + thumbnail.getHeight() : ""));
                outcomes.add(code);
            }

            @Override
            public void onClosed() {
                System.out.println("closed");
            }
        });

        // vfForcedTcp is false and the timeout is -1, the 10 s default; the map also carries
        // "settinginfos" and "root_path", which are read below.
        HashMap<String, Object> connected = camera.connect(host, false, -1);
        System.out.println("connect: errorCode " + connected.get("errorCode") + ", " + connected.get("platform") + " " + connected.get("fw_ver"));
        // errorCode is a boxed Integer, so equals(0) compares it with Integer 0; any other code
        // ends the run.
        if (!connected.get("errorCode").equals(0)) {
            throw new AssertionError("no camera at " + host);
        }
        for (HashMap<String, Object> setting : (List<HashMap<String, Object>>) connected.get("settinginfos")) {
            System.out.println("  " + setting.get("type") + " = " + setting.get("param") + "  [" + setting.get("options") + "] " + setting.get("permission"));
        }

        String ev = (String) camera.getSetting("ev", -1).get("param");
        // getSettingInfo's "param" is split at ";" and the first part is taken, so "a;b;c" gives
        // "a"; that value may equal the current ev.
        String other = ((String) camera.getSettingInfo("ev", -1).get("param")).split(";")[0];
        // Concatenation evaluates left to right, so setSetting runs before the second getSetting,
        // which then shows the value after the change.
        System.out.println("ev is " + ev + "; set to " + other + ": errorCode " + camera.setSetting("ev", other, -1).get("errorCode")
                + "; ev now reads " + camera.getSetting("ev", -1).get("param"));

        // Each entry of the returned "param" list is a map that has at least "path" and "name".
        List<HashMap<String, Object>> files = (List<HashMap<String, Object>>) camera.listFiles((String) connected.get("root_path"), -1).get("param");
        for (HashMap<String, Object> file : files) {
            System.out.println("  " + file);
        }
        if (!files.isEmpty()) {
            String path = (String) files.get(0).get("path");
            String name = (String) files.get(0).get("name");
            // overwrite is true, so an existing copy in downloads is fetched again; resume is
            // false.
            camera.downloadFile(null, new File(downloads, name), path, true, 0, false, -1);
            // The file's outcome is waited for before the thumbnail is asked for, so the two codes
            // never mix in the queue.
            await(outcomes);
            camera.downloadThumbnail(null, new File(downloads, name + ".thumb.jpg"), path, true, 0, -1);
            await(outcomes);
        }
        System.out.println("closeSession: errorCode " + camera.closeSession(-1).get("errorCode"));
    }

    /** Download outcomes are posted to the main looper, which is this thread's: idle it meanwhile. */
    private static void await(LinkedBlockingQueue<DownloadErrorCode> outcomes) throws InterruptedException {
        // Checks the queue first, then runs the tasks posted to the main looper, then sleeps 10 ms
        // so the worker can progress; after 3000 rounds, about 30 s, it returns without failing.
        for (int i = 0; i < 3000 && outcomes.poll() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
