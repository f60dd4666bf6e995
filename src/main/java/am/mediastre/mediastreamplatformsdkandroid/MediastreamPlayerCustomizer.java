/*
 * Wires the control buttons of a PlayerView to a MediastreamPlayer. Three public entry points pick
 * a mode and delegate to setNormalButtons: VOD/AOD passes the prev/next flags through, while live
 * and DVR always pass false for both. setNormalButtons looks up each control by id and attaches
 * seek-back, mute, settings and fullscreen listeners. It then adjusts controls for live and DVR,
 * sets up prev/next only when the player's current config enables loadNextAutomatically, and
 * finally writes the media title. Any exception aborts the remaining steps silently, so a missing
 * view leaves later controls unconfigured.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPlayerCustomizer {
    static public void customizeForVodAod(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean prev, Boolean next){
        setNormalButtons(playerView, mdstrm, mediaInfo, false,  false,prev, next);

    }

    static public void customizeForLive(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo,Boolean prev, Boolean next){
        // The prev and next parameters are ignored, so live streams get disabled prev/next buttons
        // whenever loadNextAutomatically is on.
        setNormalButtons(playerView, mdstrm, mediaInfo, true, false, false, false);
    }

    static public void customizeForDvr(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean prev, Boolean next){
        // DVR passes live as false, so the seek bar and back-ten button stay visible alongside the
        // live button.
        setNormalButtons(playerView, mdstrm, mediaInfo, false, true, false, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    static void setNormalButtons(PlayerView playerView, MediastreamPlayer mdstrm, JSONObject mediaInfo, Boolean live,Boolean dvr, Boolean prev, Boolean next){
        try{

            if(mdstrm==null){
                return;
            }

             // Captured once at setup and effectively final so the lambdas can use it; unmuting
             // restores this value rather than the volume at the moment of muting, and restores 0
             // when no player existed yet.
             float oldVolume;

            if(mdstrm.getMsPlayer()!=null){
                oldVolume = mdstrm.getMsPlayer().getVolume();
            }else{
                oldVolume = 0;
            }

            ImageButton dismissButton = playerView.findViewById(R.id.ic_dismiss);
            ImageButton backTenButton = playerView.findViewById(R.id.btn_back_ten);
            ImageButton soundOnButton = playerView.findViewById(R.id.btn_volume_on);
            ImageButton soundOffButton = playerView.findViewById(R.id.btn_volume_off);
            ImageButton settingsButton = playerView.findViewById(R.id.btn_settings);
            ImageButton fullscreenOn = playerView.findViewById(R.id.btn_fullscreen_on);
            ImageButton fullscreenOff = playerView.findViewById(R.id.btn_fullscreen_off);
            DefaultTimeBar timeBar = playerView.findViewById(R.id.exo_progress);
            TextView textTitle = playerView.findViewById(R.id.txt_title);

            // The dismiss button is hidden on every call.
            dismissButton.setVisibility(View.GONE);

            backTenButton.setOnClickListener(v-> {
                if(mdstrm!=null && mdstrm.getMsPlayer()!=null){
                    // Positions are in milliseconds; at 4000 ms the target is -6000, clamped to 0
                    // so the seek never goes before the start.
                    long tenSecondsBack = mdstrm.getMsPlayer().getCurrentPosition() - 10000;
                    if(tenSecondsBack < 0){
                        tenSecondsBack = 0;
                    }
                    mdstrm.getMsPlayer().seekTo(tenSecondsBack);
                }

            });


            // Mute sets volume 0 and swaps which of the two buttons is visible, so the pair acts
            // as a single toggle.
            soundOnButton.setOnClickListener(v-> {
                soundOffButton.setVisibility(View.VISIBLE);
                soundOnButton.setVisibility(View.GONE);
                if(mdstrm.getMsPlayer()!=null){
                    mdstrm.getMsPlayer().setVolume(0);
                }
            });

            soundOffButton.setOnClickListener(v-> {
                soundOffButton.setVisibility(View.GONE);
                soundOnButton.setVisibility(View.VISIBLE);
                if(mdstrm.getMsPlayer()!=null){
                    mdstrm.getMsPlayer().setVolume(oldVolume);
                }
            });

            settingsButton.setOnClickListener(v-> {
                mdstrm.showSettingsMenu();

            });

            fullscreenOn.setOnClickListener(v-> {
                //has to go to fullscreen
                if(!mdstrm.isOnFullscreen){
                    // The isOnFullscreen guard makes repeated taps no-ops, and the icons swap only
                    // when the state actually changes.
                    mdstrm.enterFullscreen();
                    fullscreenOn.setVisibility(View.GONE);
                    fullscreenOff.setVisibility(View.VISIBLE);
                }
            });

            fullscreenOff.setOnClickListener(v-> {
                //has to go out of fullscreen
                if(mdstrm.isOnFullscreen){
                    mdstrm.exitFullscreen();
                    fullscreenOn.setVisibility(View.VISIBLE);
                    fullscreenOff.setVisibility(View.GONE);
                }
            });

            if(live){
                backTenButton.setVisibility(View.GONE);
                LinearLayout seekBar = playerView.findViewById(R.id.seek_bar_layout);
                seekBar.setVisibility(View.GONE);
            }

            // DVR keeps the seek bar and adds a live button.
            if(dvr){
                ImageButton btn_live = playerView.findViewById(R.id.ic_live);
                btn_live.setVisibility(View.VISIBLE);
                btn_live.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mdstrm.getMsPlayer()!=null){
                            // Seeking to the duration jumps to the end of the DVR window.
                            mdstrm.getMsPlayer().seekTo(mdstrm.getMsPlayer().getDuration());
                        }
                    }
                });
            }

            // Prev and next are touched only when loadNextAutomatically is on; otherwise their
            // visibility is whatever the layout or an earlier call left.
            if(mdstrm.getCurrentMediaConfig().loadNextAutomatically){
                //PREV BUTTON
                if(prev){
                    // Enabled, white and wired to playPrev; a tap does nothing if the underlying
                    // player is gone.
                    ImageButton btn_prev = playerView.findViewById(R.id.prev_btn);
                    btn_prev.setVisibility(View.VISIBLE);
                    btn_prev.setEnabled(true);
                    btn_prev.setColorFilter(Color.WHITE);
                    btn_prev.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mdstrm.getMsPlayer()!=null){
                                mdstrm.playPrev();
                            }
                        }
                    });
                }else{

                    // The disabled case grays the button and disables it, so a listener set by an
                    // earlier call no longer fires on a tap.
                    ImageButton btn_prev = playerView.findViewById(R.id.prev_btn);
                    btn_prev.setVisibility(View.VISIBLE);
                    btn_prev.setEnabled(false);
                    btn_prev.setColorFilter(Color.GRAY);

                }

                //NEXT BUTTON
                if(next){
                    // Mirrors the prev button: enabled, white and wired to playNext when next is
                    // true.
                    ImageButton btn_next = playerView.findViewById(R.id.next_btn);
                    btn_next.setVisibility(View.VISIBLE);
                    btn_next.setEnabled(true);
                    btn_next.setColorFilter(Color.WHITE);
                    btn_next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mdstrm.getMsPlayer()!=null){
                                mdstrm.playNext();
                            }
                        }
                    });
                }else{
                    ImageButton btn_next = playerView.findViewById(R.id.next_btn);
                    btn_next.setVisibility(View.VISIBLE);
                    btn_next.setEnabled(false);
                    btn_next.setColorFilter(Color.GRAY);
                }
            }

            try{
                // getString throws JSONException when "title" is missing, which leaves the
                // previous text; a null mediaInfo throws NullPointerException and exits through
                // the outer catch.
                String title =  mediaInfo.getString("title")!=null ? mediaInfo.getString("title") : "";
                textTitle.setText(title);
            }catch (JSONException e){
            }

        }catch (Exception e){
        }

    }
}
