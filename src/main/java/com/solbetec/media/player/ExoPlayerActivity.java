/*
 * Ties one ExoPlayer to the activity's visible span: onStart registers the status receiver and
 * builds the player through initializePlayer, and onStop unregisters the receiver and tears the
 * player down through releasePlayer. releasePlayer saves play-when-ready, the media item index and
 * the position into fields that the next initializePlayer reads back to seek before preparing.
 * onNewIntent drops the player and the saved index, so the new URI starts from its default
 * position. The PlayerView, the controller layer and a fresh PlayerEventListener all share each
 * player, and the activity's own listener methods turn errors and track problems into toasts or a
 * restart.
 */
package com.solbetec.media.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.solbetec.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Full-screen video player, started by PlayerIntents. It plays the intent's data URI (DASH, HLS,
 * SmoothStreaming or a plain file, taken from the "extension" extra or else from the URI), with
 * the DRM extras when a scheme is given, under a VideoControllerLayer that also shows the clock,
 * the battery and the network. The position is kept across stop/start. (The "ad_tag_uri" extra
 * needs the IMA extension, which this app does not include; it is not used.)
 */
public class ExoPlayerActivity extends Activity implements Player.Listener {

    /**
     * Only draws the video; its built-in controls are switched off in onCreate, so the
     * VideoControllerLayer is the only control surface.
     */
    private PlayerView playerView;
    private VideoControllerLayer controller;

    /**
     * Rebuilt with every player and set to null in releasePlayer, which is why onTracksChanged
     * checks it for null.
     */
    private DefaultTrackSelector trackSelector;
    private PlayerEventListener eventLogger;
    private ExoPlayer player;
    /**
     * Built once in onCreate and reused by every player this activity creates.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * Starts true so the first start plays at once; afterwards it carries the user's play/pause
     * state across a release.
     */
    private boolean playWhenReady = true;
    /**
     * -1 means there is no saved position; initializePlayer seeks only when this holds a real
     * index.
     */
    private int resumeWindow = -1;
    private long resumePosition = -9223372036854775807L;
    /**
     * The last Tracks instance handled, so the same instance reported again raises no second round
     * of toasts.
     */
    private Tracks lastTracks;

