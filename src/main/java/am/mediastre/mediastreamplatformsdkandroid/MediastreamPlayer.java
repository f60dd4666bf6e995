/*
 * Builds an ExoPlayer with its own track selector and registers itself as the player's listener.
 * It then adds a PlayerView and a hidden ad clicker button to the container and picks the media
 * URI, of which there are three kinds. A MediastreamDAIConfig gets the DAI controller's rewritten
 * manifest, and the controller's poller runs until the ExoPlayer is released. A config with no src
 * gets a platform URL built from environment, type and id. Any other config plays its src as
 * given. When the config has an id, media info JSON is fetched on a background thread and handed
 * back through the handler, which re-runs the control customization. That customization also
 * re-runs on timeline and media item changes, and ID3 text frames are queued on the DAI controller
 * with the current position.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Plays a config's media in a PlayerView added to the container, with the control bar wired by
 * MediastreamPlayerCustomizer and, for a MediastreamDAIConfig, a DAI controller.
 */
public class MediastreamPlayer implements Player.Listener {
    public boolean isOnFullscreen = false;

    private Activity activity;
    private MediastreamPlayerConfig config;
    private FrameLayout container;
    /**
     * Filled by enterFullscreen with the container's size before it is stretched, and written back
     * by exitFullscreen; until enterFullscreen runs they hold 0.
     */
    private int containerWidth, containerHeight;
    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer msPlayer;
    private PlayerView playerView;
    /**
     * Bound to the player's application looper, so work posted from the media info thread or the
     * DAI timer runs on the thread that owns the player and its views.
     */
    private Handler handler;
    private Button daiClickerView;
    private MediastreamDAIController daiController;
    /**
     * Starts as an empty object so the first customizeControls call in the constructor has info to
     * read; it is replaced only inside a handler post.
     */
    private JSONObject mediaInfo = new JSONObject();

