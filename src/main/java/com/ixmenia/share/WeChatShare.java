/*
 * Sends shared content to WeChat through its open SDK, using one lazily created instance that
 * holds a registered API handle. share picks a web page, image or text object from a ShareContent,
 * wraps it with optional title, description and thumbnail, and posts it to the scene the caller
 * gives.
 */
package com.ixmenia.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShare {

	/**
	 * Created on the first getInstance call; later calls ignore their context and return this same
	 * object.
	 */
	private static WeChatShare instance = null;
	private IWXAPI api = null;

	private WeChatShare(Context context) {
		initApi(context);
	}

	public static WeChatShare getInstance(Context context) {
		if (instance == null) {
			instance = new WeChatShare(context);
		}

		return instance;
	}

	/**
	 * Uses the current time in milliseconds, so two requests sent within the same millisecond
	 * carry the same transaction.
	 */
	private String generateTransaction() {
		return String.valueOf(System.currentTimeMillis());
	}

	private void initApi(Context context) {
		// The app is registered under the same id the handle was created with.
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	// Sends a web page, an image or a text, in that order of preference; returns null if there is nothing to send.
	public WXMediaMessage.IMediaObject share(int scene, ShareContent content) {
		// With both url and image set, only the web page is sent and the image is ignored.
		WXMediaMessage.IMediaObject mediaObject = null;

		if (content.getUrl() != null) {
			mediaObject = new WXWebpageObject(content.getUrl());
		} else if (content.getImage() != null) {
			mediaObject = new WXImageObject(content.getImage());
		} else if (content.getText() != null) {
			mediaObject = new WXTextObject(content.getText());
		}

		if (mediaObject != null) {
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = mediaObject;

			// Optional fields are copied only when present, leaving the message's own defaults
			// otherwise.
			if (content.getTitle() != null) {
				msg.title = content.getTitle();
			}

			if (content.getDescription() != null) {
				msg.description = content.getDescription();
			}

			if (content.getThumbnail() != null) {
				msg.thumbData = content.getThumbnail();
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = generateTransaction();
			req.message = msg;
			// The scene value is passed through unchanged, so the caller alone chooses where the
			// message goes.
			req.scene = scene;
			api.sendReq(req);
		}

		return mediaObject;

	}

	/**
	 * Holds the pieces of one share; every field may be null, and share decides which of them to
	 * use.
	 */
	public static class ShareContent {
		private String text;
		private String url;
		private Bitmap image;
		private String title;
		private String description;

		public byte[] getThumbnail() {
			return thumbnail;
		}

		private byte[] thumbnail;

		public String getText() {
			return text;
		}

		public ShareContent(String text, String url, Bitmap image, String title, String description, byte[] thumbnail) {
			this.text = text;
			this.url = url;
			this.image = image;
			this.title = title;
			this.description = description;
			this.thumbnail = thumbnail;
		}


		public String getUrl() {
			return url;
		}

		public Bitmap getImage() {
			return image;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}
	}
}
