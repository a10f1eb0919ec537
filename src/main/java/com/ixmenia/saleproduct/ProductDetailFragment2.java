/*
 * Shows one sale product on a two-tab screen: a details tab (index 0) and a rates tab (index 1),
 * swapped into one container by fragment transactions. The product arrives as an argument and is
 * drawn at once. loadDetail then fetches it again from the server, replaces the shared product
 * object and redraws the current tab; if the fragment is not resumed, it sets detailPending so
 * that onResume redraws later. currentIndex records which tab is shown: it is restored from saved
 * state, overridden by an "index" argument, and read by showTab and by the header splitter. The
 * collection button sends a membership action through the application, and onResult flips
 * collect_flag.
 */
package com.ixmenia.saleproduct;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.saleproduct.rate.PublishSaleProductRateActivity;
import com.ixmenia.saleproduct.rate.SaleProductRateFragment;
import com.solbetec.data.HttpTask;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.util.HashMap;

public class ProductDetailFragment2 extends Fragment implements View.OnClickListener, MyApplication.ResultCallback, FragmentVisibilityListener {
    /**
     * Product JSON shared by the whole screen: replaced wholesale by loadDetail's response,
     * changed in place by onResult, and handed to each new tab fragment and to the rate publisher.
     */
    private JSONObject product;
    private ImageView collectIcon;
    private TextView collectWord;
    /**
     * 0 selects the details tab; showTab treats every other value as the rates tab.
     */
    private int currentIndex = 0;
    // A detail that arrived while the app was in the background, shown when it resumes.
    private boolean detailPending = false;

    @Override
    public void onResume() {
        super.onResume();
        // Redraws here rather than in loadDetail's callback, because a transaction committed while
        // the fragment is not resumed could come after its state was saved.
        if (detailPending) {
            detailPending = false;
            showTab(currentIndex);
        }
    }

    @Override
    public void onPreHide() {
        // Widens the navigation's edge threshold to a third of the screen width while this
        // fragment leaves; for example, 1080 px becomes 360 px.
        if (getActivity() != null) {
            android.app.FragmentManager fm = getActivity().getFragmentManager();
            NavigationFragment navfrag = (NavigationFragment) fm.findFragmentById(R.id.navigation_fragment);
            if (navfrag != null) {
                navfrag.setEdgeThreshold(getResources().getDisplayMetrics().widthPixels / 3.0F);
            }
        }
    }