    public MediastreamPlayer(Activity activity, MediastreamPlayerConfig config, FrameLayout container) {
        this.activity = activity;
        this.config = config;
        this.container = container;
        trackSelector = new DefaultTrackSelector(activity);
        msPlayer = new SimpleExoPlayer.Builder(activity).setTrackSelector(trackSelector).build();
        // Needs the built player, because the looper it binds to comes from msPlayer.
        handler = new Handler(msPlayer.getApplicationLooper());
        msPlayer.addListener(this);

        playerView = new PlayerView(activity);
        playerView.setPlayer(msPlayer);
        container.addView(playerView);
        daiClickerView = new Button(activity);
        daiClickerView.setText(R.string.dai_clicker);
        daiClickerView.setVisibility(View.GONE);
        // Added after the PlayerView, so it is the container's second child, the index the DAI
        // test looks up, and it is drawn over the video in the top-end corner.
        container.addView(daiClickerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // The URI defaults to config.src, and one of the two branches below may overwrite it.
        MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(config.src);
        if (config instanceof MediastreamDAIConfig) {
            daiController = new MediastreamDAIController((MediastreamDAIConfig) config);
            daiController.setMediastreamPlayer(this);
            // The DAI branch wins even when src is set; the ad query string is appended, for
            // example "?mobile=true" when no custom attributes were added.
            mediaItem.setUri(daiController.getFixedUrl(config.getAdQueryString()));
            daiClickerView.setOnClickListener(v -> {
                String clickthroughUrl = daiController.getClickthroughUrl();
                // An empty URL means no ad currently matches, so a click does nothing.
                if (!clickthroughUrl.isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickthroughUrl)));
                }
            });
            // The poller is stopped from onPlayerReleased, so releasing the ExoPlayer is what ends
            // the controller's timer thread.
            daiController.startPoller();
            msPlayer.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onPlayerReleased(EventTime eventTime) {
                    daiController.stopPoller();
                }
            });
        } else if (config.src == null) {
            // With environment E, type video and id "abc", the URI is E + "/video/abc" plus the
            // format extension; the player test expects it to end in "/video/abc.hls".
            mediaItem.setUri(getPlatformUrl("." + config.videoFormat));
            if (config.videoFormat == MediastreamPlayerConfig.AudioVideoFormat.DEFAULT) {
                // The HLS MIME type is set explicitly for DEFAULT, so ExoPlayer does not have to
                // infer the type from the URL; other formats leave the MIME type unset.
                mediaItem.setMimeType(MimeTypes.APPLICATION_M3U8);
            }
        }
        msPlayer.setMediaItem(mediaItem.build());
        msPlayer.setPlayWhenReady(config.autoplay);
        msPlayer.prepare();
        // The first run uses the empty mediaInfo, and loadMediaInfo runs it again once real info
        // arrives.
        customizeControls();
        if (config.id != null) {
            // The fetch runs whenever an id is set, including configs that also give a src, and it
            // stays off the thread that builds the views.
            new Thread(this::loadMediaInfo).start();
        }
    }

    private String getPlatformUrl(String extension) {
        return config.environment + "/" + config.type + "/" + config.id + extension;
    }

    // Runs on its own thread; a load that fails keeps the media info that the player had.
    private void loadMediaInfo() {
        HttpURLConnection urlConnection = null;
        try {
            // For id "abc" of type video this requests E + "/video/abc.json".
            urlConnection = (HttpURLConnection) new URL(getPlatformUrl(".json")).openConnection();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String temp, response = "";
            while ((temp = bufferedReader.readLine()) != null) {
                response += temp;
            }
            // A response that is empty, is not JSON, or whose top level is not an object throws
            // here; the catch then leaves the previous mediaInfo in place.
            JSONObject loadedInfo = (JSONObject) new JSONTokener(response).nextValue();
            // Both the field write and the view changes happen on the handler's looper, never on
            // this fetch thread.
            handler.post(() -> {
                mediaInfo = loadedInfo;
                customizeControls();
            });
        } catch (Exception e) {
            System.out.println(e);
        } finally {
            // The connection is closed whether or not reading and parsing succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void customizeControls() {
        // The dvr flag is only consulted for LIVE; hasPrevious and hasNext reflect the playlist at
        // the moment of the call, which is why the callbacks below re-run this.
        if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE && config.dvr) {
            MediastreamPlayerCustomizer.customizeForDvr(playerView, this, mediaInfo, msPlayer.hasPrevious(), msPlayer.hasNext());
        } else if (config.type == MediastreamPlayerConfig.VideoTypes.LIVE) {
            MediastreamPlayerCustomizer.customizeForLive(playerView, this, mediaInfo, msPlayer.hasPrevious(), msPlayer.hasNext());
        } else {
            MediastreamPlayerCustomizer.customizeForVodAod(playerView, this, mediaInfo, msPlayer.hasPrevious(), msPlayer.hasNext());
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Adding or removing media items changes the timeline, so the prev and next controls are
        // rebuilt from the new playlist.
        customizeControls();
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        customizeControls();
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // Metadata is ignored by players that were not built from a MediastreamDAIConfig.
        if (daiController == null) {
            return;
        }
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof TextInformationFrame) {
                try {
                    // Each text frame becomes one queue entry: the current playback position as
                    // "timestamp" and the frame's value as "mediaId", for example {timestamp: 0,
                    // mediaId: "m1"}; a JSONException drops just that entry.
                    daiController.addMediaEventToQueue(new JSONObject().put("timestamp", getCurrentPosition())
                            .put("mediaId", ((TextInformationFrame) metadata.get(i)).value));
                } catch (JSONException e) {
                }
            }
        }
    }

    public SimpleExoPlayer getMsPlayer() {
        return msPlayer;
    }

    public Handler getCurrentHandler() {
        return handler;
    }

    public long getCurrentPosition() {
        return msPlayer.getCurrentPosition();
    }

    public MediastreamPlayerConfig getCurrentMediaConfig() {
        return config;
    }

    // Called from the DAI controller's timer thread, so the view is changed on the handler's.
    public void showDaiClickerView(boolean show) {
        handler.post(() -> daiClickerView.setVisibility(show ? View.VISIBLE : View.GONE));
    }

    public void showSettingsMenu() {
        // This is null until tracks have been mapped, so a tap before then opens nothing.
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }
        // The check is on the renderer's type, not on whether it has tracks, so the dialog opens
        // for the first video renderer; the player test shows it opening even for WAV audio.
        for (int renderer = 0; renderer < trackInfo.getRendererCount(); renderer++) {
            if (trackInfo.getRendererType(renderer) == C.TRACK_TYPE_VIDEO) {
                new TrackSelectionDialogBuilder(activity, activity.getString(R.string.settings_title), trackSelector, renderer)
                        .build().show();
                return;
            }
        }
    }

    public void enterFullscreen() {
        isOnFullscreen = true;
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // The old size is saved before MATCH_PARENT overwrites it, so exitFullscreen can restore
        // it.
        containerWidth = params.width;
        containerHeight = params.height;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(params);
    }

    public void exitFullscreen() {
        isOnFullscreen = false;
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // This restores whatever the last enterFullscreen saved.
        params.width = containerWidth;
        params.height = containerHeight;
        container.setLayoutParams(params);
    }

    public void playNext() {
        msPlayer.next();
    }

    public void playPrev() {
        msPlayer.previous();
    }
}
