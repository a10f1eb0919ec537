/*
 * Shows a scrollable list of bulletins fetched from the server's GetBulletins endpoint, with a
 * header that switches between a collapsed search label and an editable search field. initViews,
 * run from onActivityCreated, builds the header, the adapter and the bouncing layout manager, and
 * the other methods rely on that setup. Pulling past the refresh header reaches bounce index 3,
 * which reloads the list, and endless scrolling calls onLoadMore to append a page that excludes
 * the ids already shown. The keyword and type fields are shared between the search header and each
 * request, and the animating flag keeps header clicks from overlapping a running animation.
 */
package com.ixmenia.bulletin;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.commonitem.LoadMoreItem;
import com.ixmenia.commonitem.OverscrollToRefreshItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceLinearLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.callback.IndexListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BulletinListFragment extends Fragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, FlexibleAdapter.FlexibleAdapterListener, IndexListener {
    /*
    Bundle options
     */

    public String keyword = null;
    /**
     * Read from the "type" argument in initViews and sent unchanged as the "type" request
     * parameter; keyword works the same way through the "keyword" argument.
     */
    public int type = 0;

    /**
     * Endless-scroll callback registered in initViews; false requests the next page instead of
     * replacing the list.
     */
    @Override
    public void onLoadMore() {
        loadBulletins(false);
    }

    /**
     * Sets the scroll bounds from an estimated content height: a 60dp header plus 40dp, plus 96dp
     * and a 1px divider for each item beyond two. It runs after every data change and after the
     * first layout.
     */
    private void updateBounceBounds() {
        if (getActivity() != null) {
            int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);

            int height = headerHeight + DisplayUtils.dpToPx(getActivity(), 40);

            if (adapter.getCurrentItems().size() > 2) {
                // With a density of 2 and 12 items this gives 120 + 80 + 193 * 10 = 2130px, and a
                // 1000px RecyclerView then gets a bottom bound of 1130.
                height += (DisplayUtils.dpToPx(getActivity(), 96) + 1) * (adapter.getItemCount() - 2);
            }

            BounceLinearLayoutManager layoutManager = ((BounceLinearLayoutManager) recyclerView.getLayoutManager());
            // While the layout manager reports state 3 for edge 2, the top bound is 0. Otherwise
            // it is headerHeight, and the bottom bound is kept at least headerHeight.
            if (layoutManager.getBounceState(2) == 3) {
                layoutManager.setBounds(0, 0, 0, Math.max(0, height - recyclerView.getHeight()));
            } else {
                layoutManager.setBounds(0, headerHeight, 0, Math.max(headerHeight, height - recyclerView.getHeight()));
            }
        }
    }

    /*
    Adapters
     */

    public FlexibleAdapter<FlexibleItem> adapter;
    /**
     * Set in initViews; must not be read before onActivityCreated.
     */
    private RecyclerView recyclerView;
    public OverscrollToRefreshItem refreshHeader;

    /**
     * True while one of the 300 ms header animations runs; cleared on end or cancel. It blocks
     * further toggles and editor actions meanwhile.
     */
    public boolean animating = false;

    /**
     * Bounce callback set in initViews. Reaching index 3 starts a refresh, and any move away from
     * index 2 is passed on to the refresh header, so a change from 2 to 3 does both.
     */
    @Override
    public void onIndexChanged(int oldIndex, int newIndex, int progress) {
        if (newIndex == 3) {
            loadBulletins(true);
        }

        if (oldIndex == 2) {
            refreshHeader.updateState(newIndex, progress);
        }
    }

    /*
    UI components
     */

    private RelativeLayout headerLayout;
    /**
     * VISIBLE when the search is collapsed and GONE while the field is being edited; onClick picks
     * the animation direction from this.
     */
    private Button keywordButton;

    /*
    EditText listener
     */
    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
        // During an animation the action is ignored but still reported as handled.
        if (!animating) {
            keyword = textView.getText().toString();
            // Reuses the publish-button branch to collapse the search field, which animates only
            // when keywordButton is GONE (edit mode); the list is then refreshed with the new
            // keyword.
            onClick((Button) headerLayout.findViewById(R.id.btn_publish));
            loadBulletins(true);
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        EditText edt = (EditText) headerLayout.findViewById(R.id.edt_search);
        ImageView iv = (ImageView) headerLayout.findViewById(R.id.iv_search);
        TextView tv = (TextView) headerLayout.findViewById(R.id.tv_search);
        // The search icon and label hide while the field holds any text and come back when it is
        // empty.
        if (edt.getText() != null && edt.getText().length() > 0) {
            iv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            tv.setVisibility(View.VISIBLE);
        }

        // Trimmed, so a keyword of only spaces becomes empty and the label falls back to the hint
        // text.
        keyword = s.toString().trim();

        if (keyword != null && keyword.trim().length() > 0) {
            tv.setText(keyword);
        } else {
            tv.setText("请输入搜索关键词");
        }
    }

    @Override
    public void onClick(View v) {
        // Needed by the collapse animation to hide the keyboard when it ends.
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();

        if (v.getId() == R.id.btn_back) {
            // Nothing happens when no navigation fragment is found under that id.
            NavigationFragment nav = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (nav != null) {
                nav.popBack(true);
            }
        } else if (v.getId() == R.id.btn_publish) {
            // Collapse branch: runs only in edit mode and when no animation is in progress.
            if (!animating && keywordButton.getVisibility() == View.GONE) {
                animating = true;
                final RelativeLayout layout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
                final EditText edt = (EditText) headerLayout.findViewById(R.id.edt_search);
                edt.post(new ShowKeyboardRunnable(edt));

                final ImageView pubicon = (ImageView) headerLayout.findViewById(R.id.iv_publish);
                final ImageView searchicon = (ImageView) headerLayout.findViewById(R.id.iv_search);
                final TextView tv = (TextView) headerLayout.findViewById(R.id.tv_search);
                final Button backbut = (Button) headerLayout.findViewById(R.id.btn_back);
                final ImageView backicon = (ImageView) headerLayout.findViewById(R.id.iv_back);
                final Button publishbut = (Button) headerLayout.findViewById(R.id.btn_publish);
                ValueAnimator vAnim = ValueAnimator.ofFloat(0f, 1f);
                vAnim.setDuration(300);
                vAnim.setInterpolator(new DecelerateInterpolator());
                vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The animated float is read back by parsing its string form.
                        float val = Float.valueOf(animation.getAnimatedValue().toString());
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                        int endMargin = DisplayUtils.dpToPx(getActivity(), 50);
                        int startMargin = DisplayUtils.dpToPx(getActivity(), 15);
                        // Linear blend from 15dp to 50dp with rounding. At density 2 and val 0.5:
                        // 100 * 0.5 + 30 * 0.5 + 0.5 = 65.5, giving 65px.
                        lp.leftMargin = (int) (endMargin * val + startMargin * (1 - val) + 0.5f);
                        layout.setLayoutParams(lp);
                        layout.requestLayout();
                    }
                });
                vAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After the collapse, the label, icons and back button are restored, the
                        // keyboard is hidden and the publish text cleared. The field becomes
                        // INVISIBLE, so it still takes up layout space.
                        animating = false;
                        keywordButton.setVisibility(View.VISIBLE);
                        pubicon.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        backbut.setVisibility(View.VISIBLE);
                        backicon.setVisibility(View.VISIBLE);
                        searchicon.setVisibility(View.VISIBLE);
                        app.hideKeyboard(getActivity());
                        publishbut.setText("");
                        edt.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                vAnim.start();
            }
        } else if (v == keywordButton && !animating) {
            animating = true;
            final Button backbut = (Button) headerLayout.findViewById(R.id.btn_back);
            final ImageView backicon = (ImageView) headerLayout.findViewById(R.id.iv_back);
            // The back controls and label are hidden before the margin shrinks from 50dp to 15dp,
            // which frees room on the left.
            backbut.setVisibility(View.GONE);
            backicon.setVisibility(View.GONE);

            final ImageView pubicon = (ImageView) headerLayout.findViewById(R.id.iv_publish);
            final TextView tv = (TextView) headerLayout.findViewById(R.id.tv_search);
            pubicon.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);



            final EditText edt = (EditText) headerLayout.findViewById(R.id.edt_search);
            edt.setVisibility(View.VISIBLE);
            // Posting lets the keyboard request run after the newly visible field has been laid
            // out.
            edt.post(new ShowKeyboardRunnable(edt));

            final RelativeLayout layout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
            final Button publishbut = (Button) headerLayout.findViewById(R.id.btn_publish);
            ValueAnimator vAnim = ValueAnimator.ofFloat(0f, 1f);
            vAnim.setDuration(300);
            vAnim.setInterpolator(new DecelerateInterpolator());
            vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = Float.valueOf(animation.getAnimatedValue().toString());
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                    int endMargin = DisplayUtils.dpToPx(getActivity(), 15);
                    int startMargin = DisplayUtils.dpToPx(getActivity(), 50);
                    lp.leftMargin = (int) (endMargin * val + startMargin * (1 - val) + 0.5f);
                    layout.setLayoutParams(lp);
                    layout.requestLayout();
                }
            });
            vAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    keywordButton.setVisibility(View.GONE);
                    // The publish button takes the cancel label, and the field is filled with the
                    // current keyword with the cursor placed after it.
                    publishbut.setText("取消");
                    edt.setText(keyword);
                    if (keyword.length() > 0) {
                        edt.setSelection(keyword.length());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            vAnim.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bulletin_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // Expects the fragment to have an arguments Bundle; a missing "keyword" gives null and a
        // missing "type" gives 0.
        keyword = getArguments().getString("keyword");
        type = getArguments().getInt("type");

        headerLayout = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From KitKat on, the header is made taller by the status bar height, so its content sits
        // below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
            headerParams.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerLayout.setLayoutParams(headerParams);
        }
        Button backbut = (Button) headerLayout.findViewById(R.id.btn_back);
        backbut.setOnClickListener(this);

        Button publishbut = (Button) headerLayout.findViewById(R.id.btn_publish);
        publishbut.setOnClickListener(this);

        RelativeLayout searchlayout = (RelativeLayout) headerLayout.findViewById(R.id.rl_search);
        int color = ContextCompat.getColor(getActivity(), R.color.material_translucent_white_200);
        // Rounded 6dp background in the translucent white colour behind the search controls.
        searchlayout.setBackground(DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(), 6), color));

        ImageView iv = (ImageView) headerLayout.findViewById(R.id.iv_search);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.shop_nav_search);
        // SRC_IN tints the search icon with the translucent white while keeping its shape.
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_A00), PorterDuff.Mode.SRC_IN);
        iv.setImageDrawable(drawable);

        TextView tv = (TextView) getView().findViewById(R.id.tv_search);
        if (keyword != null && keyword.trim().length() > 0) {
            tv.setText(keyword);
        } else {
            tv.setText("请输入搜索关键词");
        }



        EditText edt = (EditText) headerLayout.findViewById(R.id.edt_search);
        edt.setSingleLine();
        edt.addTextChangedListener(this);
        edt.setOnEditorActionListener(this);

        keywordButton = (Button) searchlayout.findViewById(R.id.btn_keyword);
        keywordButton.setOnClickListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);

        adapter = new FlexibleAdapter<FlexibleItem>(null);
        // The refresh header added below is shown at position 0 from the start.
        adapter.setDisplayHeadersAtStartUp(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        DividerBuilder builder = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.bulletin_item, 0, 1, 0, 0).withEdge(false);
        recyclerView.addItemDecoration(builder);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Must match the item height given to OverscrollToRefreshItem and the 60dp used in
        // updateBounceBounds and getVerticalOffset; these stay consistent only if changed
        // together.
        final int headerHeight = DisplayUtils.dpToPx(getActivity(), 60);
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        // Index changes are delivered to onIndexChanged on this fragment.
        layoutManager.setBounceCallback(this, 0, headerHeight, 0, 0);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // Only vertical bouncing is tracked, so the horizontal offset is always
                // Integer.MIN_VALUE.
                return Integer.MIN_VALUE;
            }

            // Current scroll offset, counted from the top of the refresh header
            @Override
            public int getVerticalOffset() {
                // Stays Integer.MIN_VALUE when there are no items or the first visible view cannot
                // be found.
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getItemCount() > 0) {
                    View view = null;
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        view = layoutManager.findViewByPosition(position);
                    }
                    if (view != null) {
                        int top = layoutManager.getDecoratedTop(view);
                        int h = DisplayUtils.dpToPx(getActivity(), 60);
                        if (position == 0) {
                            offset = -top;
                        } else {
                            // For a position above 0, the offset is the estimated height above
                            // that item minus its top. At density 2, position 3 with top -50: h =
                            // 120 + 193 * 2 = 506, giving an offset of 556.
                            h += (DisplayUtils.dpToPx(getActivity(), 96) + 1) * (position - 1);
                            offset = h - top;
                        }
                    }
                }

                return offset;
            }
        });

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the bounds setup and initial scroll happen only once.
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateBounceBounds();

                int scrollOffset = DisplayUtils.dpToPx(getActivity(), 60);
                // Scrolls past the 60dp refresh header, so the list opens with the header hidden.
                recyclerView.scrollBy(0, scrollOffset);
            }
        });

        refreshHeader = new OverscrollToRefreshItem(headerHeight);
        // The header sits at adapter position 0, which loadBulletins skips when collecting ids.
        adapter.addScrollableHeader(refreshHeader);

        // Pages of 20: the same size is sent as request_count, and a LoadMoreItem footer sits at
        // the end of the list.
        adapter.setEndlessScrollEnabled(true).setEndlessPageSize(20).setEndlessScrollListener(this, new LoadMoreItem()).setAutoScroll(false);
    }

    // Load bulletins
    private void loadBulletins(final boolean refreshMode) {
        final MyApplication app = (MyApplication) getActivity().getApplicationContext();
        // Without a network connection nothing is sent and the refresh or load-more is ended.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            // A refresh sends "0" as the exclusion list; loading more lists every bulletin id
            // already shown.
            String ids = "";
            if(refreshMode) {
                ids = "0";
            }
            else {
                // Skips position 0 (refresh header) and the last position (load-more footer).
                // Items 12, 15 and 18 build "12,15,18," before trimming.
                for (int i = 1; i < adapter.getItemCount() - 1; i++) {
                    FlexibleItem obj = adapter.getItem(i);
                    if (obj instanceof BulletinItem) {
                        BulletinItem item = (BulletinItem) obj;
                        ids += String.format("%d,", item.bulletin.getIntValue("id"));
                    }
                }

                // Drops the trailing comma, or falls back to "0" when no bulletin was found.
                ids = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "0";
            }

            // Without a stored token, an empty device_token is sent.
            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenStr = "";
            if(deviceToken != null) {
                deviceTokenStr = deviceToken.deviceToken;
            }

            HttpTask task = new HttpTask() {
                protected void handleResponse(HttpResponse response) {
                    // Responses that arrive after the fragment has left its activity are dropped.
                    if (getActivity() == null) {
                        return;
                    }

                    final List<FlexibleItem> items = new ArrayList<FlexibleItem>();

                    // The mode is read from response.headers under the same "flag" key the request
                    // bundle sets, not from the enclosing parameter.
                    boolean refreshMode = response.headers.getBoolean("flag");
                    if(response.body != null && response.body.length() > 0) {
                        JSONArray jsonarray = null;
                        try {
                            // On a parse failure the error is only printed and items stays empty,
                            // so the refresh or load-more still finishes with no items.
                            jsonarray = JSON.parseArray(response.body);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(jsonarray != null && jsonarray.size() > 0) {
                            for(int i = 0; i < jsonarray.size(); i ++) {
                                JSONObject jsonObject = jsonarray.getJSONObject(i);
                                // Each array element becomes one BulletinItem wrapping the raw
                                // JSON object.
                                items.add(new BulletinItem(null, jsonObject));
                            }
                        }
                    }

                    //stop refreshing
                    if (refreshMode) {
                        ((BounceLinearLayoutManager) recyclerView.getLayoutManager()).releaseBounce(2);
                        // The bounce on edge 2 is released and the header moved to state 4 before
                        // the new data arrives.
                        refreshHeader.updateState(4, 0);
                        // The dataset is replaced 500 ms later, then the bounds are recomputed for
                        // the new item count.
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adapter.updateDataSet(items);
                                updateBounceBounds();
                            }
                        }, 500);
                    } else {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Appends the page and ends the load-more state; an empty list
                                // still completes it.
                                adapter.onLoadMoreComplete(items);
                                updateBounceBounds();
                            }
                        }, 500);
                    }
                }

                @Override
                protected void onPostExecute(HttpResponse response) {
                    // AsyncTask calls onPostExecute on the main thread, so the adapter and views
                    // can be touched here.
                    handleResponse(response);
                }
            };

            String url = app.getApiBaseUrl() + "api/Bulletin/GetBulletins";
            HashMap<String, String> values = new HashMap<String, String>();

            // If building a value throws, the error is printed and the request is still sent with
            // whatever values were already added.
            try {
                values.put("cur_member_id", Long.toString(app.member.memberId));
                values.put("member_id", Integer.toString(0));
                // The keyword goes through MyApplication.encode before being sent.
                values.put("keyword", MyApplication.encode(keyword));
                values.put("type", Integer.toString(type));
                // Uses the endless page size (20), so each request asks for one page.
                values.put("request_count", Integer.toString(adapter.getEndlessPageSize()));
                values.put("exclude_ids", ids);
                values.put("device_type", "1");
                values.put("device_token", deviceTokenStr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("flag", refreshMode);
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, values, bundle).setUserAgent(DeviceInfo.describeDevice());
            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // waiting behind them.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else if (refreshMode) {
            // Offline refresh: the header is closed without a request.
            refreshHeader.endRefresh(recyclerView);
        } else {
            // Offline load-more: completing with an empty list ends the loading state, then the
            // bounds are recomputed.
            adapter.onLoadMoreComplete(new ArrayList<FlexibleItem>());
            updateBounceBounds();
        }
    }
}
