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

import com.google.android.exoplayer2.a.e;
import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.g.c.h;
import com.google.android.exoplayer2.g.d.a_2;
import com.google.android.exoplayer2.g.d.d;
import com.google.android.exoplayer2.g.i;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.i.c;
import com.google.android.exoplayer2.j.f;
import com.google.android.exoplayer2.j.k;
import com.google.android.exoplayer2.j.m;
import com.google.android.exoplayer2.j.o;
import com.google.android.exoplayer2.j.q;
import com.google.android.exoplayer2.l.g;
import com.google.android.exoplayer2.r;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.ui.a;
import com.google.android.exoplayer2.w;
import com.google.android.exoplayer2.x;
import com.solbetec.AppResource;
import com.solbetec.media.player.PlayerEventListener;

import java.io.File;

public class VideoResultActivity extends Activity implements View.OnClickListener, r.a,
        VideoResultControlLayer.Listener {

    private static final k BANDWIDTH_METER = new k();

    private SimpleExoPlayerView playerView;
    private LinearLayout failureLayer;
    private TextView debugTextView;

    private c trackSelector;
    private a debugHelper;
    private w player;

    private f.a dataSourceFactory;
    private PlayerEventListener eventLogger;


    private boolean playWhenReady;
    private com.google.android.exoplayer2.g.r lastTrackGroups;
    private int resumeWindow;
    private long resumePosition;
    private boolean showFailure;
    private String userAgent;

    private Handler handler;

    @Override
    public void onClick(View v) {
        // Tapping the failure layer retries by preparing the media again on the current or a new
        // player.
        if (v == this.failureLayer) {
            initializePlayer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userAgent = com.google.android.exoplayer2.k.w.a(getApplicationContext(), getPackageName());
        playWhenReady = true;
        // Resume state starts cleared, so the first preparation begins from the start.
        clearResumePosition();
        // The shared bandwidth meter is used only by this factory. Factories built with false get
        // none.
        dataSourceFactory = buildDataSourceFactory(true);

        handler = new Handler();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(AppResource.LayoutRes.camera_video_result_activity);

        View root = findViewById(AppResource.IdRes.root);
        root.setOnClickListener(this);

        debugTextView = (TextView) findViewById(AppResource.IdRes.debug_text_view);

        failureLayer = (LinearLayout) findViewById(AppResource.IdRes.failure_layer);
        failureLayer.setOnClickListener(this);

        playerView = (SimpleExoPlayerView) findViewById(AppResource.IdRes.player_view);
        playerView.requestFocus();

        VideoResultControlLayer controller = (VideoResultControlLayer) playerView.getController();

        // The cast assumes the layout's player view uses a VideoResultControlLayer as its
        // controller.
        controller.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        // Releasing first records playWhenReady and the position from the old media, so both are
        // reset before the new intent is stored. The next initializePlayer reads the new URI.
        releasePlayer();
        playWhenReady = true;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // For each value of com.google.android.exoplayer2.k.w.a_4, exactly one pair is active:
        // onStart/onStop above 23, onResume/onPause otherwise.
        if (com.google.android.exoplayer2.k.w.a_4 > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check also rebuilds the player on resume in the above-23 case if onStart left
        // none.
        if (com.google.android.exoplayer2.k.w.a_4 <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (com.google.android.exoplayer2.k.w.a_4 <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (com.google.android.exoplayer2.k.w.a_4 > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. An empty array, as when the request is cancelled,
        // counts as a denial and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            Toast.makeText(getApplicationContext(), getString(AppResource.StringRes.storage_permission_denied),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view receives the key only when the activity did not handle it.
        return super.dispatchKeyEvent(event) || playerView.dispatchKeyEvent(event);
    }

    private void initializePlayer() {
        Intent intent = getIntent();
        // The player and its listeners are built once and reused. The media below is prepared
        // again on every call.
        if (player == null) {
            com.google.android.exoplayer2.i.a.a_2 videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.i.a.a_2(BANDWIDTH_METER);
            trackSelector = new c(videoTrackSelectionFactory);
            lastTrackGroups = null;
            eventLogger = new PlayerEventListener(trackSelector);

            com.google.android.exoplayer2.d_2 rendererFactory = new d_2(this, null, 0);

            player = com.google.android.exoplayer2.g_2.a(rendererFactory, trackSelector);
            player.a(this);
            player.a((r.a) eventLogger);
            player.a((com.google.android.exoplayer2.f.f.a) eventLogger);
            player.a((com.google.android.exoplayer2.a.e) eventLogger);
            player.a((com.google.android.exoplayer2.l.g) eventLogger);
            playerView.setPlayer(player);

            player.a(playWhenReady);

            debugHelper = new a(player, debugTextView);
            debugHelper.b();
        }

        Uri[] uris;
        String[] extensions;
        {
            uris = new Uri[]{intent.getData()};
            // A null extension makes createMediaSource infer the type from the URI itself.
            extensions = new String[]{null};
        }
        // waits for the storage permission when it has to be requested
        if (com.google.android.exoplayer2.k.w.a(this, uris)) {
            return;
        }

        com.google.android.exoplayer2.g.k[] mediaSources = new com.google.android.exoplayer2.g.k[uris.length];
        for (int i = 0; i < uris.length; i++) {
            mediaSources[i] = createMediaSource(uris[i], extensions[i]);
        }
        // With the single URI built above, the first source is always used directly.
        com.google.android.exoplayer2.g.k mediaSource = mediaSources.length == 1 ? mediaSources[0]
                : new com.google.android.exoplayer2.g.f(mediaSources);
        // -1 is the marker from clearResumePosition meaning no saved position.
        boolean haveResumePosition = resumeWindow != -1;

        if (haveResumePosition) {
            player.a(resumeWindow, resumePosition);
        }
        // The second argument is true only when no position was saved.
        player.a(mediaSource, !haveResumePosition, false);
        // Clearing showFailure here hides the failure layer after a retry or a restart.
        showFailure = false;
        updateFailureLayer();
    }

    private com.google.android.exoplayer2.g.k createMediaSource(Uri uri, String extension) {
        // Types 0 to 3 each build a different source. Any other type throws, and that exception
        // leaves initializePlayer before the player is prepared.
        int type = TextUtils.isEmpty(extension)
                ? com.google.android.exoplayer2.k.w.b(uri)
                : com.google.android.exoplayer2.k.w.i("." + extension);
        switch (type) {
            case 0:
                return new com.google.android.exoplayer2.g.b.c(uri, buildDataSourceFactory(false),
                        new com.google.android.exoplayer2.g.b.f.a(dataSourceFactory), handler, eventLogger);
            case 1:
                return new d(uri, buildDataSourceFactory(false),
                        new a_2.a(dataSourceFactory), handler, eventLogger);
            case 2:
                return new h(uri, dataSourceFactory,
                        handler, eventLogger);
            case 3:
                return new i(uri, dataSourceFactory,
                        new c_2(), handler, eventLogger);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

    }


    private f.a buildDataSourceFactory(boolean useBandwidthMeter) {
        k bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        // The same bandwidth flag is passed to the inner source factory, so both layers share the
        // meter or both have none.
        return new m(this, bandwidthMeter, buildSourceFactory(useBandwidthMeter));
    }

    private q.b buildSourceFactory(boolean useBandwidthMeter) {
        k bandwidthMeter = useBandwidthMeter ? BANDWIDTH_METER : null;
        return new o(userAgent, bandwidthMeter);
    }

    private void releasePlayer() {
        if (player != null) {
            // Everything read from the player is captured before it is released and the field is
            // nulled, because saveResumePosition dereferences player.
            debugHelper.c();
            debugHelper = null;
            playWhenReady = player.b();
            saveResumePosition();
            player.d();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }


    @Override
    public void a(com.google.android.exoplayer2.q playbackParameters) {
    }

    @Override
    public void a(boolean isLoading) {
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // The debug text is hidden only on state 3, and only once, since it is never made visible
        // again here.
        if (playbackState == 3 && debugTextView.getVisibility() == View.VISIBLE) {
            debugTextView.setVisibility(View.GONE);
        }
        updateFailureLayer();
    }

    @Override
    public void c_(int i) {

    }


    @Override
    public void a(e_2 e) {
        String errorString = null;
        // A toast is built only for type 1 errors with this specific cause. All other errors still
        // show the failure layer but no message.
        if (e.a_4 == 1) {
            Exception cause = e.b();
            if (cause instanceof com.google.android.exoplayer2.e.b.a) {
                com.google.android.exoplayer2.e.b.a decoderInitializationException =
                        (com.google.android.exoplayer2.e.b.a) cause;
                if (decoderInitializationException.c == null) {
                    if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.e.d.b) {
                        errorString = getString(AppResource.StringRes.error_querying_decoders);
                    } else if (decoderInitializationException.b) {
                        errorString = getString(AppResource.StringRes.error_no_secure_decoder,
                                decoderInitializationException.a);
                    } else {
                        errorString = getString(AppResource.StringRes.error_no_decoder,
                                decoderInitializationException.a);
                    }
                } else {
                    errorString = getString(AppResource.StringRes.error_instantiating_decoder,
                            decoderInitializationException.c);
                }
            }
        }
        if (errorString != null) {
            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_LONG).show();
        }
        // Set before the branch because initializePlayer clears it again on the retry path.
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
    public void a(com.google.android.exoplayer2.g.r trackGroups,
                  com.google.android.exoplayer2.i.h trackSelections) {
        updateFailureLayer();
        // Compared by reference, so the unsupported-track toasts appear once per new track group
        // object.
        if (trackGroups != lastTrackGroups) {
            com.google.android.exoplayer2.i.e.a mappedTrackInfo = trackSelector.a();
            if (mappedTrackInfo != null) {
                if (mappedTrackInfo.c(2) == 1) {
                    Toast.makeText(getApplicationContext(), getString(AppResource.StringRes.error_unsupported_video),
                            Toast.LENGTH_LONG).show();
                }
                // Each check raises its own toast, so both may appear together.
                if (mappedTrackInfo.c(1) == 1) {
                    Toast.makeText(getApplicationContext(), getString(AppResource.StringRes.error_unsupported_audio),
                            Toast.LENGTH_LONG).show();
                }
            }
            lastTrackGroups = trackGroups;
        }
    }

    @Override
    public void a(x timeline, Object manifest) {

    }

    @Override
    public void a() {
        // The position is saved only after a failure, so a retry resumes from it.
        if (showFailure) {
            saveResumePosition();
        }
    }

    private static boolean isBehindLiveWindow(e_2 e) {
        // Only type 0 errors are examined. The whole cause chain is walked, so a wrapped cause
        // still matches.
        if (e.a_4 != 0) {
            return false;
        }
        Throwable cause = e.a();
        while (cause != null) {
            if (cause instanceof com.google.android.exoplayer2.g.c_2) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void updateFailureLayer() {
        failureLayer.setVisibility(showFailure ? View.VISIBLE : View.GONE);
        if (player == null || trackSelector.a() != null) {
        }
    }

    private void clearResumePosition() {
        resumeWindow = -1;
        // Paired with resumeWindow -1. Only resumeWindow is checked before use.
        resumePosition = -9223372036854775807L;
    }

    private void saveResumePosition() {
        // Requires a non-null player. Negative positions are clamped to 0.
        resumeWindow = player.e();
        resumePosition = Math.max(0, player.j());
    }

    @Override
    public void onDelete() {
        // The file is deleted two seconds after finishing. No result is set, so the caller
        // receives RESULT_CANCELED.
        Uri uri = getIntent().getData();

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
        setResult(RESULT_OK);
        finish();
    }
}
