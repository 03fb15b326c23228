/*
 * Drives a camera over HTTP by sending Config.cgi get, set, dir and del requests to host and
 * reading the FNCgiErrorCode entry of each parsed reply. connect clears the cancel flag, starts a
 * UDP notification listener and runs loadCameraInfo. loadCameraInfo reads all properties once to
 * build translation tables, then reads them again as setting keys with display values. getSetting
 * and setSettingValue use those tables to map keys and display values to CGI names and camera
 * tokens, so they depend on a successful connect. closeSession sets cancelled and clears the
 * tables. Results are maps whose "errorCode" is 0 on success.
 */
package com.zenlavik.camera;

import android.content.Context;
import android.net.Uri;

import com.zenlavik.camera.CameraBase;
import com.zenlavik.camera.MainThreadUtil;
import com.zenlavik.net.DownloadCallbacks;
import com.zenlavik.net.DownloadResult;
import com.zenlavik.net.FileDownloader;
import com.zenlavik.net.HttpClient;
import com.zenlavik.net.HttpResponse;
import com.zenlavik.net.MediaTask;
import com.zenlavik.event.AitEventListener;
import com.zenlavik.event.DownloadErrorCode;
import com.zenlavik.util.BlockingTimer;
import com.zenlavik.util.XmlEntry;
import com.zenlavik.util.CgiParser;
import com.zenlavik.util.Logger;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AitCameraControl extends CameraBase implements FileDownloader.DownloadEventListener {
  /**
   * Host part of every request, stream and download URL. Only connect sets it and resetState
   * leaves it, so URLs built after closeSession still use the last host.
   */
  private String host;
  /**
   * Set by closeSession and cleared by connect. While it is set, sendRequest answers -26 without a
   * request and the heartbeat loop stops at its next check.
   */
  private boolean cancelled = false;
  /**
   * True only after loadCameraInfo succeeds inside connect. sendNotification drops events while it
   * is false, and setSettingValue only waits for event 59 while it is true.
   */
  private boolean connected;
  /**
   * Set only while setSettingValue waits for the listener to answer event 59. onCameraEvent releases it.
   */
  private BlockingTimer pendingWait;
  private Thread heartbeatThread;
  /**
   * One of "video", "photo", "playback", or null. setSettingValue treats null as possibly video
   * when deciding on the recording check, and as possibly playback when deciding on the playback
   * exit.
   */
  private String currentMode;
  /**
   * Whether the first info read returned a Camera.Menu.SD1 entry. The value itself is ignored;
   * only its presence picks the SD1 or SD0 property for a format request.
   */
  private boolean sdCardPresent = false;
  private CameraCallback callback;
  private HttpClient httpClient;
  /**
   * Files and thumbnails go through separate downloaders, so cancelThumbDownload and downloadHttp
   * can cancel one kind without touching the other. Both report back through onDownloadFinished.
   */
  private FileDownloader fileDownloader;
  private FileDownloader thumbDownloader;
  /**
   * Maps a setting key to its CGI property name, for example "ev" to "Camera.Menu.EV". Properties
   * without a short key map to themselves. fetchSettings(false) keeps only names that are present
   * here.
   */
  private HashMap<String, String> nameMap;
  /**
   * Keyed by "type,displayValue" and holding the camera token, for example "ev,+1.0" to "EVP100".
   * setSettingValue uses it to turn a shown option back into what the camera accepts.
   */
  private HashMap<String, String> valueMap;
  /**
   * Maps a setting key to its display options, each followed by ";". For example, the default
   * video_motion_det list is "off;low;medium;high;". getSettingInfo answers -2 for a key that has
   * no entry here.
   */
  private HashMap<String, String> optionsMap;
  /**
   * Holds "settable", "readonly" or "setonly" per key. setonly keys read back as an empty string,
   * and readonly keys are refused by setSettingValue.
   */
  private HashMap<String, String> permissionMap;
  /**
   * Length ranges such as "1-32". For "wifi" the two ranges are joined by "|" to match the
   * "ssid|password" value layout; limitCharMap below uses the same layout.
   */
  private HashMap<String, String> limitLengthMap;
  private HashMap<String, String> limitCharMap;
  /**
   * Mode name ("video", "photo", "playback") mapped to whether it can be switched to. A key with
   * the value false still passes the containsKey check in setSettingValue.
   */
  private HashMap<String, Boolean> availableModes;
  /**
   * Value of Camera.Preview.RTSP.av from the info read. getLiveViewUrls turns 1 to 4 into RTSP
   * paths and anything else into the MJPEG URL.
   */
  private int streamType;
  /**
   * Text of the last forwarded UDP notification. A datagram equal to it is dropped, so a repeated
   * broadcast is reported once.
   */
  private String lastNotification;
  /**
   * The running listener thread. The thread keeps looping only while this field still holds it, so
   * setting the field to null or to a newer thread ends the old one.
   */
  private Thread notifyThread;
  /**
   * Socket of the newest listener, kept so that stopListener can close it from another thread.
   */
  private DatagramSocket notifySocket;
  /**
   * Receives notifications, mode-switch wait requests and download results. It is cleared on a new
   * thread after a wifi_reconnect.
   */
  private AitEventListener listener;

  /**
   * Only creates the HTTP client, the two downloaders and the empty tables. host stays null and
   * nothing is read from the camera until connect.
   */
  protected AitCameraControl(Context context, CameraCallback cameraCallback) {
    this.callback = cameraCallback;
    this.httpClient = new HttpClient();
    this.fileDownloader = new FileDownloader(context, this);
    this.thumbDownloader = new FileDownloader(context, this);

    this.nameMap = new HashMap<>();
    this.valueMap = new HashMap<>();
    this.optionsMap = new HashMap<>();
    this.permissionMap = new HashMap<>();
    this.limitLengthMap = new HashMap<>();
    this.limitCharMap = new HashMap<>();
    this.availableModes = new HashMap<>();
  }

  /**
   * Translates one camera value for a setting type. param may be the list index or the camera
   * token, compared without case. options true returns the camera token and false returns the
   * display text: for type "ev", "9" or "evp100" gives "EVP100" or "+1.0". Unknown types and
   * values come back unchanged, and "status" ignores options.
   */
  private String toDisplayValue(String type, String param, boolean options) {
    if (type.equals("wb")) {
      if (param.equals("0") || param.equalsIgnoreCase("auto")) {
        return options ? "Auto" : "auto";
      } else if (param.equals("1") || param.equalsIgnoreCase("daylight")) {
        return options ? "Daylight" : "daylight";
      } else if (param.equals("2") || param.equalsIgnoreCase("cloudy")) {
        return options ? "Cloudy" : "cloudy";
      } else if (param.equals("3") || param.equalsIgnoreCase("fluorescent1")) {
        return options ? "Fluorescent1" : "fluorescent(white)";
      } else if (param.equals("4") || param.equalsIgnoreCase("fluorescent2")) {
        return options ? "Fluorescent2" : "fluorescent(natural)";
      } else if (param.equals("5") || param.equalsIgnoreCase("fluorescent3")) {
        return options ? "Fluorescent3" : "fluorescent(daylight)";
      } else if (param.equals("6") || param.equalsIgnoreCase("incandescent")) {
        return options ? "Incandescent" : "incandescent";
      }
    } else if (type.equals("ev")) {
      // Only indexes 0 to 12 are numbered. "evn300" and "evp300" match by token alone, so the
      // default range in loadCameraInfo never lists -3.0 or +3.0.
      if (param.equals("0") || param.equalsIgnoreCase("evn200")) {
        return options ? "EVN200" : "-2.0";
      } else if (param.equals("1") || param.equalsIgnoreCase("evn167")) {
        return options ? "EVN167" : "-1.67";
      } else if (param.equals("2") || param.equalsIgnoreCase("evn133")) {
        return options ? "EVN133" : "-1.33";
      } else if (param.equals("3") || param.equalsIgnoreCase("evn100")) {
        return options ? "EVN100" : "-1.0";
      } else if (param.equals("4") || param.equalsIgnoreCase("evn067")) {
        return options ? "EVN067" : "-0.67";
      } else if (param.equals("5") || param.equalsIgnoreCase("evn033")) {
        return options ? "EVN033" : "-0.33";
      } else if (param.equals("6") || param.equalsIgnoreCase("ev0")) {
        return options ? "EV0" : "0.0";
      } else if (param.equals("7") || param.equalsIgnoreCase("evp033")) {
        return options ? "EVP033" : "+0.33";
      } else if (param.equals("8") || param.equalsIgnoreCase("evp067")) {
        return options ? "EVP067" : "+0.67";
      } else if (param.equals("9") || param.equalsIgnoreCase("evp100")) {
        return options ? "EVP100" : "+1.0";
      } else if (param.equals("10") || param.equalsIgnoreCase("evp133")) {
        return options ? "EVP133" : "+1.33";
      } else if (param.equals("11") || param.equalsIgnoreCase("evp167")) {
        return options ? "EVP167" : "+1.67";
      } else if (param.equals("12") || param.equalsIgnoreCase("evp200")) {
        return options ? "EVP200" : "+2.0";
      } else if (param.equalsIgnoreCase("evn300")) {
        return options ? "EVN300" : "-3.0";
      } else if (param.equalsIgnoreCase("evp300")) {
        return options ? "EVP300" : "+3.0";
      }
    } else if (type.equals("light_frequency")) {
      if (param.equals("0") || param.equalsIgnoreCase("50hz")) {
        return options ? "50Hz" : "50Hz";
      } else if (param.equals("1") || param.equalsIgnoreCase("60hz")) {
        return options ? "60Hz" : "60Hz";
      }
    } else if (type.equals("photo_resolution")) {
      if (param.equals("0") || param.equalsIgnoreCase("14M")) {
        return options ? "14M" : "4254x3264 14M";
      } else if (param.equals("1") || param.equalsIgnoreCase("12M")) {
        return options ? "12M" : "4032x3024 12M";
      } else if (param.equals("2") || param.equalsIgnoreCase("8M")) {
        return options ? "8M" : "3264x2448 8M";
      } else if (param.equals("3") || param.equalsIgnoreCase("5M")) {
        return options ? "5M" : "2592x1944 5M";
      } else if (param.equals("4") || param.equalsIgnoreCase("3M")) {
        return options ? "3M" : "2048x1536 3M";
      } else if (param.equals("5") || param.equalsIgnoreCase("2M")) {
        return options ? "2M" : "1920x1080 2M";
      } else if (param.equals("6") || param.equalsIgnoreCase("1.2M")) {
        return options ? "1.2M" : "1280x960 1.2M";
      } else if (param.equals("7") || param.equalsIgnoreCase("VGA")) {
        return options ? "VGA" : "640x480 VGA";
      }
    } else if (type.equals("video_motion_det")) {
      if (param.equals("0") || param.equalsIgnoreCase("off")) {
        return options ? "Off" : "off";
      } else if (param.equals("1") || param.equalsIgnoreCase("low")) {
        return options ? "Low" : "low";
      } else if (param.equals("2") || param.equalsIgnoreCase("middle")) {
        return options ? "Middle" : "medium";
      } else if (param.equals("3") || param.equalsIgnoreCase("high")) {
        return options ? "High" : "high";
      }
    } else if (type.equals("video_resolution")) {
      // "VGA" is also a photo_resolution token, so the same text gives "640x480 VGA" or "640x480
      // 30P" depending on type.
      if (param.equals("0") || param.equalsIgnoreCase("1080P30")) {
        return options ? "1080P30" : "1920x1080 30P";
      } else if (param.equals("1") || param.equalsIgnoreCase("720P30")) {
        return options ? "720P30" : "1280x720 30P";
      } else if (param.equals("2") || param.equalsIgnoreCase("720P60")) {
        return options ? "720P60" : "1280x720 60P";
      } else if (param.equals("3") || param.equalsIgnoreCase("VGA")) {
        return options ? "VGA" : "640x480 30P";
      }
    } else if (type.equals("video_audio")) {
      // The camera reports the mute state, so "mute on" means audio off
      if (param.equals("0") || param.equalsIgnoreCase("on")) {
        return options ? "ON" : "off";
      } else if (param.equals("1") || param.equalsIgnoreCase("off")) {
        return options ? "OFF" : "on";
      }
    } else if (type.equals("status")) {
      // Both options values give the same text, "idle" or "record", which startRecording,
      // stopRecording and the mode switch compare against.
      if (param.equals("0") || param.equalsIgnoreCase("standby")) {
        return "idle";
      } else if (param.equals("1") || param.equalsIgnoreCase("recording")) {
        return "record";
      }
    } else if (type.equals("pip_style")) {
      // The tokens sent to the camera are "front" and "rear", while the display values are "1T1F"
      // and "2T2F".
      if (param.equals("0") || param.equalsIgnoreCase("front")) {
        return options ? "front" : "1T1F";
      } else if (param.equals("1") || param.equalsIgnoreCase("rear")) {
        return options ? "rear" : "2T2F";
      }
    } else if (type.equals("parking_monitor")) {
      if (param.equals("0") || param.equalsIgnoreCase("on")) {
        return options ? "ON" : "on";
      } else if (param.equals("1") || param.equalsIgnoreCase("off")) {
        return options ? "OFF" : "off";
      }
    } else if (type.equals("video_cyclic")) {
      // Indexes 1 to 3 map to fixed minutes. Any other value, such as "10MIN", is kept as the
      // token, and its display form strips "min" and spaces and appends " min", giving "10 min". A
      // value without "min" is returned as is.
      if (param.equals("0") || param.equalsIgnoreCase("OFF")) {
        return options ? "OFF" : "off";
      } else if (param.equals("1")) {
        return options ? "2MIN" : "2 min";
      } else if (param.equals("2")) {
        return options ? "3MIN" : "3 min";
      } else if (param.equals("3")) {
        return options ? "5MIN" : "5 min";
      } else {
        if(options) {
          return param;
        } else {
          if(param.toLowerCase().contains("min")) {
            return param.toLowerCase().replace("min", "").replace(" ", "") + " min";
          } else {
            return param;
          }
        }
      }
    }
    return param;
  }

  /**
   * Collects entries whose names start with one of allowedTypes, testing the prefixes in order and
   * stopping at the first match. With forInfo, the raw CGI name and any non-empty value are kept.
   * Otherwise the name goes through toSettingKey and is kept, with its display value, only if
   * nameMap knows it. A nonzero FNCgiErrorCode returns that code at once, and a reply without any
   * FNCgiErrorCode gives -2.
   */
  private HashMap<String, Object> parseResponse(ArrayList<XmlEntry> entries, boolean forInfo, String... allowedTypes) {
    HashMap<String, Object> map = resultMap(0);
    boolean responseRecvd = false;
    for (XmlEntry entry : entries) {
      if (entry.name.equals("FNCgiErrorCode")) {
        responseRecvd = true;
        int errorCode = toErrorCode(entry.value);
        if (errorCode != 0) {
          return resultMap(errorCode);
        }
      } else {
        String name = entry.name;
        String param = entry.value;
        for (String type : allowedTypes) {
          if (name.startsWith(type)) {
            if (forInfo) {
              if (!param.equals("")) {
                map.put(name, param);
              }
            } else {
              String fullName = toSettingKey(name);
              if (nameMap.containsKey(fullName)) {
                map.put(fullName, toDisplayValue(fullName, param));
              }
            }
            break;
          }
        }
      }
    }
    if (!responseRecvd) {
      map = resultMap(-2);
    }
    return map;
  }

  /**
   * Reads up to four property groups in turn, each as one "get" with a wildcard: device info (only
   * when fetchDeviceInfo is true), preview, menu and access point. fetchDeviceInfo also selects
   * raw CGI names, so the true pass feeds loadCameraInfo's tables and the false pass yields
   * setting keys. Any failed request or CGI error returns that error and drops what was already
   * read.
   */
  private HashMap<String, Object> fetchSettings(boolean fetchDeviceInfo, int timeout) {
    HashMap<String, Object> map = resultMap(0);
    HashMap<String, Object> current;

    if (fetchDeviceInfo) {
      CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Vendor.DeviceInfo.*"), timeout);
      if (resp.code != 0) {
        return resp.errorMap();
      }
      // A CGI error in the device info group only leaves its entries out; reading continues with
      // the preview group.
      current = parseResponse(resp.entries, true, "Vendor.DeviceInfo.");
      if (current.get("errorCode").equals(0)) {
        map.putAll(current);
      }
    }

    CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Preview.*"), timeout);
    if (resp.code != 0) {
      return resp.errorMap();
    }
    // Keeps only the MJPEG status values (record, mute, recordtime and the like), the RTSP stream
    // type and the source camera id from the preview group.
    current = parseResponse(resp.entries, fetchDeviceInfo, "Camera.Preview.MJPEG.status.", "Camera.Preview.RTSP.av", "Camera.Preview.Source.1.Camid");
    if (current.get("errorCode").equals(0)) {
      map.putAll(current);
    } else {
      return current;
    }

    resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Menu.*"), timeout);
    if (resp.code != 0) {
      return resp.errorMap();
    }
    current = parseResponse(resp.entries, fetchDeviceInfo, "Camera.Menu.");
    if (current.get("errorCode").equals(0)) {
      map.putAll(current);
    } else {
      return current;
    }

    resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Net.WIFI_AP.*"), timeout);
    if (resp.code != 0) {
      return resp.errorMap();
    }
    current = parseResponse(resp.entries, fetchDeviceInfo, "Net.WIFI_AP.SSID", "Net.WIFI_AP.CryptoKey");
    if (current.get("errorCode").equals(0)) {
      map.putAll(current);
    } else {
      return current;
    }

    // The combined "wifi" value is "ssid|password", for example "Cam|12345678". It is added only
    // when both halves were read, looked up under raw names in the info pass and under setting
    // keys otherwise.
    Object ssid = map.get(fetchDeviceInfo ? "Net.WIFI_AP.SSID" : "wifi_ssid");
    Object password = map.get(fetchDeviceInfo ? "Net.WIFI_AP.CryptoKey" : "wifi_password");
    if (ssid != null && password != null) {
      map.put("wifi", ssid + "|" + password);
    }

    // These empty placeholders make camera_clock and format appear in settinginfos, and
    // updateModeFlags adds the "mode" entry.
    if (!fetchDeviceInfo) {
      map.put("camera_clock", "");
      map.put("format", "");
      updateModeFlags(map);
    }
    return map;
  }

  /**
   * Forgets all per-camera tables and the state derived from them, so each connect rebuilds them
   * from scratch. host, connected, cancelled and listener are left to connect and closeSession.
   */
  private void resetState() {
    nameMap.clear();
    valueMap.clear();
    optionsMap.clear();
    permissionMap.clear();
    limitLengthMap.clear();
    limitCharMap.clear();
    availableModes.clear();
    // 0 makes getLiveViewUrls fall back to the MJPEG URL until a connect reads the real type.
    streamType = 0;
    currentMode = null;
    sdCardPresent = false;
  }

  /**
   * Wraps xml, if given, as "param" in a fresh map and passes it to the listener with the event
   * number. The listener thread sends event 0, the heartbeat sends 45 and 46, and setSettingValue
   * sends 59.
   */
  private void sendNotification(int event, String xml) {
    HashMap<String, Object> map = new HashMap<>();
    if (xml != null) {
      map.put("param", xml);
    }
    if (connected && listener != null) {
      listener.onEvent(event, map);
    }
  }

  /**
   * Adds "mode" to a settings map only when at least one mode is stored as true.
   * Camera.Menu.Playback reading "running" wins first. Otherwise Camera.Menu.UIMode decides:
   * "playback", "camera" as photo, or "video". With nothing known yet the mode defaults to video;
   * otherwise currentMode is kept. The option list is also stored and mode is marked settable.
   */
  private void updateModeFlags(HashMap<String, Object> map) {
    boolean modeAvail = false;
    for (boolean v : availableModes.values()) {
      if (v) {
        modeAvail = true;
        break;
      }
    }

    if (modeAvail) {
      Object playback = map.get("Camera.Menu.Playback");
      if (playback != null && playback.toString().equalsIgnoreCase("running")) {
        currentMode = "playback";
        map.put("mode", "playback");
      } else {
        Object uimode = map.get("Camera.Menu.UIMode");
        if (uimode != null && uimode.toString().equalsIgnoreCase("playback")) {
          currentMode = "playback";
          map.put("mode", "playback");
        } else if (uimode != null && uimode.toString().equalsIgnoreCase("camera")) {
          currentMode = "photo";
          map.put("mode", "photo");
        } else if ((uimode != null && uimode.toString().equalsIgnoreCase("video")) || (currentMode == null)) {
          currentMode = "video";
          map.put("mode", "video");
        } else {
          map.put("mode", currentMode);
        }
      }

      String options = "";
      // Every key is listed, including modes stored as false, in HashMap iteration order; with all
      // three keys this gives three names, each followed by ";".
      for (String mode : availableModes.keySet()) {
        options += mode + ";";
      }
      optionsMap.put("mode", options);
      permissionMap.put("mode", "settable");
    }
  }

  /**
   * Inserts ".List" before the last segment to name the property that holds a setting's allowed
   * values, so "Camera.Menu.EV" becomes "Camera.Menu.List.EV". A name with no dot, or a dot only
   * at index 0, is returned unchanged.
   */
  private String toListKey(String fullName) {
    String optionName;
    int index = fullName.lastIndexOf(".");
    if (index > 0) {
      optionName = fullName.substring(0, index) + ".List" + fullName.substring(index);
    } else {
      optionName = fullName;
    }
    return optionName;
  }

  /**
   * Turns a display value back into the camera token through valueMap: ("ev", "+1.0") gives
   * "EVP100". An unknown pair is sent as given, which lets free text such as an SSID pass through.
   */
  private String lookupValue(String type, String str) {
    String value = valueMap.get(type + "," + str);
    if (value != null) {
      return value;
    } else {
      return str;
    }
  }

  /**
   * Makes a running heartbeat loop stop at its next check, because the loop continues only while
   * the field holds its own thread. The thread is not interrupted, so it may still finish its
   * 15-second sleep first.
   */
  private synchronized void clearHeartbeat() {
    heartbeatThread = null;
  }

  /**
   * Maps the camera's error string to the codes used here: null gives -6, "0" gives 0 and "701"
   * gives -5. Text that is not a number, and any other number, give -1, while "709" and "722" keep
   * the starting -30.
   */
  private int parseErrorCode(String type, String str) {
    int errorCode = -30;
    if (str == null) {
      errorCode = -6;
    } else {
      try {
        switch (Integer.parseInt(str)) {
          case 0:
            errorCode = 0;
            break;
          case 701:
            errorCode = -5;
            break;
          case 709:
            if (type != null && type.equals("format")) {
              errorCode = -30;
            }
            break;
          case 722:
            break;
          default:
            errorCode = -1;
            break;
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
        errorCode = -1;
      }
    }

    return errorCode;
  }

  /**
   * Returns the CGI property for a setting key, or the key itself when nameMap has none. This lets
   * raw names such as "Camera.Menu.Playback" be passed straight to getSetting.
   */
  private String getFullName(String type) {
    String name = nameMap.get(type);
    if (name != null) {
      return name;
    } else {
      return type;
    }
  }

  // Listens for UDP broadcast notifications sent by the camera
  private synchronized void startListener() {
    // The null check keeps a second thread from starting while one is running. lastNotification is
    // reset so the first datagram seen by a new listener is always forwarded.
    if (notifyThread == null) {
      lastNotification = null;
      notifyThread = new Thread(new Runnable() {
        @Override
        public void run() {
          DatagramSocket s = null;
          try {
            // Binds to every interface so broadcast notifications are received. A thread that
            // stopListener has already replaced does not bind at all.
            synchronized (AitCameraControl.this) {
              if (notifyThread != Thread.currentThread()) {
                return;
              }
              s = notifySocket = new DatagramSocket(49142, InetAddress.getByName("0.0.0.0"));
            }
            s.setBroadcast(true);
            // stopListener closes the socket, which ends receive at once; the receive timeout is
            // kept as a second way out.
            s.setSoTimeout(500);
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (notifyThread == Thread.currentThread()) {
              packet.setLength(buffer.length);
              try {
                s.receive(packet);
                String str = new String(packet.getData(), packet.getOffset(), packet.getLength());
                // Text that differs from the previous notification is forwarded as event 0, with
                // the raw text as "param".
                if (lastNotification == null || !lastNotification.equals(str)) {
                  Logger.debug("FNAitControl", "notification: " + str);
                  lastNotification = str;
                  sendNotification(0, str);
                }
              } catch (SocketTimeoutException e) {
              }
            }
          } catch (IOException e) {
            // A socket that stopListener closed is no error.
            if (notifyThread == Thread.currentThread()) {
              e.printStackTrace();
            }
          } finally {
            if (s != null) {
              s.close();
            }
          }
          // Also clears the field after a bind or receive error, so a later startListener can
          // start a new thread, but only while the field still holds this thread.
          synchronized (AitCameraControl.this) {
            if (notifyThread == Thread.currentThread()) {
              notifyThread = null;
            }
          }
        }
      });
      notifyThread.start();
    }
  }

  /**
   * Reads a CGI error code without a setting type, for requests that are not setting writes.
   */
  private int toErrorCode(String errorCodeStr) {
    return parseErrorCode(null, errorCodeStr);
  }

  /**
   * The field is nulled before the socket is closed, so the loop and its error handler treat the
   * closing as a requested stop and print nothing.
   */
  private synchronized void stopListener() {
    notifyThread = null;
    // Frees port 49142 at once, so the next startListener can bind it.
    if (notifySocket != null) {
      notifySocket.close();
    }
  }

  /**
   * A timeout of -1 means 10000 ms. cancelled is checked again after the call, so a response that
   * arrives after closeSession is reported as -26 instead of being parsed.
   */
  private CgiResponse sendRequest(String url, int timeout) {
    if (cancelled) {
      return new CgiResponse(-26);
    }
    HttpResponse resp = httpClient.fetch(new HttpResponse(url), timeout == -1 ? 10000 : timeout);
    if (cancelled) {
      return new CgiResponse(-26);
    }
    return new CgiResponse(resp);
  }

  /**
   * Builds the connect result: fixed platform fields, device info fields, firmware and serial
   * entries, and a "settinginfos" list with one map per setting. Every table is rebuilt from the
   * raw read first, because the second fetchSettings pass and the final list both depend on
   * nameMap, optionsMap and permissionMap. Any error from either read, or from a needed mode
   * switch, is returned as is.
   */
  private HashMap<String, Object> loadCameraInfo(int timeout) {
    resetState();
    HashMap<String, Object> map = resultMap(0);
    map.put("platform", "ait");
    map.put("chip", "AIT");
    map.put("api_ver", "1.0.0");
    map.put("model", "AIT");
    map.put("brand", "AIT");
    map.put("root_path", "/DCIM/");
    map.put("sdk_ver", "v1.0.106.0001010");

    HashMap<String, Object> current = fetchSettings(true, timeout);
    if (current.get("errorCode").equals(0)) {
      current.remove("errorCode");
      // Record time is removed so that it gets no table entries; getRecordTime reads it
      // separately.
      current.remove("Camera.Preview.MJPEG.status.recordtime");
      Object fwVer = current.get("Camera.Menu.FWversion");
      if (fwVer != null) {
        map.put("fw_ver", fwVer);
        current.remove("Camera.Menu.FWversion");
      }
      // A value with exactly one "_", such as "A_B", becomes "sn" with the fixed prefix. Any other
      // value stays in the map and is handled below like an ordinary property.
      Object serialNo = current.get("Camera.Menu.IsStreaming");
      if (serialNo != null && serialNo.toString().split("_").length == 2) {
        map.put("sn", "BLMD2EB" + serialNo);
        current.remove("Camera.Menu.IsStreaming");
      }

      Object streaming = current.get("Camera.Preview.RTSP.av");
      if (streaming != null) {
        streamType = Integer.parseInt(streaming.toString());
        current.remove("Camera.Preview.RTSP.av");
      }
      sdCardPresent = (current.get("Camera.Menu.SD1") != null);

      String fullName = "camera_clock";
      // An empty nameMap entry makes these keys pass the nameMap check in parseResponse. setSettingValue
      // and getSetting handle them by type, not by CGI name.
      nameMap.put(fullName, "");
      optionsMap.put(fullName, "yyyy-MM-dd HH:mm:ss");
      permissionMap.put(fullName, "setonly");

      fullName = "format";
      nameMap.put(fullName, "");
      optionsMap.put(fullName, "");
      permissionMap.put(fullName, "setonly");

      // Each raw name is turned into a setting key, and nameMap records the key's CGI name. For
      // the enumerated types, the allowed values come from the matching list property when the
      // camera sends one, else from built-in indexes. Each option adds a "type,display" to token
      // pair to valueMap and its display text to optionsMap. The list properties are themselves
      // entries here and fall through to the generic branch.
      for (Map.Entry<String, Object> entry : current.entrySet()) {
        String optionName;
        String cgiName = entry.getKey();
        String value = entry.getValue().toString();
        fullName = toSettingKey(cgiName);
        optionName = "";

        nameMap.put(fullName, cgiName);
        if (fullName.equals("wb")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            // Without a list, indexes 0 to 6 are expanded; index 3, for example, maps
            // "wb,fluorescent(white)" to "Fluorescent1".
            for (int i = 0; i <= 6; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("ev")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            // The 13 default indexes list "-2.0" through "+2.0" and map each back to its EVN, EV0
            // or EVP token.
            for (int i = 0; i <= 12; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("light_frequency")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 1; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("photo_resolution")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 7; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("video_motion_det")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 3; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("video_resolution")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 3; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("video_audio")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 1; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("status")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 1; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          // Recording status can be read but not written through setSettingValue, which rejects it with
          // -2.
          permissionMap.put(fullName, "readonly");
        } else if (fullName.equals("wifi_ssid")) {
          optionsMap.put(fullName, "");
          permissionMap.put(fullName, "settable");
          limitLengthMap.put(fullName, "1-32");
          limitCharMap.put(fullName, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_- ");
        } else if (fullName.equals("wifi_password")) {
          optionsMap.put(fullName, "");
          permissionMap.put(fullName, "settable");
          limitLengthMap.put(fullName, "8-32");
          limitCharMap.put(fullName, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } else if (fullName.equals("wifi")) {
          // "wifi" reaches this loop only because fetchSettings added the combined entry to the
          // info read.
          optionsMap.put(fullName, "ssid|password");
          permissionMap.put(fullName, "settable");
          limitLengthMap.put(fullName, "1-32|8-32");
          limitCharMap.put(fullName, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_- |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        } else if (cgiName.startsWith("Vendor.DeviceInfo.")) {
          fullName = cgiName.replace("Vendor.DeviceInfo.", "");
          if (!fullName.equals("platform") && !fullName.equals("sdk_ver")) {
            map.put(fullName, value);
          }
        } else if (fullName.equals("pip_style")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 1; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("parking_monitor")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 1; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else if (fullName.equals("video_cyclic")) {
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          } else {
            for (int i = 0; i <= 3; i++) {
              String token = toDisplayValue(fullName, String.valueOf(i), true);
              String option = toDisplayValue(fullName, String.valueOf(i), false);
              valueMap.put(fullName + "," + option, token);
              optionName += option + ";";
            }
          }
          optionsMap.put(fullName, optionName);
          permissionMap.put(fullName, "settable");
        } else {
          // The UIMode list decides which of video and photo can be chosen, with "camera" stored
          // as photo. Without a list both are stored as false. playback is set to false only if no
          // Playback entry came earlier, because HashMap iteration order is not fixed.
          if (cgiName.equals("Camera.Menu.UIMode")) {
            Object list = current.get(toListKey(cgiName));
            if (list != null) {
              String[] options = list.toString().split(",");
              for (String option : options) {
                if (option.equalsIgnoreCase("video")) {
                  availableModes.put("video", true);
                } else if (option.equalsIgnoreCase("camera")) {
                  availableModes.put("photo", true);
                }
              }
            } else {
              availableModes.put("video", false);
              availableModes.put("photo", false);
              if (!availableModes.containsKey("playback")) {
                availableModes.put("playback", false);
              }
            }
          } else if (cgiName.equals("Camera.Menu.Playback")) {
            availableModes.put("playback", true);
          }
          // Other properties get options only when a list property exists, but optionsMap always
          // gets an entry, possibly empty, so getSettingInfo treats them as known. No permission
          // is set for them.
          Object list = current.get(toListKey(cgiName));
          if (list != null) {
            String[] options = list.toString().split(",");
            for (String option : options) {
              if (!option.equals("")) {
                String token = toDisplayValue(fullName, option, true);
                option = toDisplayValue(fullName, option, false);
                valueMap.put(fullName + "," + option, token);
                optionName += option + ";";
              }
            }
          }
          optionsMap.put(fullName, optionName);
        }
      }

      // If the camera is in playback at connect, it is switched to video first. This needs
      // availableModes to hold "video", or it returns -5 and connect fails. connected is still
      // false here, so setSettingValue skips its wait for event 59.
      Object mode = current.get("Camera.Menu.Playback");
      if (mode != null && mode.toString().equalsIgnoreCase("running")) {
        current = setSetting("mode", "video", timeout);
        if (!current.get("errorCode").equals(0)) {
          return current;
        }
      }

      // The second read returns settings under their keys with display values, which is the form
      // the caller sees.
      current = fetchSettings(false, timeout);
      if (current.get("errorCode").equals(0)) {
        current.remove("errorCode");
        ArrayList<HashMap<String, Object>> settings = new ArrayList<>();

        // A key without an options entry gets a null "options". Permission and the limits are
        // added only when present.
        for (String key : current.keySet()) {
          HashMap<String, Object> item = new HashMap<>();
          item.put("type", key);
          item.put("param", current.get(key));
          item.put("options", optionsMap.get(key));
          String value = permissionMap.get(key);
          if (value != null) {
            item.put("permission", value);
          }
          value = limitLengthMap.get(key);
          if (value != null) {
            item.put("limit_length", value);
          }
          value = limitCharMap.get(key);
          if (value != null) {
            item.put("limit_character", value);
          }
          settings.add(item);
        }

        map.put("settinginfos", settings);
      } else {
        return current;
      }
    } else {
      return current;
    }

    return map;
  }

  /**
   * Started after a switch into playback. After 15 s, and then every 15 s, it reads the mode.
   * While the mode is not video or photo, it sends a Playback heartbeat set, whose reply is
   * ignored. Once the mode reads video or photo, it reports event 46 or 45 and stops; a read error
   * also stops it. Starting a new heartbeat replaces the field, which ends the old loop.
   */
  private synchronized void startHeartbeat(final int timeout) {
    heartbeatThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(15000L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // The loop ends when the thread is replaced by a newer heartbeat, when clearHeartbeat
        // runs, or on closeSession.
        while (!cancelled && heartbeatThread != null && heartbeatThread.equals(Thread.currentThread())) {
          HashMap<String, Object> map = getSetting("mode", timeout);
          if (map.get("errorCode").equals(0)) {
            Object mode = map.get("param");
            if (mode.equals("video")) {
              sendNotification(46, null);
              break;
            } else if (mode.equals("photo")) {
              sendNotification(45, null);
              break;
            }
          } else {
            break;
          }

          sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "heartbeat"), timeout);
          try {
            Thread.sleep(15000L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    });
    heartbeatThread.start();
  }

  @Override
  protected String toSettingKey(String name) {
    if (name.equals("Camera.Menu.AWB")) {
      name = "wb";
    } else if (name.equals("Camera.Menu.EV")) {
      name = "ev";
    } else if (name.equals("Camera.Menu.Flicker")) {
      name = "light_frequency";
    } else if (name.equals("Camera.Menu.ImageRes")) {
      name = "photo_resolution";
    } else if (name.equals("Camera.Menu.MTD")) {
      name = "video_motion_det";
    } else if (name.equals("Camera.Menu.VideoRes")) {
      name = "video_resolution";
    } else if (name.equals("Camera.Preview.MJPEG.status.mute")) {
      name = "video_audio";
    } else if (name.equals("Camera.Preview.MJPEG.status.record")) {
      name = "status";
    } else if (name.equals("Net.WIFI_AP.CryptoKey")) {
      name = "wifi_password";
    } else if (name.equals("Net.WIFI_AP.SSID")) {
      name = "wifi_ssid";
    }
    else if(name.equals("Camera.Preview.Source.1.Camid")) {
      name = "pip_style";
    }
    else if(name.equals("Camera.Menu.PMP")) {
      name = "parking_monitor";
    }
    else if(name.equals("Camera.Menu.VideoClipTime")) {
      name = "video_cyclic";
    }
    return name;
  }

  @Override
  protected String toDisplayValue(String type, String str) {
    return toDisplayValue(type, str, false);
  }

  @Override
  public HashMap<String, Object> closeSession(int timeout) {
    fileDownloader.cancel(null, null, null, false, true);
    thumbDownloader.cancel(null, null, null, false, true);
    cancelled = true;
    httpClient.cancel();
    stopListener();
    resetState();
    return resultMap(0);
  }

  /**
   * param is a path, or "action|path" where action replaces the default "dir". Files are fetched
   * 16 at a time, starting at index fileIndex.
   */
  @Override
  public HashMap<String, Object> listFiles(String param, int timeout) {
    if (param == null) {
      return resultMap(-5);
    }

    ArrayList<String> files = new ArrayList<>();
    ArrayList<HashMap<String, String>> infos = new ArrayList<>();
    String size;
    String path = param;
    String type = "dir";

    if (param.contains("|")) {
      String[] s = param.split("\\|");
      if (s.length == 2) {
        type = s[0];
        path = s[1];
      }
    }

    if(path.startsWith("/")){
      path = path.substring(1, path.length());
    }

    int fileIndex = 0;
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    do {
      CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&format=%s&count=%d&from=%d", host, type, path, "all", 16, fileIndex), timeout);
      if (resp.code != 0) {
        return resp.errorMap();
      }

      size = null;
      String filename = null;
      String name = null;
      String format = null;
      String permission = null;
      String resolution = null;
      String fps = null;
      String duration = null;
      int counter = 0;
      for (XmlEntry entry : resp.entries) {
        String item = entry.name.toLowerCase();
        if (entry.name.equals("FNCgiErrorCode")) {
          int errorCode = toErrorCode(entry.value);
          if (errorCode != 0) {
            return resultMap(errorCode);
          }
        } else if (item.endsWith(".file.name")) {
          name = entry.value;
          String[] s = name.split("/");
          // filename is the last "/" segment of the path, while "path" keeps the full name.
          filename = s[s.length - 1];
        } else if (item.endsWith(".file.format")) {
          format = entry.value;
          resolution = entry.attributes.get("size");
          fps = entry.attributes.get("fps");
          duration = entry.attributes.get("time");
        } else if (item.endsWith(".file.size")) {
          size = entry.value;
        } else if (item.endsWith(".file.time")) {
          String date = entry.value;

          // A path already listed is skipped without advancing fileIndex or counter, so a page that
          // repeats a path ends the paging loop.
          if (name != null && files.contains(name)) {
            continue;
          }

          // Fields are collected from name, format, size and attr entries, and a ".file.time"
          // entry closes one file. Only files with all four present are listed.
          if (name != null && filename != null && format != null && size != null && permission != null) {
            files.add(name);
            HashMap<String, String> info = new HashMap<>();
            info.put("name", filename);
            info.put("path", name);
            info.put("date", date);
            info.put("size", size);
            if (permission.equals("R")) {
              info.put("permission", "readonly");
            }
            if (resolution != null) {
              info.put("resolution", resolution);
            }
            if (fps != null) {
              info.put("fps", fps);
            }
            if (duration != null) {
              // The duration comes from the format entry's time attribute and is truncated, so
              // "12.7" becomes "12".
              info.put("duration", String.valueOf((int) Float.parseFloat(duration)));
            }
            infos.add(info);
          }
          // All collected fields are cleared after each time entry, so an incomplete file does not
          // pass its values to the next one.
          fps = resolution = duration = null;
          fileIndex++;
          counter++;
          format = size = name = filename = permission = null;
        } else if (item.endsWith(".file.attr")) {
          permission = entry.value;
        }
      }

      // A page that closes fewer than 16 new entries is taken as the last one.
      if (counter != 16) {
        break;
      }
    } while (true);

    return resultMap(0, "param", infos);
  }

  @Override
  public HashMap<String, Object> setSetting(String type, String param, int timeout) {
    return setSettingValue(type, param, true, timeout);
  }

  @Override
  protected HashMap<String, Object> setSettingValue(String type, String param, boolean skipCheck, int timeout) {
    if (type == null) {
      return resultMap(-5);
    }
    String permission = permissionMap.get(type);
    if (permission != null && permission.equals("readonly")) {
      return resultMap(-2);
    }

    String url;
    if (type.equals("camera_clock")) {
      if (param == null) {
        return resultMap(-5);
      }
      try {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(param);
        // Only the separators change: text in the "yyyy-MM-dd HH:mm:ss" pattern is rendered again
        // with "$" between fields. Text that does not match the first pattern gives -5.
        param = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss").format(date);
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "TimeSettings", param);
      } catch (ParseException e) {
        e.printStackTrace();
        return resultMap(-5);
      }
    } else if (type.equals("wifi")) {
      if (param == null) {
        return resultMap(-5);
      }
      // Both halves are required. "Cam|" splits into one part, because trailing empty strings are
      // dropped, and gives -5, as does "a|b|c". Each half is URL-encoded, and both properties are
      // set in one request.
      String[] str = param.split("\\|");
      if (str.length != 2) {
        return resultMap(-5);
      }
      url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s&property=%s&value=%s", host, "set", "Net.WIFI_AP.SSID", Uri.encode(str[0]), "Net.WIFI_AP.CryptoKey", Uri.encode(str[1]));
    } else if (type.equals("format")) {
      url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", sdCardPresent ? "SD1" : "SD0", "format");
    } else if (type.equals("mode")) {
      if (param == null || !availableModes.containsKey(param)) {
        return resultMap(-5);
      }

      // Leaving video (or an unknown mode) for photo or playback is refused with -30 while status
      // reads "record". A failed status read returns its own error.
      if (!param.equals("video") && (currentMode == null || currentMode.equals("video"))) {
        HashMap<String, Object> status = getSetting("status", timeout);
        if (status.get("errorCode").equals(0)) {
          if (status.get("param").equals("record")) {
            return resultMap(-30);
          }
        } else {
          return status;
        }
      }

      // A switch out of playback (or out of an unknown mode) sends only "Playback exit". After it
      // succeeds, the end of this method sets currentMode and calls setSetting again, which finds
      // currentMode equal to param and sends the UIMode request. So playback to photo sends an
      // exit, then UIMode=CAMERA.
      if (!param.equals("playback") && (currentMode == null || currentMode.equals("playback"))) {
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "exit");
      } else if ((param.equals("video") && availableModes.get("video"))
        || (param.equals("photo") && availableModes.get("photo"))
        || (param.equals("playback") && availableModes.get("playback"))) {
        // Only a real change with a session up asks the listener through event 59, then waits
        // until onCameraEvent releases the timer or the timeout passes (10000 ms for -1). The 500
        // ms pause follows any real change, connected or not.
        if (currentMode == null || !currentMode.equals(param)) {
          if (connected) {
            BlockingTimer timer = new BlockingTimer();
            pendingWait = timer;
            sendNotification(59, null);
            timer.block(timeout == -1 ? 10000L : timeout);
            pendingWait = null;
          }
          try {
            Thread.sleep(500L);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
        if (param.equals("playback")) {
          url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Playback", "enter");
        } else {
          url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "UIMode", param.equals("video") ? "VIDEO" : "CAMERA");
        }
      } else {
        // A mode that is in availableModes but stored as false is only recorded, with no request
        // and a success result.
        currentMode = param;
        return resultMap(0, "type", type);
      }
    } else {
      if (param == null) {
        return resultMap(-5);
      }

      // For "ev" with "+1.0", the CGI name is "Camera.Menu.EV" and the token is "EVP100". Because
      // the name starts with "Camera.Menu.", the request sets property "EV" to "EVP100". Keys
      // outside both prefixes, such as "wifi_ssid", use the full CGI name.
      String fullName = getFullName(type);
      String value = lookupValue(type, param);
      String[] strings = fullName.split("\\.");
      String prop;
      if (strings.length > 0) {
        prop = strings[strings.length - 1];
      } else {
        prop = fullName;
      }

      // MJPEG status values are toggled by a Video command named after the last segment, not set
      // to a value. The current display value is therefore read first, and a request equal to it
      // returns success with no command. For example, asking video_audio for "on" while it reads
      // "off" sends Video=mute.
      if (fullName.startsWith("Camera.Preview.MJPEG.status.")) {
        HashMap<String, Object> map = getSetting(type, timeout);
        if (!map.get("errorCode").equals(0)) {
          return map;
        }

        if (map.get("param").toString().equalsIgnoreCase(param)) {
          return resultMap(0, "type", type);
        }
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", prop);
      } else if (fullName.startsWith("Camera.Menu.")) {
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", prop, Uri.encode(value));
      } else {
        url = String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", fullName, Uri.encode(value));
      }
    }

    CgiResponse resp = sendRequest(url, timeout);
    if (resp.code != 0) {
      return resp.errorMap();
    }

    // Only the first FNCgiErrorCode counts; a reply without one gives -6 through parseErrorCode.
    String errorCode = null;
    for (XmlEntry entry : resp.entries) {
      if (entry.name.equals("FNCgiErrorCode")) {
        errorCode = entry.value;
        break;
      }
    }

    int error = parseErrorCode(type, errorCode);
    if (error == 0) {
      // These keys all report the same restart notice and leave the session open.
      if (type.equals("wifi")
        || type.equals("wifi_ssid")
        || type.equals("wifi_password")
        || type.equals("wifi_station")
        || type.equals("wifi_station_ssid")
        || type.equals("wifi_station_password")
        || type.equals("wifi_mode")) {
        return resultMap(0, "type", type, "param", "reset_after_camera_wifi_restart");
      } else if (type.equals("wifi_reconnect")) {
        // closeSession runs before the result is returned, and the listener is told on a new
        // thread 200 ms later.
        closeSession(timeout);
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              Thread.sleep(200L);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            // Reset listener
            if (listener != null) {
              // The field is cleared before onClosed, so no further events reach the old listener.
              AitEventListener temp = listener;
              listener = null;
              temp.onClosed();
            }
          }
        }).start();
        return resultMap(0, "type", type, "param", "reset_immediate");
      } else if (type.equals("camera_reset")) {
        return resultMap(0, "type", type, "param", "complete");
      } else {
        // After a switch from playback or an unknown mode into video or photo, the request sent
        // was only the playback exit, so setSetting runs again to send the UIMode change.
        if (type.equals("mode")) {
          String oldMode = currentMode;
          currentMode = param;
          if (param.equals("playback")) {
            startHeartbeat(timeout);
          } else {
            clearHeartbeat();
            if (oldMode == null || oldMode.equals("playback")) {
              return setSetting(type, param, timeout);
            }
          }
        }
        return resultMap(0, "type", type);
      }
    } else {
      return resultMap(error);
    }
  }

  @Override
  public HashMap<String, Object> connect(String host, boolean dual, int timeout) {
    if (!NetworkChecker.isWifiEnabled()) {
      return resultMap(-7);
    }

    connected = false;
    // Clears a previous closeSession; otherwise every request here would return -26.
    cancelled = false;
    this.host = host;
    // The listener starts before the info read, but its events are dropped until connected is set
    // below.
    startListener();
    HashMap<String, Object> map = loadCameraInfo(timeout);
    if (map.get("errorCode").equals(0)) {
      connected = true;
    } else {
      // closeSession does not clear connected, which was already set to false above.
      closeSession(timeout);
      map = resultMap(-2);
    }
    return map;
  }

  @Override
  public void onDownloadFinished(FileDownloader downloader, MediaTask task, long current, long total, DownloadErrorCode error) {
    if (listener != null) {
      if (task.type == MediaTask.MediaType.MEDIA_TYPE_FILE) {
        listener.onFileDownloaded(task.tag, task.file, task.path, current, total, task.extras, error);
      } else if (task.type == MediaTask.MediaType.MEDIA_TYPE_THUMB) {
        listener.onThumbnailDownloaded(task.tag, task.file, task.path, current, total, task.extras, task.thumbnail, error);
      }
    }
  }

  @Override
  public void setListener(AitEventListener listener) {
    this.listener = listener;
  }

  @Override
  public void downloadThumbnail(final Object tag, final File file, String path, boolean override, int bufferSize, final int timeout) {
    URL url = null;

    if (path != null) {
      String fullURL = String.format("http://%s/thumb%s", host, path.replaceAll("/SD/", "/"));
      try {
        url = new URL(fullURL);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    if (url != null && file != null) {
      thumbDownloader.download(MediaTask.MediaType.MEDIA_TYPE_THUMB, tag, file, path, override, bufferSize, url, 1, false, timeout == -1 ? 10000 : timeout, new DownloadCallbacks.Callback() {
        @Override
        public void onStopRequested(MediaTask task, DownloadResult result) {
          result.reject(DownloadErrorCode.DOWNLOAD_CANNOT_STOP);
        }
      });
    } else {
      // Failures are reported on the main thread with total -1. A null file gives
      // FILE_CREATE_FAIL. A null path or a bad URL gives SOURCE_NOT_FOUND.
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
    }
  }

  @Override
  public void downloadFile(final Object tag, final File file, String path, boolean override, int bufferSize, boolean continueDownload, final int timeout) {
    URL url = null;

    if (path != null) {
      String fullURL = String.format("http://%s%s", host, path);
      try {
        url = new URL(fullURL);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }

    if (url != null && file != null) {
      fileDownloader.download(MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file, path, override, bufferSize, url, 1, continueDownload, timeout == -1 ? 10000 : timeout, null);
    } else {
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
    }
  }

  @Override
  public HashMap<String, Object> getLiveViewUrls(int timeout) {
    ArrayList<HashMap<String, String>> list = new ArrayList<>();

    HashMap<String, String> stream = new HashMap<>();
    stream.put("description", "main");
    switch (streamType) {
      case 1:
        stream.put("param", "rtsp://" + host + "/liveRTSP/av1");
        break;
      case 2:
        stream.put("param", "rtsp://" + host + "/liveRTSP/v1");
        break;
      case 3:
        stream.put("param", "rtsp://" + host + "/liveRTSP/av2");
        break;
      case 4:
        stream.put("param", "rtsp://" + host + "/liveRTSP/av4");
        break;
      default:
        stream.put("param", "http://" + host + "/cgi-bin/liveMJPEG");
        break;
    }
    list.add(stream);

    return resultMap(0, "param", list);
  }

  @Override
  public HashMap<String, Object> getSetting(String param, int timeout) {
    if (param == null) {
      return resultMap(-5);
    }

    String permission = permissionMap.get(param);
    if (permission != null && permission.equals("setonly")) {
      return resultMap(0, "type", param, "param", "");
    }

    if (param.equals("wifi")) {
      HashMap<String, Object> result = getSetting("wifi_ssid", timeout);
      if (result.get("errorCode").equals(0)) {
        Object ssid = result.get("param");
        result = getSetting("wifi_password", timeout);
        if (result.get("errorCode").equals(0)) {
          Object password = result.get("param");
          return resultMap(0, "type", param, "param", ssid + "|" + password);
        } else {
          return result;
        }
      } else {
        return result;
      }
    } else if (param.equals("mode")) {
      // Playback is checked first; when it is not "running", the UIMode read decides, and both
      // reads update currentMode.
      if (availableModes.containsKey("playback") && availableModes.get("playback")) {
        HashMap<String, Object> result = getSetting("Camera.Menu.Playback", timeout);
        if (result.get("errorCode").equals(0)) {
          if (result.get("param").toString().equalsIgnoreCase("running")) {
            currentMode = "playback";
            return resultMap(0, "type", param, "param", "playback");
          }
        } else {
          return result;
        }
      }

      if ((availableModes.containsKey("video") && availableModes.get("video"))
        || (availableModes.containsKey("photo") && availableModes.get("photo"))) {
        HashMap<String, Object> result = getSetting("Camera.Menu.UIMode", timeout);
        if (result.get("errorCode").equals(0)) {
          if (result.get("param").toString().equalsIgnoreCase("video")) {
            currentMode = "video";
            return resultMap(0, "type", param, "param", "video");
          } else if (result.get("param").toString().equalsIgnoreCase("camera")) {
            currentMode = "photo";
            return resultMap(0, "type", param, "param", "photo");
          } else if (result.get("param").toString().equalsIgnoreCase("playback")) {
            currentMode = "playback";
            return resultMap(0, "type", param, "param", "playback");
          }
        } else {
          return result;
        }
      }

      // When neither property gives a mode, currentMode is reported, with playback reported and
      // stored as video. With no known mode at all the result is -2.
      if (currentMode != null) {
        String mode = currentMode;
        if (currentMode.equals("playback")) {
          currentMode = "video";
          mode = "video";
        }
        return resultMap(0, "type", param, "param", mode);
      } else {
        return resultMap(-2);
      }
    }

    String fullName = getFullName(param);
    CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", fullName), timeout);
    if (resp.code != 0) {
      return resp.errorMap();
    }

    // An FNCgiErrorCode of "0" is skipped and the next entry is taken as the value; a reply with
    // no value entry gives -6.
    for (XmlEntry entry : resp.entries) {
      if (entry.name.equals("FNCgiErrorCode")) {
        int errorCode = toErrorCode(entry.value);
        if (errorCode != 0) {
          return resultMap(errorCode);
        }
      } else {
        return resultMap(0, "type", param, "param", toDisplayValue(param, entry.value));
      }
    }

    return resultMap(-6);
  }

  @Override
  public HashMap<String, Object> getStreamUrl(String path, String desc, int timeout) {
    return (path == null ? resultMap(-5) : resultMap(0, "param", String.format("http://%s%s", host, path)));
  }

  @Override
  public void downloadHttp(String path, boolean notify, int timeout) {
    // Cancels the file downloader's HTTP_DOWNLOAD task for path, passing notify through; it starts
    // no download.
    fileDownloader.cancel(DownloadCallbacks.Type.HTTP_DOWNLOAD, null, path, notify, true);
  }

  @Override
  public HashMap<String, Object> startRecording(int timeout) {
    HashMap<String, Object> map = getSetting("status", timeout);
    if (map.get("errorCode").equals(0)) {
      Object res = map.get("param");
      if (res != null && res.equals("idle")) {
        CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "record"), timeout);
        if (resp.code == 0) {
          String errorCode = null;
          for (XmlEntry entry : resp.entries) {
            if (entry.name.equals("FNCgiErrorCode")) {
              errorCode = entry.value;
              break;
            }
          }
          return resultMap(toErrorCode(errorCode));
        } else {
          return resp.errorMap();
        }
      } else {
        return resultMap(0);
      }
    } else {
      return map;
    }
  }

  @Override
  public HashMap<String, Object> getSettingInfo(String type, int timeout) {
    if (type == null) {
      return resultMap(-5);
    }
    Object options = optionsMap.get(type);
    Object permission = permissionMap.get(type);
    Object limit_length = limitLengthMap.get(type);
    Object limit_character = limitCharMap.get(type);

    HashMap<String, Object> map;
    if (options != null) {
      map = resultMap(0, "type", type, "param", options);
      if (permission != null) {
        map.put("permission", permission);
      }

      if (limit_length != null) {
        map.put("limit_length", limit_length);
      }

      if (limit_character != null) {
        map.put("limit_character", limit_character);
      }
    } else {
      map = resultMap(-2);
    }

    return map;
  }

  @Override
  public HashMap<String, Object> stopRecording(int timeout) {
    HashMap<String, Object> params = getSetting("status", timeout);
    if (params.get("errorCode").equals(0)) {
      Object res = params.get("param");
      if (res != null && res.equals("idle")) {
        return resultMap(0);
      } else {
        CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "record"), timeout);
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (resp.code == 0) {
          String errorCode = null;
          for (XmlEntry entry : resp.entries) {
            if (entry.name.equals("FNCgiErrorCode")) {
              errorCode = entry.value;
              break;
            }
          }
          return resultMap(toErrorCode(errorCode));
        } else {
          return resp.errorMap();
        }
      }
    } else {
      return params;
    }
  }

  @Override
  public HashMap<String, Object> deleteFile(String name, int timeout) {
    HashMap<String, Object> map;
    if (name == null) {
      map = resultMap(-5);
    } else {
      if (!name.startsWith("/")) {
        name = "/" + name;
      }
      name = name.replace("/", "$");

      CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "del", Uri.encode(name)), timeout);
      if (resp.code == 0) {
        String errorCode = null;
        for (XmlEntry entry : resp.entries) {
          if (entry.name.equals("FNCgiErrorCode")) {
            errorCode = entry.value;
            break;
          }
        }
        map = resultMap(toErrorCode(errorCode));
      } else {
        map = resp.errorMap();
      }
    }
    return map;
  }

  @Override
  public HashMap<String, Object> getRecordTime(int timeout) {
    CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s", host, "get", "Camera.Preview.MJPEG.status.recordtime"), timeout);
    if (resp.code == 0) {
      for (XmlEntry entry : resp.entries) {
        if (entry.name.equals("FNCgiErrorCode")) {
          int errorCode = toErrorCode(entry.value);
          if (errorCode != 0) {
            return resultMap(errorCode);
          }
        } else {
          if (entry.name.equalsIgnoreCase("Camera.Preview.MJPEG.status.recordtime")) {
            return resultMap(0, "param", String.valueOf(Long.parseLong(entry.value) / 1000));
          }
        }
      }

      return resultMap(-6);
    } else {
      return resp.errorMap();
    }
  }

  @Override
  public void cancelThumbDownload(String id, int timeout) {
    if (id != null) {
      thumbDownloader.cancel(null, null, id, true, false);
    } else {
      thumbDownloader.cancel(null, null, null, true, false);
    }
  }

  @Override
  public HashMap<String, Object> capturePhoto(int timeout) {
    CgiResponse resp = sendRequest(String.format("http://%s/cgi-bin/Config.cgi?action=%s&property=%s&value=%s", host, "set", "Video", "capture"), timeout);
    if (resp.code == 0) {
      String errorCode = null;
      for (XmlEntry entry : resp.entries) {
        if (entry.name.equals("FNCgiErrorCode")) {
          errorCode = entry.value;
          break;
        }
      }
      return resultMap(toErrorCode(errorCode));
    } else {
      return resp.errorMap();
    }
  }

  @Override
  public HashMap<String, Object> pauseRecord(int timeout) {
    return resultMap(-2);
  }

  @Override
  public HashMap<String, Object> getDeviceStatus(int timeout) {
    return resultMap(-2);
  }

  @Override
  public void onCameraEvent(int event) {
    switch (event) {
      case 59: {
        // The field is copied to a local first, because setSettingValue clears it on another thread after
        // its wait ends.
        BlockingTimer wait = pendingWait;
        if (wait != null) {
          wait.release();
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * HTTP response whose body is parsed into CGI entries. entries is null unless code is 0.
   */
  private class CgiResponse extends HttpResponse {
    public ArrayList<XmlEntry> entries;

    /**
     * Error-only response, used for -26 on a cancelled session; entries stays null.
     */
    public CgiResponse(int errorCode, Object... params) {
      super(errorCode, params);
    }

    public CgiResponse(HttpResponse resp) {
      super(resp);
      if (resp.code == 0) {
        // The body is parsed only for a successful HTTP result. A body that CgiParser cannot read
        // turns the response into -6, so code 0 never comes with null entries.
        entries = CgiParser.parse(resp.toString());
        if (entries == null) {
          super.setError(-6);
        }
      }
    }
  }
}
