/*
 * Shows one market-info record on a two-tab screen: a detail tab and a rating tab. The header has
 * back, tab, share and collect buttons, and a comment input slides up over the screen.
 * onActivityCreated restores the saved tab, asks for window insets and calls setupViews.
 * setupViews reads the record from the "marketinfo" argument, binds the widgets and then calls
 * switchTab, which puts the matching child fragment into fl_container. Every click, including the
 * share-panel action ids sent back from the action sheet, goes through one chain of id checks in
 * onClick, and the record's collect_flag and remark_count are updated in place after server calls.
 */
package com.ixmenia.marketinfo;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MainActivity;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.share.WeChatShare;
import com.solbetec.data.HttpTask;
import com.solbetec.data.KeyboardVisibilityWatcher;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.util.BitmapUtils;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.DrawableUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.actionsheet.ActionSheetDialog;
import com.solbetec.widget.dialog.actionsheet.ActionSheetDialogFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance is its own listener for text changes, clicks, the collect-action result, keyboard
 * visibility and navigation visibility. It wires itself into each of them in setupViews and
 * onViewCreated, so no separate listener objects are kept apart from the QQ share listener.
 */
public class MarketInfoFragment extends Fragment
        implements TextWatcher, View.OnClickListener, MyApplication.ResultCallback, KeyboardVisibilityWatcher.KeyboardListener, FragmentVisibilityListener {

    /**
     * Passed to both QQ share calls. Errors and completions are shown as long toasts, and a cancel
     * does nothing.
     */
    private IUiListener shareListener = new IUiListener() {
        @Override
        public void onError(UiError uiError)
        {
            Toast.makeText(getActivity(), uiError.errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(Object o)
        {
            // Shows whatever the SDK hands back, through that object's toString.
            Toast.makeText(getActivity(), o.toString(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel()
        {
        }
    };

    /**
     * The record being shown. It is public and replaced by setMarketInfo, and onResult and a
     * successful comment send change its collect_flag and remark_count in place. switchTab passes
     * this same reference into each child tab's arguments.
     */
    public JSONObject marketInfo;

    /**
     * 0 means the detail tab and any other value means the rating tab. It is seeded from saved
     * state and the "index" argument, then kept in step with the shown tab by switchTab, which
     * sets it after committing.
     */
    private int tabIndex = 0;

    private FrameLayout collectionLayer;
    private ImageView collectionIcon;
    private TextView collectionWord;
    /**
     * A positive flag shows the filled icon and the collected label. Zero or a negative flag shows
     * the outline icon tinted white with SRC_IN, which keeps the drawable's alpha shape and swaps
     * its colour for white.
     */
    private void updateCollectionIcon(int collectFlag)
    {
        if(collectFlag > 0)
        {
            collectionIcon.setImageResource(R.drawable.nav_collection_h);
            collectionWord.setText("已收藏");
        }
        else
        {
            collectionWord.setText("收藏");
            Drawable collectionDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.nav_collection);
            collectionDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            collectionIcon.setImageDrawable(collectionDrawable);
        }
    }
    /**
     * Uses getView(), so it must run after onCreateView; onActivityCreated calls it once per
     * activity creation.
     */
    private void setupViews()
    {

        // A plain HashMap is wrapped into a new JSONObject, and a JSONObject is used directly. Any
        // other type leaves marketInfo as it already was.
        Serializable serializable = getArguments().getSerializable("marketinfo");
        if(serializable != null)
        {
            if(serializable instanceof HashMap)
                marketInfo = new JSONObject((HashMap<String, Object>) serializable);
            else if(serializable instanceof JSONObject)
                marketInfo = (JSONObject) serializable;
        }
        // With no record there is nothing to show, so the host activity is finished and no widget
        // is bound.
        if(marketInfo == null)
        {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        // tabIndex
        if(getArguments().containsKey("index"))
        {
            // This runs after onActivityCreated has read "cur_index", so an "index" argument, when
            // present, wins over the saved tab on recreation.
            tabIndex = getArguments().getInt("index");
        }

        // header view
        RelativeLayout headerLayer = (RelativeLayout) getView().findViewById(R.id.rl_header);
        // From API 19 the header's height is extended by the status-bar height. For example, a 48
        // dp header under a 24 dp bar becomes 72 dp tall.
        if (Build.VERSION.SDK_INT >= 19)
        {
            ViewGroup.LayoutParams params = headerLayer.getLayoutParams();
            params.height = params.height + DisplayUtils.getStatusBarHeight(getActivity());
            headerLayer.setLayoutParams(params);
        }
        Button backButton = (Button) headerLayer.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        Button detailButton = (Button) headerLayer.findViewById(R.id.btn_detail);
        detailButton.setOnClickListener(this);

        Button rateButton = (Button) headerLayer.findViewById(R.id.btn_rate);
        rateButton.setOnClickListener(this);


        FrameLayout shareLayout = (FrameLayout) headerLayer.findViewById(R.id.fl_share);
        shareLayout.setOnClickListener(this);
        // The share icon gets the same white SRC_IN tint as the uncollected collect icon.
        Drawable shareDrawable =  ContextCompat.getDrawable(getActivity(), R.drawable.nav_share);
        shareDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        ImageView shareIcon = (ImageView)headerLayer.findViewById(R.id.iv_share);
        shareIcon.setImageDrawable(shareDrawable);

        collectionLayer = (FrameLayout) headerLayer.findViewById(R.id.fl_collection);
        collectionLayer.setOnClickListener(this);
        collectionIcon = (ImageView)headerLayer.findViewById(R.id.iv_collection);
        collectionWord = (TextView)headerLayer.findViewById(R.id.tv_collection);
        // Only a signed-in member (memberId > 0) sees the collect button with its real state. For
        // anyone else it is reset to uncollected and made INVISIBLE, which still keeps its space
        // in the header layout.
        if(((MyApplication)getActivity().getApplicationContext()).member.memberId > 0)
        {
            updateCollectionIcon(marketInfo.getIntValue("collect_flag"));
            collectionLayer.setVisibility(View.VISIBLE);
        }
        else
        {
            updateCollectionIcon(0);
            collectionLayer.setVisibility(View.INVISIBLE);
        }

        // The count is written only when the key exists; otherwise the label keeps the layout's
        // text.
        if(marketInfo.containsKey("remark_count"))
        {
            TextView rateCountLabel = (TextView) getView().findViewById(R.id.tv_rate_number);
            rateCountLabel.setText(String.format("%d", marketInfo.getIntValue("remark_count")));
        }

        LinearLayout rateButtonLayer = (LinearLayout) getView().findViewById(R.id.ll_rate);
        rateButtonLayer.setOnClickListener(this);
        // Rounded white background with a 15 dp corner radius, drawn in code rather than taken
        // from a resource.
        Drawable rateDrawable = DrawableUtils.createRoundRect(DisplayUtils.dpToPx(getActivity(), 15), Color.WHITE);
        rateButtonLayer.setBackground(rateDrawable);

        LinearLayout rateLayout = (LinearLayout) getView().findViewById(R.id.ll_rate_count);
        rateLayout.setOnClickListener(this);

        // indicator
        View shortSpliter = getView().findViewById(R.id.short_spliter);
        // The indicator sits 4 dp in for the detail tab and 52 dp in for the rating tab.
        // animateIndicator uses the same two offsets, so its animation starts where this static
        // placement left off.
        if(tabIndex == 0)
            shortSpliter.setTranslationX(DisplayUtils.dpToPx(getActivity(), 4));
        else
            shortSpliter.setTranslationX(DisplayUtils.dpToPx(getActivity(), 52));



        // inputer
        inputLayer = (FrameLayout)getView().findViewById(R.id.inputer_layer);
        // Tapping the dimmed layer outside the input hides the keyboard. onKeyboardHidden then
        // hides the layer itself.
        inputLayer.setOnClickListener(this);
        inputText = (EditText) getView().findViewById(R.id.edt_inputer);
        // afterTextChanged uses this listener to keep the send button enabled only while the text
        // has content.
        inputText.addTextChangedListener(this);
        Button cancelButton = (Button) inputLayer.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        sendButton = (Button) inputLayer.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        int normalTextColor = ContextCompat.getColor(getActivity(), R.color.material_color_grey_800);
        int disabledTextColor = ContextCompat.getColor(getActivity(), R.color.light_gray);
        // Send and cancel share the same colour state list built from grey, black and light grey.
        // The disabled colour matters for send, which stays disabled while the text is blank.
        sendButton.setTextColor(DrawableUtils.createColorStateList(normalTextColor, Color.BLACK, disabledTextColor));
        cancelButton.setTextColor(DrawableUtils.createColorStateList(normalTextColor, Color.BLACK, disabledTextColor));

        // Watching the keyboard lets onKeyboardHidden collapse the input layer whenever the
        // keyboard goes away: after cancel, after a tap outside, or after a successful send. The
        // initial switchTab that follows passes the current index, so no slide animation plays on
        // first show.
        KeyboardVisibilityWatcher watcher = KeyboardVisibilityWatcher.install(inputLayer);
        watcher.addListener(this);

        // switch tab
        switchTab(tabIndex);
    }

    /**
     * While this screen is about to show, the navigation fragment's edge-swipe threshold is
     * narrowed to 20 dp; onPreHide widens it again.
     */
    @Override
    public void onPreShow()
    {
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navigationFragment != null)
            navigationFragment.setEdgeThreshold(DisplayUtils.dpToPx(getActivity(), 20));
    }

    /**
     * Called back by createMembershipAction from the collect click. The loading dialog is
     * dismissed in every case, which also frees the collect click's isLoadingShowing guard. A
     * positive result flips the stored flag, so 0 becomes 1 and any positive value becomes 0, and
     * the icon follows; zero or a negative result leaves everything as it was.
     */
    @Override
    public void onResult(int i)
    {
        LoadingDialogFragment.dismissLoading(getActivity());

        if(i>0)
        {
            int collectFlag = 1;
            if(marketInfo.getIntValue("collect_flag")>0)
                collectFlag = 0;
            updateCollectionIcon(collectFlag);
            marketInfo.put("collect_flag", collectFlag);
        }
    }

    /**
     * Swaps in a new record and writes it back into the arguments, so a later setupViews reads the
     * new one. It refreshes the rating count and collect button, which needs getView() and
     * collectionLayer, so setupViews must have run first. The child tab already shown is not
     * rebuilt.
     */
    public void setMarketInfo(JSONObject newMarketInfo)
    {
        marketInfo = newMarketInfo;

        Bundle bdl = getArguments();
        bdl.putSerializable("marketinfo", newMarketInfo);
        if(marketInfo.containsKey("remark_count"))
        {
            TextView rateCountLabel = (TextView) getView().findViewById(R.id.tv_rate_number);
            rateCountLabel.setText(String.format("%d", marketInfo.getIntValue("remark_count")));
        }

        if(((MyApplication)getActivity().getApplicationContext()).member.memberId > 0)
        {
            updateCollectionIcon(marketInfo.getIntValue("collect_flag"));
            collectionLayer.setVisibility(View.VISIBLE);
        }
        else
        {
            updateCollectionIcon(0);
            collectionLayer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Send is enabled only when the text holds a non-whitespace character. For example, "   "
     * keeps it disabled and " a " enables it.
     */
    @Override
    public void afterTextChanged(Editable editable)
    {
        String content = editable.toString();
        if (content == null || content.trim().length() <= 0)
            sendButton.setEnabled(false);
        else
            sendButton.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {  }

    @Override
    public void onKeyboardShown(int i) {

    }

    /**
     * The activity may already be gone when this fires, hence the null check. The threshold goes
     * back to a third of the screen width, for example 360 px on a 1080 px-wide display.
     */
    @Override
    public void onPreHide()
    {
        if(getActivity()!=null)
        {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null)
                navigationFragment.setEdgeThreshold(getResources().getDisplayMetrics().widthPixels / 3f);
        }
    }

    /**
     * Only the layer is hidden here; the typed text stays, so reopening the input shows it again.
     */
    @Override
    public void onKeyboardHidden() {
        inputLayer.setVisibility(View.GONE);
    }

    /**
     * The input layer applies window insets only while this screen is shown, and onHidden turns
     * that off again.
     */
    @Override
    public void onShown()
    {
        inputLayer.setFitsSystemWindows(true);
    }

    @Override
    public void onHidden()
    {
        inputLayer.setFitsSystemWindows(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; all binding waits for onActivityCreated, because setupViews
        // needs the activity as well as the view.
        View view = inflater.inflate(R.layout.marketinfo_fragment, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Restores the tab that onSaveInstanceState stored, with 0 when the key is missing.
        if(savedInstanceState != null)
        {
            tabIndex = savedInstanceState.getInt("cur_index",0);
        }
        // Asks the framework to dispatch window insets again so views that fit system windows lay
        // out against the status bar. API 20 and later use requestApplyInsets, and older versions
        // use requestFitSystemWindows.
        if (Build.VERSION.SDK_INT >= 20) {
            getView().requestApplyInsets();
        } else {
            getView().requestFitSystemWindows();
        }
        setupViews();

        // Initialises the Weibo SDK with an app key, redirect URL and scope list each time the
        // activity is created. This happens before any share_panel_sinaweibo click can create a
        // WbShareHandler.
        WbSdk.install(getActivity(), new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, an action sheet shown earlier can still be attached under its
        // class-name tag. Its dialog is pointed at this new instance, so share choices made in it
        // still reach this onClick.
        Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(ActionSheetDialogFragment.class.getName());
        if( fragment != null )
        {
            Dialog dialog = ((ActionSheetDialogFragment) fragment).getDialog();
            if (dialog instanceof ActionSheetDialog)
            {
            ((ActionSheetDialog) dialog ).setClickListener(this);
            }
       }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated, unless the "index" argument overrides it in setupViews.
        outState.putInt("cur_index", tabIndex);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    /**
     * The comment input widgets are bound in setupViews; the send button's enabled state is driven
     * by afterTextChanged.
     */
    private EditText inputText;
    private FrameLayout inputLayer;
    private Button sendButton;
    @Override
    public void onClick(View view) {


        // The application object provides the signed-in member, the API base URL, keyboard hiding
        // and the collect request.
        MyApplication application = ((MyApplication)getActivity().getApplicationContext());
        if (view.getId() == R.id.btn_back)
        {
            // Back asks the navigation fragment to pop this screen; without one the click does
            // nothing.
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if(navigationFragment != null)
                navigationFragment.popBack(true);
        }
        else if(view.getId() == R.id.btn_detail)
        {
            // A click on the tab already shown does nothing. Otherwise switchTab runs first so
            // that tabIndex holds the new value when animateIndicator picks the slide direction.
            if(tabIndex != 0)
            {
                switchTab(0);
                animateIndicator();
            }
        }
        else if(view.getId() == R.id.btn_rate || view.getId() == R.id.ll_rate_count)
        {
            if(tabIndex != 1 )
            {
                switchTab(1);
                animateIndicator();
            }
        }  else if(view.getId() == R.id.fl_share)
        {
            // Builds an action sheet with six share targets. Each target carries a share_panel id
            // that comes back as a click into this same method.
            ActionSheetDialogFragment actionSheetDialogFragment = new com.solbetec.widget.dialog.actionsheet.ActionSheetDialogFragment();
            final Bundle arguments = new Bundle();
            ArrayList<com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action> dataSource = new ArrayList<>();
            dataSource.add(new com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action("微信朋友圈", R.drawable.logo_wechatmoments, R.id.share_panel_wechatmoments));
            dataSource.add(new com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action("新浪微博", R.drawable.logo_sinaweibo,R.id.share_panel_sinaweibo));
            dataSource.add(new com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action("微信好友", R.drawable.logo_wechat,R.id.share_panel_wechat));
            dataSource.add(new com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action("QQ好友", R.drawable.logo_qq,R.id.share_panel_qq));
            dataSource.add(new com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action("微信收藏", R.drawable.logo_wechatfavorite,R.id.share_panel_wechatfavorite));
            dataSource.add(new com.solbetec.widget.dialog.actionsheet.ActionSheetDialog.Action("QQ空间", R.drawable.logo_qzone,R.id.share_panel_qzone));
            arguments.putSerializable("actions", dataSource);
            // The listener tag is this class name followed by the record id; for id 42 it ends in
            // "MarketInfoFragment42".
            arguments.putString("click_listener_fragment_tag", MarketInfoFragment.class.getName()+marketInfo.getIntValue("id"));
            arguments.putInt("item_height", DisplayUtils.dpToPx(getActivity(), 80));
            actionSheetDialogFragment.setArguments(arguments);
            // Shown under its class name, the same tag onViewCreated searches for to reconnect
            // after recreation.
            actionSheetDialogFragment.show(getFragmentManager(), com.solbetec.widget.dialog.actionsheet.ActionSheetDialogFragment.class.getName());
        }
        else if(view.getId() == R.id.fl_collection)
        {
            // Only a signed-in member can collect, and a loading dialog already showing blocks the
            // click, so a second tap cannot send a second request before onResult arrives.
            if(((MyApplication)getActivity().getApplicationContext()).member.memberId > 0 && !LoadingDialogFragment.isLoadingShowing(getActivity()))
            {
                LoadingDialogFragment.showLoading(getActivity());
                // The record's class and id fields go to the application, which reports the
                // outcome back through onResult.
                application.createMembershipAction("", 1, 2, marketInfo.getIntValue("class_id"), marketInfo.getIntValue("id"),
                        0,0, marketInfo.getString("class_name"), marketInfo.getString("full_category_ids"), marketInfo.getString("full_class_name"),
                        this);
            }
        }
        else if(view.getId() == R.id.ll_rate)
        {
            // The input layer is shown first. Showing the keyboard is posted to the EditText's
            // queue so it runs after the visibility change has been processed.
            inputLayer.setVisibility(View.VISIBLE);
            ShowKeyboardRunnable showKeyboard = new ShowKeyboardRunnable(inputText);
            inputText.post(showKeyboard);
        }
        else if(view == inputLayer || view.getId() == R.id.btn_cancel)
            application.hideKeyboard(getActivity());
        else if(view == sendButton)
        {

            // Checks run in order: blank text, over-long text, no network, request already in
            // flight. Each failed check returns before the loading dialog is shown.
            String content = inputText.getText().toString();
            if (content == null || content.trim().length() <= 0)
                return;

            // Counts UTF-16 chars, so 200 Chinese characters pass and 201 are refused with a
            // toast.
            if (content.length()>200)
            {
                Toast.makeText(getActivity(), "评论内容不得超过200汉字！", Toast.LENGTH_SHORT).show();
                return;
            }

            // Without a network the click is dropped with no message.
            if(!NetworkUtil.isNetworkAvailable(getActivity()))
            {
                return;
            }

            // A loading dialog still showing means a send is in flight, so a second tap is
            // ignored.
            if(LoadingDialogFragment.isLoadingShowing(getActivity()))
                return;

            LoadingDialogFragment.showLoading(getActivity());

            // With no stored device token, an empty string is sent.
            DeviceToken device = DeviceToken.load();

            String deviceToken = device == null? "":device.deviceToken;

            final String url = application.getApiBaseUrl()+"api/MarketInfo/SendComment";

            // onPostExecute runs on the main thread, so onResponse may update views directly.
            HttpTask sendTask = new HttpTask(){
                @Override
                protected void onPostExecute(HttpTask.HttpResponse o) { onResponse(o); }

                protected void onResponse(HttpResponse response) {

                    // The fragment may have been detached while the request ran; without an
                    // activity, nothing on screen is touched.
                    if(getActivity()==null)
                        return;

                    // r stays 0 for an empty body, a parse failure or a missing "result" field,
                    // and only a positive value counts as success.
                    int r = 0;
                    if(response.body != null && response.body.length()>0)
                    {
                        try {
                            r = JSON.parseObject(response.body).getIntValue("result");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LoadingDialogFragment.dismissLoading(getActivity());

                    if(r>0)
                    {
                        Toast.makeText(getActivity(), "评论已发布!", Toast.LENGTH_SHORT).show();
                        inputText.setText("");
                        application.hideKeyboard(getActivity());

                        // The count is bumped in the shared record as well as on the label, so a
                        // later setMarketInfo or tab rebuild does not go back to the old number,
                        // for example 5 becomes 6.
                        int rateCount = marketInfo.getIntValue("remark_count");
                        marketInfo.put("remark_count", rateCount + 1);
                        TextView rateCountLabel = (TextView) getView().findViewById(R.id.tv_rate_number);
                        rateCountLabel.setText(String.format("%d", rateCount + 1));

                        // From the detail tab, the screen switches to a freshly built rating tab.
                        // If the rating tab is already showing, the existing fragment is found by
                        // tag and told onIndexChanged(0, 3, 0) instead of being replaced.
                        if(tabIndex == 0)
                        {
                            switchTab(1);
                            animateIndicator();
                        }
                        else
                        {
                            String tag = MarketinfoRateFragment.class.getName();
                            // the rate tab lives in the manager that switchTab() used
                            FragmentManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getChildFragmentManager() : getFragmentManager();
                            MarketinfoRateFragment rateFragment = (MarketinfoRateFragment)manager.findFragmentByTag(tag);
                            if(rateFragment!=null)
                                rateFragment.onIndexChanged(0, 3, 0);
                        }
                    }
                    else
                        Toast.makeText(getActivity(), "发布失败!", Toast.LENGTH_SHORT).show();
                }
            };
            // The content is URL-encoded as UTF-8 before it goes into the map. The other fields
            // are sent as decimal strings.
            HashMap args = new HashMap<>();
            try {

                args.put("member_id", Long.toString(application.member.memberId));
                args.put("marketinfo_id", Integer.toString(marketInfo.getIntValue("id")));
                args.put("reference_id", "0");
                args.put("content", URLEncoder.encode(content, "utf-8"));
                args.put("device_type", "1");
                args.put("device_token", deviceToken);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The user agent is set to the device description from DeviceInfo.
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url,args).setPost(false).setUserAgent(DeviceInfo.describeDevice());

            // Runs on the thread-pool executor rather than AsyncTask's serial default, so it does
            // not wait behind other queued tasks.
            sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
        else if(view.getId() == R.id.share_panel_wechat)
        {
            // The launcher icon is decoded, encoded into PNG bytes for the share content and then
            // recycled. Only the bytes are used after that line, so reordering these steps would
            // pass a recycled bitmap.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
          WeChatShare.ShareContent shareContent =  new WeChatShare.ShareContent(null, "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixmenia.ixmenia",
                    null, "钢铁行业信息软件",
                    "提供国内废钢、钢材、钢坯、铁矿石，铜铝锌铅镍锡等金属方面的信息咨询",
                    BitmapUtils.toPngBytes(bitmap));
          bitmap.recycle();
           // The first argument to share is 0 here, 1 for moments and 2 for favourites; the rest
           // of the content is the same apart from the title.
           WeChatShare.getInstance(getActivity()).share(0, shareContent);
        }
        else if(view.getId() == R.id.share_panel_qq)
        {
            // QQ share parameters go in a Bundle under the SDK's key names. req_type 1 is the same
            // value the Qzone branch sends.
            Bundle todaySharedPreferences = new  Bundle ();
            todaySharedPreferences.putString("title", "最好用的钢铁行业信息软件");
            todaySharedPreferences.putString("targetUrl", "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixmenia.ixmenia");
            todaySharedPreferences.putString("summary",  "提供国内废钢、钢材、钢坯、铁矿石，铜铝锌铅镍锡等金属方面的信息咨询");
            todaySharedPreferences.putString("imageUrl", "http://pp.myapp.com/ma_icon/0/icon_10921549_1513848717/96");
            todaySharedPreferences.putString("appName",  "示例资讯");
            todaySharedPreferences.putInt("cflag", 0);
            todaySharedPreferences.putInt("req_type", 1);

            String appId = "YOUR_QQ_APP_ID";
            // A new SDK instance is created for each click; results come back through
            // shareListener.
            Tencent mTencent = Tencent.createInstance(appId, getActivity());
            mTencent.shareToQQ( getActivity(), todaySharedPreferences, shareListener);
        }
        else if(view.getId() == R.id.share_panel_qzone)
        {

            // Qzone expects the image as a list of URLs rather than a single string, unlike the QQ
            // branch.
            Bundle qazoneShare = new Bundle();
            qazoneShare.putInt("req_type", 1);
            qazoneShare.putString("title", "最好用的钢铁行业信息软件");
            qazoneShare.putString("summary", "提供国内废钢、钢材、钢坯、铁矿石，铜铝锌铅镍锡等金属方面的信息咨询");
            qazoneShare.putString("targetUrl", "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixmenia.ixmenia");
            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add("http://pp.myapp.com/ma_icon/0/icon_10921549_1513848717/96");
            qazoneShare.putStringArrayList("imageUrl", imageUrls);

            String appId = "YOUR_QQ_APP_ID";
            Tencent mTencent = Tencent.createInstance(appId, getActivity());
            mTencent.shareToQzone( getActivity(), qazoneShare, shareListener);
        }
        else if(view.getId() == R.id.share_panel_sinaweibo)
        {
            // The Weibo handler is kept on MainActivity, so the host must be a MainActivity. It is
            // created and registered only once, then reused for every later share.
            if(((MainActivity)getActivity()).shareHandler == null) {
                ((MainActivity) getActivity()).shareHandler = new WbShareHandler(getActivity());
                ((MainActivity) getActivity()).shareHandler.registerApp();
                ((MainActivity) getActivity()).shareHandler.setProgressColor(ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
            }
            //配置需要分享的资源
            WebpageObject weiboMessage = new WebpageObject();
            //设置唯一id
            weiboMessage.identify = Utility.generateGUID();
            // Title, description, thumbnail and link mirror the content used by the other share
            // targets.
            weiboMessage.title = "最好用的钢铁行业信息软件";
            weiboMessage.description = "提供国内废钢、钢材、钢坯、铁矿石，铜铝锌铅镍锡等金属方面的信息咨询";
            weiboMessage.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            weiboMessage.actionUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixmenia.ixmenia";
            weiboMessage.defaultText = "示例资讯";
            //创建微博分享消息
            WeiboMultiMessage weiboTask = new WeiboMultiMessage();
            weiboTask.mediaObject = weiboMessage;

            ((MainActivity) getActivity()).shareHandler.shareMessage(weiboTask, false);
        }
        else if(view.getId() == R.id.share_panel_wechatfavorite){
            // Same decode, encode, recycle order as the chat-share branch; only the title and the
            // share target value differ.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            WeChatShare.ShareContent shareContent =  new WeChatShare.ShareContent(null, "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixmenia.ixmenia",
                    null, "最好用的钢铁行业信息软件",
                    "提供国内废钢、钢材、钢坯、铁矿石，铜铝锌铅镍锡等金属方面的信息咨询",
                    BitmapUtils.toPngBytes(bitmap));
            bitmap.recycle();
            WeChatShare.getInstance(getActivity()).share(2, shareContent);
        }
        else if(view.getId() == R.id.share_panel_wechatmoments){
            // Same content as the chat-share branch, sent with target value 1.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            WeChatShare.ShareContent shareContent =  new WeChatShare.ShareContent(null, "http://a.app.qq.com/o/simple.jsp?pkgname=com.ixmenia.ixmenia",
                    null, "钢铁行业信息软件",
                    "提供国内废钢、钢材、钢坯、铁矿石，铜铝锌铅镍锡等金属方面的信息咨询",
                    BitmapUtils.toPngBytes(bitmap));
            bitmap.recycle();
            WeChatShare.getInstance(getActivity()).share(1, shareContent);
        }
    }

    /**
     * Always builds a new child fragment and replaces whatever is in fl_container, even when the
     * index is unchanged, and passes the record in by argument. From API 17 the child fragment
     * manager is used, and older versions fall back to the host's manager. The comment-send path
     * must pick the same manager to find the rating fragment by tag.
     */
    public void switchTab(int newTabIndex)
    {
        Fragment newFragment;
        android.app.FragmentTransaction t;
        FragmentManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1? getChildFragmentManager():getFragmentManager();
        t = manager.beginTransaction();
        if(newTabIndex==0)
        {

            newFragment = new MarketInfoDetailFragment();
            Bundle bdl = new Bundle();
            bdl.putSerializable("marketinfo", marketInfo);
            newFragment.setArguments(bdl);
            t.replace(R.id.fl_container, newFragment, MarketInfoDetailFragment.class.getName());
        }
        else
        {
            newFragment = new MarketinfoRateFragment();
            Bundle bdl = new Bundle();
            bdl.putSerializable("marketinfo",marketInfo);
            newFragment.setArguments(bdl);
            t.replace(R.id.fl_container, newFragment, MarketinfoRateFragment.class.getName());
        }
        // tabIndex still holds the old index here. Going to a lower index plays right-in/left-out,
        // going higher plays left-in/right-out, and an unchanged index, as on first show, plays no
        // custom animation.
        if(tabIndex != newTabIndex)
        {
            if (tabIndex > newTabIndex)
                t.setCustomAnimations(R.animator.fragment_slide_right_in, R.animator.fragment_slide_left_out);
            else
                t.setCustomAnimations(R.animator.fragment_slide_left_in, R.animator.fragment_slide_right_out);
        }
        t.commit();
        // Updated only after commit, because the direction check above needs the old value.
        tabIndex = newTabIndex;

        RelativeLayout headerLayer = (RelativeLayout) getView().findViewById(R.id.rl_header);
        Button detailButton = (Button) headerLayer.findViewById(R.id.btn_detail);
        Button rateButton = (Button) headerLayer.findViewById(R.id.btn_rate);
        // The active tab's label is white at 16 sp and the other is translucent white at 15 sp, so
        // the two labels swap size and colour.
        if (tabIndex == 0)
        {
            detailButton.setTextColor(Color.WHITE);
            detailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            rateButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.material_translucent_white_600));
            rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        }
        else
        {
            rateButton.setTextColor(Color.WHITE);
            rateButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            detailButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.material_translucent_white_600));
            detailButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        }
    }

    /**
     * Reads tabIndex after switchTab has updated it and slides the indicator over 200 ms from the
     * other tab's offset to the current one. For example, moving to tab 1 goes from 4 dp to 52 dp.
     * Callers invoke it only on an actual tab change, so the start offset matches where the
     * indicator sat.
     */
    public void animateIndicator()
    {
        View shortSpliter = getView().findViewById(R.id.short_spliter);
        int translateXVal1 = DisplayUtils.dpToPx(getActivity(), 4);
        int translateXVal2 = DisplayUtils.dpToPx(getActivity(), 52);

        if(tabIndex == 0)
        {
            ObjectAnimator animator = ObjectAnimator.ofFloat(shortSpliter, "translationX", translateXVal2, translateXVal1);
            animator.setDuration(200);
            animator.start();
        }
        else
        {
            ObjectAnimator animator = ObjectAnimator.ofFloat(shortSpliter, "translationX", translateXVal1,translateXVal2);
            animator.setDuration(200);
            animator.start();
        }
    }
}
