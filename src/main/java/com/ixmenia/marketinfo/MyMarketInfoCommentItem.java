/*
 * Shows one market-info comment as a FlexibleAdapter row. The item holds the comment JSON, and
 * bindViewHolder copies the author, relative time, content and a reference line into a recycled
 * ViewHolder. It then sets the row heights from measured text and loads the portrait from the
 * memory cache, a disk file or a network download, in that order. The ViewHolder paints a rounded,
 * notched backdrop behind the reference block. On rows the signed-in member created, tapping the
 * arrow leads through an action sheet and a confirm dialog to a delete request, and a successful
 * reply removes the row from the adapter.
 */
package com.ixmenia.marketinfo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.data.HttpTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractFlexibleItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;
import com.solbetec.widget.DrawingView;
import com.solbetec.widget.autolinktextview.AutoLinkTextView;
import com.solbetec.widget.autolinktextview.LinkRule;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialog;
import com.solbetec.widget.dialog.actionsheet2.ActionSheetDialogFragment;
import com.solbetec.widget.dialog.alert.AlertDialogFragment;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

//MyMarket页面中的评论项目
public class MyMarketInfoCommentItem extends AbstractFlexibleItem<MyMarketInfoCommentItem.ViewHolder>
{
    /**
     * Raw comment record, read by every bind and measure method in this class.
     */
    public JSONObject commentData;

    public MyMarketInfoCommentItem(JSONObject data)
    {
        commentData = data;
    }

    /**
     * Handles painting for its own DrawingView and link clicks from the reference text. Its view
     * fields are reused across items as the list recycles rows.
     */
    public static class ViewHolder extends FlexibleViewHolder implements DrawingView.DrawingViewListener, AutoLinkTextView.OnAutoLinkClickListener
    {
        @BindView(R.id.iv_portrait)public RoundedImageView ivPortrait;
        @BindView(R.id.tv_member)public TextView tvMember;
        @BindView(R.id.tv_time)public TextView tvTime;
        @BindView(R.id.fl_arrow)public FrameLayout flArrow;
        @BindView(R.id.tv_content)public TextView tvContent;
        @BindView(R.id.fl_reference)public FrameLayout flReference;
        @BindView(R.id.dv_background)public DrawingView dvBackground;
        @BindView(R.id.tv_reference)public AutoLinkTextView tvReference;

        private Paint paint;

        public ViewHolder(View itemView, FlexibleAdapter adapter)
        {
            super(itemView, adapter);
            // Binding must run first, because the setup below dereferences flArrow, tvReference
            // and dvBackground.
            ButterKnife.bind(this, itemView);
            // Sends arrow taps to this holder's onClick, which opens the delete menu.
            this.flArrow.setOnClickListener(this);

            //设置Reference控件的样式
            LinkRule rule = new LinkRule("(?<=\\A|\u00A0\n)\\$[^$]+\\$", ContextCompat.getColor(itemView.getContext(), R.color.material_color_light_blue_A700));
            // The pattern highlights only the $-wrapped article title that buildReferenceText puts
            // at the start of the text or right after the "@name:" line, not a $ in the free text.
            tvReference.addLinkRule(6, rule);
            tvReference.setAutoLinkOnClickListener(this);
            tvReference.setSelectedStateColor(ContextCompat.getColor(itemView.getContext(), R.color.material_color_orange_400));

            //初始化DrawView
            dvBackground.setDrawingViewListener(this);
            // Created once and reused on every onDraw pass instead of being allocated per frame.
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setColor(Color.parseColor("#F6F8F9"));
        }

        @Override
        public void onAutoLinkClick(int autoLinkMode, String matchedText)
        {
        }

        @Override
        public void onDraw(DrawingView view, Canvas canvas)
        {
            int w = view.getWidth();
            int h = view.getHeight();

            //每次onDraw函数调用前,这个Path都要重新初始化
            int rcd = DisplayUtils.dpToPx(view.getContext(), 4.0F);    //rcd = round corner radius
            // Traces a rounded rectangle whose top edge sits 4 px down, with a small triangle
            // rising to y 0 at x 16 (base from 12 to 20) as a pointer. The notch coordinates are
            // raw pixels, while the corner radius is 4 dp. Example: if rcd is 8, the top-right arc
            // is bounded by (w-16, 4, w, 20).
            Path p = new Path();
            p.moveTo(rcd, 4);
            p.lineTo(12, 4);
            p.lineTo(16, 0);
            p.lineTo(20, 4);
            // Each arcTo sweeps 90 degrees clockwise from its start angle and first joins the
            // previous point with a straight line, so the four arcs plus close() also produce the
            // straight sides.
            p.arcTo(new RectF(w - rcd*2, 4, w, rcd*2+4), 270, 90);
            p.arcTo(new RectF(w - rcd*2, h - rcd*2, w, h), 0, 90);
            p.arcTo(new RectF(0, h - rcd*2, rcd*2, h), 90, 90);
            p.arcTo(new RectF(0, 4, rcd*2, rcd*2+4), 180, 90);
            p.close();
            canvas.drawPath(p, paint);
        }

