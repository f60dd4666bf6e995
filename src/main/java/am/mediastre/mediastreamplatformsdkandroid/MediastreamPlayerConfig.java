/*
 * Collects playback options as public, mutable fields with defaults, so callers set fields
 * directly. The nested enums override toString so each constant renders as a fixed string rather
 * than its name. getAdQueryString turns custom ad attributes added through addAdCustomAttribute
 * into a query string. DrmData pairs a license URL with its request headers.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * This class contains all th information that MediaStream Player needs to init.
 */

public class MediastreamPlayerConfig {

    /**
     * toString gives the string form; for example, "" + VideoTypes.LIVE yields "live-stream", not
     * "LIVE".
     */
    public enum VideoTypes{
        LIVE {
            @Override
            public String toString() {
                return "live-stream";
            }
        },
        VOD {
            @Override
            public String toString() {
                return "video";
            }
        },
        EPISODE{
            @Override
            public String toString() {
                return "episode";
            }
        }
    }

    /**
     * toString yields scheme plus host with no trailing slash.
     */
    public enum Environment{
        DEV {
            @Override
            public String toString() {
                return "https://develop.mdstrm.com";
            }
        },
        PRODUCTION{
            @Override
            public String toString() {
                return "https://mdstrm.com";
            }
        }
    }

    /**
     * DEFAULT renders as "hls", and MP4 and M4A both render as "mp4", so the string alone cannot
     * tell those two apart.
     */
    public enum AudioVideoFormat{
        DASH {
            @Override
            public String toString() {
                return "mpd";
            }
        },
        MP4 {
            @Override
            public String toString() {
                return "mp4";
            }
        },
        M4A {
            @Override
            public String toString() {
                return "mp4";
            }
        },
        MP3 {
            @Override
            public String toString() {
                return "mp3";
            }
        },
        DEFAULT{
            @Override
            public String toString() {
                return "hls";
            }
        }
    }

    /**
     * VIDEO and DEFAULT both render as "video".
     */
    public enum PlayerType{
        AUDIO {
            @Override
            public String toString() {
                return "audio";
            }
        },
        VIDEO {
            @Override
            public String toString() {
                return "video";
            }
        },
        DEFAULT{
            @Override
            public String toString() {
                return "video";
            }
        }
    }

    /**
     * Defaults are on-demand video, the production host, the default player type and the HLS
     * format.
     */
    public VideoTypes type = VideoTypes.VOD;
    public Environment environment = Environment.PRODUCTION;
    public PlayerType playerType = PlayerType.DEFAULT;
    public AudioVideoFormat videoFormat = AudioVideoFormat.DEFAULT;

    public String accountID;
    public String customerID;
    public String id; //Mediastream MediaID
    public String src; //Direct Source

    public String maxProfile;
    public boolean needReload = false;
    public boolean showControls = true;

    public boolean dvr = false;
    public int windowDvr = 0;
    public String dvrStart;
    public String dvrEnd;

    public Boolean autoplay = true;
    public Boolean mute = false;
    public boolean subtitles = false;
    public boolean loop;
    public boolean debug = false;
    public boolean showDismissButton = false;
    public boolean initPlayerOnFullScreenMode = false;
    public boolean castAvailable = true;

    public String appName;
    public String appVersion;
    public String distributorId;

    public boolean loadNextAutomatically = false;
    public boolean trackEnable = true;
    public AudioVideoFormat playlistVideoFormat;
    public String NotificationDescription = "";
    public String NotificationSongName = "";
    public String NotificationAlbumName = "";
    public String NotificationImageUrl = "https://platform-static.cdn.mdstrm.com/img/b3/default-audio.jpg";
    /**
     * Holds a drawable resource id (an int), defaulting to the small notification icon.
     */
    public int NotificationIconUrl = R.drawable.exo_notification_small_icon;
    public int NotificationColor = Color.BLACK;
    /**
     * Boxed Booleans with no initializer, so they start null rather than false.
     */
    public Boolean NotificationHasNext, NotificationHasPrevious;

    public String analyticsCustom;

    /**
     * An Integer, so null is distinct from 0.
     */
    public Integer startAt;

    public boolean nextPrevAutomatically = false;

    public DrmData drmData;

    private class AdCustomAtributte{
        public String key;
        public String value;

        public AdCustomAtributte(String key, String value){
            this.key = key;
            this.value = value;
        }

    }

    public String accessToken;

    public ArrayList<AdCustomAtributte> adCustomAtributtes = new ArrayList<>();

    public String adURL;

    /**
     * Attributes ("a","1") and ("b","2") give "?mobile=true&custom.a=1&custom.b=2", and with none
     * the result is "?mobile=true". Keys and values are inserted exactly as given, and a null
     * value makes concat throw NullPointerException.
     */
    public String getAdQueryString(){
        String queryString = "?mobile=true";
        if(adCustomAtributtes!=null){
            for(AdCustomAtributte adCustomAtributte: adCustomAtributtes){
                queryString += "&".concat("custom."+adCustomAtributte.key);
                queryString += "=".concat(adCustomAtributte.value);
            }
        }
        return queryString;
    }
    /**
     * Appends in call order; duplicate keys are kept and emitted twice.
     */
    public void addAdCustomAttribute(String key, String value){
        adCustomAtributtes.add(new AdCustomAtributte(key,value));
    }


    public boolean denyAdaptativeMode = false;

    public String protocol = "https";

    /**
     * Fixed at 20 slots, each null until assigned.
     */
    public String[] youboraExtraParams = new String[20];

    public boolean isDebug = false;
    public boolean automaticallyReconect = true;
    public String referer;

    public static class DrmData{

        public String drmUrl;
        Map<String,String> drmHeaders = new HashMap<>();


        /**
         * Stores the passed map reference itself in place of the empty default; a null argument
         * leaves drmHeaders null.
         */
        public DrmData(String drmUrl, Map<String,String> drmHeaders){
            this.drmUrl = drmUrl;
            this.drmHeaders = drmHeaders;
        }

    }

    public Float volume;

    public String playerId;

    /**
     * 10000 ms, that is, 10 seconds.
     */
    public Long AdPreloadTimeoutMs = 10000L;


}