    /** Battery, network and minute ticks go to the controller. */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                controller.updateBattery(intent);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                controller.updateNetState();
            } else {
                // Only the three actions registered in onStart arrive here, so this branch is the
                // once-a-minute ACTION_TIME_TICK.
                controller.updateClock();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(getApplicationContext());
        // The HTTP source and the outer factory both report transfers to the singleton bandwidth
        // meter, the same one handed to each player, so its estimate guides adaptive track choice.
        dataSourceFactory = new DefaultDataSource.Factory(this, new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(getApplicationContext(), getPackageName()))
                .setTransferListener(bandwidthMeter)).setTransferListener(bandwidthMeter);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setUseController(false);
        root.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the PlayerView, so it lies on top and receives touches first.
        controller = new VideoControllerLayer(this);
        root.addView(controller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Shows the time at once instead of waiting up to a minute for the first tick.
        controller.updateClock();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The player is released here and rebuilt for the new intent by the next initializePlayer;
        // resetting resumeWindow stops the old item's position from being applied to the new URI.
        releasePlayer();
        playWhenReady = true;
        resumeWindow = -1;
        // initializePlayer reads getIntent, so the new URI and extras must be stored before it
        // runs.
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered as soon as
        // the receiver is registered.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(statusReceiver, filter);
        // Does nothing if a player already exists.
        initializePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(statusReceiver);
        // Saves the position before the player is dropped, so the next onStart resumes there.
        releasePlayer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the request made by maybeRequestReadExternalStoragePermission; a grant retries
        // initializePlayer, while a denial or an empty result (a cancelled request) finishes the
        // activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.storage_permission_denied),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys the activity's normal dispatch leaves unconsumed go on to the PlayerView.
        return super.dispatchKeyEvent(event) || playerView.dispatchKeyEvent(event);
    }

    private void initializePlayer() {
        // Guards against a second player, e.g. when a permission result arrives while one already
        // exists.
        if (player != null) {
            return;
        }
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Without a data URI nothing plays; when the library has to ask for storage permission it
        // returns true, and the build waits for onRequestPermissionsResult to call this again.
        if (uri == null || Util.maybeRequestReadExternalStoragePermission(this, uri)) {
            return;
        }

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(intent.getBooleanExtra("prefer_extension_decoders", false)
                        ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        // The adaptive factory lets the selector switch between a stream's quality variants using
        // the shared bandwidth meter's estimate.
        trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
        eventLogger = new PlayerEventListener(trackSelector);
        player = new ExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(getApplicationContext())).build();
        player.addListener(this);
        player.addAnalyticsListener(eventLogger);
        playerView.setPlayer(player);
        controller.setPlayer(player);
        // Set before preparing, so the restored state decides whether playback begins as soon as
        // the media is ready.
        player.setPlayWhenReady(playWhenReady);

        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        String extension = intent.getStringExtra("extension");
        if (!TextUtils.isEmpty(extension)) {
            // The extra is turned into a dotted name, e.g. "mpd" into ".mpd", whose inferred
            // content type (DASH) selects the adaptive MIME type; without the extra the source
            // factory infers the type from the URI.
            item.setMimeType(Util.getAdaptiveMimeTypeForContentType(Util.inferContentType("." + extension)));
        }
        String drmScheme = intent.getStringExtra("drm_scheme_uuid");
        if (drmScheme != null) {
            MediaItem.DrmConfiguration.Builder drm = new MediaItem.DrmConfiguration.Builder(UUID.fromString(drmScheme))
                    .setLicenseUri(intent.getStringExtra("drm_license_url"));
            // Key request properties come as name, value, name, value ...
            String[] properties = intent.getStringArrayExtra("drm_key_request_properties");
            if (properties != null) {
                Map<String, String> headers = new HashMap<>();
                // Walks the array two at a time and drops an odd trailing name: ["A","1","B"]
                // yields only A=1, and a repeated name keeps its last value.
                for (int i = 0; i + 1 < properties.length; i += 2) {
                    headers.put(properties[i], properties[i + 1]);
                }
                drm.setLicenseRequestHeaders(headers);
            }
            item.setDrmConfiguration(drm.build());
        }
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item.build());
        // The Handler binds to the calling thread's looper, the main thread when called from
        // onStart, so load events reach eventLogger there.
        mediaSource.addEventListener(new android.os.Handler(), eventLogger);

        boolean haveResumePosition = resumeWindow != -1;
        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        // The seek is made before the source is set, and resetPosition false keeps it; with no
        // saved index, true starts from the default position.
        player.setMediaSource(mediaSource, !haveResumePosition);
        player.prepare();
    }

    private void releasePlayer() {
        if (player != null) {
            // Read before release because a released player cannot be queried; a negative position
            // is clamped to 0 so the later seek never targets a point before the start.
            playWhenReady = player.getPlayWhenReady();
            resumeWindow = player.getCurrentMediaItemIndex();
            resumePosition = Math.max(0, player.getContentPosition());
            // Detached before release so neither view keeps a released player.
            controller.setPlayer(null);
            playerView.setPlayer(null);
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        ExoPlaybackException e = (ExoPlaybackException) error;
        String errorString = null;
        // Only decoder setup failures produce a toast, with the message chosen in this order: a
        // named codec that failed, a failed decoder query, a missing secure decoder, then no
        // decoder at all for the MIME type.
        if (e.type == ExoPlaybackException.TYPE_RENDERER
                && e.getRendererException() instanceof MediaCodecRenderer.DecoderInitializationException) {
            MediaCodecRenderer.DecoderInitializationException decoderException =
                    (MediaCodecRenderer.DecoderInitializationException) e.getRendererException();
            if (decoderException.codecInfo != null) {
                errorString = getString(R.string.error_instantiating_decoder, decoderException.codecInfo.name);
            } else if (decoderException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                errorString = getString(R.string.error_querying_decoders);
            } else if (decoderException.secureDecoderRequired) {
                errorString = getString(R.string.error_no_secure_decoder, decoderException.mimeType);
            } else {
                errorString = getString(R.string.error_no_decoder, decoderException.mimeType);
            }
        }
        if (errorString != null) {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
        }
        // A live stream that fell behind its window starts again at the live edge.
        if (e.type == ExoPlaybackException.TYPE_SOURCE && e.getSourceException() instanceof BehindLiveWindowException) {
            releasePlayer();
            // releasePlayer has just saved the position; clearing the index makes initializePlayer
            // prepare with resetPosition true instead of seeking back into the stale window.
            resumeWindow = -1;
            initializePlayer();
        }
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Skips a repeated Tracks instance, and any call after releasePlayer, when no selector
        // exists.
        if (tracks == lastTracks || trackSelector == null) {
            return;
        }
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            // Warns when the renderers for the type reported as video found only tracks they
            // cannot play; the next check does the same for audio.
            if (mappedTrackInfo.getTypeSupport(2) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_unsupported_video),
                        Toast.LENGTH_LONG).show();
            }
            if (mappedTrackInfo.getTypeSupport(1) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_unsupported_audio),
                        Toast.LENGTH_LONG).show();
            }
        }
        lastTracks = tracks;
    }
}