        @Override
        public boolean onTouchEvent(DrawingView view, MotionEvent event)
        {
            // Reports every touch as not handled, because the view is only a painted backdrop.
            return false;
        }

        @Override
        public void onClick(final View view)
        {
            // The item is taken when the arrow is tapped. Its current position is looked up again
            // after the confirm dialog closes.
            final int position = getAdapterPosition();
            // Runs for every click, including those passed on to super.onClick. The delete
            // callbacks capture this item reference, not the position.
            final MyMarketInfoCommentItem item = (MyMarketInfoCommentItem)adapter.getItem(position);
            // The weak reference lets the dialogs and the request outlive the activity without
            // holding it. Each later step returns early once it has been cleared.
            final WeakReference<Activity> weakActivity = new WeakReference<>((Activity)view.getContext());

            if (view == flArrow)
            {
                //创建ActionSheetDialogFragment对象
                ArrayList<ActionSheetDialog.ActionSheetItem> others = new ArrayList<>();
                others.add(new ActionSheetDialog.ActionSheetItem("查看", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    }
                }));

                // Handed to the action sheet under the "destruct" key, apart from the "others"
                // list.
                ActionSheetDialog.ActionSheetItem destruct = new ActionSheetDialog.ActionSheetItem("删除", new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        //显示确认删除对话框
                        if (weakActivity == null || weakActivity.get() == null)
                            return;
                        // The confirm dialog reads its text and button titles from the message,
                        // negative_title and positive_title argument keys.
                        AlertDialogFragment f = new AlertDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message", "确定要删除吗？");
                        bundle.putSerializable("negative_title", "取消");
                        bundle.putSerializable("positive_title", "确定");
                        f.setArguments(bundle);
                        f.setClickListener(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if (weakActivity == null || weakActivity.get() == null)
                                    return;
                                // Only the positive button goes on. Any other button code sends
                                // nothing.
                                if (which != DialogInterface.BUTTON_POSITIVE)
                                    return;
                                if (item == null)
                                    return;

                                // A missing device token is sent as an empty string instead of
                                // stopping the request.
                                DeviceToken token = DeviceToken.load();
                                String deviceToken = token == null ? "" : token.deviceToken;
                                int id = item.commentData.getIntValue("id");
                                Context context = weakActivity.get().getApplicationContext();
                                // The cast throws ClassCastException if the application object is
                                // not a MyApplication.
                                MyApplication myApplication = (MyApplication) context;
                                String path = myApplication.getApiBaseUrl() + "api/MarketInfo/DelComment";

                                HashMap<String, String> params = new HashMap<>();
                                try
                                {
                                    params.put("member_id", Long.toString(myApplication.member.memberId));
                                    params.put("id", Integer.toString(id));
                                    params.put("device_type", "1");
                                    params.put("device_token", deviceToken);
                                }
                                catch (Exception e)
                                {
                                    // If filling a parameter throws, the trace is printed and the
                                    // request still goes out with whatever entries were already
                                    // added.
                                    e.printStackTrace();
                                }
                                HttpTask.HttpRequest request = new HttpTask.HttpRequest(path, params)
                                        .setUserAgent(DeviceInfo.describeDevice());
                                // The row is removed once the server answers that the comment is
                                // deleted, at the item's position at that moment.
                                HttpTask task = new HttpTask()
                                {
                                    protected void onResponse(HttpTask.HttpResponse response)
                                    {
                                        JSONObject reply = JsonUtils.parseJson(response.body);
                                        // A reply that fails to parse, or whose result is 0 or
                                        // less, leaves the list untouched.
                                        if (reply == null || JsonUtils.getInt(reply, "result") <= 0)
                                            return;
                                        // Looking the item up again covers rows that moved or were
                                        // removed while the request ran. A negative position means
                                        // the item is no longer in the adapter.
                                        int current = adapter.getGlobalPositionOf(item);
                                        if (current >= 0)
                                            adapter.removeItem(current);
                                    }

                                    @Override
                                    protected void onPostExecute(HttpTask.HttpResponse o)
                                    {
                                        // AsyncTask runs onPostExecute on the main thread, so the
                                        // adapter is changed on the UI thread.
                                        onResponse(o);
                                    }
                                };
                                // Runs on the shared thread pool, so it does not queue behind
                                // other AsyncTasks on the default serial executor.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                            }
                        });
                        // Shown through the activity's framework FragmentManager, like the action
                        // sheet below.
                        f.show(weakActivity.get().getFragmentManager(), AlertDialogFragment.class.getName());
                    }
                });

                ActionSheetDialogFragment f = new ActionSheetDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("others", others);
                bundle.putSerializable("destruct", destruct);
                f.setArguments(bundle);
                f.show(((Activity)view.getContext()).getFragmentManager(), ActionSheetDialogFragment.class.getName());
            }
            else
                super.onClick(view);
        }
    }

    /**
     * Builds the reference text. bindViewHolder displays it and measureReferenceHeight measures
     * it, so both always work on the same string.
     */
    private String buildReferenceText()
    {
        int id = commentData.getIntValue("reference_id");
        String text;
        if (id > 0)
        {
            text = String.format("@%s:\u00A0\n$%s$ %s",
                    JsonUtils.getString(commentData, "reference_member_name"),
                    commentData.getString("article_title"),
                    JsonUtils.getString(commentData, "reference_content"));
        }
        else
        {
            text = String.format("$%s$ %s", commentData.getString("article_title"), commentData.getString("article_sub_title"));
        }
        return text;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.marketinfo_my_comment_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
    {
        MyApplication myApplication = (MyApplication)holder.itemView.getContext().getApplicationContext();
        holder.tvMember.setText(commentData.getString("create_name"));

        // Parses create_date with the device's default locale. On a ParseException the time text
        // is left as it was.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try
        {
            Date d = format.parse(commentData.getString("create_date"));
            holder.tvTime.setText(DisplayUtils.formatRelativeTime(d));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        holder.tvContent.setText(commentData.getString("content"));
        // The displayed reference text and its measured height both come from buildReferenceText
        // output.
        String text = this.buildReferenceText();

        holder.tvReference.setText(text);
        // Heights are set explicitly. The reference frame gets the text height plus 20 dp, and the
        // row gets both text heights plus 92 dp. Example at density 3 with a reference of 120 px
        // and content of 60 px: frame 120 + 60 = 180 px, row 120 + 60 + 276 = 456 px.
        int height = this.measureReferenceHeight(myApplication);
        holder.flReference.getLayoutParams().height = DisplayUtils.dpToPx(myApplication, 20.0F) + height;
        holder.itemView.getLayoutParams().height = height +
                measureContentHeight(myApplication) + DisplayUtils.dpToPx(myApplication, 92.0F);

        final int id = commentData.getIntValue("portrait_file_id");
        // Tagging the image view with this item lets the download callback check that a recycled
        // holder still shows this item before it sets the bitmap.
        holder.ivPortrait.setTag(this);
        if (id > 0)
        {
            holder.ivPortrait.setBackgroundColor(Color.TRANSPARENT);
            //从本地缓存中加载头像,如果头像不在本地,则从网络下载
            final MyApplication app = myApplication;
            final int size = DisplayUtils.dpToPx(myApplication, 20.0F);

            //首先从BitmapCache中加载头像
            final String key = String.format("%d_%d_%d", id, size, size);
            Bitmap b = BitmapCache.getBitmap(String.valueOf(id), size, size);

            // A memory-cache hit is shown at once. Otherwise the default portrait is shown while
            // the disk or network load goes on.
            if (b != null)
            {
                holder.ivPortrait.setImageBitmap(b);
            }
            else
            {
                //如果缓存中找不到,则从本地文件或网上加载
                holder.ivPortrait.setImageBitmap(BitmapCache.loadResource(app.getResources(), R.drawable.default_portrait, 0, 0));
                SharedPreferences shared = app.getSharedPreferences("downloaded", 0);
                // The file path is <cache>/Images/<id>/<size>_<size>. The id directory is created
                // if it is absent, so the download has somewhere to write.
                String path = FileUtils.createCacheDir("/Images/", app);
                path += String.format("%d", id);
                File image = new File(path);
                if (image.exists() == false)
                    image.mkdirs();
                path += String.format("/%d_%d", size, size);
                // The flag counts only if decoding succeeds. A missing or unreadable file leaves b
                // null and falls through to the download.
                if (shared.getBoolean(key, false))
                {
                    //本地已经有头像文件,解码后放入BitmapCache
                    b = BitmapUtils.decodeFile(path);
                    if (b != null)
                    {
                        holder.ivPortrait.setImageBitmap(b);
                        BitmapCache.putBitmap(String.valueOf(id), size, size, b);
                    }
                }
                //如果本地也没有找到(b == null),那就到网络上下载
                if (b == null)
                {
                    // Clearing the flag before downloading means a download that never finishes is
                    // not taken as a finished file.
                    shared.edit().putBoolean(key, false).commit();
                    //从网络上下载图片,并且进行缓存
                    DeviceToken deviceToken = DeviceToken.load();
                    String deviceTokenString = deviceToken == null ? "" : deviceToken.deviceToken;

                    // BaseMedia carries the download URL in subtitle and the destination file path
                    // in title. The image is requested at the same pixel size used in the key.
                    BaseMedia image2 = new BaseMedia();
                    image2.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(), id, size, size, deviceTokenString);
                    image2.title = path;

                    // Weak references keep the pending download from holding the item or the
                    // holder. If either has been collected, or media is null or its type is not 2,
                    // the result is dropped without setting the flag or the cache.
                    final WeakReference<MyMarketInfoCommentItem> weakItem = new WeakReference<>(this);
                    final WeakReference<ViewHolder> weakHolder = new WeakReference<>(holder);
                    FileDownloadTask task = new FileDownloadTask()
                    {
                        protected void onMediaDownloaded(BaseMedia media)
                        {
                            if (media == null)
                                return;
                            if (weakItem.get() == null)
                                return;
                            if (weakHolder.get() == null)
                                return;
                            if (media.type == 2)
                            {
                                Bitmap b = BitmapUtils.decodeFile(media.title);
                                if (b != null)
                                {
                                    SharedPreferences shared = app.getSharedPreferences("downloaded", 0);
                                    shared.edit().putBoolean(key, true).commit();
                                    // The tag check keeps a holder that has since been rebound to
                                    // another item from being overwritten. The bitmap is still
                                    // flagged and cached for later binds.
                                    if (weakHolder.get().ivPortrait.getTag() == weakItem.get())
                                        weakHolder.get().ivPortrait.setImageBitmap(b);
                                    BitmapCache.putBitmap(String.valueOf(id), size, size, b);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia o)
                        {
                            onMediaDownloaded(o);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image2);
                }
            }
        }
        else
        {
            // With no portrait id the default image is shown on a white background, while the id
            // branch above sets a transparent one.
            Bitmap b = BitmapCache.loadResource(myApplication.getResources(), R.drawable.default_portrait, 0, 0);
            holder.ivPortrait.setImageBitmap(b);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }

        int createBy = commentData.getIntValue("create_by");
        // The menu arrow shows only on rows created by the signed-in member, and a create_by of 0
        // or less never matches. INVISIBLE keeps the arrow's space in the layout.
        if (createBy > 0 && myApplication.member.memberId == createBy)
            holder.flArrow.setVisibility(View.VISIBLE);
        else
            holder.flArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Measures the reference text at 13 sp over the screen width minus 64 dp. bindViewHolder uses
     * the result for both the frame height and the row height. Example: a 1080 px screen at
     * density 3 is measured over 1080 - 192 = 888 px.
     */
    public int measureReferenceHeight(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String sub = buildReferenceText();

        int fontSize = DisplayUtils.spToPx(context, 13);
        int w = metrics.widthPixels - DisplayUtils.dpToPx(context, 64.0F);
        return DisplayUtils.measureTextHeight(sub, fontSize, w, 0);
    }

    /**
     * Measures the comment body at 14 sp over the screen width minus 48 dp. Example: a 1080 px
     * screen at density 3 is measured over 1080 - 144 = 936 px.
     */
    public int measureContentHeight(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String content = this.commentData.getString("content");

        int fontSize = DisplayUtils.spToPx(context, 14);
        int w = metrics.widthPixels - DisplayUtils.dpToPx(context, 48.0F);
        return DisplayUtils.measureTextHeight(content, fontSize, w, 0);
    }
}
