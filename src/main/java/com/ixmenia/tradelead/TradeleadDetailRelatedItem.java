/*
 * Shows one related trade lead as a row in a sectioned list and opens its detail page when the row
 * is tapped. bindViewHolder fills the texts from the item's JSON object, then loads a 40dp
 * portrait and a 100x75dp preview image. Each image is looked up in three steps: an in-memory
 * BitmapCache entry (portrait only), then a disk file flagged complete in the "downloaded"
 * preferences, then an asynchronous FileDownloadTask. That task writes the file, sets the flag and
 * fills the view if the holder still shows this item. The nested ViewHolder keeps the bound views
 * and, on click, pushes a detail fragment keyed by the lead id onto the navigation fragment.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.FileDownloadTask;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;
import com.solbetec.widget.roundedimageview.RoundedImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Each instance wraps one trade lead JSON object, given at construction and read on every bind and
 * click.
 */
public class TradeleadDetailRelatedItem extends com.solbetec.flexibleadapter.items.AbstractSectionableItem
{
    /**
     * Taken from the first bind and not replaced afterwards.
     */
    private FlexibleAdapter adapter = null;
    private JSONObject tradelead = null;

    public TradeleadDetailRelatedItem(CommonSectionHeaderItem header,JSONObject tradelead)
    {
        super(header);

        this.tradelead = tradelead;
    }

    /**
     * The inflated row layout must contain every id that ViewHolder binds.
     */
    @Override
    public int getLayoutId() { return R.layout.tradelead_detail_related_item; }

    public ViewHolder newViewHolder(View view, FlexibleAdapter adapter) { return new ViewHolder(view,adapter); }



