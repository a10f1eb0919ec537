/*
 * Shows one trade lead from a JSON object as a list row and opens its detail screen when tapped.
 * Binding fills the text fields from the JSON, then looks for a thumbnail. It either reuses a file
 * marked as downloaded in the "downloaded" shared preferences, or starts a background download. A
 * download's result is shown only if the row still belongs to this item. The ImageView's tag, set
 * to the bound item, ties a finished download to the row that asked for it.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.BaseMedia;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TradeleadItem extends FlexibleItem{
    /**
     * The raw lead record. The binder reads content, type, price, create_date, transport_mode,
     * deliver_mode and medias; onClick reads id and passes the whole object to the detail
     * fragment.
     */
    public JSONObject json;
    public TradeleadItem(JSONObject json){
        this.json = json;
    }
    @Override
    public int getLayoutId() {
        return R.layout.tradelead_item;
    }

    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view,adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (ViewHolder)holder, position, payloads);
    }

    public void bindViewHolder(FlexibleAdapter adapter,ViewHolder viewHolder, int position, List payloads){
        final Context context = viewHolder.itemView.getContext();
        // Marks which item this recycled row currently shows; the download callback compares
        // against it before setting a bitmap.
        viewHolder.ivDetail.setTag(this);
        viewHolder.tvContent.setText(json.getString("content"));
        // Types 1 and 2 get their own label and color. Every other value, including a missing key
        // (which getIntValue reads as 0), falls into the third.
        int transactionType = json.getIntValue("type");
        if(transactionType==1){
            viewHolder.tvType.setText("出售");
            viewHolder.tvType.setBackgroundColor(ContextCompat.getColor(context,R.color.material_color_red_700));
        }
        else if(transactionType==2){
            viewHolder.tvType.setText("求购");
            viewHolder.tvType.setBackgroundColor(ContextCompat.getColor(context,R.color.material_color_green_700));
        }
        else{
            viewHolder.tvType.setText("转让");
            viewHolder.tvType.setBackgroundColor(ContextCompat.getColor(context,R.color.material_color_orange_700));
        }
        // A price of 0 or below shows the negotiable label instead of a number; other prices are
        // printed with two decimals.
        float price = json.getFloat("price");
        if(price<=0){
            viewHolder.tvPrice.setText("价格: 面议");
        }
        else{
            viewHolder.tvPrice.setText(String.format("价格: %.2f",price));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // create_date must match yyyy-MM-dd HH:mm:ss. If parsing fails, only the stack trace is
        // printed and tvTime keeps whatever text it had.
        try {
            Date d = sdf.parse(json.getString("create_date"));
            viewHolder.tvTime.setText(DisplayUtils.formatRelativeTime(d));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int transportMode = json.getIntValue("transport_mode");
        String transportMethod = null;
        if(transportMode==1){
            transportMethod = "车运";
        }
        else if(transportMode==2){
            transportMethod = "船运";
        }
        else{
            transportMethod = "其它";
        }

        int deliverMode = json.getIntValue("deliver_mode");
        // deliver_mode 1 picks the first label and any other value the second, in the same way
        // transport_mode picks among 1, 2 and everything else.
        viewHolder.tvMethod.setText(String.format("提货: %s、运输: %s",deliverMode==1?"自提":"送货",transportMethod));

        int fileId = 0;
        int type = 0;
        JSONArray jsonArray = json.getJSONArray("medias");
        if(jsonArray!=null && jsonArray.size()>0){
            JSONObject found = null;
            // There is no break, so the last medium of type 1 or 2 wins. With medias [{type 1,
            // file_id 5}, {type 2, file_id 9}] this gives fileId 9 and type 2, a video thumbnail.
            for(int i=0;i<jsonArray.size();i++){
                JSONObject subItem = jsonArray.getJSONObject(i);
                if(subItem.getIntValue("type")==1 || subItem.getIntValue("type")==2){
                    found = subItem;
                }
            }
            if(found!=null){
                fileId = found.getIntValue("file_id");
                type = found.getIntValue("type");
            }
        }

        Bitmap bitmap = null;
        final MyApplication app = (MyApplication)viewHolder.itemView.getContext().getApplicationContext();
        // fileId stays 0 when no usable medium exists, which clears the image in the final else.
        // Inside this branch type is always 1 or 2, so each else below means video.
        if(fileId>0){
            final int pxSize = DisplayUtils.dpToPx(app, 72);
            // Key, folder and file name all carry the 72dp size in pixels, with an ss_ prefix for
            // video. For example, image 42 at 216px gives key 42_216_216 and a file named 216_216
            // in the Images cache folder named 42.
            final String key;
            if(type==1){
                key = String.format("%d_%d_%d", fileId, pxSize, pxSize);
            }
            else{
                key = String.format("ss_%d_%d_%d", fileId, pxSize, pxSize);
            }
            String dir = null;
            if(type==1){
                dir = FileUtils.createCacheDir("/Images/", app)+String.format("%d", fileId);
            }
            else{
                dir = FileUtils.createCacheDir("/Videos/", app)+String.format("%d", fileId);
            }
            File dirFile = new File(dir);
            if(!dirFile.exists()){
                dirFile.mkdirs();
            }
            final String path;
            if(type==1){
                path = String.format("%s/%d_%d", dir, pxSize, pxSize);
            }
            else{
                path = String.format("%s/ss_%d_%d", dir, pxSize, pxSize);
            }

            final SharedPreferences sp = app.getSharedPreferences("downloaded",Context.MODE_PRIVATE);
            // The flag says a complete file was saved at path. If it is set but decoding still
            // fails, the code falls through to a fresh download.
            if(sp.getBoolean(key, false)){
                bitmap = BitmapUtils.decodeFile(path);
                if(bitmap!=null){
                    viewHolder.ivDetail.setImageBitmap(bitmap);
                    BitmapCache.putBitmap(String.valueOf(fileId), pxSize, pxSize, bitmap);
                }
            }
            if(bitmap==null){
                // Clears the recycled row's old picture and resets the flag; only a successful
                // decode in the callback sets it back to true.
                viewHolder.ivDetail.setImageBitmap(null);
                sp.edit().putBoolean(key, false).commit();

                // Weak references let the task finish without keeping the item or holder
                // reachable.
                final WeakReference<TradeleadItem> itemRef = new WeakReference(this);
                final WeakReference<ViewHolder> holderRef = new WeakReference<ViewHolder>(viewHolder);
                DeviceToken record = DeviceToken.load();
                final String deviceToken;
                // Without a stored token, the URL carries an empty device_token value.
                if(record==null){
                    deviceToken = "";
                }
                else{
                    deviceToken = record.deviceToken;
                }
                // The task receives the request URL in subtitle and the target path in title.
                // Locale.US keeps the numbers in ASCII digits.
                BaseMedia media = new BaseMedia();
                if(type==1){
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),
                            fileId,
                            pxSize,
                            pxSize,
                            deviceToken);
                }
                else{
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetVideoWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s",
                            app.getApiBaseUrl(),
                            fileId,
                            pxSize,
                            pxSize,
                            deviceToken);
                }
                media.title = path;
                final int mediaFileId = fileId;
                // Runs on AsyncTask's thread pool, so several rows can download at once.
                // onPostExecute passes the result to onDownloaded on the main thread, where the
                // view updates are safe to make.
                new FileDownloadTask(){
                    protected void onDownloaded(BaseMedia media) {
                        // The tag check skips the result if the holder has been rebound to another
                        // item in the meantime.
                        if(media!=null && itemRef.get()!=null && holderRef.get()!=null
                                && holderRef.get().ivDetail.getTag()==itemRef.get()){
                            // 2 marks a finished download
                            if(media.type == 2){
                                Bitmap bitmap = BitmapUtils.decodeFile(media.title);
                                if(bitmap!=null){
                                    sp.edit().putBoolean(key, true).commit();
                                    holderRef.get().ivDetail.setImageBitmap(bitmap);
                                    BitmapCache.putBitmap(String.valueOf(mediaFileId), pxSize, pxSize, bitmap);
                                }
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(BaseMedia result) {
                        onDownloaded(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
            }
        }
        else{
            // No image or video medium, so any picture left from a recycled row is cleared.
            viewHolder.ivDetail.setImageBitmap(null);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(View view, FlexibleAdapter flexibleAdapter) {
        return createViewHolder(view,flexibleAdapter);
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.tv_content)
        public TextView tvContent;
        @BindView(R.id.tv_price)
        public TextView tvPrice;
        @BindView(R.id.tv_method)
        public TextView tvMethod;
        @BindView(R.id.tv_time)
        public TextView tvTime;
        @BindView(R.id.tv_type)
        public TextView tvType;
        @BindView(R.id.iv_detail)
        public ImageView ivDetail;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view,adapter);
            ButterKnife.bind(this, view);
        }

        /**
         * Opens the lead's detail screen in the navigation fragment's current stack. The tag is
         * the detail class name plus the lead id, so a fragment already stored under that tag is
         * reused. Only a newly created one gets the JSON as its "tradelead" argument, and either
         * way it is pushed.
         */
        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            TradeleadItem item = (TradeleadItem)adapter.getItem(pos);
            // Requires the row's context to be an Activity hosting a NavigationFragment at
            // R.id.navigation_fragment.
            final Activity activity = (Activity)view.getContext();
            final MyApplication app = (MyApplication)activity.getApplicationContext();

            NavigationFragment parent = (NavigationFragment)activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager manager = parent.getCurrentManager();

            int infoId = item.json.getIntValue("id");
            String tag = TradeleadDetailFragment.class.getName()+infoId;
            TradeleadDetailFragment fragment = (TradeleadDetailFragment)manager.findFragmentByTag(tag);
            if(fragment==null){
                fragment = new TradeleadDetailFragment();
                Bundle args = new Bundle();
                args.putSerializable("tradelead", item.json);
                fragment.setArguments(args);
            }
            parent.pushFragment(fragment, tag);
        }
    }
}