    @Override
    public void onPreShow() {
        android.app.FragmentManager fm = getActivity().getFragmentManager();
        NavigationFragment navfrag = (NavigationFragment) fm.findFragmentById(R.id.navigation_fragment);
        if (navfrag != null) {
            // While this fragment is shown, the navigation's edge threshold is narrowed to 20 dp.
            navfrag.setEdgeThreshold(DisplayUtils.dpToPx(getActivity(), 20.0F));
        }
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.saleproduct_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only restores the tab; initViews still replaces it when the arguments hold an "index".
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("cur_index", 0);
        }
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cur_index", currentIndex);
    }

    private void initViews() {
        // The product may arrive as a HashMap, which is wrapped in a new JSONObject, or as a
        // JSONObject used as is; any other type leaves product null.
        Serializable oproduct = getArguments().getSerializable("product");
        if (oproduct != null) {
            if (oproduct instanceof HashMap) {
                product = new JSONObject((HashMap<String, Object>) oproduct);
            } else if (oproduct instanceof JSONObject) {
                product = (JSONObject) oproduct;
            }
        }
        // Without a product the screen shows a toast and closes its activity, so neither
        // loadDetail nor showTab runs.
        if (product == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            if (getArguments().containsKey("index")) {
                currentIndex = getArguments().getInt("index");
            }
            RelativeLayout rlheader = (RelativeLayout) getView().findViewById(R.id.rl_header);
            // On KitKat and later, the header grows by the status bar height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.LayoutParams layoutParams = rlheader.getLayoutParams();
                layoutParams.height += DisplayUtils.getStatusBarHeight(getActivity());
                rlheader.setLayoutParams(layoutParams);
            }
            Button btnBack = (Button) rlheader.findViewById(R.id.btn_back);
            btnBack.setOnClickListener(this);
            Button btnDetail = (Button) rlheader.findViewById(R.id.btn_detail);
            btnDetail.setOnClickListener(this);
            Button btnRate = (Button) rlheader.findViewById(R.id.btn_rate);
            btnRate.setOnClickListener(this);

            FrameLayout flcollect = (FrameLayout) rlheader.findViewById(R.id.fl_collection);
            flcollect.setOnClickListener(this);

            collectIcon = (ImageView) rlheader.findViewById(R.id.iv_collection);
            collectWord = (TextView) rlheader.findViewById(R.id.tv_collection);
            MyApplication application = (MyApplication) getActivity().getApplicationContext();
            // A positive member id shows the collection button in the product's collect_flag
            // state; otherwise the button is hidden and reset to the uncollected look.
            if (application.member.memberId > 0L) {
                int collectFlag = product.getIntValue("collect_flag");
                updateCollectIcon(collectFlag);
                flcollect.setVisibility(View.VISIBLE);
            } else {
                updateCollectIcon(0);
                flcollect.setVisibility(View.GONE);
            }
            // The rate count is written only when the product carries rate_count; otherwise the
            // layout's text stays.
            if (product.containsKey("rate_count")) {
                TextView tvRateNumber = (TextView) getView().findViewById(R.id.tv_rate_number);
                tvRateNumber.setText(String.format("%d", product.getIntValue("rate_count")));
            }
            LinearLayout lvRate = (LinearLayout) getView().findViewById(R.id.ll_rate);
            lvRate.setOnClickListener(this);
            // Gives the rate entry a white background with 15 dp rounded corners.
            Drawable drawable = DrawableUtils.createRoundRect((float) DisplayUtils.dpToPx(getActivity(), 15.0F), 0xFFFFFFFF);
            lvRate.setBackground(drawable);
            LinearLayout llRateCount = (LinearLayout) getView().findViewById(R.id.ll_rate_count);
            llRateCount.setOnClickListener(this);

            // loadDetail also puts the splitter under currentIndex without animation; showTab then
            // commits the tab using the argument product until the response arrives.
            loadDetail();
            showTab(currentIndex);
        }
    }

    /**
     * A positive flag shows the highlighted icon and the collected label; zero or a negative flag
     * shows the plain icon tinted solid white with SRC_IN.
     */
    private void updateCollectIcon(int collectFlag) {
        if (collectFlag > 0) {
            collectIcon.setImageResource(R.drawable.nav_collection_h);
            collectWord.setText("已收藏");
        } else {
            collectWord.setText("收藏");
            Drawable newDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nav_collection);
            newDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            collectIcon.setImageDrawable(newDrawable);
        }
    }

    @Override
    public void onClick(View v) {
        MyApplication application = (MyApplication) getActivity().getApplicationContext();
        if (v.getId() == R.id.btn_back) {
            android.app.FragmentManager fm = getActivity().getFragmentManager();
            NavigationFragment navfrag = (NavigationFragment) fm.findFragmentById(R.id.navigation_fragment);
            if (navfrag != null) {
                navfrag.popBack(true);
            }
        } else if (v.getId() == R.id.btn_detail) {
            // A tap on the current tab does nothing. showTab runs before animateSplitter because
            // the animation direction reads the updated currentIndex.
            if (currentIndex != 0) {
                showTab(0);
                animateSplitter();
            }
        } else if (v.getId() == R.id.btn_rate || v.getId() == R.id.ll_rate_count) {
            if (currentIndex != 1) {
                showTab(1);
                animateSplitter();
            }
        } else if (v.getId() == R.id.fl_collection) {
            // Sends the action only for a positive member id and only while no loading dialog is
            // showing, so a second tap cannot send a second action; onResult dismisses the dialog.
            if (application.member.memberId > 0L) {
                if (!LoadingDialogFragment.isLoadingShowing(getActivity())) {
                    LoadingDialogFragment.showLoading(getActivity());
                    application.createMembershipAction("", 3, 2, product.getIntValue("class_id"), product.getIntValue("id"), 0, 0, product.getString("class_name"), product.getString("full_category_ids"), product.getString("full_category_names"), this);
                }
            }
        } else if (v.getId() == R.id.ll_rate) {
            // Members open the rate publisher with this product; everyone else gets the login
            // overlay. Both slide in from the bottom.
            if (application.member.memberId > 0L) {
                Intent it = new Intent(getActivity(), PublishSaleProductRateActivity.class);
                it.putExtra("product", product);
                getActivity().startActivity(it);
                getActivity().overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
            } else {
                Intent it = new Intent(getActivity(), LoginOverlayerActivity.class);
                getActivity().startActivity(it);
                getActivity().overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
            }
        }
    }

    @Override
    public void onResult(int nResult) {
        LoadingDialogFragment.dismissLoading(getActivity());
        // A positive result toggles the flag: any positive collect_flag becomes 0, and 0 or less
        // becomes 1. A result of 0 or less leaves the icon and product unchanged.
        if (nResult > 0) {
            int collectFlag = 0;
            if (product.getIntValue("collect_flag") > 0) {
                collectFlag = 0;
            } else {
                collectFlag = 1;
            }
            updateCollectIcon(collectFlag);
            product.put("collect_flag", collectFlag);
        }
    }

    public void showTab(int index) {
        // Uses the child fragment manager from API 17, where it exists, and otherwise the
        // activity's manager.
        FragmentTransaction ft = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getChildFragmentManager() : getFragmentManager()).beginTransaction();
        // Slides only when the tab changes: going from 1 to 0 uses right-in/left-out, and 0 to 1
        // uses left-in/right-out. A redraw of the same tab after a reload or resume replaces it
        // without animation.
        if (currentIndex != index) {
            if (currentIndex > index) {
                ft.setCustomAnimations(R.animator.fragment_slide_right_in, R.animator.fragment_slide_left_out);
            } else {
                ft.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out);
            }
        }
        // Each call builds a new tab fragment with the current product, so a redraw after
        // loadDetail shows the fetched data.
        if (index == 0) {
            ProductDetailFragment frag = new ProductDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("product", product);
            frag.setArguments(bundle);
            ft.replace(R.id.fl_container, frag, ProductDetailFragment.class.getName());
        } else {
            SaleProductRateFragment frag = new SaleProductRateFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("product", product);
            frag.setArguments(bundle);
            ft.replace(R.id.fl_container, frag, SaleProductRateFragment.class.getName());
        }
        ft.commit();
        // Set after the transaction is committed; the header styling below and later taps rely on
        // this value.
        currentIndex = index;

        RelativeLayout rlheader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        Button btnDetail = (Button) rlheader.findViewById(R.id.btn_detail);
        Button btnRate = (Button) rlheader.findViewById(R.id.btn_rate);
        // The selected tab label is white at 16 sp, and the other is translucent white at 15 sp.
        if (currentIndex == 0) {
            btnDetail.setTextColor(0xFFFFFFFF);
            btnDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btnRate.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
            btnRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        } else {
            btnRate.setTextColor(0xFFFFFFFF);
            btnRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btnDetail.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
            btnDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
    }

    public void loadDetail() {
        final MyApplication application = (MyApplication) getActivity().getApplicationContext();
        // Without a network nothing is requested, and the splitter keeps its layout position.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            DeviceToken token = DeviceToken.load();
            // With no saved device token, an empty token is sent.
            String deviceToken = (token == null ? "" : token.deviceToken);

            HttpTask task = new HttpTask() {

                @Override
                protected void onPostExecute(HttpTask.HttpResponse result) {
                    // A detached fragment or an empty body discards the response, so product keeps
                    // the argument data.
                    if (getActivity() != null) {
                        if (result.body != null && result.body.length() > 0) {
                            // The parsed body replaces the whole product, including collect_flag
                            // and medias, before the tab is redrawn.
                            product = JSON.parseObject(result.body);
                            if (isResumed()) showTab(currentIndex);
                            else detailPending = true;
                        }
                    }
                }

            };
            //完整URL
            String urlStr = application.getApiBaseUrl() + "api/SaleProduct/GetDetail";
            HashMap<String, String> details = new HashMap<>();
            try {
                details.put("member_id", Long.toString(application.member.memberId));
                // The id is read as an int and then widened to long for the string.
                details.put("id", Long.toString(product.getIntValue("id")));
                details.put("device_type", "1");
                details.put("device_token", deviceToken);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(urlStr, details).setUserAgent(DeviceInfo.describeDevice());
            // Runs on the shared thread pool, so it can run in parallel with other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            View vshortSpliter = getView().findViewById(R.id.short_spliter);
            if (currentIndex == 0) {
                // Puts the splitter at 4 dp under the details label or 52 dp under the rates
                // label; these are the same offsets animateSplitter uses.
                vshortSpliter.setTranslationX(DisplayUtils.dpToPx(getActivity(), 4.0F));
            } else {
                vshortSpliter.setTranslationX(DisplayUtils.dpToPx(getActivity(), 52.0F));
            }
        }
    }


    /**
     * Called after showTab has set currentIndex. It slides the splitter from 52 dp to 4 dp when
     * details is now selected, and from 4 dp to 52 dp otherwise, over 200 ms.
     */
    public void animateSplitter() {
        View vshortSpliter = getView().findViewById(R.id.short_spliter);
        int start = DisplayUtils.dpToPx(getActivity(), 4.0F);
        int end = DisplayUtils.dpToPx(getActivity(), 52.0F);
        if (currentIndex == 0) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(vshortSpliter, "translationX", end, start);
            animator.setDuration(200);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(vshortSpliter, "translationX", start, end);
            animator.setDuration(200);
            animator.start();
        }
    }
}
