/*
 * Renders the body of a trade lead as a sectioned list row, with its text, a video thumbnail panel
 * and an audio panel, all read from the host fragment's tradelead JSON. bindViewHolder sizes the
 * row from the fragment and picks the first video and the first audio entry of the medias array.
 * For the video it either shows a thumbnail cached on disk or starts a background download,
 * tracked by a flag in the "downloaded" shared preferences. The ViewHolder draws a play triangle,
 * and a click on either panel scans medias again to start the video player or show the audio
 * dialog.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media.player.AudioPlayerDialog;
import com.solbetec.media.player.PlayerIntents;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.DrawingView;
import com.ixmenia.database.DeviceToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class TradeleadDetailItem extends AbstractSectionableItem<TradeleadDetailItem.ViewHolder, CommonSectionHeaderItem> {
    private WeakReference<TradeleadDetailFragment> hostRef;

    public TradeleadDetailItem(CommonSectionHeaderItem header, TradeleadDetailFragment fragment) {
        super(header);

        hostRef = new WeakReference<>(fragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_detail_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();

        // The row height comes from the fragment's computeContentHeight rather than from the
        // layout, so the row fills whatever space the fragment computes.
        layoutParams.height = hostRef.get().computeContentHeight();

        holder.itemView.setLayoutParams(layoutParams);

        final MyApplication app = (MyApplication) holder.itemView.getContext().getApplicationContext();
        DisplayMetrics metrics = holder.itemView.getResources().getDisplayMetrics();

        holder.tvContent.setText(hostRef.get().tradelead.getString("content"));

        final JSONArray medias = hostRef.get().tradelead.getJSONArray("medias");
        // index always equals i, so audioIndex is the position of the first type 3 entry; types
        // [2, 3, 3] give mediaVideo as entry 0, mediaAudio as entry 1 and audioIndex 1.
        int audioIndex = -1;

        JSONObject mediaVideo = null;
        JSONObject mediaAudio = null;

        if (medias != null && medias.size() > 0) {
            for (int i = 0, index = 0; i < medias.size(); i++) {
                JSONObject media = medias.getJSONObject(i);
                int mediaType = media.getIntValue("type");

                // type 2: video, type 3: audio; only the first of each is used
                if (mediaType == 2 && mediaVideo == null) {
                    mediaVideo = media;

                } else if (mediaType == 3 && mediaAudio == null) {
                    mediaAudio = media;
                    audioIndex = index;
                }

                index++;
            }
        }

        if (mediaVideo != null) {
            holder.flPlayerContainer.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams flPlayerLayoutParams = holder.flPlayerContainer.getLayoutParams();

            // The container is 16:9 against the screen width in pixels, rounded by adding 0.5
            // before truncation; a 1080 pixel wide screen gives 607.5 + 0.5 = 608.
            float widthDp = (float) metrics.widthPixels;
            float heightDp = widthDp * 9.0f / 16.0f;

            flPlayerLayoutParams.height = (int) (heightDp + 0.5f);
            holder.flPlayerContainer.setLayoutParams(flPlayerLayoutParams);

            // The requested thumbnail size is the screen width and container height passed through
            // dpToPx. The same pair names the cache file and the preference key, so each distinct
            // size gets its own download.
            final int destW = DisplayUtils.dpToPx(holder.itemView.getContext(), (float)metrics.widthPixels);
            final int destH = DisplayUtils.dpToPx(holder.itemView.getContext(), (float)flPlayerLayoutParams.height);
            final int fileID = mediaVideo.getIntValue("file_id");

            // fastjson's getIntValue returns 0 for a missing file_id, so a missing or non-positive
            // id clears the image instead of loading one.
            if (fileID > 0) {
                Bitmap reuseBmp = null;
                // For file 42 at W by H the key is "42_W_H". Its flag is set to true only after a
                // download has been decoded.
                final String downloadedKey = String.format("%d_%d_%d", fileID, destW, destH);
                // All thumbnails of one file share a folder named after the file id under the
                // Videos cache directory, with one file per size inside it.
                String downloadPath = FileUtils.createCacheDir("/Videos/", app) + String.format("%d", fileID);
                File folder = new File(downloadPath);

                if (!folder.exists()) {
                    folder.mkdirs();
                }

                final String fileName = String.format("%s/%d_%d", downloadPath, destW, destH);
                SharedPreferences sharedPreferences = app.getSharedPreferences("downloaded", Activity.MODE_PRIVATE);

                // A true flag alone is not enough: if the file fails to decode, reuseBmp stays
                // null and the download path below runs.
                if (sharedPreferences.getBoolean(downloadedKey, false)) {
                    Bitmap bmp = BitmapUtils.decodeFile(fileName);

                    if (bmp != null) {
                        holder.ivScreenShot.setImageBitmap(bmp);

                        BitmapCache.putBitmap(String.valueOf(fileID), destW, destH, bmp);

                        reuseBmp = bmp;
                    }
                }

                if (reuseBmp == null) {
                    // Clearing the flag before downloading means a download that fails or never
                    // finishes leaves it false, so the next bind downloads again instead of
                    // decoding that file.
                    sharedPreferences.edit().putBoolean(downloadedKey, false).commit();

                    DeviceToken deviceToken = DeviceToken.load();
                    // With no stored device token, the URL carries an empty device_token value.
                    String strToken = "";

                    if (deviceToken != null) {
                        strToken = deviceToken.deviceToken;
                    }

                    // subtitle carries the download URL with the file id, size and token, and
                    // title carries the destination path; onPostExecute decodes whatever path
                    // comes back in result.title.
                    BaseMedia media = new BaseMedia();

                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), fileID, destW, destH, strToken);
                    media.title = fileName;

                    // Weak references let the item and holder be collected while the download
                    // runs; in that case onPostExecute does nothing.
                    final WeakReference<TradeleadDetailItem> outerRef = new WeakReference<>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);

                    new FileDownloadTask() {
                        @Override
                        protected void onPostExecute(BaseMedia result) {
                            // The image is applied, and the flag set to true, only when the task
                            // returned a result of type 2 that decodes and both item and holder
                            // are still reachable.
                            if (result != null && outerRef.get() != null && holderRef.get() != null && result.type == 2) {
                                Bitmap bmp = BitmapUtils.decodeFile(result.title);

                                if (bmp != null) {
                                    app.getSharedPreferences("downloaded", Activity.MODE_PRIVATE).edit().putBoolean(downloadedKey, true).commit();

                                    holderRef.get().ivScreenShot.setImageBitmap(bmp);

                                    BitmapCache.putBitmap(String.valueOf(fileID), destW, destH, bmp);
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }

            } else {
                holder.ivScreenShot.setImageBitmap(null);
            }

        } else {
            holder.flPlayerContainer.setVisibility(View.GONE);
        }

        // audioIndex is set together with mediaAudio, so both conditions hold or fail together.
        if (mediaAudio != null && audioIndex >= 0) {
            holder.flAudio.setVisibility(View.VISIBLE);

            int playDuration = 0;

            if (mediaAudio.containsKey("player_duration")) {
                playDuration = mediaAudio.getIntValue("player_duration");
            }

            // Shows whole units followed by two apostrophes, so 35 shows as 35''. A missing, zero
            // or negative player_duration shows --.
            if (playDuration > 0) {
                holder.tvAudioDuration.setText(String.format("%d''", playDuration));

            } else {
                holder.tvAudioDuration.setText("--");
            }

        } else {
            holder.flAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row views, styles the two panels once at creation and routes their clicks. It also
     * serves as the draw and touch listener of playerFlag.
     */
    public static class ViewHolder extends FlexibleViewHolder implements DrawingView.DrawingViewListener {
        @BindView(R.id.tv_content)
        public TextView tvContent;

        @BindView(R.id.iv_video_screenshot)
        public ImageView ivScreenShot;

        @BindView(R.id.fl_player_container)
        public FrameLayout flPlayerContainer;

        @BindView(R.id.fl_player)
        public FrameLayout flPlayer;

        @BindView(R.id.player_flag)
        public DrawingView playerFlag;

        @BindView(R.id.fl_audio)
        public FrameLayout flAudio;

        @BindView(R.id.iv_audio)
        public ImageView ivAudio;

        @BindView(R.id.tv_audio_duration)
        public TextView tvAudioDuration;

        private Paint paint;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

            // Both panels get ripple backgrounds and use this holder as their click listener, so
            // onClick tells them apart by view identity.
            this.flPlayer.setBackground(DrawableUtils.createRipple(Color.parseColor("#CCFFFFFF"), Color.WHITE, DisplayUtils.dpToPx(itemView.getContext(), 28.5f)));
            this.flPlayer.setOnClickListener(this);

            this.playerFlag.setDrawingViewListener(this);

            int backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.main_background_light);
            int strokeColor = ContextCompat.getColor(itemView.getContext(), R.color.material_color_grey_400);

            this.flAudio.setBackground(DrawableUtils.createRipple(backgroundColor, strokeColor, DisplayUtils.dpToPx(itemView.getContext(), 4.0f)));
            this.flAudio.setOnClickListener(this);

            // One Paint is built here and reused by every onDraw call, so drawing allocates no
            // paint.
            paint = new Paint();

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(itemView.getContext(), R.color.material_color_grey_600));
        }

        @Override
        public boolean onTouchEvent(DrawingView view, MotionEvent event) {
            // Returning false reports every touch on the flag as not handled by this listener.
            return false;
        }

        // Draws the play triangle
        @Override
        public void onDraw(DrawingView view, Canvas canvas) {
            // The path runs from the top-left corner to the middle of the right edge and then to
            // the bottom-left corner, giving a right-pointing triangle that fills the view. A 20
            // by 24 view gives (0,0), (20,12), (0,24).
            Path path = new Path();

            path.moveTo(0.0f, 0.0f);
            path.lineTo(view.getWidth(), view.getHeight() / 2.0f);
            path.lineTo(0.0f, view.getHeight());
            path.close();

            canvas.drawPath(path, paint);
        }

        @Override
        public void onClick(View view) {
            // The item is found by adapter position, and medias is read again from its fragment
            // rather than kept from bind time.
            final int position = getFlexibleAdapterPosition();

            TradeleadDetailItem item = (TradeleadDetailItem) adapter.getItem(position);

            Activity activity = (Activity) view.getContext();
            MyApplication app = (MyApplication)view.getContext().getApplicationContext();
            JSONArray medias = item.hostRef.get().tradelead.getJSONArray("medias");

            if (view == this.flPlayer) {
                // As in bind, the first type 2 entry wins. The player gets the API base URL joined
                // to the entry's url field, not the file_id used for the thumbnail.
                JSONObject mediaVideo = null;

                if (medias != null && medias.size() > 0) {
                    for (int i = 0; i < medias.size(); i++) {
                        JSONObject media = medias.getJSONObject(i);
                        int mediaType = media.getIntValue("type");

                        if (mediaType == 2) {
                            mediaVideo = media;
                            break;
                        }
                    }
                }

                if (mediaVideo != null) {
                    activity.startActivity(PlayerIntents.buildIntentWithMedia(
                            activity,
                            false,
                            null, null, null,
                            Uri.parse(app.getApiBaseUrl() + mediaVideo.getString("url")),
                            null, null));
                }

            } else if (view == this.flAudio) {
                JSONObject mediaAudio = null;

                if (medias != null && medias.size() > 0) {
                    for (int i = 0; i < medias.size(); i++) {
                        JSONObject media = medias.getJSONObject(i);
                        int mediaType = media.getIntValue("type");

                        if (mediaType == 3) {
                            mediaAudio = media;
                            break;
                        }
                    }
                }

                if (mediaAudio != null) {
                    // An AudioPlayerDialog already in the manager under the class-name tag is
                    // reused. Its arguments become a bundle holding the audio URI, which is the
                    // API base URL joined to the entry's url field.
                    FragmentManager fragmentManager = activity.getFragmentManager();

                    String fragmentTag = AudioPlayerDialog.class.getName();

                    AudioPlayerDialog fragment = (AudioPlayerDialog) fragmentManager.findFragmentByTag(fragmentTag);

                    if (fragment == null) {
                        fragment = new AudioPlayerDialog();
                    }

                    Bundle bundle = new Bundle();

                    bundle.putParcelable("audio_uri", Uri.parse(app.getApiBaseUrl() + mediaAudio.getString("url")));

                    fragment.setArguments(bundle);
                    fragment.show(fragmentManager, fragmentTag);
                }

            } else {
                // Any other view falls back to the base holder's click handling.
                super.onClick(view);
            }
        }
    }
}
