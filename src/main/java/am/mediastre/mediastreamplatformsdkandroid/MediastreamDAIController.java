/*
 * Injects a DAI stream into playback by rewriting the stream manifest URL onto a proxy host and,
 * once started, running two background timers. One timer repeatedly downloads the stream's ad
 * metadata JSON into metadataJSON. The other takes one queued media event per tick and, on the
 * player's handler thread, resolves the event's mediaId through the metadata "tags" map into
 * currentAdKey. getClickthroughUrl then maps currentAdKey through the metadata "ads" map to a
 * click-through URL. The poller thread, the verify thread and the handler all share metadataJSON
 * and currentAdKey, and the player given by setMediastreamPlayer supplies the handler and the
 * playback position.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MediastreamDAIController {
    private int POLLING_FRECUENCY = 10;
    /**
     * Verify interval in seconds; 1 gives one queue check every 1000 ms.
     */
    private int VERIFY_MEDIA_FRECUENCY = 1;
    /**
     * Number of consecutive empty-queue ticks, counted in VERIFY_UI_CURRENT_RETRY, after which the
     * clicker view is hidden; with 1-second ticks that is about 3 seconds without events.
     */
    private int VERIFY_UI_RETRIES = 3;

    private int VERIFY_UI_CURRENT_RETRY = 0;

    private String MEDIA_VERIFICATION_URL;
    private String MEDIA_METADATA_URL;
    private Timer pollerTimer;
    private Timer verifyMediaTimer;
    private Boolean pollerInit = false;
    private Boolean verifyMediaInit =  false;
    private Runnable getPlayerPosition;

    private MediastreamDAIConfig config;
    private MediastreamPlayer mdstrm;

    /**
     * Synchronized because events are added by callers while the verify timer thread removes them
     * from the head; entries are consumed in FIFO order, one per tick.
     */
    private List<JSONObject> mediaIdsQueue =  Collections.synchronizedList(new ArrayList<>());
    /**
     * Latest parsed metadata, replaced wholesale on each successful poll; it keeps its last value
     * when a poll fails and is null until the first success.
     */
    private JSONObject metadataJSON;

    /**
     * Key into the metadata "ads" map, set by the handler runnable; null means there is no
     * click-through.
     */
    private String currentAdKey;

    public MediastreamDAIController(MediastreamDAIConfig config) {
        this.config = config;
        POLLING_FRECUENCY = config.polling_frequency;
        // Built once from assetKey and stream_id, so changing those config fields after
        // construction does not change what is polled.
        MEDIA_METADATA_URL = "https://dai.google.com/linear/v1/pa/event/"+ config.assetKey +"/stream/"+ config.stream_id +"/metadata";
    }

    // Rewrites the manifest host to the Mediastream DAI proxy
    public String getFixedUrl(String inheritQuery){
        String mdstrmHost = "mdstrm.com/live-stream-gdai/"+config.id;
        if (config.environment == MediastreamDAIConfig.Environment.DEV){
            mdstrmHost = "develop.mdstrm.com/live-stream-gdai/"+config.id;
        }
        // Every occurrence of the DAI host text in stream_manifest is replaced by the proxy host
        // followed by "/live-stream-gdai/" and config.id, so the original path follows the id
        // segment; inheritQuery is appended as given, so it has to carry its own "?" or "&".
        String replacedUrl = config.stream_manifest.replace("dai.google.com", mdstrmHost);
        return replacedUrl+ inheritQuery;
    }

    public void setMediastreamPlayer(MediastreamPlayer mdstrm){
        this.mdstrm = mdstrm;
    }

    public void startPoller(){
        startPollerPing();
        startVerifyMediaPing();
    }

    // Cancels both timers; the player calls it when it is released.
    public void stopPoller(){
        // Cancelling stops future runs but leaves the timer fields set and the init flags true, so
        // a later startPoller call on this instance does not schedule again.
        if(pollerTimer!=null){
            pollerTimer.cancel();
        }
        if(verifyMediaTimer!=null){
            verifyMediaTimer.cancel();
        }
    }

    /**
     * An event needs a long "timestamp", compared against the player's current position, and a
     * string "mediaId"; VerifyMedia consumes them.
     */
    public void addMediaEventToQueue(JSONObject mediaEvent){
        mediaIdsQueue.add(mediaEvent);
    }

    private void startPollerPing(){
        try{
            // The null check and the flag both guard against scheduling twice; the flag is set
            // before scheduling, so if schedule throws it stays true and no retry happens.
            if(pollerTimer==null && !pollerInit){
                pollerInit = true;
                pollerTimer = new Timer();
                // The first run comes after one period, then one per period: polling_frequency 10
                // gives runs at 10000 ms, 20000 ms and so on. A value of 0 or less makes
                // Timer.schedule throw IllegalArgumentException, which is swallowed and leaves no
                // poller.
                pollerTimer.schedule(new PollerTask(),config.polling_frequency*1000,config.polling_frequency*1000);
            }
        }catch (Exception e){
        }
    }

    private void startVerifyMediaPing(){
        try{
            if(verifyMediaTimer==null && !verifyMediaInit){
                verifyMediaInit = true;
                verifyMediaTimer = new Timer();
                // With 1 second, checks start 1000 ms after start and repeat every 1000 ms.
                verifyMediaTimer.schedule(new VerifyMediaTask(),VERIFY_MEDIA_FRECUENCY*1000,VERIFY_MEDIA_FRECUENCY*1000);
            }
        }catch (Exception e){
        }
    }

    /**
     * Runs on the poller Timer's own background thread, so the network call does not run on the UI
     * thread.
     */
    private class PollerTask extends TimerTask{
        @Override
        public void run() {
            PollMetada();
        }
    }

    private class VerifyMediaTask extends TimerTask{
        @Override
        public void run() {
            VerifyMedia();
        }
    }

    final public void PollMetada(){
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(MEDIA_METADATA_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // getInputStream throws IOException on HTTP error statuses, which lands in the catch
            // and keeps the previous metadataJSON.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            // Lines are joined without separators, which the JSON tokener tolerates.
            String temp, response = "";
            while ((temp = bufferedReader.readLine()) != null) {
                response += temp;
            }
            // The cast throws ClassCastException if the body is a JSON array or scalar; it is
            // caught below, so metadataJSON is only ever replaced with an object.
            metadataJSON = (JSONObject) new JSONTokener(response).nextValue();
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    final public void VerifyMedia(){
        // Each tick handles at most one event, so a burst of 5 events takes about 5 seconds to
        // drain.
        if(mediaIdsQueue.size()>0){
            try{
                // Any event resets the empty-tick count, so hiding the clicker needs 3 empty ticks
                // in a row.
                VERIFY_UI_CURRENT_RETRY = 0;
                // The entry is removed before its fields are read, so an event missing a field
                // throws into the catch without holding back the events queued after it.
                JSONObject mediaEvent = mediaIdsQueue.remove(0);
                if(mediaEvent!=null){
                    // getLong and getString throw JSONException for missing fields; since the
                    // event was already removed, it is simply dropped.
                    final Long timestamp = mediaEvent.getLong("timestamp");
                    final String mediaId = mediaEvent.getString("mediaId");
                    // Without metadata, a player, or its underlying player, the ad key is cleared;
                    // with no handler it is left unchanged.
                    if(metadataJSON!=null){
                        if(mdstrm!=null){
                            // The clicker is shown before the lookup, so it appears even when
                            // playback has not yet reached the event.
                            mdstrm.showDaiClickerView(true);
                            if(mdstrm.getMsPlayer()!=null){
                                if(mdstrm.getCurrentHandler()!=null){
                                    // The position is read on the player's handler; timestamp and
                                    // mediaId are fixed from this tick, while metadataJSON is read
                                    // when the runnable runs, so a poll finishing in between is
                                    // seen.
                                    getPlayerPosition = new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                // The event applies only once playback has reached
                                                // its timestamp; for example, timestamp 5000 with
                                                // position 4000 clears the key, and since the event
                                                // is gone it is not rechecked.
                                                if(timestamp<=mdstrm.getCurrentPosition()){
                                                    if(metadataJSON.has("tags")){
                                                        if(metadataJSON.getJSONObject("tags").has(mediaId)){
                                                            if(metadataJSON.getJSONObject("tags").getJSONObject(mediaId).has("ad")){
                                                                // tags[mediaId].ad gives the key; any missing level
                                                                // clears it.
                                                                currentAdKey = metadataJSON.getJSONObject("tags").getJSONObject(mediaId).getString("ad");
                                                            }else{
                                                                currentAdKey = null;
                                                            }
                                                        }else{
                                                            currentAdKey = null;
                                                        }
                                                    }else{
                                                        currentAdKey = null;
                                                    }
                                                }else{
                                                    currentAdKey = null;
                                                }
                                            }catch (JSONException e){

                                            }
                                            mdstrm.getCurrentHandler().removeCallbacks(this);
                                        }
                                    };
                                    mdstrm.getCurrentHandler().post(getPlayerPosition);
                                }
                            }else{
                                currentAdKey = null;
                            }
                        }else{
                            currentAdKey = null;
                        }
                    }else{
                        currentAdKey = null;
                    }
                }else{
                    currentAdKey = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            VERIFY_UI_CURRENT_RETRY++;
            // Equality test: it fires on the third consecutive empty tick, and later empty ticks
            // push the count past 3, so the hide and reset run once until an event resets the
            // counter.
            if(VERIFY_UI_CURRENT_RETRY==VERIFY_UI_RETRIES){
                mdstrm.showDaiClickerView(false);
                currentAdKey = null; //Reset clickThrough
            }
        }
    }

    /**
     * Follows ads[currentAdKey].clickthrough_url and returns "" for every miss or parse error, so
     * the result is never null.
     */
    public String getClickthroughUrl(){
        if(currentAdKey!=null){
            if(metadataJSON!=null){
                try{
                    if(metadataJSON.has("ads")){
                        if(metadataJSON.getJSONObject("ads").has(currentAdKey)){
                            if(metadataJSON.getJSONObject("ads").getJSONObject(currentAdKey).has("clickthrough_url")){
                                return metadataJSON.getJSONObject("ads").getJSONObject(currentAdKey).getString("clickthrough_url");
                            }else{
                                return "";
                            }
                        }else{
                            return "";
                        }
                    }else{
                        return "";
                    }
                }catch (JSONException e){
                    return "";
                }
            }else{
                return "";
            }
        }else{
            return "";
        }
    }
}
