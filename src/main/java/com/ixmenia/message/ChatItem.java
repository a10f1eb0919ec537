/*
 * Shows one chat message as a list row. The item chooses a sent or received layout by comparing
 * the message's sender with the logged-in member, then fills in the time and text and loads the
 * matching portrait. The portrait comes from an in-memory cache first. Failing that, it comes from
 * a disk file that the "downloaded" preferences mark as complete, and otherwise from a background
 * download that writes the file, sets the mark and fills the view. The holder draws the
 * speech-bubble background itself through the DrawingView callback, reading the sender from the
 * adapter's item so the colour and pointer side match the layout.
 */
package com.ixmenia.message;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatItem extends FlexibleItem<ChatItem.ViewHolder> {

    /**
     * Parsed message; the sender, send_time and message keys are read on each bind and each draw.
     */
    public JSONObject messageJson;
    /**
     * Held weakly so the item does not keep the chat fragment alive. getLayoutId and the
     * partner-portrait path dereference it without a null check, so the fragment must still exist,
     * and for getLayoutId it must also be attached to an activity.
     */
    private WeakReference<ChatFragment> fragmentRef;

    /**
     * Zero means not yet measured; getMessageHeight fills it on its first call.
     */
    private int cachedHeight;
    // Fixed bubble padding plus the measured height of the message text
    public int getMessageHeight(Context context) {
        // Measured only once per item, so later calls return the stored value even if the text or
        // screen width changes. The text is measured at 16 sp over the screen width less 129 dp.
        // Example at density 2: 70 dp is 140 px, and text measuring 60 px gives 200 px.
        if (cachedHeight <= 0) {
            cachedHeight = DisplayUtils.dpToPx(context, 70f);
            int maxWidth = context.getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(context, 129f);
            String text = messageJson.getString("message");
            cachedHeight = cachedHeight + DisplayUtils.measureTextHeight(text, DisplayUtils.spToPx(context, 16), maxWidth, 0);
        }
        return cachedHeight;
    }

    public ChatItem(JSONObject messageJson, ChatFragment fragment) {
        cachedHeight = 0;
        this.messageJson = messageJson;
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public int getLayoutId() {
        // The sent layout is used only when sender equals the logged-in member's id. Any other
        // value gets the received layout, including an absent key, which getIntValue reads as 0.
        MyApplication application = (MyApplication) fragmentRef.get().getActivity().getApplicationContext();
        int memberId = messageJson.getIntValue("sender");
        if (memberId == application.member.memberId)
            return R.layout.message_to_item; //message sent by current user
        else
            return R.layout.message_from_item; //message from the other member
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {

        MyApplication application = (MyApplication)holder.itemView.getContext().getApplicationContext();
        // The pattern carries no zone, so send_time is read in the device's default time zone. A
        // value that fails to parse only prints a stack trace and leaves tvSendTime with the text
        // it already had.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date sendTime = dateFormat.parse(messageJson.getString("send_time"));
            String relativeTime = DisplayUtils.formatRelativeTime(sendTime);
            holder.tvSendTime.setText(relativeTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //TextView ___________________________________________________________
        holder.tvMessage.setText(messageJson.getString("message"));

        //DrawingView ________________________________________________________
        holder.dvMessageBg.invalidate();

        // ImageView ________________________________________________________
        long portraitFileId = 0;
        // Own messages show the logged-in member's portrait; all others show the chat partner's
        // portrait id held by the fragment.
        if (messageJson.getIntValue("sender") == application.member.memberId) {
            portraitFileId = application.member.portraitFileId;
        } else {
            portraitFileId = fragmentRef.get().chatPartner.portraitFileId;
        }
        if (portraitFileId > 0) {
            // The portrait is requested at 40 dp square. That pixel size is part of the
            // memory-cache lookup, the preference key and the file name, so each screen density
            // keeps its own copy.
            int width = DisplayUtils.dpToPx(application, 40.0F), height = width;
            final long portraitIdCopy = portraitFileId;
            final String cacheKey = String.format("%d_%d_%d", portraitFileId, width, height);
            // First tier is the in-memory cache, keyed by file id and size, which avoids any disk
            // or network work.
            Bitmap bitmap = BitmapCache.getBitmap(String.valueOf(portraitFileId), width, height);
            if (bitmap != null) {
                holder.ivPortrait.setImageBitmap(bitmap);

            } else {
                // The "downloaded" preferences record, per cacheKey, whether the file on disk was
                // written and decoded by a finished download. A file without a true flag is not
                // read.
                SharedPreferences downloadedPrefs = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                String symbolVolume = "/Images/";
                String subpath = FileUtils.createCacheDir(symbolVolume, application) +
                        String.format("%d", portraitFileId);
                File dir = new File(subpath);
                // Creates the per-file directory so the download has somewhere to write.
                if (!dir.exists())
                    dir.mkdirs();

                // Example at density 2: file 7 gives cacheKey 7_80_80 and a file named 80_80
                // inside that file's directory.
                String localPath = String.format("%s/%d_%d",
                        subpath, width, height);
                boolean existed = downloadedPrefs.getBoolean(cacheKey, false);
                if (existed) {
                    // Second tier: decode the file flagged as complete, show it, and promote it to
                    // the memory cache.
                    bitmap = BitmapUtils.decodeFile(localPath);
                    if (bitmap != null) {
                        holder.ivPortrait.setImageBitmap(bitmap);

                        BitmapCache.putBitmap(String.valueOf(portraitFileId), width, height, bitmap);
                    }
                }
                // Reached when nothing was cached in memory, when the flag was false, or when a
                // flagged file no longer decodes.
                if (bitmap == null) {
                    // The flag is set false before the download starts and set true only after the
                    // written file decodes. The file is therefore trusted only once it has been
                    // read back successfully.
                    downloadedPrefs.edit().putBoolean(cacheKey, false).commit();

                    DeviceToken deviceToken = DeviceToken.load();
                    // With no stored device token, the request carries an empty token value.
                    String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;
                    BaseMedia localImage = new BaseMedia();
                    // subtitle holds the request URL, built from the API base, file id, width,
                    // height and device token, while title holds the local destination path.
                    // processResult decodes from the result's title.
                    localImage.subtitle =
                            String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                                    application.getApiBaseUrl(),
                                    portraitFileId,
                                    width, height,
                                    deviceTokenString);
                    localImage.title = localPath;

                    // Weak references let the item and holder be collected while the download
                    // runs; the callback then returns without doing anything.
                    WeakReference ref = new WeakReference<>(this);
                    final WeakReference holderRef = new WeakReference<>(holder);

                    // Running on the thread pool lets several portrait downloads proceed at once
                    // instead of queueing one after another.
                    new FileDownloadTask() {
                        // Called from onPostExecute on the main thread, so it may touch the view.
                        // It gives up on a null result, a collected item or holder, or a result
                        // whose type is not 2. Only after a successful decode does it mark the
                        // file complete, show it and cache it.
                        protected void processResult(BaseMedia mc){
                            if (mc == null || ref.get() == null || holderRef.get() == null) return;
                            if (mc.type != 2) return;

                            Bitmap bitmap = BitmapUtils.decodeFile(mc.title);
                            if (bitmap != null) {
                                SharedPreferences downloadedPrefs = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                                downloadedPrefs.edit().putBoolean(cacheKey, true).commit();

                                ViewHolder holder = (ViewHolder)holderRef.get();
                                holder.ivPortrait.setImageBitmap(bitmap);

                                BitmapCache.putBitmap(String.valueOf(portraitIdCopy), width, height, bitmap);
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia param) {
                            processResult(param);
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localImage);
                }
            }

        } else {
            // With no positive portrait id, the row shows the bundled default image on a white
            // background.
            Bitmap bitmap = BitmapCache.loadResource(application.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(bitmap);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The holder also draws the bubble background, because DrawingView calls back onDraw and
     * onTouchEvent here.
     */
    public static class ViewHolder extends FlexibleViewHolder implements DrawingView.DrawingViewListener {

        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;
        @BindView(R.id.tv_send_time)
        public TextView tvSendTime;
        @BindView(R.id.tv_message)
        public TextView tvMessage;
        @BindView(R.id.dv_message_bg)
        public DrawingView dvMessageBg;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Binding must happen before the listener is registered, because dvMessageBg is null
            // until ButterKnife fills it.
            ButterKnife.bind(this, view);
            dvMessageBg.setDrawingViewListener(this);
        }

        /**
         * Tapping a row only hides the soft keyboard; the view's context must be an Activity for
         * the cast to work.
         */
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.hideKeyboard((Activity) context);
        }

        @Override
        public boolean onTouchEvent(DrawingView view, MotionEvent event) {

            return false;
        }

        @Override
        public void onDraw(DrawingView view, Canvas canvas) {
            MyApplication application = (MyApplication)view.getContext().getApplicationContext();
            // The sender is read from the adapter's item at this holder's current position, so the
            // bubble matches the row being drawn. This needs a valid adapter position at draw
            // time.
            int senderId = ((ChatItem)adapter.getItem(getAdapterPosition())).messageJson.getIntValue("sender");

            DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
            // Sizes are rounded to the nearest pixel. At density 2, margin is (int) 16.5 = 16 and
            // radius is (int) 40.5 = 40.
            int margin = (int)(8 * metrics.density + 0.5);
            int radius = (int)(20 * metrics.density + 0.5);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            Path path = new Path();
            int width = view.getWidth();
            int height = view.getHeight();
            // Received bubbles are white with the pointer at the top left; sent bubbles use a
            // fixed colour with the pointer at the top right. The body is inset by margin on the
            // pointer side, and its corners are quarter arcs of radius. arcTo draws a straight
            // line to each arc's start, and those lines form the straight edges.
            if (senderId != application.member.memberId) {
                // message from the other member

                paint.setColor(Color.WHITE);
                // Starts on the top edge just right of the top-left corner, which is exactly where
                // the final corner arc (202.5° sweeping 67.5°) ends.
                path.moveTo(margin + radius, 0);
                // line to top right
                path.arcTo(new RectF(width - radius * 2, 0, width, radius * 2), -90, 90);
                // line to bottom right
                path.arcTo(new RectF(width - radius * 2, height - radius * 2, width, height), 0, 90);
                // line to bottom left
                path.arcTo(new RectF(margin, height - radius * 2, radius * 2 + margin, height), 90, 90);
                // arrow left
                path.arcTo(new RectF(0, -radius / 3f, margin * 2, radius), 90, 90);
                // (arrowX, arrowY) is the point at 202.5 degrees on the top-left corner circle
                // centred at (margin + radius, radius), where the last arc begins. With margin 16
                // and radius 40 it is about (19.0, 24.7).
                final double radian = Math.PI / 8;
                double arrowX = margin + radius - radius * Math.cos(radian);
                double arrowY = radius - Math.sin(radian) * radius;

                // This oval is centred at (arrowX, radius / 3). Sweeping back from its left point
                // (0, radius / 3), where the previous pointer arc ended, it lands on (arrowX,
                // arrowY).
                path.arcTo(new RectF(0, radius * 2 / 3f - (float) arrowY, (float) (arrowX * 2), (float) arrowY), 180, -90);
                // line to top left
                path.arcTo(new RectF(margin, 0, margin + radius * 2, radius * 2), 45 + 90 + 67.5f, 67.5f);
            } else {
                // message sent by current user

                paint.setColor(Color.parseColor("#00A7DF"));
                // Starts on the right edge of the inset body at (width - margin, radius), which is
                // exactly where the final pointer arc ends.
                path.moveTo(width - margin, radius);
                // line to bottom right
                path.arcTo(new RectF(width - margin - radius * 2, height - radius * 2, width - margin, height), 0, 90);
                // line to bottom left
                path.arcTo(new RectF(0, height - radius * 2, radius * 2, height), 90, 90);
                // line to top left
                path.arcTo(new RectF(0, 0, radius * 2, radius * 2), 180, 90);
                // line to top right and arrow
                path.arcTo(new RectF(width - margin - radius * 2, 0, width - margin, radius * 2), -90, 67.5f);
                final double radian = Math.PI / 8;
                // Mirror of the received case. This is the end of the top-right corner arc, at
                // -22.5 degrees on the circle centred at (width - margin - radius, radius). The
                // next oval, centred at (arrowX, radius / 3), runs from here to (width, radius /
                // 3), where the last pointer arc begins.
                double arrowX = width - margin - radius + radius * Math.cos(radian);
                double arrowY = radius - Math.sin(radian) * radius;
                path.arcTo(new RectF((float) (arrowX * 2 - width), (float) (radius * 2 / 3f - arrowY), width, (float) arrowY), 90, -90);
                path.arcTo(new RectF(width - margin * 2, -radius / 3f, width, radius), 0, 90);
            }
            // Both paths end at their starting point, so close only seals the contour before it is
            // filled.
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
