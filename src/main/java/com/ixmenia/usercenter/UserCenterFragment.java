/*
 * Builds the user center screen: a header image that scales and moves with the scroll, a header
 * bar that fades in, and a grid of menu items under a scrollable profile header. setupViews
 * creates the adapter from buildMenuItems, a 20-span BounceGridLayoutManager, an offset provider,
 * a one-shot bounds calculation and a scroll listener that moves headerImage and headerBar.
 * loadUserInfo then fetches the signed-in member's details and redraws the list, and onResume
 * redraws it again. Clicks on the settings button and on the tv_more view push fragments onto the
 * NavigationFragment, or open the login overlay when no member is signed in.
 */
package com.ixmenia.usercenter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.shop.MemberDetailFragment;
import com.ixmenia.system.SettingFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.decoration.DividerBuilder;
import com.solbetec.flexibleadapter.items.FlexibleItem;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceGridLayoutManager;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.BounceHost;
import com.solbetec.flexibleadapter.layoutmanager.bouncing.OffsetProvider;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Only headerImage and headerBar are kept outside the list, because the scroll listener changes
 * them on every scroll event.
 */
public class UserCenterFragment extends Fragment implements View.OnClickListener {

    public FlexibleAdapter<FlexibleItem> adapter;
    private RecyclerView recyclerView;
    private RelativeLayout headerBar;
    private ImageView headerImage;

    private void setupViews() {

        // The header image height keeps a 375:220 ratio to the screen width, e.g. 1080 px wide
        // gives 1080·220/375 = 633.6, cast to 633 px.
        int backgroundHeight = (int) (getResources().getDisplayMetrics().widthPixels * 220 / 375f);
        headerImage = (ImageView)getView().findViewById(R.id.iv_header);
        ViewGroup.LayoutParams params = headerImage.getLayoutParams();
        params.height = backgroundHeight;
        headerImage.setLayoutParams(params);

        headerBar = (RelativeLayout)getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params = headerBar.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            headerBar.setLayoutParams(params);
        }

