/*
 * Robolectric tests of the DAI controller. One test checks how the manifest URL is rewritten for
 * each environment. Another drives a real player from an ID3 frame, through the clicker and its
 * click intent, to release stopping the poll timer. The last calls the poll and verify steps
 * directly against metadata that StubServer returns. The static helpers from MediastreamPlayerTest
 * build the player and pump the main looper.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerTest.idleUntil;
import static am.mediastre.mediastreamplatformsdkandroid.MediastreamPlayerTest.play;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediastreamDAIControllerTest {
    /**
     * Tag m1 points at ad a1, which holds the landing URL, so media id "m1" must resolve to that
     * URL and any other id to nothing.
     */
    private static final String METADATA = "{\"tags\":{\"m1\":{\"ad\":\"a1\"}},"
            + "\"ads\":{\"a1\":{\"clickthrough_url\":\"https://ad.example/landing\"}}}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static MediastreamDAIConfig daiConfig(String assetKey) {
        MediastreamDAIConfig config = new MediastreamDAIConfig();
        config.id = "42";
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.assetKey = assetKey;
        config.stream_id = "s1";
        // The manifest path after the host carries the asset key, and getFixedUrl is expected to
        // keep that path.
        config.stream_manifest = "https://dai.google.com/linear/hls/event/" + assetKey + "/master.m3u8";
        return config;
    }

    @Test
    public void fixedUrlPointsTheManifestAtTheEnvironmentsProxy() {
        MediastreamDAIConfig config = daiConfig("k");
        MediastreamDAIController controller = new MediastreamDAIController(config);
        // Environment host, then "/live-stream-gdai/42" built from the config id, then the
        // manifest path "/linear/hls/event/k/master.m3u8", then the query appended verbatim, even
        // "&x=1" with no "?".
        assertEquals("https://mdstrm.com/live-stream-gdai/42/linear/hls/event/k/master.m3u8?mobile=true",
                controller.getFixedUrl("?mobile=true"));
        config.environment = MediastreamPlayerConfig.Environment.DEV;
        assertEquals("https://develop.mdstrm.com/live-stream-gdai/42/linear/hls/event/k/master.m3u8&x=1",
                controller.getFixedUrl("&x=1"));
    }

    @Test
    public void id3FrameShowsClickerThatOpensTheAdAndHidesWhenQueueStaysEmpty() throws Exception {
        // The polled path is built from the asset key "player" and stream id "s1", so the server
        // must answer exactly this path.
        StubServer.serve("/linear/v1/pa/event/player/stream/s1/metadata", METADATA);
        MediastreamDAIConfig config = daiConfig("player");
        config.polling_frequency = 1;
        MediastreamPlayer player = play(activity, config);
        // The content view's first child is the container; its children are the PlayerView (0) and
        // the clicker (1).
        View clicker = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        Thread.sleep(2000); // the first poll, after one second, has brought the metadata by then
        // onMetadata is called directly, so no real ID3 stream is needed; "m1" matches the tag in
        // METADATA.
        player.onMetadata(new Metadata(new TextInformationFrame("TXXX", null, "m1")));
        // showDaiClickerView posts to the handler, so the main looper must be idled before the
        // visibility change appears.
        idleUntil(() -> clicker.getVisibility() == View.VISIBLE);
        Thread.sleep(100); // the position check is posted right after the clicker is shown
        shadowOf(getMainLooper()).idle();
        clicker.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ad.example/landing", intent.getDataString());

        idleUntil(() -> clicker.getVisibility() == View.GONE);
        assertEquals(View.GONE, clicker.getVisibility());
        // performClick still runs the listener on a GONE view, so the null intent shows the
        // clickthrough URL has gone back to empty.
        clicker.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        player.getMsPlayer().release();
        // java.util.Timer names its threads "Timer-N", so the absence of such threads after
        // release shows onPlayerReleased stopped the poller.
        BooleanSupplier timersEnded = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-"));
        idleUntil(timersEnded);
        assertTrue(timersEnded.getAsBoolean());
    }

    @Test
    public void verifyMediaMatchesTagsAtThePositionAndKeepsMetadataWhenAPollFails() throws Exception {
        StubServer.serve("/linear/v1/pa/event/rules/stream/s1/metadata", METADATA);
        MediastreamDAIController controller = new MediastreamDAIController(daiConfig("rules"));
        // A plain player is attached only so the controller has a player, handler and position to
        // work with.
        controller.setMediastreamPlayer(play(activity, new MediastreamPlayerConfig()));
        controller.PollMetada();
        assertEquals("https://ad.example/landing", verify(controller, 0, "m1"));
        assertEquals("", verify(controller, 0, "no-tag"));
        // The same media id at 60000 ms gives no URL, so a match also depends on the event's
        // timestamp, not only on its tag.
        assertEquals("", verify(controller, 60000, "m1"));
        // An event with no mediaId is processed without clearing the URL found for m1.
        controller.addMediaEventToQueue(new JSONObject().put("timestamp", 0));
        controller.VerifyMedia();
        assertEquals("https://ad.example/landing", verify(controller, 0, "m1"));

        // "[]" is not an object; m1 still resolves afterwards, so the metadata from the earlier
        // poll is kept.
        StubServer.serve("/linear/v1/pa/event/rules/stream/s1/metadata", "[]");
        controller.PollMetada();
        assertEquals("https://ad.example/landing", verify(controller, 0, "m1"));
    }

    private static String verify(MediastreamDAIController controller, long timestamp, String mediaId) throws Exception {
        controller.addMediaEventToQueue(new JSONObject().put("timestamp", timestamp).put("mediaId", mediaId));
        controller.VerifyMedia();
        // Idling runs anything VerifyMedia posted to the main looper before the URL is read.
        shadowOf(getMainLooper()).idle();
        return controller.getClickthroughUrl();
    }
}