    /**
     * The cast holds as long as holders come from createViewHolder below.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
    {
        bindViewHolder(adapter, (ViewHolder)holder,position, payloads);
    }

    /**
     * Fills the row in order: splitter visibility, texts from the JSON, portrait, then preview
     * image. Each path sets or clears both image views, so a recycled holder does not keep another
     * lead's pictures.
     */
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads)
    {
        if(null == this.adapter)
        {
            this.adapter = adapter;
        }

        // The splitter is hidden only on the row whose position is one less than adapter.getItemCount().
        if(position == adapter.getItemCount() - 1)
            holder.spliter.setVisibility(View.GONE);
        else
            holder.spliter.setVisibility(View.VISIBLE);


        holder.tvMember.setText(tradelead.getString("member_name"));
        holder.tvContent.setText(tradelead.getString("content"));
        holder.tvArea.setText(tradelead.getString("full_area_name"));

        // getIntValue yields 0 for a missing key, so a missing price shows as ¥0; for example,
        // price 30 with unit name "kg" gives ¥30元/kg.
        final int price = tradelead.getIntValue("price");
        holder.tvPrice.setText(String.format("¥%d元/%s", price, tradelead.getString("price_unit_name")));

        // getFloat returns a boxed value that is unboxed here, so the "distance" key must be
        // present. A negative value clears the text, while 1.234 is shown with two decimals as the
        // prefix followed by 1.23km.
        final float distance = tradelead.getFloat("distance");
        if(distance >= 0.0f)
            holder.tvDistance.setText(String.format("距离%.2fkm", distance));
        else
            holder.tvDistance.setText(null);




        // The application context supplies dp conversion, the preferences store and the API base
        // URL used below.
        MyApplication application = (MyApplication)holder.itemView.getContext().getApplicationContext();

        //region set portrait

        final int portaitFileId = tradelead.getIntValue("portrait_file_id");
        Bitmap bitmap = null;

        // A portrait_file_id of 0 or a missing one (getIntValue gives 0) falls to the default
        // portrait branch.
        if(portaitFileId > 0)
        {
            // Worked example: file id 17 on a 3x density screen gives size 120, downloadKey
            // "17_120_120", and a file 120_120 inside the path built from the image cache
            // directory and "17".
            final int size = DisplayUtils.dpToPx(application, 40.0f);
            final String downloadKey = String.format("%d_%d_%d", portaitFileId, size, size);

            String portraitImageName = String.format("%d",portaitFileId);
            int portraitw = size;
            int portraith = size;

            // The memory cache is keyed by file id and pixel size, so a hit skips both disk and
            // network.
            if((bitmap = BitmapCache.getBitmap(String.valueOf(portaitFileId), portraitw, portraith)) != null)
            {
                holder.ivPortrait.setImageBitmap(bitmap);
            }
            else
            {
                // A disk file is used only when its key is flagged true, and that happens only
                // after a download decodes successfully.
                SharedPreferences downloaded = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                String path = FileUtils.createCacheDir("/Images/", application) + portraitImageName;
                File file = new File(path);
                // mkdirs creates the per-file directory so that the sized file can be written
                // inside it.
                if(!file.exists())
                    file.mkdirs();

                path = String.format("%s/%d_%d",path,portraitw,portraith);


                // If the flag is set but decoding fails, bitmap stays null and the download path
                // below runs again.
                if(downloaded.getBoolean(downloadKey, false))
                {
                    bitmap = BitmapUtils.decodeFile(path);
                    if(null != bitmap)
                    {
                        holder.ivPortrait.setImageBitmap(bitmap);

                        BitmapCache.putBitmap(String.valueOf(portaitFileId), portraitw, portraith, bitmap);
                    }
                }

                // Reached on a disk miss or a failed decode. The flag is reset to false first so a
                // partly written file is not trusted. The view is cleared so a recycled holder
                // does not keep the previous row's portrait while the download runs.
                if(bitmap == null)
                {
                    /**
                     api/UploadFile/
                     GetImageWithSize?f={file_id}&w={w}&h={h}&device_type={device_type}&device_token={device_token}
                     */

                    downloaded.edit().putBoolean(downloadKey, false).commit();
                    holder.ivPortrait.setImageBitmap(null);

                    // Without a stored token, the URL carries an empty device_token value.
                    DeviceToken deviceToken = DeviceToken.load();
                    String deviceTokenString = "";
                    if(null != deviceToken)
                        deviceTokenString = deviceToken.deviceToken;

                    // Locale.US keeps the numbers in ASCII digits; the query carries the file id
                    // and the pixel size used for the view.
                    String downloadUrl = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            application.getApiBaseUrl(), portaitFileId, portraitw, portraith, deviceTokenString);

                    // BaseMedia carries the request to FileDownloadTask: subtitle holds the URL
                    // and title the target path, which the callback reads back from media.title.
                    BaseMedia media = new BaseMedia();
                    media.subtitle = downloadUrl;
                    media.title = path;

                    // Weak references let the item and holder be collected while the download is
                    // pending, and the callback gives up if either is gone.
                    WeakReference<TradeleadDetailRelatedItem> itemRef = new WeakReference(this);
                    WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);

                    new FileDownloadTask(){
                        protected void onMediaLoaded(BaseMedia media) {

                            if(null == media || itemRef.get() == null || holderRef.get() == null)
                                return;

                            // Only a result with type 2 is decoded; any other result leaves the
                            // flag false and the view empty.
                            if(media.type == 2)
                            {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if(null != bitmap)
                                {
                                    SharedPreferences downloaded =
                                            application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                                    // The flag turns true only after the file has decoded, which
                                    // marks it usable for later binds.
                                    downloaded.edit().putBoolean(downloadKey, true).commit();

                                    ViewHolder holder= holderRef.get();
                                    // Holders are recycled while downloads run, so the bitmap is
                                    // applied only if the holder still has a position and the
                                    // adapter item there is this same instance.
                                    int pos = holder.getAdapterPosition();
                                    if(pos != RecyclerView.NO_POSITION && adapter.getItem(pos) == itemRef.get())
                                        holder.ivPortrait.setImageBitmap(bitmap);

                                    // The bitmap is cached even when the holder has moved on, so
                                    // the next bind of this item hits the memory cache.
                                    BitmapCache.putBitmap(String.valueOf(portaitFileId), portraitw, portraith, bitmap);
                                }
                            }
                        }

                        // AsyncTask runs onPostExecute on the main thread, so the view updates in
                        // onMediaLoaded happen there.
                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            onMediaLoaded(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);

                }
            }
        }
        else
        {
            // Without a portrait file, the default drawable is shown on a white background.
            int defaultPortraitResId = R.drawable.default_portrait;
            bitmap = BitmapCache.loadResource(application.getResources(), defaultPortraitResId, 0, 0);
            holder.ivPortrait.setImageBitmap(bitmap);
            holder.ivPortrait.setBackgroundColor(Color.WHITE);
        }

        //endregion

        JSONArray medias = tradelead.getJSONArray("medias");
        // A missing or empty medias array clears the preview image.
        if(null != medias && medias.size() > 0)
        {
            // the last media of type 1 supplies the image
            JSONObject imageJson = null;
            for(int i = 0; i < medias.size(); i++)
            {
                JSONObject mediaJson = medias.getJSONObject(i);
                if(mediaJson.getIntValue("type") == 1)
                    imageJson = mediaJson;
            }

            // fileId stays 0 when there is no type 1 media or it has no file_id, and that also
            // clears the image.
            int fileId = 0;
            if(imageJson != null)
            {
                fileId = imageJson.getIntValue("file_id");
            }


            // Unlike the portrait, this path checks the disk flag without a BitmapCache lookup
            // first, though it still stores decoded bitmaps there.
            if(fileId > 0)
            {
                bitmap = null;

                // Example: on a 2x density screen, width is 200 and height 150, so file 42 uses
                // key "42_200_150" and a file named 200_150.
                final int width = DisplayUtils.dpToPx(application, 100.0f);
                final int height = DisplayUtils.dpToPx(application, 75.0f);
                final String downloadKey = String.format("%d_%d_%d", fileId, width, height);

                String imageName = String.format("%d",fileId);

                String path = FileUtils.createCacheDir("/Images/", application) + imageName;
                File file = new File(path);
                if(!file.exists())
                    file.mkdirs();

                path = String.format("%s/%d_%d",path,width,height);

                SharedPreferences downloaded = application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                // As with the portrait, a flagged file that fails to decode falls through to a new
                // download.
                if(downloaded.getBoolean(downloadKey, false))
                {
                    bitmap = BitmapUtils.decodeFile(path);
                    if(null != bitmap)
                    {
                        holder.ivTradelead.setImageBitmap(bitmap);

                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bitmap);
                    }
                }

                // Same sequence as the portrait: reset the flag, clear the view, build the sized
                // URL and start the task on the thread pool.
                if(bitmap == null)
                {
                    /**
                     api/UploadFile/
                     GetImageWithSize?f={file_id}&w={w}&h={h}&device_type={device_type}&device_token={device_token}
                     */

                    downloaded.edit().putBoolean(downloadKey, false).commit();
                    holder.ivTradelead.setImageBitmap(null);

                    DeviceToken deviceToken = DeviceToken.load();
                    String deviceTokenString = "";
                    if(null != deviceToken)
                        deviceTokenString = deviceToken.deviceToken;

                    String downloadUrl = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            application.getApiBaseUrl(), fileId, width, height, deviceTokenString);

                    BaseMedia media = new BaseMedia();
                    media.subtitle = downloadUrl;
                    media.title = path;

                    WeakReference<TradeleadDetailRelatedItem> itemRef = new WeakReference(this);
                    WeakReference<ViewHolder> holderRef = new WeakReference<>(holder);

                    // fileId is reassigned above, so it is not effectively final, and the
                    // anonymous task needs this final copy to capture it.
                    final int capturedFileId = fileId;
                    new FileDownloadTask(){
                        protected void onMediaLoaded(BaseMedia media) {

                            if(null == media || itemRef.get() == null || holderRef.get() == null)
                                return;

                            if(media.type == 2)
                            {
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if(null != bitmap)
                                {
                                    SharedPreferences downloaded =
                                            application.getSharedPreferences("downloaded", Context.MODE_PRIVATE);

                                    downloaded.edit().putBoolean(downloadKey, true).commit();

                                    ViewHolder holder= holderRef.get();
                                    int pos = holder.getAdapterPosition();
                                    // The same position and identity check stops a late download
                                    // from filling a row that is now bound to another item.
                                    if(pos != RecyclerView.NO_POSITION && adapter.getItem(pos) == itemRef.get())
                                        holder.ivTradelead.setImageBitmap(bitmap);

                                    BitmapCache.putBitmap(String.valueOf(capturedFileId), width, height, bitmap);
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(BaseMedia o) {
                            onMediaLoaded(o);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);

                }
            }
            else
                holder.ivTradelead.setImageBitmap(null);
        }
        else
            holder.ivTradelead.setImageBitmap(null);


    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) { return newViewHolder(view,adapter); }


    /**
     * Holds the row's views, bound by ButterKnife from the ids in the row layout, and handles taps
     * on the row.
     */
    public static class ViewHolder extends com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder
    {
        @BindView(R.id.iv_portrait)
        public RoundedImageView ivPortrait;

        @BindView(R.id.tv_member)
        public TextView tvMember;

        @BindView(R.id.iv_tradelead)
        public ImageView ivTradelead;

        @BindView(R.id.tv_content)
        public TextView tvContent;

        @BindView(R.id.tv_area)
        public TextView tvArea;

        @BindView(R.id.tv_price)
        public TextView tvPrice;

        @BindView(R.id.tv_distance)
        public TextView tvDistance;

        @BindView(R.id.spliter)
        public View spliter;

        //region constructors

        public ViewHolder(View view, FlexibleAdapter adapter) { super(view, adapter); ButterKnife.bind(this, view); }

        //endregion

        @Override
        public void onClick(View view)
        {
            // The item is read from the adapter at the tapped position, so the row must still be
            // in the adapter when tapped.
            int pos = getAdapterPosition();
            TradeleadDetailRelatedItem item = (TradeleadDetailRelatedItem)adapter.getItem(pos);
            // The view's context must be an Activity whose layout has a NavigationFragment at
            // navigation_fragment.
            NavigationFragment naviFragment = (NavigationFragment)((Activity)view.getContext()).getFragmentManager().
                findFragmentById(R.id.navigation_fragment);

            FragmentManager manager = naviFragment.getCurrentManager();

            int tradeleadId = item.tradelead.getIntValue("id");
            // The tag is the detail fragment's class name with the lead id appended; for example,
            // id 7 gives the class name followed by 7, so each lead has its own tag.
            String fragName = TradeleadDetailFragment.class.getName() + tradeleadId;

            TradeleadDetailFragment fragment =
                    (TradeleadDetailFragment) manager.findFragmentByTag(fragName);

            // An existing fragment with that tag is reused as is. A new one receives the whole
            // lead JSON as its "tradelead" argument, which compiles because fastjson's JSONObject
            // is Serializable.
            if(null == fragment)
            {
                fragment = new TradeleadDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("tradelead", item.tradelead);
                fragment.setArguments(bundle);
            }

            naviFragment.pushFragment(fragment, fragName, true);
        }

    }


}
