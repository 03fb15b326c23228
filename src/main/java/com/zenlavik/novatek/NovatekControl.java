/*
 * Controls a camera reached over Wi-Fi through two channels. The first is HTTP GET requests to the
 * camera host carrying custom=1&cmd=CODE, whose XML replies ApiResponse parses into XmlEntry
 * lists. The second is a socket Connection whose pushed <Function> messages become listener
 * events. connect opens the socket and checks command status, then loadSettings learns which
 * command codes the camera supports and fills the shared maps that later get, set and list calls
 * read. Values read are translated by toDisplayValue, and values written go back through
 * toRawValue. closeSession and release cancel downloads, set the flag that makes sendCommand
 * refuse requests, close the socket and clear the caches.
 */
package com.zenlavik.novatek;

import android.content.Context;
import android.net.Uri;

import com.zenlavik.camera.CameraBase;
import com.zenlavik.camera.MainThreadUtil;
import com.zenlavik.camera.NetworkChecker;
import com.zenlavik.event.AitEventListener;
import com.zenlavik.event.DownloadErrorCode;
import com.zenlavik.net.DownloadCallbacks;
import com.zenlavik.net.DownloadResult;
import com.zenlavik.net.FileDownloader;
import com.zenlavik.net.HttpClient;
import com.zenlavik.net.HttpResponse;
import com.zenlavik.net.MediaTask;
import com.zenlavik.util.Connection;
import com.zenlavik.util.Logger;
import com.zenlavik.util.XmlEntry;
import com.zenlavik.util.XmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with connection.setListener in connect, and is the event listener of both
 * FileDownloaders, so transfer results and connection callbacks both arrive on this object.
 */
