/*
 * Draws one list item of the rate-publishing screen: the product's first image as a thumbnail,
 * five star buttons for the truth rating, and a comment editor. All of them read from and write to
 * the hosting PublishSaleProductRateActivity's rate JSON. The thumbnail comes from a cached file
 * when a "downloaded" SharedPreferences flag says so; otherwise it is downloaded in the
 * background, and the flag is set only after the file decodes. The holder writes every edit and
 * star tap back into rate, and its focus listener sets the item's focused flag, which the drag and
 * swipe checks return.
 */
package com.ixmenia.saleproduct.rate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONArray;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class PublishBasicRateItem extends FlexibleItem<PublishBasicRateItem.ViewHolder> {
    // Set while the comment editor holds the focus
    private boolean focused = false;

    /**
     * Drag and swipe are allowed only while the comment editor has focus.
     */
    @Override
    public boolean isDraggable(int position) {
        return focused;
    }

    @Override
    public boolean isSwipeable(int position) {
        return focused;
    }

    @Override
    public int getLayoutId() {
        return R.layout.saleproduct_publish_basic_rate_item;
    }

    @Override
    public PublishBasicRateItem.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PublishBasicRateItem.ViewHolder(view, adapter);

    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, PublishBasicRateItem.ViewHolder holder, int position, List payloads) {
        // The item's views must belong to a PublishSaleProductRateActivity, or this cast fails.
        PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)holder.itemView.getContext();
        holder.updateRatingStars();
        // setText fires afterTextChanged, which writes the shown text back into rate content; a
        // missing content therefore comes back as an empty string.
        holder.edtContent.setText(activity.rate.getString("content"));
        JSONArray medias = activity.product.getJSONArray("medias");
        if (medias != null && medias.size() > 0) {
            // Only the first media's file id is used for the thumbnail.
            int fileId = medias.getJSONObject(0).getIntValue("file_id");
            Bitmap bitmap = null;
            final MyApplication app = (MyApplication)holder.itemView.getContext().getApplicationContext();
            if (fileId > 0) {
                // The cache key combines file id and pixel size; for example, file 12 on a screen
                // where 50 dp is 150 px gives "12_150_150".
                final int width = DisplayUtils.dpToPx(app,50.0F);
                final int height = DisplayUtils.dpToPx(app,50.0F);
                final String key = String.format("%d_%d_%d", fileId, width, height);
                // The file id is appended to the cache image path and made a directory, and the
                // image file inside it is named width_height.
                String localPath = FileUtils.createCacheDir("/Images/", app) + String.format("%d", fileId);
                File destDir = new File(localPath);
                if (!destDir.exists()){
                    destDir.mkdirs();
                }
                localPath = String.format("%s/%d_%d",localPath, width, height);
                SharedPreferences sp = app.getSharedPreferences("downloaded", Context.MODE_PRIVATE);
                boolean downloaded = sp.getBoolean(key, false);

                if (downloaded) {
                    bitmap = BitmapUtils.decodeFile(localPath);
                    if (bitmap != null) {
                        holder.ivProduct.setImageBitmap(bitmap);
                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bitmap);
                    }
                }
                // If there is no flag or the decode failed, the flag is cleared first, so a failed
                // download cannot leave a stale true.
                if (bitmap == null) {
                    sp.edit().putBoolean(key, false).commit();
                    DeviceToken token = DeviceToken.load();
                    String deviceToken = (token == null ? "" : token.deviceToken);
                    BaseMedia media = new BaseMedia();
                    // The request asks for the image at the exact pixel size. The URL goes in
                    // subtitle and the local target path in title, and the decode below reads
                    // result.title.
                    media.subtitle = String.format(Locale.US, "%sapi/UploadFile/GetImageWithSize?f=%d&w=%d&h=%d&device_type=1&device_token=%s", app.getApiBaseUrl(), fileId, width, height, deviceToken);
                    media.title = localPath;
                    // Weak references keep the task from holding the item or holder alive; the
                    // result is applied only while both still exist.
                    final WeakReference<PublishBasicRateItem> itemRef = new WeakReference<PublishBasicRateItem>(this);
                    final WeakReference<PublishBasicRateItem.ViewHolder> holderRef = new WeakReference<PublishBasicRateItem.ViewHolder>(holder);
                    new FileDownloadTask() {
                        @Override
                        protected void onPostExecute(BaseMedia result) {
                            if (result != null && itemRef.get() != null && holderRef.get() != null) {
                                if (result.type == 2) {
                                    Bitmap bitmap = BitmapUtils.decodeFile(result.title);
                                    if (bitmap != null) {
                                        // The flag turns true only after the downloaded file
                                        // decodes, so later binds read it from disk instead of
                                        // downloading again.
                                        app.getSharedPreferences("downloaded", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
                                        holder.ivProduct.setImageBitmap(bitmap);
                                        BitmapCache.putBitmap(String.valueOf(fileId), width, height, bitmap);
                                    }
                                }
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media);
                }
            } else {
                // Clears the image when there is no file id or no media, so a reused holder shows
                // no earlier picture.
                holder.ivProduct.setImageBitmap(null);
            }
        } else {
            holder.ivProduct.setImageBitmap(null);
        }
    }


    public static class ViewHolder extends FlexibleViewHolder implements TextWatcher, View.OnFocusChangeListener {
        @BindView(R.id.iv_product)
        public ImageView ivProduct;
        @BindView(R.id.ib_level1)
        public ImageButton ibLevel1;
        @BindView(R.id.ib_level2)
        public ImageButton ibLevel2;
        @BindView(R.id.ib_level3)
        public ImageButton ibLevel3;
        @BindView(R.id.ib_level4)
        public ImageButton ibLevel4;
        @BindView(R.id.ib_level5)
        public ImageButton ibLevel5;

        @BindView(R.id.edt_content)
        public EditText edtContent;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // Binding must come first, because the view fields stay null until it runs. The holder
            // is its own click, text and focus listener.
            ButterKnife.bind(this, view);
            ibLevel1.setOnClickListener(this);
            ibLevel2.setOnClickListener(this);
            ibLevel3.setOnClickListener(this);
            ibLevel4.setOnClickListener(this);
            ibLevel5.setOnClickListener(this);
            edtContent.addTextChangedListener(this);
            edtContent.setOnFocusChangeListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit goes straight into rate content, so rate always holds the editor's
            // current text.
            PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)itemView.getContext();
            if (s != null) {
                activity.rate.put("content", s.toString());
            }
        }

        public void updateRatingStars() {
            PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)itemView.getContext();
            // A rate with no truth_rate_level shows 3 stars. Level n lights stars 1 to n; for
            // example, 4 gives four red stars and one gray.
            int truthRateLevel = (activity.rate.containsKey("truth_rate_level")? activity.rate.getIntValue("truth_rate_level") : 3);
            ibLevel1.setImageResource(truthRateLevel >= 1?R.drawable.rate_star_red:R.drawable.rate_star_gray);
            ibLevel2.setImageResource(truthRateLevel >= 2?R.drawable.rate_star_red:R.drawable.rate_star_gray);
            ibLevel3.setImageResource(truthRateLevel >= 3?R.drawable.rate_star_red:R.drawable.rate_star_gray);
            ibLevel4.setImageResource(truthRateLevel >= 4?R.drawable.rate_star_red:R.drawable.rate_star_gray);
            ibLevel5.setImageResource(truthRateLevel >= 5?R.drawable.rate_star_red:R.drawable.rate_star_gray);

        }

        @Override
        public void onClick(View v) {
            // Only the five star buttons change the level and redraw; other clicks reaching this
            // holder are ignored here.
            boolean handled = false;
            PublishSaleProductRateActivity activity = (PublishSaleProductRateActivity)itemView.getContext();
            if (v == ibLevel1) {
                activity.rate.put("truth_rate_level", 1);
                handled = true;
            } else if (v == ibLevel2) {
                activity.rate.put("truth_rate_level", 2);
                handled = true;
            }else if (v == ibLevel3) {
                activity.rate.put("truth_rate_level", 3);
                handled = true;
            } else if (v == ibLevel4) {
                activity.rate.put("truth_rate_level", 4);
                handled = true;
            } else if (v == ibLevel5) {
                activity.rate.put("truth_rate_level", 5);
                handled = true;
            }
            if (handled) {
                updateRatingStars();
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Marks the item at the holder's current adapter position as focused or not, which
            // turns drag and swipe on or off for it.
            FlexibleItem item = (FlexibleItem)adapter.getItem(getAdapterPosition());
            ((PublishBasicRateItem)item).focused = hasFocus;
        }
    }
}
