/*
 * Renders one bulletin's detail as a list item: title, relative creation time, body text and, when
 * the bulletin has a type-2 media entry, a 16:9 preview image with a play button. The bulletin
 * data and the row height come from the parent fragment, which is held only weakly. The preview is
 * read from a per-size file in the cache directory when a SharedPreferences flag says it was saved
 * before. Otherwise a background FileDownloadTask fetches it, and its callback sets the flag and
 * shows the image. Tapping the play button finds the same media entry again and launches the
 * player with its URL.
 */
package com.ixmenia.bulletin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media.player.PlayerIntents;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.DrawingView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BulletinDetailItem extends FlexibleItem
{
    /**
     * Weak so the item does not keep the fragment alive; bind and click both read the bulletin
     * through it.
     */
    private WeakReference<BulletinDetailFragment> parentRef;

    public BulletinDetailItem(BulletinDetailFragment parent)
    {
        this.parentRef = new WeakReference<>(parent);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.bulletin_detail_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
        // Adapter-facing overload: casts to this item's holder type and delegates to the typed
        // bind below.
        bindViewHolder(adapter, (ViewHolder) holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter, final ViewHolder holder, int position, List payloads)
    {

        ViewGroup.LayoutParams params2 = holder.itemView.getLayoutParams();
        // Each bind resizes the row to the parent's header height, so a change there takes effect
        // on the next rebind.
        params2.height = parentRef.get().computeHeaderHeight();
        holder.itemView.setLayoutParams(params2);

        final MyApplication mApplication = (MyApplication) holder.itemView.getContext().getApplicationContext();

        DisplayMetrics metrics = holder.itemView.getResources().getDisplayMetrics();

        holder.tvTitle.setText(parentRef.get().bulletin.getString("title"));
        // Cleared first so a recycled holder shows no stale time when the bulletin has no
        // create_date or the date fails to parse.
        holder.tvTime.setText(null);
        if (parentRef.get().bulletin.containsKey("create_date"))
        {
            // Expects year-month-day hour:minute:second text; a ParseException is only logged and
            // leaves the time blank.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try
            {
                Date date = sdf.parse(parentRef.get().bulletin.getString("create_date"));
                holder.tvTime.setText(DisplayUtils.formatRelativeTime(date));
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        holder.tvContent.setText(parentRef.get().bulletin.getString("content"));

        JSONArray medias = parentRef.get().bulletin.getJSONArray("medias");
        JSONObject videoInfo = null;
        if (medias != null && medias.size() > 0)
        {
            int count = 0;
            for (int i = 0; i < medias.size(); i++)
            {
                JSONObject jsonObject = medias.getJSONObject(i);
                // Keeps only the first entry whose type is 2, because the null check skips later
                // ones; onClick searches for the same entry.
                if (jsonObject.getIntValue("type") == 2 && videoInfo == null)
                    videoInfo = jsonObject;
                count++;
            }
        }

        // Without a video entry the whole player area is hidden.
        if (videoInfo == null)
            holder.flPlayerContainer.setVisibility(View.GONE);
        else
        {
            holder.flPlayerContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = holder.flPlayerContainer.getLayoutParams();
            // Height is 9/16 of the screen width, rounded: a 1080-pixel-wide screen gives 1080 * 9
            // / 16 = 607.5, plus 0.5 truncated to 608.
            params.height = (int) (metrics.widthPixels * 9f / 16f + .5f);
            holder.flPlayerContainer.setLayoutParams(params);

            final int width = DisplayUtils.dpToPx(holder.itemView.getContext(), (float) metrics.widthPixels);
            final int height = DisplayUtils.dpToPx(holder.itemView.getContext(), (float) params.height);
            final int fileId = videoInfo.getIntValue("file_id");
            Bitmap bmp = null;
            if (fileId > 0)
            {
                // Identifies one file at one size, e.g. file 12 at width W and height H gives
                // "12_W_H"; it indexes the downloaded flags.
                final String key = String.format("%d_%d_%d", fileId, width, height);
                // The cache path becomes a per-file directory, created if missing, and the image
                // inside it is named width_height, e.g. .../Videos/12/W_H.
                String cacheFilePath = FileUtils.createCacheDir("/Videos/", mApplication) + String.format("%d", fileId);
                File dir = new File(cacheFilePath);
                if (!dir.exists())
                    dir.mkdirs();
                cacheFilePath = String.format("%s/%d_%d", cacheFilePath, width, height);
                SharedPreferences downloaded = mApplication.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // The flag is set only after a successful download and decode; if decoding still
                // fails here, bmp stays null and the download path below runs.
                if (downloaded.getBoolean(key, false))
                {
                    bmp = BitmapUtils.decodeFile(cacheFilePath);
                    if (bmp != null)
                    {
                        holder.ivScreenShot.setImageBitmap(bmp);
                        // Also shared through BitmapCache under the file id and size.
                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bmp);
                    }
                }

                if (bmp == null)
                {
                    // Reset before downloading so the flag stays false if the download or the
                    // decode fails.
                    downloaded.edit().putBoolean(key, false).commit();

                    DeviceToken deviceToken = DeviceToken.load();
                    // With no stored token the request carries an empty device_token parameter.
                    String deviceTokenStr = deviceToken == null ? "" : deviceToken.deviceToken;
                    BaseMedia media = new BaseMedia();
                    // BaseMedia serves as the task's request: subtitle carries the request URL
                    // with file id, width and height, and title carries the destination path; the
                    // result's title is later decoded as the downloaded file.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", mApplication.getApiBaseUrl(), fileId, width, height, deviceTokenStr);
                    media.title = cacheFilePath;

                    // Weak references let the item and holder be collected while the download
                    // runs; onPostExecute does nothing if either is gone.
                    final WeakReference<BulletinDetailItem> itemRef = new WeakReference<>(this);
                    final WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);
                    (new FileDownloadTask()
                    {
                        @Override
                        protected void onPostExecute(BaseMedia bm)
                        {
                            if (bm != null && itemRef.get() != null && holderRef.get() != null)
                            {
                                // Only a result whose type is 2 is decoded and shown.
                                if (bm.type == 2)
                                {
                                    Bitmap bmp = BitmapUtils.decodeFile(bm.title);
                                    if (bmp != null)
                                    {
                                        // Marks the key as downloaded only after the file decodes,
                                        // so the next bind reads from disk; commit writes
                                        // synchronously.
                                        mApplication.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
                                        holderRef.get().ivScreenShot.setImageBitmap(bmp);
                                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bmp);
                                    }
                                }
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new BaseMedia[]{media});
                }
            }
            else
                holder.ivScreenShot.setImageBitmap(null);
        }
    }

    /**
     * Alternate factory name that returns the same holder as createViewHolder.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter adapter)
    {
        return createViewHolder(view, adapter);
    }

    /**
     * Holds the views of one detail row, filled in by the generated binding; it also draws the
     * play triangle and handles the play button click.
     */
    public static class ViewHolder extends FlexibleViewHolder
            implements DrawingView.DrawingViewListener
    {
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.tv_time)
        public TextView tvTime;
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
        private Paint paint;

        public ViewHolder(View itemView, FlexibleAdapter adapter)
        {
            super(itemView, adapter);
            // Fills the @BindView fields through the generated ViewBinding; the calls below need
            // them non-null.
            ButterKnife.bind(this, itemView);

            // Play button background: a white ripple over a translucent white fill with a 28.5dp
            // radius.
            flPlayer.setBackground(DrawableUtils.createRipple(Color.parseColor("#CCFFFFFF"), Color.WHITE, DisplayUtils.dpToPx(this.itemView.getContext(), 28.5f)));
            flPlayer.setOnClickListener(this);

            playerFlag.setDrawingViewListener(this);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // Fill paint used by onDraw for the play triangle.
            paint.setColor(ContextCompat.getColor(this.itemView.getContext(), R.color.material_color_grey_600));
        }

        /**
         * Fills a right-pointing triangle sized to the view: top-left corner, middle of the right
         * edge, bottom-left corner, then back to the start.
         */
        @Override
        public void onDraw(DrawingView drawingView, Canvas canvas)
        {
            Path path = new Path();
            path.moveTo(0, 0);
            path.lineTo(drawingView.getWidth(), drawingView.getHeight() / 2f);
            path.lineTo(0, drawingView.getHeight());
            path.close();
            canvas.drawPath(path, paint);
        }

        /**
         * Returns false so the flag view does not consume touches.
         */
        @Override
        public boolean onTouchEvent(DrawingView drawingView, MotionEvent ev)
        {
            return false;
        }

        @Override
        public void onClick(View v)
        {
            // The clicked row's position locates its item in the adapter, and through it the
            // parent fragment that holds the bulletin.
            int position = getAdapterPosition();
            BulletinDetailItem item = (BulletinDetailItem) adapter.getItem(position);

            Activity context = (Activity) v.getContext();
            MyApplication mApplication = (MyApplication) v.getContext().getApplicationContext();

            JSONArray medias = item.parentRef.get().bulletin.getJSONArray("medias");

            // Only the play button opens the player; any other click goes to the superclass
            // handler.
            if (v == flPlayer)
            {
                // Searches for the first type-2 entry, the same one bind chose.
                JSONObject videoInfo = null;
                if (medias != null && medias.size() > 0)
                {
                    for (int i = 0; i < medias.size(); i++)
                    {
                        JSONObject jsonObject = medias.getJSONObject(i);
                        if (jsonObject.getIntValue("type") == 2)
                        {
                            videoInfo = jsonObject;
                            break;
                        }
                    }
                }
                if (videoInfo != null)
                {
                    // The player gets the API base URL followed by the entry's url field; the cast
                    // to Activity above assumes the view's context is an Activity.
                    context.startActivity(PlayerIntents.buildIntentWithMedia(context, false, null, null, null, Uri.parse(mApplication.getApiBaseUrl() + videoInfo.getString("url")), null, null));
                }
            }
            else
                super.onClick(v);
        }
    }
}