public class NovatekControl extends CameraBase
        implements FileDownloader.DownloadEventListener, Connection.Listener {

    /**
     * Kept for the session; only its connection field is read, in the constructor.
     */
    private ControlConfig config;
    /**
     * Downloader for full media files. downloadFile queues on it, downloadHttp and closeSession
     * cancel its tasks, and it reports back through onDownloadFinished because this object is its
     * event listener.
     */
    private FileDownloader mediaDownloader;
    private AitEventListener listener;
    /**
     * Client for every request routed through sendCommand; closeSession cancels it.
     * fetchStatusInfo and getDeviceStatus build their own HttpClient, so a cancel here does not
     * reach them.
     */
    private HttpClient httpSender;
    private Connection connection;
    private String host;
    /**
     * Set by closeSession, release and a successful wifi_reconnect, and cleared only in connect.
     * While true, sendCommand answers -26 without sending, and closeSession skips its 3036 status
     * request.
     */
    private boolean disconnected = false;
    /**
     * Becomes true in connect once queryCommandStatus succeeds and before loadSettings runs, so
     * events fired while settings load already reach the listener. Every event sent through
     * notifyEvent or handleNotification checks it.
     */
    private boolean connected;
    /**
     * Setting key to the command code the camera listed in its menu reply, e.g. "video_cyclic" to
     * "20002"; toCommandName reads it to build URLs. Two entries are markers rather than codes:
     * "camera_clock" with an empty code and "wifi_station" with "simplo", both read by
     * setSettingValue to split a composite value into two writes.
     */
    private HashMap<String, String> commandCodes;
    /**
     * Keys are "type,display" and values are the raw index the camera expects, e.g.
     * "video_cyclic,5 min" to "2" when the short cyclic table is used. loadSettings fills it from
     * the fixed tables, and loadMenuOptions and loadVideoResolutions fill it from camera replies;
     * toRawValue reads it when a setting is written.
     */
    private HashMap<String, String> rawValueByDisplay;
    /**
     * Setting key to its allowed values. These are a semicolon-terminated list such as "off;on;",
     * an empty string for free text and actions, or "ssid|password" for paired values.
     * getSettingInfo and the settinginfos list built in loadSettings report it.
     */
    private HashMap<String, String> options;
    /**
     * Setting key to "readonly", "settable" or "setonly". setSettingValue refuses readonly keys
     * with -2, and getSetting answers setonly keys with an empty param without asking the camera.
     */
    private HashMap<String, String> permissions;
    /**
     * Reverse of rawValueByDisplay, keyed "type,raw". Only loadMenuOptions and
     * loadVideoResolutions fill it, so it holds only values the camera itself described;
     * toDisplayValue consults it first when checking is on.
     */
    private HashMap<String, String> displayValueByRaw;
    /**
     * Allowed lengths as "min-max" per setting, with "|" separating the ssid and password halves
     * of paired values, e.g. "1-32|8-32". limitCharacters holds the allowed characters in the same
     * layout.
     */
    private HashMap<String, String> limitLengths;
    private HashMap<String, String> limitCharacters;
    /**
     * Last known camera mode: "video", "photo", "playback" or null before the first successful
     * mode write. A successful mode write and mode-change notifications update it. It decides
     * which settings are video-only, whether record state is checked, whether live view is
     * restarted and which live URL is returned.
     */
    private String currentMode;
    /**
     * True when the camera's own option lists (command 3031) loaded without a failing status.
     * While true, toDisplayValue prefers displayValueByRaw, and continue_shot index 1 keeps its
     * raw text.
     */
    private boolean menuLoaded;
    /**
     * True when loadVideoResolutions returned a list. This lets toDisplayValue use the camera's
     * resolution names even when the full menu did not load.
     */
    private boolean videoResolutionListed;
    /**
     * True when live view is served over HTTP rather than RTSP. isLiveViewSetting stops and
     * restarts live view only for non-HTTP streams, and the fallback movie URL uses the flag to
     * choose its scheme.
     */
    private boolean streamIsHttp;
    /**
     * True when the camera listed command 4005. Each finished download then fetches file metadata
     * into the task's extras.
     */
    private boolean hasFileInfo;
    /**
     * Chosen in loadSettings when video_cyclic was listed as code 20002. It switches the cyclic
     * index table to the five-entry variant, in which index 1 is "1 min" instead of "3 min".
     */
    private boolean longCyclicOptions = false;
    /**
     * Set when video_stamp was listed as code 20003. It makes index 1 read "date/time" and adds
     * index 2 "date/time/driverid".
     */
    private boolean stampWithDriverId = false;
    /**
     * Set when language was listed as code 20005. Index 1 then reads "RU", and only indexes 0 and
     * 1 are offered.
     */
    private boolean languageRussianVariant = false;
    /**
     * Set when the driverid setting is listed and code 15018 also appears in the menu reply; the
     * setting is then settable instead of setonly.
     */
    private boolean driverIdSupported = false;
    private FileDownloader thumbnailDownloader;
    /**
     * True when the firmware reply's chip name contains "9666". It reorders the pip_style index
     * table and stops getStreamUrl from returning RTSP URLs.
     */
    private boolean chip9666;
    /**
     * True when the menu reply lists the wifi key. getSetting reads wifi, wifi_ssid and
     * wifi_password from the camera only while it is set; otherwise they are setonly.
     */
    private boolean wifiSupported;
    /**
     * Socket text received but not yet delivered as a complete notification; reset when the
     * listener starts.
     */
    private String pendingXml;
    /**
     * True when the menu reply lists code 3035. loadSettings then sends 3035 before loading
     * options, and closeSession sends 3036 before closing while the socket is still up.
     */
    private boolean needsExtendedInit;
    /**
     * Live-view URLs for video and photo mode, returned by getLiveViewUrls. They are set from
     * command 2019's reply or from fallback URLs built in loadSettings, and cleared by
     * clearCaches.
     */
    private String movieLiveUrl;
    private String photoLiveUrl;

    /**
     * Only the connection is taken from config. Both downloaders are bound to the context with
     * this object as listener, and the maps stay empty until connect runs loadSettings.
     */
    public NovatekControl(Context context, ControlConfig config) {
        this.config = config;
        connection = config.connection;
        httpSender = new HttpClient();
        mediaDownloader = new FileDownloader(context, this);
        thumbnailDownloader = new FileDownloader(context, this);
        commandCodes = new HashMap<>();
        rawValueByDisplay = new HashMap<>();
        options = new HashMap<>();
        permissions = new HashMap<>();
        displayValueByRaw = new HashMap<>();
        limitLengths = new HashMap<>();
        limitCharacters = new HashMap<>();
    }

    /**
     * Turns a raw value from the camera into the string shown to callers. With check on, a value
     * the camera described in its menu or resolution list wins; otherwise a fixed per-type table
     * maps indexes and camera keywords to display text. Values no table matches come back
     * unchanged, so unknown settings and unexpected codes pass through as raw text. loadSettings
     * and loadMenuOptions call it with check off, so the fixed tables are used even while
     * displayValueByRaw is only partly filled.
     */
    private String toDisplayValue(String type, String value, boolean check) {
        // The cache lookup runs only when checking is requested and either the full menu loaded
        // or, for video_resolution alone, the resolution list loaded. A miss falls through to the
        // fixed tables below.
        if (check && (menuLoaded || (videoResolutionListed && type.equals("video_resolution")))) {
            String display = displayValueByRaw.get(type + "," + value);
            if (display != null) {
                return display;
            }
        }
        // Accepts both an index and a size keyword, case-insensitively: "3" and "5m" both become
        // "2592x1944 5M". Keywords such as "30M" and "2M" have no index form.
        if (type.equals("photo_resolution")) {
            if (value.equals("0") || value.equalsIgnoreCase("12M")) {
                value = "4032x3024 12M";
            } else if (value.equals("1") || value.equalsIgnoreCase("10M")) {
                value = "3648x2736 10M";
            } else if (value.equals("2") || value.equalsIgnoreCase("8M")) {
                value = "3264x2448 8M";
            } else if (value.equals("3") || value.equalsIgnoreCase("5M")) {
                value = "2592x1944 5M";
            } else if (value.equals("4") || value.equalsIgnoreCase("3M")) {
                value = "2048x1536 3M";
            } else if (value.equals("5") || value.equalsIgnoreCase("2MHD")) {
                value = "1920x1080 2MHD";
            } else if (value.equalsIgnoreCase("2M")) {
                value = "1920x1080 2M";
            } else if (value.equals("6") || value.equalsIgnoreCase("VGA")) {
                value = "640x480 VGA";
            } else if (value.equals("7") || value.equalsIgnoreCase("1M")) {
                value = "1280x960 1M";
            } else if (value.equalsIgnoreCase("30M")) {
                value = "6400x4800 30M";
            } else if (value.equalsIgnoreCase("20M")) {
                value = "5120x3840 20M";
            } else if (value.equalsIgnoreCase("16M")) {
                value = "4608x3456 16M";
            }
        } else if (type.equals("video_resolution")) {
            if (value.equals("0")) {
                value = "1920x1080 30P";
            } else if (value.equals("1")) {
                value = "1280x720 30P";
            } else if (value.equals("2")) {
                value = "848x480 30P";
            } else if (value.equals("3")) {
                value = "640x480 30P";
            }
        } else if (type.equals("video_cyclic")) {
            // Index meaning depends on longCyclicOptions. Index 1 is "3 min" in the four-entry
            // table and "1 min" in the five-entry one, and index 4 exists only in the latter.
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                if (!longCyclicOptions) {
                    value = "3 min";
                } else {
                    value = "1 min";
                }
            } else if (value.equals("2")) {
                if (!longCyclicOptions) {
                    value = "5 min";
                } else {
                    value = "3 min";
                }
            } else if (value.equals("3")) {
                if (!longCyclicOptions) {
                    value = "10 min";
                } else {
                    value = "5 min";
                }
            } else if (longCyclicOptions && value.equals("4")) {
                value = "10 min";
            } else {
                // Unmatched text is normalised rather than passed through. It is lowercased,
                // stripped of spaces and given one space before the unit, so "2MIN" becomes "2
                // min" and "30 Sec" becomes "30 sec".
                value = value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
            }
        } else if (type.equals("video_hdr") ||
                   type.equals("video_motion_det") ||
                   type.equals("video_audio") ||
                   type.equals("auto_record") ||
                   type.equals("gps") ||
                   type.equals("gps_voice") ||
                   type.equals("ldws") ||
                   type.equals("fcws") ||
                   type.equals("file_protect") ||
                   type.equals("sensor_rotate") ||
                   type.equals("parking_monitor") ||
                   type.equals("pip_enable") ||
                   type.equals("back_sensor_rotate") ||
                   type.equals("speed_warning") ||
                   type.equals("stamp_iso") ||
                   type.equals("power_voice") ||
                   type.equals("sos") ||
                   type.equals("stamp_gps")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1") || value.equalsIgnoreCase("on")) {
                value = "on";
            }
        } else if (type.equals("check_auto_record")) {
            if (value.equals("0") || value.equalsIgnoreCase("on")) {
                value = "on";
            } else if (value.equals("1") || value.equalsIgnoreCase("off")) {
                value = "off";
            }
        } else if (type.equals("video_stamp")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equalsIgnoreCase("on")) {
                value = "on";
            } else if (value.equals("1")) {
                if (!stampWithDriverId) {
                    value = "on";
                } else {
                    value = "date/time";
                }
            } else if (stampWithDriverId && value.equals("2")) {
                value = "date/time/driverid";
            }
        } else if (type.equals("ev") ||
                   type.equals("back_ev")) {
            // Thirteen exposure steps run from "+2.0" at index 0 down to "-2.0" at index 12, with
            // "0.0" at index 6; ev and back_ev share the table.
            if (value.equals("0")) {
                value = "+2.0";
            } else if (value.equals("1")) {
                value = "+1.6";
            } else if (value.equals("2")) {
                value = "+1.3";
            } else if (value.equals("3")) {
                value = "+1.0";
            } else if (value.equals("4")) {
                value = "+0.6";
            } else if (value.equals("5")) {
                value = "+0.3";
            } else if (value.equals("6")) {
                value = "0.0";
            } else if (value.equals("7")) {
                value = "-0.3";
            } else if (value.equals("8")) {
                value = "-0.6";
            } else if (value.equals("9")) {
                value = "-1.0";
            } else if (value.equals("10")) {
                value = "-1.3";
            } else if (value.equals("11")) {
                value = "-1.6";
            } else if (value.equals("12")) {
                value = "-2.0";
            }
        } else if (type.equals("live_resolution")) {
            // Five live-view sizes are known by index only; any other value passes through
            // unchanged.
            if (value.equals("0")) {
                value = "720P";
            } else if (value.equals("1")) {
                value = "WVGA";
            } else if (value.equals("2")) {
                value = "VGA4:3";
            } else if (value.equals("3")) {
                value = "VGA16:9";
            } else if (value.equals("4")) {
                value = "QVGA";
            }
        } else if (type.equals("sensor_sensitivity") ||
                   type.equals("volume")) {
            // Accepts both "med" and "medium" and reports "medium"; volume shares this table with
            // sensor_sensitivity.
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1") || value.equalsIgnoreCase("low")) {
                value = "low";
            } else if (value.equals("2") ||
                       value.equalsIgnoreCase("med") ||
                       value.equalsIgnoreCase("medium")) {
                value = "medium";
            } else if (value.equals("3") || value.equalsIgnoreCase("high")) {
                value = "high";
            }
        } else if (type.equals("mode")) {
            // Index 0 is photo, 1 video and 2 playback; loadSettings builds the mode option list
            // from this table when the menu does not supply one.
            if (value.equals("0") || value.equalsIgnoreCase("photo")) {
                value = "photo";
            } else if (value.equals("1") || value.equalsIgnoreCase("video")) {
                value = "video";
            } else if (value.equals("2") || value.equalsIgnoreCase("playback")) {
                value = "playback";
            }
        } else if (type.equals("auto_poweroff")) {
            if (value.equals("0") || value.equalsIgnoreCase("on") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                value = "3 min";
            } else if (value.equals("2")) {
                value = "5 min";
            } else if (value.equals("3")) {
                value = "10 min";
            } else {
                value = value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
            }
        } else if (type.equals("language")) {
            // Index 1 reads "FR" in the ten-language table and "RU" in the two-entry table chosen
            // by languageRussianVariant. "SWE" is the only keyword accepted.
            if (value.equals("0")) {
                value = "EN";
            } else if (value.equals("1")) {
                if (!languageRussianVariant) {
                    value = "FR";
                } else {
                    value = "RU";
                }
            } else if (value.equals("2")) {
                value = "ES";
            } else if (value.equals("3")) {
                value = "PT";
            } else if (value.equals("4")) {
                value = "DE";
            } else if (value.equals("5")) {
                value = "IT";
            } else if (value.equals("6")) {
                value = "SC";
            } else if (value.equals("7")) {
                value = "TC";
            } else if (value.equals("8")) {
                value = "RU";
            } else if (value.equals("9")) {
                value = "JA";
            } else if (value.equalsIgnoreCase("SWE")) {
                value = "SV";
            }
        } else if (type.equals("tv_mode")) {
            if (value.equals("0") || value.equalsIgnoreCase("NTSC")) {
                value = "NTSC";
            } else if (value.equals("1") || value.equalsIgnoreCase("PAL")) {
                value = "PAL";
            } else if (value.equals("999")) {
                value = "";
            }
        } else if (type.equals("battery_level")) {
            // Battery states become percentage strings, from full at "100" down to exhausted at
            // "5"; charging is reported as "-1".
            if (value.equals("0") || value.equalsIgnoreCase("full")) {
                value = "100";
            } else if (value.equals("1") || value.equalsIgnoreCase("medium")) {
                value = "75";
            }  else if (value.equals("2") || value.equalsIgnoreCase("low")) {
                value = "50";
            } else if (value.equals("3") || value.equalsIgnoreCase("empty")) {
                value = "25";
            } else if (value.equals("4") || value.equalsIgnoreCase("exhausted")) {
                value = "5";
            } else if (value.equals("5") || value.equalsIgnoreCase("charge")) {
                value = "-1";
            }
        } else if (type.equals("card_status")) {
            // Indexes 3 to 7 are also accepted in the four-digit form 3025 to 3029 and map to the
            // same card states.
            if (value.equals("0") || value.equalsIgnoreCase("removed")) {
                value = "removed";
            } else if (value.equals("1") || value.equalsIgnoreCase("inserted")) {
                value = "inserted";
            } else if (value.equals("2") || value.equalsIgnoreCase("locked")) {
                value = "locked";
            } else if (value.equals("3") || value.equals("3025")) {
                value = "unknown_format";
            } else if (value.equals("4") || value.equals("3026")) {
                value = "unformatted";
            } else if (value.equals("5") || value.equals("3027")) {
                value = "not_init";
            } else if (value.equals("6") || value.equals("3028")) {
                value = "init_ok";
            } else if (value.equals("7") || value.equals("3029")) {
                value = "full";
            }
        } else if (type.equals("video_stream_type")) {
            // loadSettings reads the resulting "mjpg" to decide that live view is served over
            // HTTP.
            if (value.equals("0") || value.equalsIgnoreCase("mjpg")) {
                value = "mjpg";
            } else if (value.equals("1") || value.equalsIgnoreCase("rtsp")) {
                value = "rtsp";
            }
        } else if (type.equals("pip_style")) {
            // Index order depends on chip9666: index 1 gives "2T2F" on that chip and "1T1B2S"
            // otherwise. The keywords FRONT, BEHIND, BOTH and BOTH2 map to fixed codes on either
            // chip.
            if (value.equals("0") ||
                value.equalsIgnoreCase("1T1F") ||
                value.equalsIgnoreCase("FRONT")) {
                value = "1T1F";
            } else if (value.equals("1")) {
                if (chip9666) {
                    value = "2T2F";
                } else {
                    value = "1T1B2S";
                }
            } else if (value.equals("2")) {
                if (chip9666) {
                    value = "1T1B2S";
                } else {
                    value = "1T1S2B";
                }
            } else if (value.equals("3")) {
                if (chip9666) {
                    value = "1T1S2B";
                } else {
                    value = "2T2F";
                }
            } else if (value.equalsIgnoreCase("2T2F") ||
                       value.equalsIgnoreCase("BEHIND")) {
                value = "2T2F";
            } else if (value.equalsIgnoreCase("1T1B2S") ||
                       value.equalsIgnoreCase("BOTH")) {
                value = "1T1B2S";
            } else if (value.equalsIgnoreCase("1T1S2B") ||
                       value.equalsIgnoreCase("BOTH2")) {
                value = "1T1S2B";
            }
        } else if (type.equals("wifi_mode")) {
            if (value.equals("0") || value.equalsIgnoreCase("ap")) {
                value = "ap";
            } else if (value.equals("1") || value.equalsIgnoreCase("station")) {
                value = "station";
            }
        } else if (type.equals("sharpness")) {
            if (value.equals("0") || value.equalsIgnoreCase("sharp")) {
                value = "sharp";
            } else if (value.equals("1") || value.equalsIgnoreCase("normal")) {
                value = "normal";
            } else if (value.equals("2") || value.equalsIgnoreCase("soft")) {
                value = "soft";
            }
        } else if (type.equals("color")) {
            if (value.equals("0") || value.equalsIgnoreCase("standard")) {
                value = "standard";
            } else if (value.equals("1") || value.equalsIgnoreCase("monochrome")) {
                value = "monochrome";
            } else if (value.equals("2") || value.equalsIgnoreCase("sepia")) {
                value = "sepia";
            }
        } else if (type.equals("photo_quality")) {
            if (value.equals("0") || value.equalsIgnoreCase("fine")) {
                value = "fine";
            } else if (value.equals("1") || value.equalsIgnoreCase("normal")) {
                value = "normal";
            } else if (value.equals("2") || value.equalsIgnoreCase("economy")) {
                value = "economy";
            }
        } else if (type.equals("continue_shot")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                // Index 1 becomes "3" only while the menu is not loaded. With a loaded menu the
                // raw "1" is kept, unless the cache lookup above already translated it.
                if (!menuLoaded) {
                    value = "3";
                }
            }
        } else if (type.equals("photo_selftimer")) {
            // Self-timer indexes 1 to 3 become 2, 5 and 10 seconds; other text is normalised as
            // for video_cyclic.
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                value = "2 sec";
            } else if (value.equals("2")) {
                value = "5 sec";
            } else if (value.equals("3")) {
                value = "10 sec";
            } else {
                value = value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
            }
        } else if (type.equals("iso")) {
            // ISO indexes 1 to 3 become 100, 200 and 400. Other digits pass through unchanged, so
            // a camera-supplied "800" shows as "800".
            if (value.equals("0") || value.equalsIgnoreCase("auto")) {
                value = "auto";
            } else if (value.equals("1")) {
                value = "100";
            } else if (value.equals("2")) {
                value = "200";
            } else if (value.equals("3")) {
                value = "400";
            }
        } else if (type.equals("wb")) {
            if (value.equals("0") || value.equalsIgnoreCase("auto")) {
                value = "auto";
            } else if (value.equals("1") || value.equalsIgnoreCase("daylight")) {
                value = "daylight";
            } else if (value.equals("2") || value.equalsIgnoreCase("cloudy")) {
                value = "cloudy";
            } else if (value.equals("3") || value.equalsIgnoreCase("tungsten")) {
                value = "tungsten";
            } else if (value.equals("4") || value.equalsIgnoreCase("fluorescent")) {
                value = "fluorescent";
            }
        } else if (type.equals("auto_screen_poweroff")) {
            // Index 1 is "30 sec" here, and unmatched text is normalised as for video_cyclic.
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                value = "30 sec";
            } else if (value.equals("2")) {
                value = "1 min";
            } else if (value.equals("3")) {
                value = "3 min";
            } else if (value.equals("4")) {
                value = "5 min";
            } else if (value.equals("5")) {
                value = "10 min";
            } else {
                value = value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
            }
        } else if (type.equals("video_timelapse")) {
            // Seven fixed steps run from "off" through "1 min"; any other text is normalised the
            // same way.
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                value = "1 sec";
            } else if (value.equals("2")) {
                value = "2 sec";
            } else if (value.equals("3")) {
                value = "5 sec";
            } else if (value.equals("4")) {
                value = "10 sec";
            } else if (value.equals("5")) {
                value = "30 sec";
            } else if (value.equals("6")) {
                value = "1 min";
            } else {
                value = value.toLowerCase().replace(" ", "").replace("sec", " sec").replace("min", " min");
            }
        } else if (type.equals("video_slowmotion")) {
            if (value.equals("0") || value.equalsIgnoreCase("off")) {
                value = "off";
            } else if (value.equals("1")) {
                value = "1280x720 120P";
            } else if (value.equals("2")) {
                value = "640x480 240P";
            }
        } else if (type.equals("gps_timezone")) {
            // Both the index and the MINUS_/PLUS_ keyword forms are accepted, e.g. "12" or
            // "plus_0200" give "GMT+02:00".
            if (value.equals("0") || value.equalsIgnoreCase("MINUS_1100")) {
                value = "GMT-11:00";
            } else if (value.equals("1") || value.equalsIgnoreCase("MINUS_1000")) {
                value = "GMT-10:00";
            } else if (value.equals("2") || value.equalsIgnoreCase("MINUS_0900")) {
                value = "GMT-09:00";
            } else if (value.equals("3") || value.equalsIgnoreCase("MINUS_0800")) {
                value = "GMT-08:00";
            } else if (value.equals("4") || value.equalsIgnoreCase("MINUS_0700")) {
                value = "GMT-07:00";
            } else if (value.equals("5") || value.equalsIgnoreCase("MINUS_0600")) {
                value = "GMT-06:00";
            } else if (value.equals("6") || value.equalsIgnoreCase("MINUS_0500")) {
                value = "GMT-05:00";
            } else if (value.equals("7") || value.equalsIgnoreCase("MINUS_0400")) {
                value = "GMT-04:00";
            } else if (value.equals("8") || value.equalsIgnoreCase("MINUS_0300")) {
                value = "GMT-03:00";
            } else if (value.equals("9") || value.equalsIgnoreCase("MINUS_0100")) {
                value = "GMT-01:00";
            } else if (value.equals("10") || value.equalsIgnoreCase("MINUS_0000")) {
                value = "GMT+00:00";
            } else if (value.equals("11") || value.equalsIgnoreCase("PLUS_0100")) {
                value = "GMT+01:00";
            } else if (value.equals("12") || value.equalsIgnoreCase("PLUS_0200")) {
                value = "GMT+02:00";
            } else if (value.equals("13") || value.equalsIgnoreCase("PLUS_0300")) {
                value = "GMT+03:00";
            } else if (value.equals("14") || value.equalsIgnoreCase("PLUS_0400")) {
                value = "GMT+04:00";
            } else if (value.equals("15") || value.equalsIgnoreCase("PLUS_0500")) {
                value = "GMT+05:00";
            } else if (value.equals("16") || value.equalsIgnoreCase("PLUS_0600")) {
                value = "GMT+06:00";
            } else if (value.equals("17") || value.equalsIgnoreCase("PLUS_0700")) {
                value = "GMT+07:00";
            } else if (value.equals("18") || value.equalsIgnoreCase("PLUS_0800")) {
                value = "GMT+08:00";
            } else if (value.equals("19") || value.equalsIgnoreCase("PLUS_0900")) {
                value = "GMT+09:00";
            } else if (value.equals("20") || value.equalsIgnoreCase("PLUS_1000")) {
                value = "GMT+10:00";
            } else if (value.equals("21") || value.equalsIgnoreCase("PLUS_1100")) {
                value = "GMT+11:00";
            } else if (value.equals("22") || value.equalsIgnoreCase("PLUS_1200")) {
                value = "GMT+12:00";
            }
        } else if (type.equals("light_frequency")) {
            if (value.equals("0")) {
                value = "50Hz";
            } else if (value.equals("1")) {
                value = "60Hz";
            } else {
                // Free text is lowercased, stripped of spaces and given a capital unit, so "60 HZ"
                // becomes "60Hz".
                value = value.toLowerCase().replace(" ", "").replace("hz", "Hz");
            }
        }
        return value;
    }

    /**
     * Turns one parsed notification into a listener event. The first function.status entry with a
     * numeric value decides the event number, and some statuses also update currentMode. Statuses
     * 1, 2 and 8 first query the camera on a new thread, so the data callback that delivered the
     * notification returns without waiting for HTTP. Without a usable status the event number is
     * 0.
     */
    private void handleNotification(ArrayList<XmlEntry> entries, final String xml) {
        final HashMap<String, Object> params = new HashMap<>();

        // The raw message goes out with every event, even when nothing in it was understood.
        params.put("param", xml);

        if (entries != null) {
            for (XmlEntry entry : entries) {
                // Entry names are compared lowercased, so the tag case the camera uses does not
                // matter.
                String name = entry.name.toLowerCase();

                if (name.equals("function.status")) {
                    try {
                        int status = Integer.parseInt(entry.value);
                        int event = 0;

                        switch (status) {
                        // Status 1 starts recording only if the camera reports "idle", then sends
                        // event 19 whether or not recording started or the status read failed.
                        // Status 2 below mirrors it with "record", stopRecording and event 20.
                        case 1:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Object> response = getSetting("status", 10000);

                                    if (response.get("errorCode").equals(0) &&
                                        response.get("param").equals("idle")) {
                                        startRecording(10000);
                                    }
                                    if (connected && listener != null) {
                                        listener.onEvent(19, params);
                                    }
                                }
                            }).start();
                            // The thread sends its event itself, so the shared send below is
                            // skipped.
                            return;
                        case 2:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, Object> response = getSetting("status", 10000);

                                    if (response.get("errorCode").equals(0) &&
                                        response.get("param").equals("record")) {
                                        stopRecording(10000);
                                    }
                                    if (connected && listener != null) {
                                        listener.onEvent(20, params);
                                    }
                                }
                            }).start();
                            return;
                        case 3:
                            event = 2;
                            break;
                        case 4:
                            event = 38;
                            break;
                        case 5:
                            event = 39;
                            break;
                        case 6:
                            event = 40;
                            break;
                        case 7:
                            event = 41;
                            break;
                        case 100:
                            event = 44;
                            break;
                        case 101:
                            event = 35;
                            break;
                        case 150:
                            event = 43;
                            break;
                        case 151:
                            event = 42;
                            break;
                        case 152:
                            event = 52;
                            break;
                        case 153:
                            event = 61;
                            break;
                        // These statuses also record the mode the camera switched to, so later
                        // mode checks and getLiveViewUrls see it without a new mode command.
                        case 154:
                        case 502:
                            event = 46;
                            currentMode = "video";
                            break;
                        case 501:
                        case 23:
                            event = 45;
                            currentMode = "photo";
                            break;
                        case 24:
                            event = 47;
                            currentMode = "playback";
                            break;
                        case -255:
                        case -4:
                            event = 43;
                            break;
                        case -254:
                            event = 42;
                            break;
                        case -7:
                            event = 4;
                            break;
                        case 20:
                            event = 48;
                            break;
                        case 21:
                            event = 49;
                            break;
                        case 22:
                            event = 46;
                            currentMode = "video";
                            break;
                        case 509:
                            event = 21;
                            break;
                        // Status 8 refreshes the live-view URLs from the camera before sending
                        // event 52.
                        case 8:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getLiveViewLinks(10000);
                                    if (connected && listener != null) {
                                        listener.onEvent(52, params);
                                    }
                                }
                            }).start();
                            return;
                        }

                        // A numeric status not listed above leaves event at 0 and is still
                        // reported, as event 0.
                        if (connected && listener != null) {
                            listener.onEvent(event, params);
                        }
                        return;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (connected && listener != null) {
            listener.onEvent(0, params);
        }
    }

    /**
     * Resets the per-session maps and flags before settings load and after a session closes.
     * longCyclicOptions, stampWithDriverId, languageRussianVariant, driverIdSupported,
     * wifiSupported and videoResolutionListed are not reset here. loadSettings reassigns each only
     * in the branch that handles its setting.
     */
    private void clearCaches() {
        commandCodes.clear();
        rawValueByDisplay.clear();
        options.clear();
        permissions.clear();
        displayValueByRaw.clear();
        limitLengths.clear();
        limitCharacters.clear();

        currentMode = null;
        menuLoaded = false;
        streamIsHttp = false;
        hasFileInfo = false;
        chip9666 = false;
        needsExtendedInit = false;
        movieLiveUrl = null;
        photoLiveUrl = null;
    }

    /**
     * Settings that exist only in video mode. setSettingValue rejects them with -29 once
     * currentMode is known and is not "video".
     */
    private boolean isVideoOnlySetting(String name) {
        return name.equals("video_resolution") ||
                name.equals("video_cyclic") ||
                name.equals("video_hdr") ||
                name.equals("video_motion_det") ||
                name.equals("video_audio") ||
                name.equals("video_stamp") ||
                name.equals("live_resolution") ||
                name.equals("sensor_sensitivity") ||
                name.equals("auto_record") ||
                name.equals("video_bitrate") ||
                name.equals("live_bitrate");
    }

    /**
     * Settings that setSettingValue refuses to change while video mode is recording. Switching
     * mode counts unless the target is "video"; a null target does not count.
     */
    private boolean isModeDependent(String name, String value) {
        return name.equals("video_resolution") ||
                name.equals("video_cyclic") ||
                name.equals("video_hdr") ||
                name.equals("ev") ||
                name.equals("video_motion_det") ||
                name.equals("video_stamp") ||
                name.equals("live_resolution") ||
                name.equals("sensor_sensitivity") ||
                name.equals("auto_record") ||
                name.equals("video_bitrate") ||
                name.equals("live_bitrate") ||
                name.equals("sensor_rotate") ||
                name.equals("back_sensor_rotate") ||
                name.equals("parking_monitor") ||
                name.equals("gps_timezone") ||
                name.equals("speed_warning") ||
                name.equals("volume") ||
                name.equals("back_ev") ||
                name.equals("stamp_iso") ||
                name.equals("light_frequency") ||
                name.equals("stamp_gps") ||
                (name.equals("mode") && (value != null && !value.equals("video")));
    }

    /**
     * Looks up the raw index for a display value. Anything without an entry, such as free text or
     * a setting whose table was never built, is sent as given.
     */
    private String toRawValue(String type, String display) {
        String value = rawValueByDisplay.get(type + "," + display);
        return value == null ? display : value;
    }

    // Splits the incoming socket stream into complete <Function> notification messages.
    private void startNotificationListener() {
        // Starting fresh drops any partial message left from an earlier connection.
        pendingXml = "";
        connection.setDataCallback(new Connection.DataCallback() {
            @Override
            public void onData(byte[] buffer, int start, int length) {
                // Chunks are appended until at least one closing tag has arrived, so a message
                // split across reads is delivered whole.
                pendingXml += new String(buffer, start, length);
                int end;
                // Each pass cuts off one message, ending just before the next "<" after the
                // closing tag, so trailing whitespace stays with it. For a buffer holding
                // "<Function>A</Function>", a newline and "<Func", the first two are delivered and
                // "<Func" waits for more data. If no "<" follows, the whole buffer is delivered
                // and emptied.
                while ((end = pendingXml.indexOf("</Function>")) != -1) {
                    int begin = end + "</Function>".length();
                    int index = pendingXml.indexOf("<", begin);
                    if (index != -1) {
                        onNotification(pendingXml.substring(0, index));
                        pendingXml = pendingXml.substring(index, pendingXml.length());
                    } else {
                        onNotification(pendingXml);
                        pendingXml = "";
                    }
                }
            }
        });
    }

    /**
     * Only these three settings need live view stopped around a write, and only in video mode over
     * a non-HTTP stream; elsewhere setSettingValue writes them directly.
     */
    private boolean isLiveViewSetting(String name) {
        if (currentMode != null && currentMode.equals("video") && !streamIsHttp) {
            return name.equals("video_stamp") ||
                    name.equals("live_resolution") ||
                    name.equals("live_bitrate");
        } else {
            return false;
        }
    }

    /**
     * Falls back to the key itself when the camera listed no code, so a request is still sent with
     * the key as cmd.
     */
    private String toCommandName(String type) {
        String name = commandCodes.get(type);
        return name == null ? type : name;
    }

    /**
     * Removing the callback stops delivery; text already in pendingXml stays until the next
     * startNotificationListener resets it.
     */
    private void stopNotificationListener() {
        connection.setDataCallback(null);
    }

    // Maps a camera status code to the error code used in result maps.
    private int parseStatus(String status) {
        // A reply without a status maps to -6.
        if (status == null) {
            return -6;
        } else {
            try {
                switch (Integer.parseInt(status)) {
                case 0:
                    return 0;
                case -21:
                    return -5;
                case -20:
                    return -16;
                case -19:
                    return -12;
                case -18:
                    return -16;
                case -17:
                    return -16;
                case -16:
                    return -16;
                case -15:
                    return -16;
                case -14:
                    return -16;
                case -13:
                    return -30;
                case -12:
                    return -20;
                case -11:
                    return -9;
                case -10:
                    return -24;
                case -9:
                    return -14;
                case -8:
                    return -14;
                case -7:
                    return -9;
                case -6:
                    return -23;
                case -5:
                    return -11;
                case -4:
                    return -10;
                case -3:
                    return -11;
                case -2:
                    return -11;
                case -1:
                    return -11;
                case -256:
                    return -2;
                // Unlisted numeric statuses map to -1, as does non-numeric text below.
                default:
                    return -1;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Parses the message and hands both the entries and the raw text on. A null parse result still
     * reaches handleNotification, which then sends event 0.
     */
    private void onNotification(String xml) {
        Logger.debug("FNNovaControl", "notification: " + xml);
        ArrayList<XmlEntry> entries = XmlParser.parse(xml);
        handleNotification(entries, xml);
    }

    /**
     * Single path for camera requests apart from the 3036 and 3016 probes. The disconnected check
     * runs before and after the fetch, so a request in flight when the session closed reports -26
     * instead of its reply. A timeout of -1 means 10000 ms.
     */
    private ApiResponse sendCommand(String url, int timeout) {
        HttpResponse response;
        if (disconnected) {
            return new ApiResponse(-26);
        }
        response = httpSender.fetch(new HttpResponse(url), timeout == -1 ? 10000 : timeout);
        if (disconnected) {
            return new ApiResponse(-26);
        }
        return new ApiResponse(response);
    }

    /**
     * Builds the session's view of the camera and the connect result. Order matters: firmware info
     * comes first because its chip sets chip9666, which the pip_style table needs. Then come the
     * menu command list, the optional 3035 step, the option lists, the per-setting tables, a
     * switch to video mode and a full settings read that becomes "settinginfos". Any failing step
     * returns its own error map, and connect then closes the session.
     */
    private HashMap<String, Object> loadSettings(int timeout) {
        HashMap<String, Object> response;
        HashMap<String, Object> result;

        // Everything from an earlier session is dropped first, so stale codes or options cannot
        // leak into this camera's tables.
        clearCaches();
        response = resultMap(0);
        // Fixed identity fields; fw_ver and chip are replaced below from the firmware reply when
        // present.
        response.put("platform", "novatek");
        response.put("chip", "Novatek");
        response.put("api_ver", "1.0.0");
        response.put("model", "Novatek");
        response.put("brand", "Novatek");
        response.put("root_path", "/CARDV/");
        response.put("sdk_ver", "v1.0.106.0001010");

        result = getFirmwareInfo(timeout);
        if (result.get("errorCode").equals(0)) {
            Object fwVer = result.get("fw_ver");
            if (fwVer != null) {
                response.put("fw_ver", fwVer);
            }
            Object chip = result.get("chip");
            if (chip != null) {
                response.put("chip", chip);
                // The "9666" test is case-insensitive and matches anywhere in the chip string.
                chip9666 = chip.toString().toLowerCase().contains("9666");
            }
        } else {
            return result;
        }

        // menuCommands maps each setting key to the command code the camera listed, e.g.
        // "video_cyclic" -> "20002". When two listed codes map to the same key, the one that comes
        // later in the reply wins, because getMenuCommands overwrites.
        HashMap<String, Object> menuCommands = getMenuCommands(timeout);
        if (menuCommands.get("errorCode").equals(0)) {
            ArrayList<HashMap<String, Object>> infos;
            HashMap<String, Object> menuOptions = null;
            menuCommands.remove("errorCode");

            // needsExtendedInit must be known here, both for the request below and for
            // closeSession later.
            needsExtendedInit = menuCommands.containsValue("3035");

            if (needsExtendedInit) {
                result = fetchExtendedCapabilities(timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
            }

            boolean menuLoadSuccess = false;
            // The camera's own option lists are requested only when it lists 3031. Otherwise
            // menuLoaded stays false, and the fixed tables are used for every setting.
            if (menuCommands.containsValue("3031")) {
                menuOptions = loadMenuOptions(timeout);

                if (menuOptions.get("errorCode").equals(0)) {
                    menuLoadSuccess = true;
                }
            }
            // loadMenuOptions sets menuLoaded as soon as the HTTP request succeeds; this line
            // resets it when the reply carried a failing status.
            menuLoaded = menuLoadSuccess;
            if (menuOptions == null) {
                menuOptions = new HashMap<>();
            }
            // The errorCode entry is removed so only setting keys remain in menuOptions for the
            // lookups below.
            menuOptions.remove("errorCode");

            // "status" has no menu code. It is always offered as read-only idle or record, the two
            // values getAllSettings derives from code 2016.
            this.options.put("status", "idle;record;");
            permissions.put("status", "readonly");

            // The wifi entries may be written again inside the loop when the camera lists wifi;
            // both writes give the same values.
            wifiSupported = menuCommands.containsKey("wifi");
            this.options.put("wifi", "ssid|password");
            permissions.put("wifi", wifiSupported ? "settable" : "setonly");
            for (String type : menuCommands.keySet()) {
                String command = (String) menuCommands.get(type);
                // commandCodes is written before the branches, so each pair
                // (camera_date/camera_time, wifi_station_ssid/wifi_station_password) sees its
                // partner whichever one the HashMap iterates first.
                commandCodes.put(type, command);

                // A listed setting keeps the option list loadMenuOptions put in options. When the
                // menu did not load or omitted the setting, a fixed table is built instead by
                // running indexes 0..N through toDisplayValue. Each built entry also goes into
                // rawValueByDisplay: index "3" for photo_resolution yields option "2592x1944 5M"
                // and reverse entry "photo_resolution,2592x1944 5M" to "3".
                if (type.equals("photo_resolution")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 7; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("photo_free")) {
                    this.options.put(type, "");
                    permissions.put(type, "readonly");
                } else if (type.equals("video_resolution")) {
                    // video_resolution takes its list from command 3030 when the camera lists that
                    // code; a failing 3030 reply aborts loading.
                    result = null;
                    if (menuCommands.containsValue("3030")) {
                        result = loadVideoResolutions(timeout);
                        if (!result.get("errorCode").equals(0)) {
                            return result;
                        }
                    }
                    // A non-null param marks the camera list as the one to use; otherwise the
                    // four-entry fallback table is built.
                    if (result != null && result.get("param") != null) {
                        videoResolutionListed = true;
                    } else {
                        videoResolutionListed = false;
                        String value = "";

                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_cyclic")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        // The variant is decided from the code listed for this key before the
                        // table is built, because toDisplayValue reads the flag while building it.
                        longCyclicOptions = menuCommands.get(type).equals("20002");
                        if (longCyclicOptions) {
                            for (int i = 0; i <= 4; i++) {
                                String k = String.valueOf(i);
                                String v = toDisplayValue(type, k, false);
                                rawValueByDisplay.put(type + "," + v, k);
                                value += v + ";";
                            }
                        } else {
                            for (int i = 0; i <= 3; i++) {
                                String k = String.valueOf(i);
                                String v = toDisplayValue(type, k, false);
                                rawValueByDisplay.put(type + "," + v, k);
                                value += v + ";";
                            }
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_hdr")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("ev")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 12; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_motion_det")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_audio")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_stamp")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        // Same pattern as video_cyclic: code 20003 selects the three-entry stamp
                        // table.
                        stampWithDriverId = menuCommands.get(type).equals("20003");

                        if (stampWithDriverId) {
                            for (int i = 0; i <= 2; i++) {
                                String k = String.valueOf(i);
                                String v = toDisplayValue(type, k, false);
                                rawValueByDisplay.put(type + "," + v, k);
                                value += v + ";";
                            }
                        } else {
                            for (int i = 0; i <= 1; i++) {
                                String k = String.valueOf(i);
                                String v = toDisplayValue(type, k, false);
                                rawValueByDisplay.put(type + "," + v, k);
                                value += v + ";";
                            }
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_free")) {
                    this.options.put(type, "");
                    permissions.put(type, "readonly");
                } else if (type.equals("live_resolution")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 4; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("sensor_sensitivity")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("auto_record")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_bitrate")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                } else if (type.equals("live_bitrate")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                } else if (type.equals("mode")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 2; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("wifi")) {
                    this.options.put(type, "ssid|password");
                    permissions.put(type, wifiSupported ? "settable" : "setonly");
                    limitLengths.put(type, "1-32|8-32");
                    limitCharacters.put(type, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_- |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                } else if (type.equals("wifi_ssid")) {
                    this.options.put(type, "");
                    permissions.put(type, wifiSupported ? "settable" : "setonly");
                    limitLengths.put(type, "1-32");
                    limitCharacters.put(type, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_- ");
                } else if (type.equals("wifi_password")) {
                    this.options.put(type, "");
                    permissions.put(type, wifiSupported ? "settable" : "setonly");
                    limitLengths.put(type, "8-32");
                    limitCharacters.put(type, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
                } else if (type.equals("camera_date")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");

                    // camera_clock is registered only when both camera_date and camera_time are
                    // listed. Its empty commandCodes entry is just a marker; setSettingValue splits
                    // a clock value into the two commands.
                    if (commandCodes.containsKey("camera_time")) {
                        commandCodes.put("camera_clock", "");
                        this.options.put("camera_clock", "yyyy-MM-dd HH:mm:ss");
                        permissions.put("camera_clock", "setonly");
                    }
                } else if (type.equals("camera_time")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");

                    if (commandCodes.containsKey("camera_date")) {
                        commandCodes.put("camera_clock", "");
                        this.options.put("camera_clock", "yyyy-MM-dd HH:mm:ss");
                        permissions.put("camera_clock", "setonly");
                    }
                } else if (type.equals("auto_poweroff")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("language")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        // Code 20005 selects the two-entry language table; any other listed code
                        // selects the ten-entry one.
                        languageRussianVariant = menuCommands.get(type).equals("20005");
                        if (languageRussianVariant) {
                            for (int i = 0; i <= 1; i++) {
                                String k = String.valueOf(i);
                                String v = toDisplayValue(type, k, false);
                                rawValueByDisplay.put(type + "," + v, k);
                                value += v + ";";
                            }
                        } else {
                            for (int i = 0; i <= 9; i++) {
                                String k = String.valueOf(i);
                                String v = toDisplayValue(type, k, false);
                                rawValueByDisplay.put(type + "," + v, k);
                                value += v + ";";
                            }
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("tv_mode")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("format")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                } else if (type.equals("camera_reset")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                } else if (type.equals("camera_free")) {
                    this.options.put(type, "");
                    permissions.put(type, "readonly");
                } else if (type.equals("wifi_reconnect")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                } else if (type.equals("battery_level")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 5; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "readonly");
                } else if (type.equals("card_status")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 7; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "readonly");
                } else if (type.equals("pip_style")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("wifi_station")) {
                    this.options.put(type, "ssid|password");
                    permissions.put(type, "setonly");
                    limitLengths.put(type, "1-32|8-32");
                    limitCharacters.put(type, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                } else if (type.equals("wifi_mode")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("sensor_rotate")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            // From here through auto_screen_poweroff the two-argument overload is
                            // used, which turns checking on. Since displayValueByRaw holds only
                            // menu-described values, a setting the menu omitted still falls back
                            // to the fixed table.
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("sharpness")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 2; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("color")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 2; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("photo_quality")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 2; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("continue_shot")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("photo_selftimer")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("iso")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("wb")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 4; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("auto_screen_poweroff")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 5; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("gps")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("gps_voice")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("ldws")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("fcws")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_stream_type")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "readonly");
                } else if (type.equals("file_protect")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "readonly");
                } else if (type.equals("wifi_station_timeout")) {
                    this.options.put(type, "");
                    permissions.put(type, "settable");
                } else if (type.equals("wifi_station_ssid")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                    limitLengths.put(type, "1-32");
                    limitCharacters.put(type, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");

                    // "simplo" in commandCodes marks wifi_station as a composite that
                    // setSettingValue splits into wifi_station_ssid and wifi_station_password. If
                    // the camera also lists 3032 itself, the loop's own commandCodes.put for
                    // wifi_station replaces this marker or is replaced by it, depending on
                    // iteration order.
                    if (commandCodes.containsKey("wifi_station_password")) {
                        commandCodes.put("wifi_station", "simplo");
                        this.options.put("wifi_station", "ssid|password");
                        permissions.put("wifi_station", "setonly");
                        limitLengths.put("wifi_station", "1-32|8-32");
                        limitCharacters.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                    }
                } else if (type.equals("wifi_station_password")) {
                    this.options.put(type, "");
                    permissions.put(type, "setonly");
                    limitLengths.put(type, "8-32");
                    limitCharacters.put(type, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");

                    if (commandCodes.containsKey("wifi_station_ssid")) {
                        commandCodes.put("wifi_station", "simplo");
                        this.options.put("wifi_station", "ssid|password");
                        permissions.put("wifi_station", "setonly");
                        limitLengths.put("wifi_station", "1-32|8-32");
                        limitCharacters.put("wifi_station", " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                    }
                } else if (type.equals("parking_monitor")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_timelapse")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 6; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("video_slowmotion")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 2; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("pip_enable")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "readonly");
                } else if (type.equals("back_sensor_rotate")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("gps_timezone")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 22; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("speed_warning")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("volume")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 3; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("back_ev")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 12; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("stamp_iso")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("power_voice")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("sos")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("driverid")) {
                    // driverid becomes settable only when 15018, the code getSetting sends to read
                    // driverid, is also listed.
                    driverIdSupported = menuCommands.containsValue("15018");
                    this.options.put(type, "");
                    permissions.put(type, driverIdSupported ? "settable" : "setonly");
                    limitLengths.put(type, "0-8");
                    limitCharacters.put(type, " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
                } else if (type.equals("light_frequency")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("check_auto_record")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (type.equals("stamp_gps")) {
                    String value = "";

                    if (!menuLoaded || menuOptions.get(type) == null) {
                        for (int i = 0; i <= 1; i++) {
                            String k = String.valueOf(i);
                            String v = toDisplayValue(type, k, false);
                            rawValueByDisplay.put(type + "," + v, k);
                            value += v + ";";
                        }
                        this.options.put(type, value);
                    }
                    permissions.put(type, "settable");
                } else if (!this.options.containsKey(type)) {
                    this.options.put(type, "");
                }
            }

            // Loading ends by switching to video mode. currentMode is still null here, so none of
            // setSettingValue's mode or record checks apply, and success sets currentMode to
            // "video" before the settings read.
            result = setSetting("mode", "video", timeout);
            if (result.get("errorCode").equals(0)) {
                // With includeSettings true, the read also fills free space, battery, card, wifi
                // and clock-style keys through separate getSetting calls.
                result = getAllSettings(true, timeout);
                if (result.get("errorCode").equals(0)) {
                    result.remove("errorCode");

                    infos = new ArrayList<>();
                    // One entry per key the camera reported. options is null for a key that the
                    // settings reply mentions but the menu did not list.
                    for (String key : result.keySet()) {
                        HashMap<String, Object> map = new HashMap<>();

                        map.put("type", key);
                        map.put("param", result.get(key));
                        map.put("options", this.options.get(key));
                        String permission = permissions.get(key);
                        if (permission != null) {
                            map.put("permission", permission);
                        }
                        String limitLength = limitLengths.get(key);
                        if (limitLength != null) {
                            map.put("limit_length", limitLength);
                        }
                        String limitCharacter = limitCharacters.get(key);
                        if (limitCharacter != null) {
                            map.put("limit_character", limitCharacter);
                        }
                        infos.add(map);
                    }

                    response.put("settinginfos", infos);

                    // pip_style among the settings marks an HTTP stream outright; otherwise a
                    // video_stream_type of "mjpg" does.
                    streamIsHttp = result.containsKey("pip_style");
                    if (!streamIsHttp) {
                        String type = (String) result.get("video_stream_type");
                        if (type != null) {
                            if (type.equals("mjpg")) {
                                streamIsHttp = true;
                            }
                        }
                    }

                    // Metadata lookups after downloads are enabled only when the camera lists
                    // 4005.
                    hasFileInfo = menuCommands.containsValue("4005");

                    // When 2019 is unlisted or its request fails, fixed URLs on the host are used:
                    // port 8192 over HTTP, or an RTSP URL for movies on non-HTTP streams. A
                    // getLiveViewLinks call that runs here can also change streamIsHttp from the
                    // movie link's scheme.
                    if (!menuCommands.containsValue("2019") ||
                        !getLiveViewLinks(timeout).get("errorCode").equals(0)) {
                        movieLiveUrl = streamIsHttp ?
                                "http://" + host + ":8192" :
                                "rtsp://" + host + "/xxxx.mov";
                        photoLiveUrl = "http://" + host + ":8192";
                    }
                    return response;
                }
            }
            return result;
        }
        return menuCommands;
    }

    /**
     * Sends 3035 during loading when the menu lists it. Only the reply status matters, and nothing
     * from it is stored.
     */
    private HashMap<String, Object> fetchExtendedCapabilities(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3035");

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();

                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * Sends 3036 during closeSession. It builds its own HttpClient and skips sendCommand, so
     * neither the disconnected flag nor the cancel of httpSender can stop it.
     */
    private HashMap<String, Object> fetchStatusInfo(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3036");

        HttpResponse response = new HttpClient().fetch(new HttpResponse(url),
                timeout == -1 ? 10000 : timeout);
        ApiResponse xml = new ApiResponse(response);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();

                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * Sends an event with an empty parameter map, only while connected and with a listener set.
     */
    private void notifyEvent(int event) {
        if (connected && listener != null) {
            listener.onEvent(event, new HashMap<String, Object>());
        }
    }

    /**
     * Maps a camera command code to a setting key; unknown codes pass through unchanged. Several
     * codes share a key (2003/20002, 2008/20003, 3008/20005, 3033/3522, 9984/15003, 9993/15010,
     * 3101/15006, 15013/20004), so outgoing commands use commandCodes, which keeps the code the
     * camera actually listed.
     */
    @Override
    protected String toSettingKey(String name) {
        if (name.equals("1002")) {
            name = "photo_resolution";
        } else if (name.equals("1003")) {
            name = "photo_free";
        } else if (name.equals("2002")) {
            name = "video_resolution";
        } else if (name.equals("2003") ||
                   name.equals("20002")) {
            name = "video_cyclic";
        } else if (name.equals("2004")) {
            name = "video_hdr";
        } else if (name.equals("2005")) {
            name = "ev";
        } else if (name.equals("2006")) {
            name = "video_motion_det";
        } else if (name.equals("2007")) {
            name = "video_audio";
        } else if (name.equals("2008") ||
                   name.equals("20003")) {
            name = "video_stamp";
        } else if (name.equals("2009")) {
            name = "video_free";
        } else if (name.equals("2010")) {
            name = "live_resolution";
        } else if (name.equals("2011")) {
            name = "sensor_sensitivity";
        } else if (name.equals("2012")) {
            name = "auto_record";
        } else if (name.equals("2013")) {
            name = "video_bitrate";
        } else if (name.equals("2014")) {
            name = "live_bitrate";
        } else if (name.equals("3001")) {
            name = "mode";
        } else if (name.equals("3003")) {
            name = "wifi_ssid";
        } else if (name.equals("3004")) {
            name = "wifi_password";
        } else if (name.equals("3005")) {
            name = "camera_date";
        } else if (name.equals("3006")) {
            name = "camera_time";
        } else if (name.equals("3007")) {
            name = "auto_poweroff";
        } else if (name.equals("3008")) {
            name = "language";
        } else if (name.equals("3009")) {
            name = "tv_mode";
        } else if (name.equals("3010")) {
            name = "format";
        } else if (name.equals("3011")) {
            name = "camera_reset";
        } else if (name.equals("3017")) {
            name = "camera_free";
        } else if (name.equals("3018")) {
            name = "wifi_reconnect";
        } else if (name.equals("3019")) {
            name = "battery_level";
        } else if (name.equals("3024")) {
            name = "card_status";
        } else if (name.equals("3028")) {
            name = "pip_style";
        } else if (name.equals("3029")) {
            name = "wifi";
        } else if (name.equals("3032")) {
            name = "wifi_station";
        } else if (name.equals("3033") ||
                   name.equals("3522")) {
            name = "wifi_mode";
        } else if (name.equals("9984")) {
            name = "sensor_rotate";
        } else if (name.equals("9985")) {
            name = "sharpness";
        } else if (name.equals("9986")) {
            name = "color";
        } else if (name.equals("9987")) {
            name = "photo_quality";
        } else if (name.equals("9988")) {
            name = "continue_shot";
        } else if (name.equals("9989")) {
            name = "photo_selftimer";
        } else if (name.equals("9990")) {
            name = "iso";
        } else if (name.equals("9991")) {
            name = "wb";
        } else if (name.equals("9992")) {
            name = "auto_screen_poweroff";
        } else if (name.equals("9998")) {
            name = "gps";
        } else if (name.equals("9997")) {
            name = "gps_voice";
        } else if (name.equals("9996")) {
            name = "ldws";
        } else if (name.equals("9995")) {
            name = "fcws";
        } else if (name.equals("9994")) {
            name = "video_stream_type";
        } else if (name.equals("9993")) {
            name = "file_protect";
        } else if (name.equals("3523")) {
            name = "wifi_station_timeout";
        } else if (name.equals("3524")) {
            name = "wifi_station_ssid";
        } else if (name.equals("3525")) {
            name = "wifi_station_password";
        } else if (name.equals("3101")) {
            name = "parking_monitor";
        } else if (name.equals("2101")) {
            name = "video_timelapse";
        } else if (name.equals("2102")) {
            name = "video_slowmotion";
        } else if (name.equals("15003")) {
            name = "sensor_rotate";
        } else if (name.equals("15004")) {
            name = "pip_enable";
        } else if (name.equals("15005")) {
            name = "back_sensor_rotate";
        } else if (name.equals("15006")) {
            name = "parking_monitor";
        } else if (name.equals("15007")) {
            name = "gps_timezone";
        } else if (name.equals("15008")) {
            name = "speed_warning";
        } else if (name.equals("15009")) {
            name = "volume";
        } else if (name.equals("15010")) {
            name = "file_protect";
        } else if (name.equals("15014")) {
            name = "back_ev";
        } else if (name.equals("15015")) {
            name = "stamp_iso";
        } else if (name.equals("15013") ||
                   name.equals("20004")) {
            name = "driverid";
        } else if (name.equals("20000")) {
            name = "power_voice";
        } else if (name.equals("20001")) {
            name = "sos";
        } else if (name.equals("20005")) {
            name = "language";
        } else if (name.equals("15016")) {
            name = "light_frequency";
        } else if (name.equals("15017")) {
            name = "check_auto_record";
        } else if (name.equals("15012")) {
            name = "stamp_gps";
        }
        return name;
    }

    /**
     * The override used when reading values from the camera in getAllSettings and getSetting turns
     * checking on, so the camera's menu names win over the fixed tables.
     */
    @Override
    protected String toDisplayValue(String type, String raw) {
        return toDisplayValue(type, raw, true);
    }

    /**
     * Ends the session in a fixed order. It cancels both downloaders and sends 3036 if the camera
     * needs it and the link is still open. Then it marks the session disconnected, cancels the
     * shared client, detaches the notification callback, closes the socket and clears the caches.
     * The 3036 result, or success when that request was skipped, is returned.
     */
    @Override
    public HashMap<String, Object> closeSession(int timeout) {
        HashMap<String, Object> response;

        // Downloads are cancelled before the socket is closed and the host's caches are cleared.
        mediaDownloader.cancel(null, null, null, false, true);
        thumbnailDownloader.cancel(null, null, null, false, true);
        // Skipped when already disconnected, when 3035 was not listed, or when the connection
        // reports state 0. release and wifi_reconnect set disconnected first, so they never send
        // it.
        if (disconnected || !needsExtendedInit || connection.getState() == 0) {
            response = resultMap(0);
        } else {
            response = fetchStatusInfo(timeout);
        }
        // disconnected is set after the 3036 request but before the cancel, so requests still
        // waiting in sendCommand return -26 when their fetch comes back.
        disconnected = true;
        httpSender.cancel();
        stopNotificationListener();
        connection.close();

        clearCaches();

        return response;
    }

    /**
     * Lists files with command 3015. type is only checked for null, and the same listing is
     * returned for any type. Each file arrives as fpath, size, time and attr entries in that
     * order, and a record is added when attr completes it.
     */
    @Override
    public HashMap<String, Object> listFiles(String type, int timeout) {
        if (type == null) {
            return resultMap(-5);
        }
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3015");

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            String path = null;
            String size = null;
            String time = null;
            String attr = null;

            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                // A status entry anywhere in the reply means the listing failed; its status is
                // returned, and files gathered so far are dropped.
                if (name.equals("function.status")) {
                    return resultMap(parseStatus(entry.value));
                } else if (name.equals("list.allfile.file.fpath")) {
                    path = entry.value;
                    // fpath clears size, and size clears time. A record with entries missing or
                    // out of order therefore fails the check at attr instead of borrowing values
                    // from the previous file.
                    size = null;
                } else if (name.equals("list.allfile.file.size")) {
                    size = entry.value;
                    time = null;
                } else if (name.equals("list.allfile.file.time")) {
                    time = entry.value;
                } else if (name.equals("list.allfile.file.attr")) {
                    attr = entry.value;
                    if (path != null && size != null && time != null && attr != null) {
                        // Camera paths become URL paths: the "A:" prefix goes and backslashes
                        // become slashes, so A:\DIR\F.MP4 becomes /DIR/F.MP4 with name F.MP4.
                        // Slashes in the time become dashes.
                        path = path.replace("A:", "");
                        path = path.replace("\\", "/");
                        String fileName = path.split("/")[path.split("/").length - 1];
                        time = time.replace("/", "-");
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("name", fileName);
                        map.put("path", path);
                        map.put("date", time);
                        map.put("size", size);
                        try {
                            // An odd attr value marks the file read-only; a non-numeric attr
                            // leaves the permission out but keeps the file.
                            if (Integer.parseInt(attr) % 2 == 1) {
                                map.put("permission", "readonly");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        list.add(map);
                        path = null;
                    } else {
                        // One incomplete record fails the whole listing with -6.
                        return resultMap(-6);
                    }
                }
            }
            return resultMap(0, "param", list);
        } else {
            return xml.errorMap();
        }
    }

    /**
     * Public entry point. It passes forced true, so this outer call owns the live-view stop and
     * restart.
     */
    @Override
    public HashMap<String, Object> setSetting(String type, String value, int timeout) {
        return setSettingValue(type, value, true, timeout);
    }

    /**
     * Writes one setting after checks for null type (-5), readonly (-2), video-only outside video
     * (-29) and mode-dependent while recording (-30). Composite values (wifi, the wifi_station
     * marker, camera_clock, an empty format) recurse into their parts with forced false.
     * Everything else becomes one URL whose reply status decides the result. Only the outermost
     * forced call stops live view before a live-view setting and restarts it afterwards.
     */
    @Override
    protected HashMap<String, Object> setSettingValue(String type, String value, boolean forced, int timeout) {
        HashMap<String, Object> response;
        HashMap<String, Object> result;
        String url;
        ApiResponse xml = null;

        if (type == null) {
            return resultMap(-5);
        } else {
            // Keys without a permission entry, such as ones the camera did not list, are not
            // blocked here.
            String permission = permissions.get(type);
            if ((permission != null && permission.equals("readonly"))) {
                return resultMap(-2);
            }
        }
        // A null currentMode, before the first mode write, lets video-only settings through.
        if (currentMode != null &&
            !currentMode.equals("video") &&
            isVideoOnlySetting(type)) {
            return resultMap(-29);
        }

        // In video mode each mode-dependent write costs an extra status request, and a failure of
        // that read is returned instead of writing.
        if (currentMode != null &&
            currentMode.equals("video") &&
            isModeDependent(type, value)) {
            response = getSetting("status", timeout);
            if (!response.get("errorCode").equals(0)) {
                return response;
            }
            if (response.get("param").equals("record")) {
                return resultMap(-30);
            }
        }

        // Decided before the write, from the mode in force at that moment.
        boolean liveViewChanged = isLiveViewSetting(type);

        // A failure to stop live view aborts before anything is written.
        if (forced && liveViewChanged) {
            response = stopLiveView(timeout);
            if (!response.get("errorCode").equals(0)) {
                return response;
            }
        }

        // Event 34 goes out before the mode command. startRecording, stopRecording,
        // capturePhoto and a successful stopLiveView send the same event.
        if (type.equals("mode")) {
            notifyEvent(34);
        }

        String stationMode;
        if (type.equals("wifi")) {
            if (value != null) {
                // Exactly one "|" is needed: "net|pass1234" writes wifi_ssid "net" and then
                // wifi_password "pass1234", and the password is skipped if the ssid write fails.
                String[] parts = value.split("\\|");
                if (parts.length == 2) {
                    response = setSettingValue("wifi_ssid", parts[0], false, timeout);
                    if (response.get("errorCode").equals(0)) {
                        response = setSettingValue("wifi_password", parts[1], false, timeout);
                    }
                } else {
                    response = resultMap(-5);
                }
            } else {
                response = resultMap(-5);
            }
        } else if (type.equals("wifi_station") &&
                   (stationMode = commandCodes.get("wifi_station")) != null &&
                   stationMode.equals("simplo")) {
            // The split applies only when loadSettings stored the "simplo" marker; otherwise
            // wifi_station falls through to the single-request branch below.
            if (value != null) {
                String[] parts = value.split("\\|");
                if (parts.length == 2) {
                    response = setSettingValue("wifi_station_ssid", parts[0], false, timeout);
                    if (response.get("errorCode").equals(0)) {
                        response = setSettingValue("wifi_station_password", parts[1], false, timeout);
                    }
                } else {
                    response = resultMap(-5);
                }
            } else {
                response = resultMap(-5);
            }
        } else {
            if (type.equals("camera_clock")) {
                try {
                    // Parsing only validates the format: a value SimpleDateFormat cannot parse
                    // becomes null and returns -5. A valid value is split at the space, with the
                    // date part going to camera_date and the time part to camera_time.
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
                } catch (ParseException e) {
                    e.printStackTrace();
                    value = null;
                }
                if (value != null) {
                    String[] parts = value.split(" ");
                    if (parts.length == 2) {
                        response = setSettingValue("camera_date", parts[0], false, timeout);
                        if (response.get("errorCode").equals(0)) {
                            response = setSettingValue("camera_time", parts[1], false, timeout);
                        }
                    } else {
                        response = resultMap(-5);
                    }
                } else {
                    response = resultMap(-5);
                }
            } else if (type.equals("format") && (value == null || value.equals(""))) {
                response = getSetting("card_status", timeout);
                if (response.get("errorCode").equals(0)) {
                    response = setSettingValue(type, response.get("param").equals("removed")? "0" : "1", false, timeout);
                }
            } else {
                // The URL form depends on the setting: par with the value as sent, str with the
                // Uri-encoded text, a bare command for actions, or par with the raw index from
                // toRawValue. A null value for a form that needs one leaves xml null, which
                // reports -5.
                if (type.equals("wifi_station_timeout")) {
                    if (value != null) {
                        url = String.format("http://%s/?custom=1&cmd=%s&par=%s",
                                host, toCommandName(type), value);
                        xml =  sendCommand(url, timeout);
                    }
                } else if (type.equals("video_bitrate") ||
                           type.equals("live_bitrate") ||
                           type.equals("wifi_ssid") ||
                           type.equals("wifi_password") ||
                           type.equals("camera_date") ||
                           type.equals("camera_time") ||
                           type.equals("wifi_station_ssid") ||
                           type.equals("wifi_station_password") ||
                           type.equals("driverid")) {
                    if (value != null) {
                        url = String.format("http://%s/?custom=1&cmd=%s&str=%s",
                                host, toCommandName(type), Uri.encode(value));
                        xml =  sendCommand(url, timeout);
                    }
                } else if (type.equals("wifi_station")) {
                    // Without the marker, wifi_station goes out as one str value with "|" replaced
                    // by ":", so "net|pass1234" is sent as the encoded form of "net:pass1234".
                    if (value != null && value.split("\\|").length == 2) {
                        url = String.format("http://%s/?custom=1&cmd=%s&str=%s",
                                host, toCommandName(type), Uri.encode(value.replace("|", ":")));
                        xml =  sendCommand(url, timeout);
                    }
                } else if (type.equals("camera_reset") ||
                           type.equals("wifi_reconnect")) {
                    url = String.format("http://%s/?custom=1&cmd=%s",
                            host, toCommandName(type));
                    xml =  sendCommand(url, timeout);
                } else {
                    // Table-backed settings send the raw index: "5 min" for video_cyclic goes out
                    // as par=2 with the short table. A value with no table entry is sent as
                    // written.
                    if (value != null) {
                        url = String.format("http://%s/?custom=1&cmd=%s&par=%s",
                                host, toCommandName(type), toRawValue(type, value));
                        xml =  sendCommand(url, timeout);
                    }
                }

                if (xml != null) {
                    if (xml.code == 0) {
                        String statusText = null;

                        for (XmlEntry entry: xml.entries) {
                            String name = entry.name.toLowerCase();
                            if (name.equals("function.status")) {
                                statusText = entry.value;
                                break;
                            }
                        }

                        // Only the first function.status entry counts; a reply without one gives
                        // -6.
                        int status = parseStatus(statusText);
                        if (status == 0) {
                            // currentMode follows the value written, without a re-read, and a
                            // switch to playback waits one second before returning.
                            if (type.equals("mode")) {
                                currentMode = value;
                                if (value != null && value.equals("playback")) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        response = resultMap(status);
                    } else {
                        response = xml.errorMap();
                    }
                } else {
                    // Reached when the branch needed a value and got none, or when wifi_station's
                    // value did not split into exactly two parts.
                    response = resultMap(-5);
                }
            }
        }
        // The restart runs whatever the write's result was, and a failing restart replaces that
        // result.
        if (forced && liveViewChanged) {
            result = startLiveView(timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
        }
        // A failing write is returned as is; success results carry the type and, for some keys, a
        // param token.
        if (!response.get("errorCode").equals(0)) {
            result = response;
        } else {
            if (type.equals("wifi") ||
                type.equals("wifi_ssid") ||
                type.equals("wifi_password") ||
                type.equals("wifi_station") ||
                type.equals("wifi_station_ssid") ||
                type.equals("wifi_station_password") ||
                type.equals("wifi_mode")) {
                result = resultMap(0, "type", type,
                        "param", "reset_after_camera_wifi_restart");
            } else if (type.equals("wifi_reconnect")) {
                // wifi_reconnect ends the session at once. disconnected is set before
                // closeSession, so no 3036 request is sent. After a 200 ms sleep on a separate
                // thread, the listener is detached and told onClosed.
                disconnected = true;
                closeSession(timeout);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            AitEventListener l = listener;
                            listener = null;
                            l.onClosed();
                        }
                    }
                }).start();
                result = resultMap(0, "type",
                        type, "param", "reset_immediate");
            } else if (type.equals("camera_reset")) {
                result = resultMap(0, "type",
                        type, "param", "complete");
            } else {
                result = resultMap(0, "type", type);
            }
        }
        return result;
    }

    /**
     * Opens the socket unless it already reports state 3333, starts the notification listener,
     * checks command status with 3023 and loads settings; the loadSettings map is the result. Any
     * failure closes the session and returns the failing map. vfForcedTcp is not read.
     */
    @Override
    public HashMap<String, Object> connect(String host, boolean vfForcedTcp, int timeout) {
        HashMap<String, Object> response;

        // With Wi-Fi off on the device nothing is tried, and -7 is returned.
        if (!NetworkChecker.isWifiEnabled()) {
            return resultMap(-7);
        }

        connected = false;
        // If opening the socket fails, closeSession still runs to cancel downloads and clear
        // caches, and -2 is returned.
        if (connection.getState() != 3333 &&
            !connection.connect(host, 3333, 1000)) {
            closeSession(timeout);
            return resultMap(-2);
        }
        // host must be set before any request, since every URL is built from it. Clearing
        // disconnected lets sendCommand accept requests again.
        connection.setListener(this);
        disconnected = false;
        this.host = host;

        // The listener starts before the first request, so notifications pushed during loading are
        // buffered and delivered.
        startNotificationListener();

        // 3023 is the first HTTP request, and a camera that fails it is never marked connected.
        response = queryCommandStatus(timeout);
        if (response.get("errorCode").equals(0)) {
            connected = true;
            response = loadSettings(timeout);
            if (response.get("errorCode").equals(0)) {
                return response;
            }
        }
        // A failure after the socket opened closes it again, so a failed connect leaves no open
        // session behind.
        closeSession(timeout);
        return response;
    }

    /**
     * Reads every setting with one 3014 request. The reply is a sequence of function.cmd and
     * function.status pairs, each status holding the value of the command just before it. Each cmd
     * code is mapped through toSettingKey and its value through toDisplayValue. With
     * includeSettings, keys the dump does not carry are added through getSetting.
     */
    protected HashMap<String, Object> getAllSettings(boolean includeSettings, int timeout) {
        String command = null;
        String value = null;
        HashMap<String, Object> response;

        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3014");

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            response = resultMap(0);
            for (XmlEntry entry : xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.cmd")) {
                    command = entry.value;
                } else if (name.equals("function.status")) {
                    value = entry.value;

                    // A status without a preceding cmd is treated as a malformed reply.
                    if (command == null) {
                        return resultMap(-6);
                    } else if (command.equals("3014")) {
                        return resultMap(parseStatus(value));
                    } else if (command.equals("2016")) {
                        if (currentMode != null && currentMode.equals("video")) {
                            if (value.equals("0")) {
                                response.put("status", "idle");
                            } else {
                                response.put("status", "record");
                            }
                        } else {
                            response.put("status", "idle");
                        }
                    } else if (!command.equals("2009")) {
                        String type = toSettingKey(command);
                        response.put(type, toDisplayValue(type, value));
                    }
                    // Clearing command makes each status pair only with its own cmd.
                    command = null;
                }
            }

            // A mode value from the dump is overwritten by currentMode when that is known.
            if (includeSettings) {
                if (currentMode != null) {
                    response.put("mode", currentMode);
                }
                // Keys the dump does not carry, each read through getSetting below if the camera
                // listed it.
                String[] types = {
                    "photo_free",
                    "video_free",
                    "camera_free",
                    "battery_level",
                    "card_status",
                    "video_bitrate",
                    "live_bitrate",
                    "wifi",
                    "wifi_ssid",
                    "wifi_password",
                    "camera_clock",
                    "format",
                    "camera_reset",
                    "wifi_reconnect",
                    "wifi_station",
                    "wifi_station_timeout",
                    "driverid"
                };
                for (String type : types) {
                    // Only keys the camera listed are read, and wifi_ssid and wifi_password are
                    // skipped because the wifi read fills both. setonly keys such as camera_clock
                    // come back with an empty param, so they still appear. Any failing read aborts
                    // the whole call.
                    if (commandCodes.containsKey(type) &&
                            !type.equals("wifi_ssid") &&
                            !type.equals("wifi_password")) {
                        HashMap<String, Object> result = getSetting(type, timeout);
                        if (!result.get("errorCode").equals(0)) {
                            return result;
                        }
                        Object param = result.get("param");
                        if (param != null) {
                            // A paired wifi value "ssid|pass" is also split into its two keys; an
                            // empty or unpaired value adds only wifi itself.
                            if (type.equals("wifi")) {
                                String[] parts = param.toString().split("\\|");
                                if (parts.length == 2) {
                                    response.put("wifi_ssid", parts[0]);
                                    response.put("wifi_password", parts[1]);
                                }
                            }
                            response.put(type, param);
                        }
                    }
                }
            }
        } else {
            response = xml.errorMap();
        }
        return response;
    }

    @Override
    public void release() {
        disconnected = true;
        closeSession(0);
        if (listener != null) {
            AitEventListener l = listener;
            listener = null;
            l.onClosed();
        }
    }

    /**
     * Called by both downloaders and by the early-failure paths of downloadFile and
     * downloadThumbnail, which pass a null downloader and a failure code. With such a code the
     * file is never read, so a null file there is not touched. The result is forwarded to
     * onFileDownloaded or onThumbnailDownloaded by task type.
     */
    @Override
    public void onDownloadFinished(FileDownloader downloader, MediaTask task,
                                   long received, long total, DownloadErrorCode code) {
        // A tiny downloaded file may be an error page from the camera instead of media.
        if (code == DownloadErrorCode.DOWNLOADED && task.file.length() <= 256) {
            // Up to 256 bytes are read and lowercased. A file containing "not found" or a negative
            // <status> tag is deleted and reported as DOWNLOAD_SOURCE_NOT_FOUND, with received 0
            // and total -1.
            FileInputStream input = null;
            byte[] buffer = new byte[256];
            int count;
            String text = "";

            try {
                input = new FileInputStream(task.file);
                while ((count = input.read(buffer)) > 0) {
                    text += new String(buffer, 0, count).toLowerCase();
                }

                if (text.contains("not found") || text.contains("<status>-")) {
                    task.file.delete();
                    code = DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND;
                    received = 0;
                    total = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {}
                }
            }
        }
        // Without a listener the result is dropped, including the outcome of a deleted error file.
        if (listener != null) {
            if (task.type == MediaTask.MediaType.MEDIA_TYPE_FILE) {
                listener.onFileDownloaded(task.tag,
                        task.file, task.path, received, total, task.extras, code);
            } else if (task.type == MediaTask.MediaType.MEDIA_TYPE_THUMB) {
                listener.onThumbnailDownloaded(task.tag,
                        task.file, task.path, received,
                        total, task.extras, task.thumbnail, code);
            }
        }
    }

    @Override
    public void setListener(AitEventListener l) {
        listener = l;
    }

    /**
     * Builds the thumbnail URL from the file path with custom=1&cmd=4001 appended. A bad URL, null
     * file or null path is posted to the main thread as a failed download, so the outcome arrives
     * through onDownloadFinished like that of a real transfer.
     */
    @Override
    public void downloadThumbnail(final Object tag, final File file, final String path,
                                     final boolean overwrite, final int bufferSize, final int timeout) {
        String fullURL = String.format("http://%s%s?custom=1&cmd=%s", host, path, "4001");
        URL url = null;
        try {
            url = new URL(fullURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A null file reports DOWNLOAD_FILE_CREATE_FAIL; a bad URL or null path reports
        // DOWNLOAD_SOURCE_NOT_FOUND.
        if (url == null || file == null || path == null) {
            MainThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    MediaTask task = new MediaTask(MediaTask.MediaType.MEDIA_TYPE_THUMB, tag, file, path);
                    if (file == null) {
                        onDownloadFinished(null, task, 0, -1, DownloadErrorCode.DOWNLOAD_FILE_CREATE_FAIL);
                    } else {
                        onDownloadFinished(null, task, 0, -1, DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND);
                    }
                }
            });
            return;
        }
        DownloadCallbacks.Callback callback = new DownloadCallbacks.Callback() {
            @Override
            public void onStopRequested(MediaTask task, DownloadResult result) {
                // Stop requests for thumbnail transfers are rejected with DOWNLOAD_CANNOT_STOP.
                result.reject(DownloadErrorCode.DOWNLOAD_CANNOT_STOP);
            }

            @Override
            public void onFinish(MediaTask task, DownloadResult result) {
                // With hasFileInfo, a 4005 request runs inside onFinish before finish(), and its
                // fields (resolution, fps, duration) are copied as strings into task.extras. A
                // failing lookup leaves extras as they were and still finishes.
                if (hasFileInfo) {
                    HashMap<String, Object> response = getFileMetadata(task.path, timeout);
                    if (response.get("errorCode").equals(0)) {
                        for (Map.Entry<String, Object> entry : response.entrySet()) {
                            String name = entry.getKey();
                            if (!name.equals("errorCode")) {
                                task.extras.put(name, entry.getValue().toString());
                            }
                        }
                    }
                }
                result.finish();
            }
        };
        // A timeout of -1 becomes 10000 ms, as in sendCommand.
        thumbnailDownloader.download(MediaTask.MediaType.MEDIA_TYPE_THUMB, tag, file, path,
                overwrite, bufferSize, url, 1, false, timeout == -1 ? 10000 : timeout, callback);
    }

    /**
     * Downloads the file from the host path, passing resume through. Failures before the transfer
     * starts are posted as in downloadThumbnail, and the same metadata step runs on finish.
     */
    @Override
    public void downloadFile(final Object tag, final File file, final String path,
                                final boolean overwrite, final int bufferSize,
                                boolean resume, final int timeout) {
        String fullURL = String.format("http://%s%s", host, path);
        URL url = null;
        try {
            url = new URL(fullURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null || file == null || path == null) {
            MainThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    MediaTask task = new MediaTask(MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file, path);
                    if (file == null) {
                        onDownloadFinished(null, task, 0, -1, DownloadErrorCode.DOWNLOAD_FILE_CREATE_FAIL);
                    } else {
                        onDownloadFinished(null, task, 0, -1, DownloadErrorCode.DOWNLOAD_SOURCE_NOT_FOUND);
                    }
                }
            });
            return;
        }
        DownloadCallbacks.Callback callback = new DownloadCallbacks.Callback() {
            @Override
            public void onFinish(MediaTask task, DownloadResult result) {
                if (hasFileInfo) {
                    HashMap<String, Object> response = getFileMetadata(task.path, timeout);
                    if (response.get("errorCode").equals(0)) {
                        for (Map.Entry<String, Object> entry : response.entrySet()) {
                            String name = entry.getKey();
                            if (!name.equals("errorCode")) {
                                task.extras.put(name, entry.getValue().toString());
                            }
                        }
                    }
                }
                result.finish();
            }
        };
        mediaDownloader.download(MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file, path, overwrite, bufferSize, url, 3, resume,
                timeout == -1 ? 10000 : timeout, callback);
    }

    /**
     * Returns the single live URL for the current mode, either from command 2019 or the fallback
     * built in loadSettings. Playback or an unknown mode gives -2.
     */
    @Override
    public HashMap<String, Object> getLiveViewUrls(int timeout) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();

        map.put("description", "main");

        if (currentMode != null && currentMode.equals("video")) {
            map.put("param", movieLiveUrl);
        } else if (currentMode != null && currentMode.equals("photo")) {
            map.put("param", photoLiveUrl);
        } else {
            return resultMap(-2);
        }
        list.add(map);
        return resultMap(0, "param", list);
    }

    /**
     * Reads one setting. setonly keys answer an empty param at once. Free space, battery and card
     * use their own command's function.value, driverid reads 15018's function.string, mode comes
     * from currentMode, and wifi and its halves read the wifi command while wifiSupported is set.
     * Anything else is looked up in a full 3014 dump, with -2 for a key the dump lacks.
     */
    @Override
    public HashMap<String, Object> getSetting(String type, int timeout) {
        HashMap<String, Object> response;

        if (type == null) {
            return resultMap(-5);
        }
        String permission = permissions.get(type);
        if (permission != null && permission.equals("setonly")) {
            return resultMap(0, "type", type, "param", "");
        }
        // These five keys are read with their own listed code. The answer in function.value is
        // translated for display, so a battery index "1" becomes "75" unless the menu described
        // it.
        if (type.equals("photo_free") ||
            type.equals("video_free") ||
            type.equals("camera_free") ||
            type.equals("battery_level") ||
            type.equals("card_status")) {
            String url = String.format("http://%s/?custom=1&cmd=%s",
                    host, toCommandName(type));

            ApiResponse xml = sendCommand(url, timeout);
            if (xml.code == 0) {
                String status = null;
                String text = null;
                for (XmlEntry entry: xml.entries) {
                    String name = entry.name.toLowerCase();
                    if (name.equals("function.status")) {
                        status = entry.value;
                    } else if (name.equals("function.value")) {
                        text = entry.value;
                    }
                }
                int code = parseStatus(status);
                if (code == 0) {
                    if (text != null) {
                        response = resultMap(0, "type", type, "param", toDisplayValue(type, text));
                    } else {
                        response = resultMap(-6);
                    }
                } else {
                    response = resultMap(code);
                }
            } else {
                response = xml.errorMap();
            }
        } else if (type.equals("driverid")) {
            String url = String.format("http://%s/?custom=1&cmd=%s",
                    host, "15018");

            ApiResponse xml = sendCommand(url, timeout);
            if (xml.code == 0) {
                String status = null;
                String text = null;
                for (XmlEntry entry: xml.entries) {
                    String name = entry.name.toLowerCase();
                    if (name.equals("function.status")) {
                        status = entry.value;
                    } else if (name.equals("function.string")) {
                        text = entry.value;
                    }
                }
                int code = parseStatus(status);
                if (code == 0) {
                    if (text != null) {
                        response = resultMap(0, "type", type, "param", toDisplayValue(type, text));
                    } else {
                        response = resultMap(-6);
                    }
                } else {
                    response = resultMap(code);
                }
            } else {
                response = xml.errorMap();
            }
        } else if (type.equals("mode")) {
            // No request is made: the mode is whatever this object last recorded, and null before
            // the first mode change.
            response = resultMap(0, "type", type, "param", currentMode);
        } else if (wifiSupported && type.equals("wifi")) {
            String url = String.format("http://%s/?custom=1&cmd=%s",
                    host, toCommandName(type));

            ApiResponse xml = sendCommand(url, timeout);
            if (xml.code == 0) {
                String ssid = null;
                String passphrase = null;
                for (XmlEntry entry: xml.entries) {
                    String name = entry.name.toLowerCase();
                    if (name.equals("function.status")) {
                        // Any non-zero status entry ends the read with its mapped code.
                        int code = parseStatus(entry.value);
                        if (code != 0) {
                            return resultMap(code);
                        }
                    } else if (name.equals("list.ssid")) {
                        ssid = entry.value;
                    } else if (name.equals("list.passphrase")) {
                        passphrase = entry.value;
                    }
                }
                if (ssid != null && passphrase != null) {
                    response = resultMap(0, "type", type, "param", ssid + "|" + passphrase);
                } else {
                    response = resultMap(-6);
                }
            } else {
                response = xml.errorMap();
            }
        } else if (wifiSupported && type.equals("wifi_ssid")) {
            response = getSetting("wifi", timeout);
            if (response.get("errorCode").equals(0)) {
                // Takes the part before "|" of the wifi read; wifi_password below takes the part
                // after it.
                response = resultMap(0, "type", type, "param", response.get("param").toString().split("\\|")[0]);
            }
        } else if (wifiSupported && type.equals("wifi_password")) {
            response = getSetting("wifi", timeout);
            if (response.get("errorCode").equals(0)) {
                response = resultMap(0, "type", type, "param", response.get("param").toString().split("\\|")[1]);
            }
        } else {
            // Each generic read costs a full 3014 request, from which only the key's display value
            // is taken.
            response = getAllSettings(false, timeout);
            if (response.get("errorCode").equals(0)) {
                Object value = response.get(type);
                if (value != null) {
                    response = resultMap(0, "type", type, "param", value);
                } else {
                    response = resultMap(-2);
                }
            }
        }
        return response;
    }

    /**
     * RTSP is chosen only when desc mentions rtsp and chip9666 is false; otherwise the path is
     * served over HTTP from the camera host.
     */
    @Override
    public HashMap<String, Object> getStreamUrl(String path, String desc, int timeout) {
        if (path == null) {
            return resultMap(-5);
        }
        if (!chip9666 && (desc != null && desc.toLowerCase().contains("rtsp"))) {
            return resultMap(0, "param", String.format("rtsp://%s%s", host, path));
        }
        return resultMap(0, "param", String.format("http://%s%s", host, path));
    }

    /**
     * Cancels HTTP download tasks on mediaDownloader for one path or, with a null path, all of
     * them; notify is passed through.
     */
    @Override
    public void downloadHttp(String path, boolean notify, int timeout) {
        if (path != null) {
            mediaDownloader.cancel(DownloadCallbacks.Type.HTTP_DOWNLOAD, null, path, notify, true);
        } else {
            mediaDownloader.cancel(DownloadCallbacks.Type.HTTP_DOWNLOAD, null, null, notify, true);
        }
    }

    /**
     * Sends 2001 with par 1 after event 34 and maps the reply's first status. stopRecording sends
     * the same request with par 0.
     */
    @Override
    public HashMap<String, Object> startRecording(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s&par=%d",
                host, "2001", 1);
        notifyEvent(34);
        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * Answers from the tables loadSettings built, without a request; a key with no options entry
     * gives -2.
     */
    @Override
    public HashMap<String, Object> getSettingInfo(String type, int timeout) {
        HashMap<String, Object> response;

        if (type == null) {
            response = resultMap(-5);
        } else {
            Object options = this.options.get(type);
            Object permission = permissions.get(type);
            Object limitLength = limitLengths.get(type);
            Object limitCharacter = limitCharacters.get(type);
            if (options != null) {
                response = resultMap(0, "type", type, "param", options);
                if (permission != null) {
                    response.put("permission", permission);
                }
                if (limitLength != null) {
                    response.put("limit_length", limitLength);
                }
                if (limitCharacter != null) {
                    response.put("limit_character", limitCharacter);
                }
            } else {
                response = resultMap(-2);
            }
        }
        return response;
    }

    @Override
    public HashMap<String, Object> stopRecording(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s&par=%d",
                host, "2001", 0);
        notifyEvent(34);
        ApiResponse xml =  sendCommand(url, timeout);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * Turns the URL path back into the camera form before sending it Uri-encoded in str:
     * /DIR/F.MP4 becomes A:\DIR\F.MP4, the inverse of the mapping in listFiles.
     */
    @Override
    public HashMap<String, Object> deleteFile(String path, int timeout) {
        HashMap<String, Object> response;

        if (path == null) {
            response = resultMap(-5);
        } else {
            path = String.format("A:%s", path.replace("/", "\\"));

            String url = String.format("http://%s/?custom=1&cmd=%s&str=%s",
                    host, "4003", Uri.encode(path));

            ApiResponse xml = sendCommand(url, timeout);
            if (xml.code == 0) {
                String status = null;
                for (XmlEntry entry: xml.entries) {
                    String name = entry.name.toLowerCase();
                    if (name.equals("function.status")) {
                        status = entry.value;
                        break;
                    }
                }
                response = resultMap(parseStatus(status));
            } else {
                response = xml.errorMap();
            }
        }
        return response;
    }

    /**
     * Reads the recording time through 2016 and returns it as raw text; a reply without a value
     * gives -6.
     */
    @Override
    public HashMap<String, Object> getRecordTime(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "2016");

        ApiResponse xml = sendCommand(url, timeout);
        HashMap<String, Object> response;
        if (xml.code == 0) {
            String text = null;
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                } else if (name.equals("function.value")) {
                    text = entry.value;
                }
            }
            int code = parseStatus(status);
            if (code == 0) {
                if (text != null) {
                    response = resultMap(0, "param", text);
                } else {
                    response = resultMap(-6);
                }
            } else {
                response = resultMap(code);
            }
        } else {
            response = xml.errorMap();
        }
        return response;
    }

    /**
     * Cancels thumbnail tasks for one path, or every thumbnail task when path is null.
     */
    @Override
    public void cancelThumbDownload(String path, int timeout) {
        if (path != null) {
            thumbnailDownloader.cancel(null, null, path, true, false);
        } else {
            thumbnailDownloader.cancel(null, null, null, true, false);
        }
    }

    /**
     * Takes a photo with 1001 after event 34. A successful reply may carry the new file's camera
     * path, returned as a URL path in param, and the remaining picture count, returned as
     * photo_free.
     */
    @Override
    public HashMap<String, Object> capturePhoto(int timeout) {
        HashMap<String, Object> response;
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "1001");

        notifyEvent(34);
        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            String path = null;
            String status = null;
            String freePictures = null;

            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                } else if (name.equals("function.file.fpath")) {
                    path = entry.value;
                } else if (name.equals("function.freepicnum")) {
                    freePictures = entry.value;
                }
            }

            int code = parseStatus(status);
            if (code == 0) {
                response = resultMap(0);
                if (path != null) {
                    // A camera path A:\DIR\P.JPG is returned as /DIR/P.JPG.
                    response.put("param", path.replace("A:", "").replace("\\", "/"));
                }
                if (freePictures != null) {
                    response.put("photo_free", freePictures);
                }
            } else {
                response = resultMap(code);
            }
        } else {
            response = xml.errorMap();
        }
        return response;
    }

    /**
     * Asks 4005 for a file's details; the reply's function.string is a comma-separated list of
     * "key: value" pieces. For "width: 1920, height: 1080, framerate: 30, length: 12 sec" the
     * result holds resolution "1920x1080", fps "30" and duration "12". Resolution is set only when
     * both width and height appear.
     */
    protected HashMap<String, Object> getFileMetadata(String path, int timeout) {
        HashMap<String, Object> response;

        if (path == null) {
            response = resultMap(-5);
        } else {
            String url = String.format("http://%s%s?custom=1&cmd=%s",
                    host, path, "4005");

            ApiResponse xml = sendCommand(url, timeout);
            if (xml.code == 0) {
                String text = null;
                String status = null;
                String fps = null;
                String duration = null;
                String width = null;
                String height = null;

                for (XmlEntry entry: xml.entries) {
                    String name = entry.name.toLowerCase();
                    if (name.equals("function.status")) {
                        status = entry.value;
                    } else if (name.equals("function.string")) {
                        text = entry.value;
                    }
                }

                int code = parseStatus(status);
                if (code == 0) {
                    if (text != null) {
                        for (String s : text.split(",")) {
                            // Pieces are matched by substring in this order, so each piece is
                            // counted once, under the first of width, height, framerate or length
                            // it contains.
                            s = s.toLowerCase();
                            if (s.contains("width")) {
                                width = s.replace("width:", "").replace(" ", "");
                            } else if (s.contains("height")) {
                                height = s.replace("height:", "").replace(" ", "");
                            } else if (s.contains("framerate")) {
                                fps = s.replace("framerate:", "").replace(" ", "");
                            } else if (s.contains("length")) {
                                duration = s.replace("length:", "")
                                        .replace(" ", "")
                                        .replace("sec", "");
                            }
                        }
                        response = resultMap(0);
                        if (width != null && height != null) {
                            response.put("resolution", width + "x" + height);
                        }
                        if (fps != null) {
                            response.put("fps", fps);
                        }
                        if (duration != null) {
                            response.put("duration", duration);
                        }
                    } else {
                        response = resultMap(-6);
                    }
                } else {
                    response = resultMap(code);
                }
            } else {
                response = xml.errorMap();
            }
        }
        return response;
    }

    /**
     * Pausing is not offered; the call always returns -2.
     */
    @Override
    public HashMap<String, Object> pauseRecord(int timeout) {
        return resultMap(-2);
    }

    /**
     * Queries 3016 with its own HttpClient, bypassing sendCommand, so the request goes out even
     * after disconnected is set.
     */
    @Override
    public HashMap<String, Object> getDeviceStatus(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3016");

        HttpResponse response = new HttpClient().fetch(new HttpResponse(url),
                timeout == -1 ? 10000 : timeout);
        ApiResponse xml = new ApiResponse(response);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * The connection callback does nothing, so no socket event reaches the listener through it.
     */
    @Override
    public void onCameraEvent(int event) {}

    /**
     * Starts live view with 2015 par 1; unlike stopLiveView, it sends no event.
     */
    protected HashMap<String, Object> startLiveView(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s&par=%d",
                host, "2015", 1);

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * Stops live view with 2015 par 0 and sends event 34 only when the camera accepted the
     * request.
     */
    protected HashMap<String, Object> stopLiveView(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s&par=%d",
                host, "2015", 0);

        ApiResponse xml = sendCommand(url, timeout);
        int status;
        if (xml.code == 0) {
            String text = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    text = entry.value;
                    break;
                }
            }

            status = parseStatus(text);
            if (status == 0) {
                notifyEvent(34);
            }
            return resultMap(status);
        }
        return xml.errorMap();
    }

    /**
     * Reads the command list with 3002. Each function.cmd becomes an entry from its toSettingKey
     * key to the code.
     */
    protected HashMap<String, Object> getMenuCommands(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3002");

        ApiResponse xml = sendCommand(url, timeout);

        HashMap<String, Object> response;
        if (xml.code == 0) {
            response = resultMap(0);
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                // A status entry anywhere ends parsing with its mapped status, and codes collected
                // before it are discarded.
                if (name.equals("function.status")) {
                    return resultMap(parseStatus(entry.value));
                } else if (name.equals("function.cmd")) {
                    String command = entry.value;
                    response.put(toSettingKey(command), command);
                }
            }
        } else {
            response = xml.errorMap();
        }
        return response;
    }

    /**
     * Reads every option list with 3031 str=all. The reply is grouped per setting: a list.item.cmd
     * starts a setting, then each option gives an index followed by an id. Each id is translated
     * with checking off and stored both ways. A setting's list goes into options, replacing any
     * fixed table, when the next cmd starts or the reply ends.
     */
    protected HashMap<String, Object> loadMenuOptions(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s&str=all",
                host, "3031");

        ApiResponse xml = sendCommand(url, timeout);

        HashMap<String, Object> response;
        if (xml.code == 0) {
            // Set on HTTP success alone; loadSettings clears it again if the reply's status
            // failed.
            menuLoaded = true;
            response = resultMap(0);
            String type = null;
            String index = null;
            ArrayList<String> list = new ArrayList<>();

            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                // A status entry ends parsing, and its mapped status becomes the result; lists
                // already flushed stay in options.
                if (name.equals("function.status")) {
                    return resultMap(parseStatus(entry.value));
                } else if (name.equals("list.item.cmd")) {
                    if (type != null && list.size() != 0) {
                        String value = "";
                        for (String item : list) {
                            value += item + ";";
                        }
                        response.put(type, value);
                        options.put(type, value);
                        list.clear();
                    }
                    type = toSettingKey(entry.value);
                } else if (name.equals("list.item.menulist.option.index")) {
                    index = entry.value;
                } else if (name.equals("list.item.menulist.option.id")) {
                    String value = entry.value;

                    // An id without a preceding index, or before any cmd, is ignored. index is
                    // cleared after each id, so it pairs with one id only.
                    if (index != null && type != null) {
                        String display = toDisplayValue(type, value, false);
                        rawValueByDisplay.put(type + "," + display, index);
                        displayValueByRaw.put(type + "," + index, display);
                        list.add(display);
                    }
                    index = null;
                }
            }
            // The last setting in the reply has no following cmd, so it is flushed here.
            if (type != null && list.size() != 0) {
                String value = "";
                for (String item: list) {
                    value += item + ";";
                }
                response.put(type, value);
                options.put(type, value);
                list.clear();
            }
        } else {
            response = xml.errorMap();
        }
        return response;
    }

    /**
     * Reads the camera's video resolutions with 3030. Each item gives index, size and framerate,
     * and framerate completes it. Size "1920*1080" with framerate "30" at index "2" yields
     * "1920x1080 30P", stored both ways under video_resolution. The list replaces the options
     * entry and is also returned as param.
     */
    protected HashMap<String, Object> loadVideoResolutions(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3030");

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            String index = null;
            String size = null;
            ArrayList<String> list = new ArrayList<>();

            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    return resultMap(parseStatus(entry.value));
                } else if (name.equals("list.item.index")) {
                    index = entry.value;
                } else if (name.equals("list.item.size")) {
                    size = entry.value;
                } else if (name.equals("list.item.framerate")) {
                    String value = entry.value;

                    // An item without both index and size before its framerate is dropped; both
                    // are cleared after each framerate.
                    if (index != null && size != null) {
                        String display = size.toLowerCase().replace("*", "x") + " " + value + "P";
                        String[] parts = size.toLowerCase().replace("*", "x").split("x");
                        try {
                            if (parts.length == 2) {
                                // Re-formatting through Integer.parseInt drops leading zeros, so
                                // "01280*0720" gives "1280x720"; non-numeric sizes keep the
                                // lowercased text form.
                                display = Integer.parseInt(parts[0]) + "x" + Integer.parseInt(parts[1]) + " " + value + "P";
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        rawValueByDisplay.put("video_resolution," + display, index);
                        displayValueByRaw.put("video_resolution," + index, display);
                        list.add(display);
                    }
                    index = null;
                    size = null;
                }
            }
            String value = "";
            for (String item : list) {
                value += item + ";";
            }
            // options is set even for an empty list, as an empty string, and loadSettings still
            // treats the non-null param as a camera-supplied list.
            options.put("video_resolution", value);
            return resultMap(0, "param", value);
        } else {
            return xml.errorMap();
        }
    }

    /**
     * Sends 3023 during connect and maps its status; connect goes no further unless it is 0.
     */
    protected HashMap<String, Object> queryCommandStatus(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3023");

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            String status = null;
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                    break;
                }
            }
            return resultMap(parseStatus(status));
        }
        return xml.errorMap();
    }

    /**
     * Reads firmware with 3012: function.string is the version and function.chip the chip name,
     * which may be absent. A success reply without a version gives -6.
     */
    protected HashMap<String, Object> getFirmwareInfo(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "3012");

        ApiResponse xml = sendCommand(url, timeout);
        HashMap<String, Object> result;
        if (xml.code == 0) {
            String status = null;
            String text = null;
            String chip = null;

            for (XmlEntry entry : xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("function.status")) {
                    status = entry.value;
                } else if (name.equals("function.string")) {
                    text = entry.value;
                } else if (name.equals("function.chip")) {
                    chip = entry.value;
                }
            }

            int code = parseStatus(status);
            if (code == 0) {
                if (text != null) {
                    if (chip != null) {
                        result = resultMap(0, "fw_ver", text, "chip", chip);
                    } else {
                        result = resultMap(0, "fw_ver", text);
                    }
                } else {
                    result = resultMap(-6);
                }
            } else {
                result = resultMap(code);
            }
        } else {
            result = xml.errorMap();
        }
        return result;
    }

    /**
     * Reads the live-view links with 2019 and stores the movie and photo URLs. Besides
     * loadSettings, notification status 8 runs it to refresh them.
     */
    protected HashMap<String, Object> getLiveViewLinks(int timeout) {
        String url = String.format("http://%s/?custom=1&cmd=%s",
                host, "2019");

        ApiResponse xml = sendCommand(url, timeout);
        if (xml.code == 0) {
            for (XmlEntry entry: xml.entries) {
                String name = entry.name.toLowerCase();
                if (name.equals("list.movieliveviewlink")) {
                    movieLiveUrl = entry.value;
                    // streamIsHttp follows the movie link: a link starting with "http" makes it
                    // true, and any other scheme makes it false.
                    streamIsHttp = movieLiveUrl.startsWith("http");
                } else if (name.equals("list.photoliveviewlink")) {
                    photoLiveUrl = entry.value;
                }
            }
        }
        return xml.errorMap();
    }

    /**
     * An HTTP reply plus its parsed XML entries. entries is filled only when the HTTP code is 0,
     * and callers read it only after checking code.
     */
    private class ApiResponse extends HttpResponse {

        public ArrayList<XmlEntry> entries;

        public ApiResponse(int errorCode, Object... args) {
            super(errorCode, args);
        }

        public ApiResponse(HttpResponse response) {
            super(response);

            if (response.code == 0) {
                entries = XmlParser.parse(response.toString());
                // Unparsable XML turns a transport success into error -6.
                if (entries == null) {
                    super.setError(-6);
                }
            }
        }
    }
}
