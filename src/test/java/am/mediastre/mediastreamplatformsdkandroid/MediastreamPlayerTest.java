/*
 * Robolectric tests of MediastreamPlayer and the controls it wires. Most tests play a generated
 * 30-second silent WAV with autoplay off, so that positions stay where the test seeks. Controls
 * are found by id in the activity and clicked, and the main looper is idled after each click so
 * that posted work runs. The last test instead plays by id against StubServer and checks the
 * platform URL, the MIME type and the loaded title. The play and idleUntil helpers are also used
 * by the DAI tests.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The container becomes the activity's content view, so findViewById reaches the controls
     * inside the PlayerView.
     */
    static MediastreamPlayer play(Activity activity, MediastreamPlayerConfig config) {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return new MediastreamPlayer(activity, config, container);
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 s in all; it returns silently on
     * timeout, which is why callers assert afterwards.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    // 30 seconds of silence: a 44-byte WAV header and 8 kHz mono 16-bit zeros.
    static String writeWav() throws Exception {
        // 8000 samples a second at 2 bytes each is 16000 bytes a second, so 30 s is 480000 data
        // bytes.
        int dataSize = 30 * 16000;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + dataSize); then come fmt chunk length 16,
        // PCM format 1, 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits per sample,
        // followed by the data chunk length.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        File file = File.createTempFile("media", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return Uri.fromFile(file).toString();
    }

    private MediastreamPlayer playPrepared(MediastreamPlayerConfig config) throws Exception {
        config.src = writeWav();
        // With autoplay off the position stays where a test seeks; waiting for a known duration
        // means the media has been prepared.
        config.autoplay = false;
        MediastreamPlayer player = play(activity, config);
        idleUntil(() -> player.getMsPlayer().getDuration() != C.TIME_UNSET);
        return player;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Posted UI updates run before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void adQueryStringAppendsCustomAttributesInOrder() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?mobile=true", config.getAdQueryString());
        config.addAdCustomAttribute("a", "b");
        config.addAdCustomAttribute("c", "d");
        assertEquals("?mobile=true&custom.a=b&custom.c=d", config.getAdQueryString());
    }

    @Test
    public void vodControlsDismissSeekBackMuteAndFullscreen() throws Exception {
        MediastreamPlayer player = playPrepared(new MediastreamPlayerConfig());
        assertEquals(View.GONE, visibility(R.id.ic_dismiss));

        player.getMsPlayer().seekTo(25000);
        // Back-ten steps 10 s back: 25000 becomes 15000, and 4000 is clamped to 0 rather than
        // going negative.
        click(R.id.btn_back_ten);
        assertEquals(15000, player.getCurrentPosition());
        player.getMsPlayer().seekTo(4000);
        click(R.id.btn_back_ten);
        assertEquals(0, player.getCurrentPosition());

        // Muting sets the volume to 0 and swaps the on/off buttons; unmuting restores 1.
        click(R.id.btn_volume_on);
        assertEquals(0f, player.getMsPlayer().getVolume(), 0f);
        assertEquals(View.GONE, visibility(R.id.btn_volume_on));
        assertEquals(View.VISIBLE, visibility(R.id.btn_volume_off));
        click(R.id.btn_volume_off);
        assertEquals(1f, player.getMsPlayer().getVolume(), 0f);
        assertEquals(View.VISIBLE, visibility(R.id.btn_volume_on));

        // The fullscreen buttons call enterFullscreen and exitFullscreen, which flip
        // isOnFullscreen, and the two buttons swap visibility.
        click(R.id.btn_fullscreen_on);
        assertTrue(player.isOnFullscreen);
        assertEquals(View.GONE, visibility(R.id.btn_fullscreen_on));
        assertEquals(View.VISIBLE, visibility(R.id.btn_fullscreen_off));
        click(R.id.btn_fullscreen_off);
        assertFalse(player.isOnFullscreen);
        assertEquals(View.VISIBLE, visibility(R.id.btn_fullscreen_on));
        assertEquals(View.GONE, visibility(R.id.btn_fullscreen_off));
    }

    @Test
    public void liveHidesBackTenAndSeekBar() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        playPrepared(config);
        assertEquals(View.GONE, visibility(R.id.btn_back_ten));
        assertEquals(View.GONE, visibility(R.id.seek_bar_layout));
        // Without dvr, the live button stays hidden as well.
        assertEquals(View.GONE, visibility(R.id.ic_live));
    }

    @Test
    public void dvrLiveButtonSeeksToLiveEdge() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        config.dvr = true;
        MediastreamPlayer player = playPrepared(config);
        assertEquals(View.VISIBLE, visibility(R.id.ic_live));
        click(R.id.ic_live);
        // The live button seeks to the duration, allowing 5 ms of slack.
        assertEquals(player.getMsPlayer().getDuration(), player.getCurrentPosition(), 5);
    }

    @Test
    public void nextAndPrevFollowThePlaylist() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        // With loadNextAutomatically set, the next button shows even while the playlist has one
        // item.
        config.loadNextAutomatically = true;
        MediastreamPlayer player = playPrepared(config);
        assertEquals(View.VISIBLE, visibility(R.id.next_btn));
        // Adding a second item changes the timeline, so customizeControls re-runs and next/prev
        // see item 1; the idle lets that callback run.
        player.getMsPlayer().addMediaItem(MediaItem.fromUri(config.src));
        shadowOf(getMainLooper()).idle();

        click(R.id.next_btn);
        assertEquals(1, player.getMsPlayer().getCurrentWindowIndex());
        click(R.id.prev_btn);
        assertEquals(0, player.getMsPlayer().getCurrentWindowIndex());
    }

    @Test
    public void settingsOpensTrackDialogOnlyOnceTracksAreKnown() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = writeWav();
        MediastreamPlayer player = play(activity, config);
        // Tracks are not mapped yet, so showSettingsMenu returns without a dialog.
        click(R.id.btn_settings);
        assertNull(ShadowDialog.getLatestDialog());

        idleUntil(() -> player.getMsPlayer().getCurrentTrackGroups().length > 0);
        click(R.id.btn_settings);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playsByIdAndShowsThePlatformTitle() throws Exception {
        // The title only appears after loadMediaInfo has fetched this JSON and posted the
        // re-customization, hence the wait.
        StubServer.serve("/video/abc.json", "{\"title\": \"Morning news\"}");
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = "abc";
        MediastreamPlayer player = play(activity, config);
        TextView title = activity.findViewById(R.id.txt_title);
        idleUntil(() -> title.getText().length() > 0);
        assertEquals("Morning news", title.getText().toString());
        MediaItem.PlaybackProperties media = player.getMsPlayer().getCurrentMediaItem().playbackProperties;
        // With an id and no src, the player builds the platform URL with the ".hls" extension and
        // sets the HLS MIME type.
        assertEquals("https://mdstrm.com/video/abc.hls", media.uri.toString());
        assertEquals(MimeTypes.APPLICATION_M3U8, media.mimeType);
    }
}