        Button btnSetting = (Button)getView().findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);

        // The menu items are built once here, so they need the activity to be attached for their
        // dp sizes and colours.
        adapter = new FlexibleAdapter<FlexibleItem>(buildMenuItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        adapter.setAnimateChanges(true);

        int spaceLower = DisplayUtils.dpToPx(getActivity(), 8);
        // Section headers get a 1 px bottom divider and the lower menu rows get 8 dp space below
        // them, including at the edges.
        DividerBuilder divider = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_section_header, 0, 0, 0, 1)
                .addItemViewType(R.layout.uc_item_usercenter_lower, 0, 0, 0, spaceLower)
                .withEdge(true);
        recyclerView.addItemDecoration(divider);
        adapter.setDisplayHeadersAtStartUp(true);

        // The profile header item receives the portrait view in the header bar so it can update
        // that view as well as its own.
        ImageView ivPortraitInBar = (ImageView)getView().findViewById(R.id.iv_portrait_in_bar);
        UserCenterHeaderItem headerItem = new UserCenterHeaderItem(ivPortraitInBar);
        adapter.addScrollableHeader(headerItem);

        // The grid uses 20 spans, and each item decides its own span count from that total and its
        // position.
        final BounceGridLayoutManager layoutManager = new BounceGridLayoutManager(recyclerView, 20);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItem(position).getSpanSize(20, position);
            }
        });
        // Turns the first visible position into an absolute vertical offset by adding fixed
        // heights above it: the banner (width·220/375) for positions 1 to 4, and 90, 134 or 224 dp
        // more for position 5, 6 to 10 and 11 to 15. A position above 15 or no visible view gives
        // Integer.MIN_VALUE.
        layoutManager.setOffsetProvider(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                return Integer.MIN_VALUE;
            }
            @Override
            public int getVerticalOffset() {
                if(layoutManager.getItemCount() > 0) {

                    View view = null;
                    int rowFirst = layoutManager.findFirstVisibleItemPosition();
                    if(rowFirst != -1) {
                        view = layoutManager.findViewByPosition(rowFirst);
                    }

                    DisplayMetrics dMetrics = getResources().getDisplayMetrics();
                    if(view != null) {

                        int offsetY = 0;
                        // Computed from the RecyclerView width here, while setupViews uses the
                        // screen width; the two match only when the list fills the screen width.
                        float bannerHeight = (float)(recyclerView.getWidth() * 220) / 375;
                        float offsetSum = 0;
                        switch (rowFirst) {
                            case 0:
                                offsetY = (int)(-view.getTop() + 0.5f);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                offsetSum = bannerHeight;
                                offsetY = (int)(-view.getTop() + offsetSum + 0.5f);
                                break;
                            case 5:
                                offsetSum = bannerHeight + 90 * dMetrics.density;
                                offsetY = (int)(-view.getTop() + offsetSum + 0.5f);
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                offsetSum = bannerHeight + 134 * dMetrics.density;
                                offsetY = (int)(-view.getTop() + offsetSum + 0.5f);
                                break;
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                offsetSum = bannerHeight + 224 * dMetrics.density;
                                offsetY = (int)(-view.getTop() + offsetSum + 0.5f);
                                break;
                            default:
                                return Integer.MIN_VALUE;
                        }
                        return offsetY;
                    }
                }
                return Integer.MIN_VALUE;
            }
        });
        // Runs once after the first layout so the real width and height are known. Content height
        // is the banner plus 314 dp; e.g. width 1080 at density 3 gives 633.6 + 942 rounded to
        // 1576, so a 1800 px view gets a bottom bound of 0 and cannot scroll.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                float backgroundHeight = recyclerView.getWidth() * 220 / 375f;
                float bottomHeight = 314 * getResources().getDisplayMetrics().density;
                int contentHeight = (int) (backgroundHeight + bottomHeight + 0.5);
                BounceGridLayoutManager layoutManager = ((BounceGridLayoutManager)recyclerView.getLayoutManager());
                layoutManager.setBounds(0, 0, 0, Math.max(0, contentHeight - recyclerView.getHeight()));
            }
        });


        // Derives all header effects from the layout manager's offset instead of dy, so they stay
        // right even after bounce animations.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                float backgroundHeight = recyclerView.getWidth() * 220 / 375f;
                BounceHost layoutManager = (BounceHost)recyclerView.getLayoutManager();
                // A zero or negative offset means the list is pulled down: the image scales up and
                // moves half the pull, e.g. banner 600 px and offset -60 give scale 1.1 and a
                // translation of 30 px, and the bar is hidden.
                if(layoutManager.getOffsetY() <= 0) {
                    float ratio = (backgroundHeight - layoutManager.getOffsetY()) / backgroundHeight;
                    headerImage.setScaleX(ratio);
                    headerImage.setScaleY(ratio);
                    headerImage.setTranslationY(-layoutManager.getOffsetY() / 2f);
                    headerBar.setVisibility(View.INVISIBLE);
                } else {
                    headerImage.setScaleX(1f);
                    headerImage.setScaleY(1f);
                    headerImage.setTranslationY(-layoutManager.getOffsetY());

                    // Once the offset passes the banner height minus the bar height the bar is
                    // fully opaque.
                    if(layoutManager.getOffsetY() > backgroundHeight - headerBar.getHeight()) {
                        headerBar.setAlpha(1f);
                        headerBar.setVisibility(View.VISIBLE);
                    } else {
                        // Below that the bar fades with the offset, e.g. banner 600, bar 200 and
                        // offset 100 give alpha 0.25; it is made invisible while the ratio is 0.01
                        // or less.
                        float ratio = layoutManager.getOffsetY() / (backgroundHeight - headerBar.getHeight());
                        headerBar.setAlpha(ratio);
                        headerBar.setVisibility(ratio > 0.01 ? View.VISIBLE : View.INVISIBLE);
                    }

                }
            }
        });
    }

    /**
     * Only a signed-in member (memberId above 0) has details fetched; the callback redraws the
     * whole list whether or not anything changed.
     */
    private void loadUserInfo() {
        MyApplication app = (MyApplication)getActivity().getApplication();

        if (app.member.memberId > 0) {

            DeviceToken deviceToken = DeviceToken.load();
            String deviceTokenValue = deviceToken == null ? "" : deviceToken.deviceToken;

            app.member.loadDetail(new CompanyProfile.ProfileCallback() {
                @Override
                public void onResult(boolean updated) {
                    adapter.notifyDataSetChanged();
                }
            }, app.getWebBaseUrl(), app.member.memberId, deviceTokenValue);

        }
    }

    /**
     * Four lower-layout items come first, then ten items that all belong to one section header;
     * the header gets this fragment as its click listener.
     */
    private List<FlexibleItem> buildMenuItems() {
        List<FlexibleItem> items = new ArrayList<>();

        items.add(new UserCenterItem(R.drawable.uc_published, "我的发布", R.layout.uc_item_usercenter_lower, false, true));
        items.add(new UserCenterItem(R.drawable.uc_collection, "我的收藏", R.layout.uc_item_usercenter_lower, false, true));
        items.add(new UserCenterItem(R.drawable.uc_history, "历史足迹", R.layout.uc_item_usercenter_lower, false, true));
        items.add(new UserCenterItem(R.drawable.uc_subscribed, "我的订阅", R.layout.uc_item_usercenter_lower, false, true));

        int sectionHeight = DisplayUtils.dpToPx(getActivity(), 44);
        CommonSectionHeaderItem section1Item = new CommonSectionHeaderItem("综合服务", "进入店铺主页 >",
                sectionHeight, ContextCompat.getColor(getActivity(), android.R.color.white)
                , false, true, this);
        items.add(new UserCenterItem(R.drawable.uc_message, "站内信息", R.layout.uc_item_usercenter, true, false, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_sys_bulletin, "系统公告", R.layout.uc_item_usercenter, true, false, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_sales_man, "业务专员", R.layout.uc_item_usercenter, true, false, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_my_order, "我的订单", R.layout.uc_item_usercenter, true, false, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_my_rate, "信息评论", R.layout.uc_item_usercenter, true, false, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_product, "货源信息", R.layout.uc_item_usercenter, false, true, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_shop_bulletin, "店铺公告", R.layout.uc_item_usercenter, false, true, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_shop_bit, "招标信息", R.layout.uc_item_usercenter, false, true, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_shop_rate, "店铺点评", R.layout.uc_item_usercenter, false, true, section1Item));
        items.add(new UserCenterItem(R.drawable.uc_product_rate, "商品点评", R.layout.uc_item_usercenter, false, true, section1Item));

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.uc_usercenter, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupViews();
        loadUserInfo();
    }

    /**
     * Relies on onActivityCreated, which runs before onResume, having created the adapter; redraws
     * the items each time the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        MyApplication app = (MyApplication)getActivity().getApplicationContext();

        // Fragments found by tag in the navigation's current manager are reused, and new ones are
        // created only when none is found.
        NavigationFragment navFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        FragmentManager fgManager = navFragment.getCurrentManager();

        if(view.getId() == R.id.btn_setting) {

            String fragmentTag = SettingFragment.class.getName();
            Fragment fragment = fgManager.findFragmentByTag(fragmentTag);
            if(fragment == null) {
                fragment = new SettingFragment();
            }

            navFragment.pushFragment(fragment, fragmentTag);

        } else if(view.getId() == R.id.tv_more) {

            // A signed-in member opens their own detail page, tagged with the member id so each
            // member's page is looked up separately; otherwise the login overlay opens with a
            // bottom-in animation.
            if(!(app.member.memberId <= 0)) {
                String fragmentTag = MemberDetailFragment.class.getName() + app.member.memberId;
                Fragment fragment = fgManager.findFragmentByTag(fragmentTag);
                if(fragment == null) {
                    fragment = new MemberDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("member", app.member);
                    fragment.setArguments(bundle);
                }

                navFragment.pushFragment(fragment, fragmentTag, true);
            } else {
                Intent startIntent = new Intent(getActivity(), LoginOverlayerActivity.class);
                getActivity().startActivity(startIntent);
                getActivity().overridePendingTransition(R.anim.activity_push_bottom_in, R.anim.activity_fixed);
            }

        }
    }

}
