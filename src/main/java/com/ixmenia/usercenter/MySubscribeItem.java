/*
 * Represents one subscribable category tag in a sectioned grid, and toggles the member's
 * subscription when the tag is tapped. A tap sends UpdateMemberPushClass with action 1 to
 * subscribe or 0 to unsubscribe, marks the item loading, and flips its "selected" field only when
 * the server returns result > 0. Either way, notifyItemChanged re-binds the row, which hides the
 * indicator and shows the checkmark to match "selected". Binding sizes the tag to a text width
 * measured by the owning fragment and places it left, right or centred in its cell, using
 * marginOffset as the gap.
 */
package com.ixmenia.usercenter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.HttpTask.HttpRequest;
import com.solbetec.data.HttpTask.HttpResponse;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class MySubscribeItem extends AbstractSectionableItem {

    /**
     * Filled on the first bind; the holder's click path uses the adapter it was created with
     * instead.
     */
    private FlexibleAdapter adapter = null;
    private JSONObject data;
    /**
     * Returned as the span size, so it gives how many grid columns this tag fills.
     */
    public int viewType = 0;
    public boolean isLeftAligned = false;
    public boolean isRightAligned = false;
    /**
     * Index of the tag within its section, not its adapter position; it is compared with the
     * header's itemCount to spot the last tag.
     */
    public int position = 0;
    private int marginOffset = 0;
    /**
     * Held weakly so that an item does not keep the fragment alive; bindHolder dereferences it to
     * measure the title.
     */
    private WeakReference<MySubscribeFragment> callbackRef = null;
    /**
     * Set while a toggle request is in flight, so further taps are ignored and a re-bind keeps
     * showing the indicator.
     */
    private boolean isLoading = false;

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.iv_selected)
        public ImageView ivSelected;
        @BindView(R.id.tv_title)
        public TextView tvTitle;
        @BindView(R.id.indicator)
        public ProgressBar indicator;
        @BindView(R.id.rl_container)
        public RelativeLayout rlContainer;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
            Context context = itemView.getContext();
            int backRadius = DisplayUtils.dpToPx(context, 4);
            int backColor = ContextCompat.getColor(context, R.color.main_background_light);
            int backColorPress = ContextCompat.getColor(context, R.color.material_color_grey_200);
            Drawable backDrawable = DrawableUtils.createRipple(backColor, backColorPress, backRadius);
            // A 4 dp rounded ripple between the light and grey-200 colors gives the title its
            // pressed feedback.
            this.tvTitle.setBackground(backDrawable);

            // Only the container is wired here; any other clicks go to FlexibleViewHolder.
            rlContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Captured at tap time; the same index is passed to notifyItemChanged when the reply
            // arrives.
            final int position = getAdapterPosition();
            if (view == rlContainer) {
                final MySubscribeItem item = (MySubscribeItem) adapter.getItem(position);
                if (!item.isLoading) {
                    {
                        item.isLoading = true;
                        indicator.setVisibility(View.VISIBLE);
                        MyApplication app = (MyApplication) view.getContext().getApplicationContext();
                        if (NetworkUtil.isNetworkAvailable(view.getContext())) {
                            DeviceToken token = DeviceToken.load();
                            String deviceToken = token == null ? "" : token.deviceToken;
                            int categoryId = item.data.getIntValue("id");
                            int selected = item.data.getIntValue("selected");
                            String url = app.getApiBaseUrl() + "api/Category/UpdateMemberPushClass";
                            HashMap<String, String> params = new HashMap<>();
                            try {
                                params.put("member_id", Long.toString(app.member.memberId));
                                params.put("category_id", Integer.toString(categoryId));
                                // The request asks for the opposite of the current state: a
                                // selected tag (selected > 0) is sent action 0, an unselected one
                                // action 1.
                                params.put("action", selected > 0 ? "0" : "1");
                                params.put("device_type", "1");
                                params.put("device_token", deviceToken);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            HttpTask task = new HttpTask() {
                                protected void onResponse(HttpResponse response) {
                                    // Cleared before the result is checked, so the following
                                    // re-bind hides the indicator even after a failure.
                                    item.isLoading = false;

                                    int result = 0;
                                    if (response.body != null && response.body.length() > 0) {
                                        JSONObject jo = JSON.parseObject(response.body);
                                        result = jo.getIntValue("result");
                                        // The local flag is flipped only on success; on failure
                                        // the re-bind shows the previous state again.
                                        if (result > 0) {
                                            int itemSelected = item.data.getIntValue("selected");
                                            item.data.put("selected", itemSelected > 0 ? 0 : 1);
                                        }
                                    }

                                    adapter.notifyItemChanged(position);
                                }

                                @Override
                                protected void onPostExecute(HttpTask.HttpResponse object) {
                                    this.onResponse(object);
                                }
                            };
                            HttpRequest request = new HttpRequest(url, params).setUserAgent(DeviceInfo.describeDevice());
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                        } else {
                            // Without a network the loading state is undone at once and no request
                            // is sent.
                            item.isLoading = false;
                            indicator.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else {
                super.onClick(view);
            }
        }
    }

    /**
     * marginOffset is the edge gap in pixels for left- or right-aligned tags and the extra height
     * under the last row; callback must stay alive while rows bind.
     */
    public MySubscribeItem(MySubscribeHeaderItem header, MySubscribeFragment callback, JSONObject data, int viewType, int marginOffset, int position) {
        super(header);
        this.data = data;
        this.viewType = viewType;
        this.marginOffset = marginOffset;
        this.position = position;
        this.callbackRef = new WeakReference<>(callback);
    }

    /**
     * Gets layout resource id.
     *
     * @return the resource id
     */
    @Override
    public int getLayoutId() {
        return R.layout.uc_my_subscribe_item;
    }

    @Override
    public int getSpanSize(int position, int itemCount) {
        return viewType;
    }

    /**
     * Create holder.
     *
     * @param view the view
     * @return the view holder
     */
    public ViewHolder createHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * Bind holder.
     *
     * @param adapter       the adapter
     * @param holder        the holder
     * @param position      the position
     * @param list          the payloads
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List list) {
        bindHolder(adapter, (ViewHolder) holder, position, list);
    }

    public void bindHolder(FlexibleAdapter adapter, ViewHolder holder, int pos, List payloads) {
        if (this.adapter == null) {
            this.adapter = adapter;
        }
        if (data != null) {
            String title = data.getString("text");
            // Width comes from the fragment's text measurement, so every tag fits its own title.
            int width = callbackRef.get().measureTextWidth(title);

            holder.tvTitle.setText(title);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.rlContainer.getLayoutParams();
            if (isLeftAligned) {
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                lp.leftMargin = marginOffset;
                lp.rightMargin = 0;
                lp.width = width;
            } else if (isRightAligned) {
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                lp.leftMargin = 0;
                lp.width = width;
                // The right margin is 8 dp smaller than the left one, so with a marginOffset of 16
                // dp the right tag stands 8 dp from the edge.
                lp.rightMargin = marginOffset - DisplayUtils.dpToPx(holder.itemView.getContext(), 8);
            } else {
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                lp.width = width;
            }
            holder.rlContainer.setLayoutParams(lp);

            FrameLayout parent = (FrameLayout) holder.rlContainer.getParent();
            ViewGroup.LayoutParams plp = parent.getLayoutParams();
            // The last tag of a section gets marginOffset of extra height, e.g. 36 dp + 16 dp = 52
            // dp, which spaces it from the next section.
            if (position == ((MySubscribeHeaderItem) this.getHeader()).itemCount - 1) {
                plp.height = DisplayUtils.dpToPx(holder.itemView.getContext(), 36) + marginOffset;
            } else {
                plp.height = DisplayUtils.dpToPx(holder.itemView.getContext(), 36);
            }
            holder.rlContainer.setVisibility(View.VISIBLE);
            // Restores the indicator from isLoading, because recycled holders may come from
            // another tag.
            if (this.isLoading) {
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.INVISIBLE);
            }
            int selected = data.getIntValue("selected");
            if (selected > 0) {
                holder.ivSelected.setVisibility(View.VISIBLE);
            } else {
                holder.ivSelected.setVisibility(View.GONE);
            }
        } else {
            FrameLayout parent = (FrameLayout) holder.rlContainer.getParent();
            parent.getLayoutParams().height = DisplayUtils.dpToPx(holder.itemView.getContext(), 36) + marginOffset;
            holder.rlContainer.setVisibility(View.INVISIBLE);
            holder.indicator.setVisibility(View.INVISIBLE);
            holder.ivSelected.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return createHolder(view, adapter);
    }
}
