package com.ixmenia.ixmenia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

/**
 * Plays a market-info video that is not stored on the app's server: the "video_id" extra is the
 * id of a video on the web player page of the member centre, which runs it with JavaScript.
 */
public class JSVideoPlayerActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// The player starts by itself once the page is loaded.
		settings.setMediaPlaybackRequiresUserGesture(false);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		setContentView(webView);

		String videoId = getIntent().getStringExtra("video_id");
		MyApplication app = (MyApplication) getApplicationContext();
		try {
			webView.loadUrl(app.getWebBaseUrl() + "video/player.html?vid="
					+ URLEncoder.encode(videoId == null ? "" : videoId, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the playback with the page.
		webView.destroy();
		super.onDestroy();
	}
}
