/*
 * Plays a recorded video from the launching intent's data URI with ExoPlayer and lets the user
 * keep or delete it through the VideoResultControlLayer callbacks. initializePlayer creates the
 * player, track selector and event logger once, then builds a media source for the URI and
 * prepares it, seeking to a saved position when one exists. releasePlayer saves the play flag and
 * position, then drops the player; which lifecycle pair calls these two depends on Util.SDK_INT. A
 * playback error shows a tappable failure layer that calls initializePlayer again.
 * Behind-live-window errors instead restart at once from the default position.
 */
package com.solbetec.media.camera.ui.preview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.util.Util;
import com.solbetec.R;
import com.solbetec.media.player.PlayerEventListener;

import java.io.File;

public class VideoResultActivity extends Activity implements View.OnClickListener, Player.Listener,
        VideoResultControlLayer.Listener {

    // The app-wide meter; it needs a context, so it is looked up in onCreate.
    private static DefaultBandwidthMeter BANDWIDTH_METER;

    private PlayerView playerView;
    private VideoResultControlLayer controller;
    private LinearLayout failureLayer;
    private TextView debugTextView;

    /**
     * Created with each new player in initializePlayer and cleared in releasePlayer;
     * onTracksChanged reads its mapped track info.
     */
    private DefaultTrackSelector trackSelector;
    private DebugTextViewHelper debugHelper;
    private ExoPlayer player;

    /**
     * Built once in onCreate with the bandwidth meter attached, and shared by every media source
     * as its media data factory.
     */
    private DataSource.Factory dataSourceFactory;
    private PlayerEventListener eventLogger;


    /**
     * Carries the play/pause choice across a release: releasePlayer reads it from the player, and
     * initializePlayer applies it to the next one.
     */
    private boolean playWhenReady;
    /**
     * The last Tracks object checked in onTracksChanged. It is compared by reference, so the
     * support toasts appear once per new Tracks instance.
     */
    private Tracks lastTrackGroups;
    /**
     * -1 means no saved position; otherwise this index and resumePosition are where
     * initializePlayer seeks.
     */
    private int resumeWindow;
    private long resumePosition;
    /**
     * Drives the failure layer's visibility: set on a player error and cleared each time
     * initializePlayer prepares a source.
     */
    private boolean showFailure;
    private String userAgent;

    /**
     * Created on the main thread in onCreate; media source events for the event logger are
     * delivered through it.
     */
    private Handler handler;

    @Override
    public void onClick(View v) {
        // Only a tap on the failure layer acts here. initializePlayer keeps an existing player and
        // prepares the source again at the saved position.
        if (v == this.failureLayer) {
            initializePlayer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sent as the User-Agent header by the HTTP data sources.
        userAgent = Util.getUserAgent(getApplicationContext(), getPackageName());
        BANDWIDTH_METER = DefaultBandwidthMeter.getSingletonInstance(getApplicationContext());
        playWhenReady = true;
        // Clearing the position here means the first preparation starts at the source's default
        // position.
        clearResumePosition();
        // This must come after the userAgent and BANDWIDTH_METER assignments, because the factory
        // captures both when it is built.
        dataSourceFactory = buildDataSourceFactory(true);

        handler = new Handler();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_video_result_activity);

        View root = findViewById(R.id.root);
        root.setOnClickListener(this);

        debugTextView = (TextView) findViewById(R.id.debug_text_view);

        failureLayer = (LinearLayout) findViewById(R.id.failure_layer);
        failureLayer.setOnClickListener(this);

        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.requestFocus();

        controller = (VideoResultControlLayer) findViewById(R.id.control_layer);

        // The cast assumes the layout puts a VideoResultControlLayer over the player view as its
        // controller.
        controller.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        // The old player is released first, which saves its position. That position and the play
        // flag are then reset, so the new intent's video starts from its beginning and plays.
        // setIntent makes initializePlayer read the new URI.
        releasePlayer();
        playWhenReady = true;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // For each value of Util.SDK_INT, exactly one pair is active:
        // onStart/onStop above 23, onResume/onPause otherwise.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Above 23 the player normally comes from onStart. The null check also builds it when it
        // was released while the activity stayed started, as happens in onNewIntent.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. On a grant, initializePlayer runs again and
        // reuses the player built before the request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            // On a denial, or an empty result array, the user is told and the activity closes.
            Toast.makeText(getApplicationContext(), getString(R.string.storage_permission_denied),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets the event only when the activity's own dispatch did not consume it.
        return super.dispatchKeyEvent(event) || playerView.dispatchKeyEvent(event);
    }

    private void initializePlayer() {
        Intent intent = getIntent();
        // The player and its helpers are built only when none exists; a retry reuses the current
        // player and only replaces its media source.
        if (player == null) {
            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);
            // Reset so that the first Tracks from the new player always triggers the support check
            // in onTracksChanged.
            lastTrackGroups = null;
            // Created before any media source, because withEventLogger registers this logger on
            // each source.
            eventLogger = new PlayerEventListener(trackSelector);

            com.google.android.exoplayer2.DefaultRenderersFactory rendererFactory = new DefaultRenderersFactory(this);

            player = new ExoPlayer.Builder(this, rendererFactory).setTrackSelector(trackSelector)
                    .setBandwidthMeter(BANDWIDTH_METER).build();
            player.addListener(this);
            // Player, metadata, audio and video events all reach the event logger as analytics.
            player.addAnalyticsListener(eventLogger);
            playerView.setPlayer(player);
            controller.setPlayer(player);

            // Restores the play/pause state saved by releasePlayer, or true after onCreate and
            // onNewIntent.
            player.setPlayWhenReady(playWhenReady);

            // Stopped and dropped in releasePlayer together with the player.
            debugHelper = new DebugTextViewHelper(player, debugTextView);
            debugHelper.start();
        }

        Uri[] uris;
        String[] extensions;
        {
            // A single URI with no extension hint, so its type is inferred from the URI itself.
            // With only one element, the concatenating branch below is not taken.
            uris = new Uri[]{intent.getData()};
            extensions = new String[]{null};
        }
        // waits for the storage permission when it has to be requested
        if (Util.maybeRequestReadExternalStoragePermission(this, uris)) {
            // Returning here leaves the player built but not prepared; onRequestPermissionsResult
            // calls this method again.
            return;
        }

        MediaSource[] mediaSources = new MediaSource[uris.length];
        for (int i = 0; i < uris.length; i++) {
            mediaSources[i] = createMediaSource(uris[i], extensions[i]);
        }
        MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                : new com.google.android.exoplayer2.source.ConcatenatingMediaSource(mediaSources);
        // Seeking before setMediaSource and passing resetPosition as false keeps the saved
        // position. With no saved position, resetPosition is true and playback starts at the
        // default position.
        boolean haveResumePosition = resumeWindow != -1;

        if (haveResumePosition) {
            player.seekTo(resumeWindow, resumePosition);
        }
        player.setMediaSource(mediaSource, !haveResumePosition);
        player.prepare();
        // A successful preparation hides any failure layer left from an earlier error.
        showFailure = false;
        updateFailureLayer();
    }

    private MediaSource createMediaSource(Uri uri, String extension) {
        // Types 0, 1, 2 and 4 each build a different source. Any other type throws, and that exception
        // leaves initializePlayer before the player is prepared.
        int type = TextUtils.isEmpty(extension)
                ? Util.inferContentType(uri)
                : Util.inferContentType("." + extension);
        // Dash and SmoothStreaming sources use the shared factory for chunks and a new factory
        // without the bandwidth meter for manifests. HLS and progressive sources use the shared
        // factory for everything. Every source returned is registered with the event logger.
        switch (type) {
            case 0:
                return withEventLogger(new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri)));
            case 1:
                return withEventLogger(new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri)));
            case 2:
                return withEventLogger(new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri)));
            case 4:
                return withEventLogger(new ProgressiveMediaSource.Factory(dataSourceFactory,
                        new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri)));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

    }


    /**
     * Events go to eventLogger on the handler's thread. eventLogger must already be set, which
     * initializePlayer ensures by creating it first.
     */
    private MediaSource withEventLogger(MediaSource mediaSource) {
        mediaSource.addEventListener(handler, eventLogger);
        return mediaSource;
    }

    /**
     * DefaultDataSource reads local and content URIs itself and hands network URIs to the HTTP
     * factory. With true, the bandwidth meter listens at both levels; with false, at neither.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        return new DefaultDataSource.Factory(this, buildSourceFactory(useBandwidthMeter)).setTransferListener(bandwidthMeter);
    }

    /**
     * An HTTP source factory carrying the userAgent; the meter is attached only when requested.
     */
    private HttpDataSource.Factory buildSourceFactory(boolean useBandwidthMeter) {
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(bandwidthMeter);
    }

    private void releasePlayer() {
        // The play flag and position are read before release, and every player-bound field is then
        // nulled so the next initializePlayer builds a new set. With no player this does nothing,
        // so onPause, onStop and onNewIntent can each call it.
        if (player != null) {
            debugHelper.stop();
            debugHelper = null;
            playWhenReady = player.getPlayWhenReady();
            saveResumePosition();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }


    @Override
    public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters playbackParameters) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The debug text is hidden once the state value reaches 3 while it is visible, and it
        // stays hidden. The failure layer is refreshed on every state change.
        if (playbackState == 3 && debugTextView.getVisibility() == View.VISIBLE) {
            debugTextView.setVisibility(View.GONE);
        }
        updateFailureLayer();
    }

    @Override
    public void onRepeatModeChanged(int i) {

    }


    @Override
    public void onPlayerError(PlaybackException error) {
        ExoPlaybackException e = (ExoPlaybackException) error;
        String errorString = null;
        // Only type 1 errors caused by decoder initialisation produce a message. Without codec
        // info, the message reports a decoder query failure, a missing secure decoder, or a
        // missing decoder for the MIME type. With codec info, it names the codec that failed to
        // instantiate. Other errors show no toast.
        if (e.type == 1) {
            Exception cause = e.getRendererException();
            if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.codecInfo.name);
                }
            }
        }
        if (errorString != null) {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
        }
        // The flag is set before the branch. A behind-live-window error clears the position and
        // reinitialises, which sets the flag back to false. Any other error saves the current
        // position for the retry tap and shows the layer.
        showFailure = true;
        if (isBehindLiveWindow(e)) {
            clearResumePosition();
            initializePlayer();
        } else {
            saveResumePosition();
            updateFailureLayer();
        }
    }

    @Override
    public void onTracksChanged(Tracks trackGroups) {
        updateFailureLayer();
        // The support toasts are shown once per new Tracks object, and only when the selector has
        // mapped track info.
        if (trackGroups != lastTrackGroups) {
            com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.getTypeSupport(2) == 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_unsupported_video),
                            Toast.LENGTH_LONG).show();
                }
                if (mappedTrackInfo.getTypeSupport(1) == 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_unsupported_audio),
                            Toast.LENGTH_LONG).show();
                }
            }
            lastTrackGroups = trackGroups;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // While the failure layer is showing, each discontinuity updates the saved position, so a
        // retry tap resumes from the latest one.
        if (showFailure) {
            saveResumePosition();
        }
    }

    /**
     * Only type 0 errors qualify. The source exception's cause chain is walked to its end, so a
     * BehindLiveWindowException wrapped at any depth returns true.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != 0) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof com.google.android.exoplayer2.source.BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void updateFailureLayer() {
        // Visibility follows showFailure alone.
        failureLayer.setVisibility(showFailure ? View.VISIBLE : View.GONE);
        if (player == null || trackSelector.getCurrentMappedTrackInfo() != null) {
        }
    }

    private void clearResumePosition() {
        // -1 is the no-position marker that initializePlayer checks; when it is set,
        // resumePosition is not read.
        resumeWindow = -1;
        resumePosition = -9223372036854775807L;
    }

    private void saveResumePosition() {
        // Needs a live player; negative content positions are clamped to 0.
        resumeWindow = player.getCurrentMediaItemIndex();
        resumePosition = Math.max(0, player.getContentPosition());
    }

    @Override
    public void onDelete() {
        Uri uri = getIntent().getData();

        // Delete: the activity finishes at once without a result, and a main-thread handler
        // removes the file 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                File file = new File(uri.getPath());
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }, 2000);

        finish();
    }

    @Override
    public void onDone() {
        // Keep: the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
