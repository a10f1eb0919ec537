/*
 * Robolectric tests that drive the user-centre tab end to end and check both the screens and the
 * inherited backend's stored state. Navigation helpers work in a fixed order: open the tab and
 * wait for its grid, scroll to and click a row, then wait in screen for the expected fragment to
 * reach the top of the stack. Pages hosted in a BridgeWebView are played from the test side.
 * pageLoaded reads what the app handed the page, pagePost sends the page's request to the backend,
 * and pageCalls calls the app's bridge handler. member reads the backend's members list afresh on
 * each call, so assertions see writes made by the app or by pagePost.
 */
package com.ixmenia.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ixmenia.ixmenia.AppHarness;
import com.ixmenia.ixmenia.AppTestBase;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.login.LoginFragment;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.location.SelectLocationFragment;
import com.ixmenia.login.ForgetPasswordFragment;
import com.ixmenia.login.LoginOverlayerActivity;
import com.ixmenia.login.PrivacyFragment;
import com.ixmenia.login.RegisterFragment;
import com.ixmenia.system.AboutFragment;
import com.ixmenia.system.ContactFragment;
import com.ixmenia.system.SelectAreaFragment;
import com.ixmenia.system.SettingFragment;
import com.ixmenia.system.UsageFragment;
import com.ixmenia.system.TextEditFragment;
import com.solbetec.fileselector.FileSelectorActivity;
import com.solbetec.fileselector.FileSelectorBuilder;
import com.solbetec.jsbridge.BridgeWebView;
import com.solbetec.media2.MediaFile;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 30 and 33-39: the user centre, login, registration, profile, binding, calls and settings. */
@Config(qualifiers = "w411dp-h891dp")
public class UserCenterJobsTest extends AppTestBase {

    /**
     * The cast gives tests the app's signed-in member and its shared preferences, both of which
     * the assertions read.
     */
    private MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches the app and switches to the user-centre tab; returns the main activity. */
    private Activity openUserTab() throws Exception {
        // Each call launches the main activity anew through AppHarness before switching tabs.
        return openUserTab(AppHarness.launch());
    }

    private static Activity openUserTab(ActivityController<? extends Activity> app) throws Exception {
        Activity main = app.get();
        AppHarness.click(main.findViewById(R.id.rl_user));
        // Callers click row 0's portrait right after this returns, so the wait covers both the
        // grid's presence and row 0 being bound; grid is null-checked first because the tab
        // container may not exist yet.
        AppHarness.waitFor(() -> grid(main) != null && grid(main).findViewHolderForAdapterPosition(0) != null);
        return main;
    }

    private static RecyclerView grid(Activity main) {
        View tab = main.findViewById(R.id.bjxx_frame_container);
        // Returns null instead of throwing while the tab container is absent, which lets waitFor
        // conditions poll it from the start.
        return tab == null ? null : (RecyclerView) tab.findViewById(R.id.recycler_view);
    }

    /** The row at the given adapter position, scrolled into view. */
    private static View row(RecyclerView list, int position) throws Exception {
        // scrollToPosition only requests the scroll; the holder exists after the next layout,
        // hence the wait before reading itemView.
        list.scrollToPosition(position);
        AppHarness.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the row at the given adapter position. */
    private static void clickRow(RecyclerView list, int position) throws Exception {
        row(list, position).performClick();
        // Idling runs work the click posted, so the caller sees its effects at once.
        AppHarness.idle();
    }

    /** Starts the activity the given one asked Android to start, as Android would. */
    private static Activity follow(Activity from) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Robolectric records the start but does not perform it; building with the same intent
            // and setup runs create, start and resume as the system would.
            Activity started = Robolectric.buildActivity(cls, next).setup().get();
            AppHarness.idle();
            return started;
        } catch (ClassNotFoundException e) {
            // Wrapping keeps the helper free of checked exceptions and still fails the test.
            throw new AssertionError(e);
        }
    }

    /** WeChat's answer to the bind request after the user agreed, as WeChat starts the app's WXEntryActivity with it. */
    private static Intent weChatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // The state field carries "wx_jb_login", and toBundle writes code and state into extras in
        // the SDK's own key layout.
        resp.code = code;
        resp.state = "wx_jb_login";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // The checksum extra is computed from the same content string, SDK version and sender
        // package that are put as extras, so all four must change together or the pair no longer
        // matches.
        return new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity").putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT).putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    /** The third-party binding page binds the account the app handed it, as the page does; the backend holds it. */
    private void bindOnPage(Activity main, String provider) throws Exception {
        // screen both waits for BindAccountFragment to be on top and gives the fragment whose web
        // view holds the binding page.
        BridgeWebView web = (BridgeWebView) screen(main, BindAccountFragment.class).getView().findViewById(R.id.web_view);
        JSONObject account = pageLoaded(web);
        JSONObject form = new JSONObject();
        // The app hands the account under ori_account_id, bind_open_id and bind_nick_name; the
        // backend takes them as member_id, open_id and nick_name, with provider such as "wx" or
        // "qq".
        form.put("member_id", account.getString("ori_account_id"));
        form.put("provider", provider);
        form.put("open_id", account.getString("bind_open_id"));
        form.put("nick_name", account.getString("bind_nick_name"));
        // A result above zero is the backend's success; zero or a negative value fails here.
        assertTrue(pagePost(backend.baseUrl() + "api/Membership/BindThirdParty", form).getLongValue("result") > 0);
        // The empty bindCallback tells the app the page has finished, after which the user info
        // screen must come back on top.
        pageCalls(web, "bindCallback", new JSONObject());
        screen(main, UserInfoFragment.class);
        // Member 1 is the account bindMobileWeChatOrQQ logs in with; the open id is matched with
        // its quotes so a longer id containing it does not pass.
        assertTrue(member(1).getString("third_parties").contains("\"" + account.getString("bind_open_id") + "\""));
    }

    /** Clicks the positive button of the dialog on show. */
    private static void confirm() {
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click handler finish before the caller checks started
        // activities or toasts.
        AppHarness.idle();
    }

    /** The page's side of the bridge: lets the page finish loading and returns what the app handed it last. */
    private static JSONObject pageLoaded(BridgeWebView web) {
        // onPageFinished is invoked on the client the web view holds, with the URL it last loaded,
        // as a real WebView would on load.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The argument of the last evaluated script, between its first '(' and last ')', is the
        // bridge message; its data field is a JSON string parsed again. A script
        // f({"data":"{\"token\":\"t\"}"}) yields {"token":"t"}.
        JSONObject message = JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return JSON.parseObject(message.getString("data"));
    }

    /** The page calls the app's handler, through window.AndroidBridge.send. */
    private static void pageCalls(BridgeWebView web, String handler, JSONObject data) throws Exception {
        // The message has the same two fields, handlerName and data, that the page sends through
        // window.AndroidBridge.send.
        JSONObject message = new JSONObject();
        message.put("handlerName", handler);
        message.put("data", data);
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
        // send is found by name and one String parameter on whatever object was registered as
        // "AndroidBridge".
        Method send = bridge.getClass().getMethod("send", String.class);
        // setAccessible lets the reflective call through even when the interface's class is not
        // public.
        send.setAccessible(true);
        send.invoke(bridge, message.toJSONString());
        AppHarness.idle();
    }

    /** The page's POST (Member.post in member.js): a JSON body sent as text/plain. */
    private static JSONObject pagePost(String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes HttpURLConnection send a request body, which turns the default GET
        // into a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
        // The body is the form's JSON in UTF-8, matching the charset named in the header.
        c.getOutputStream().write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // Reading the input stream completes the request; the \A delimiter makes the whole
            // response one token, and next throws on an empty body.
            return JSON.parseObject(in.useDelimiter("\\A").next());
        }
    }

    /** Whether a shown text of the view contains the given text. */
    private static boolean shows(View root, String text) {
        for (String shown : AppHarness.texts(root)) {
            // Matching is by substring, so a number shown inside a longer label still counts.
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the screen on top of the stack, and for its push to settle. */
    private static <F extends android.app.Fragment> F screen(Activity activity, Class<F> type) throws Exception {
        F f = AppHarness.waitForTop(activity, type);
        // 400 ms lets the fragment's push animation end before the caller reads or clicks its
        // views.
        AppHarness.settle(400);
        return f;
    }

    private JSONObject member(long id) {
        for (Object o : JSON.parseArray(backend.state("members"))) {
            // Each call reparses the backend's members state, so it reflects writes made since the
            // last call; null is returned when no id matches.
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Opens the login screen from the user-centre tab (a guest's portrait). */
    private Activity openLogin(Activity main) throws Exception {
        // For a guest the portrait starts a separate login activity, not a fragment in main, hence
        // follow.
        AppHarness.click(grid(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_portrait));
        Activity login = follow(main);
        screen(login, LoginFragment.class);
        return login;
    }

    private static void typeLogin(Activity login, String mobile, String password) throws Exception {
        View root = AppHarness.top(login).getView();
        ((EditText) root.findViewById(R.id.edt_username)).setText(mobile);
        // The password field is looked up only after it appears, because it is not there when the
        // username is typed.
        AppHarness.waitFor(() -> root.findViewById(R.id.editor) != null);
        ((EditText) root.findViewById(R.id.editor)).setText(password);
        AppHarness.click(root.findViewById(R.id.btn_login));
    }

    /** A member's screen: logs in, opens the user-centre tab and clicks the grid row. */
    private Activity openMemberRow(int position) throws Exception {
        // This account is member 1, as recoverPassword's final assertion shows.
        AppHarness.logIn("13800000001", "123456");
        Activity main = openUserTab();
        clickRow(grid(main), position);
        return main;
    }

    private static RecyclerView list(android.app.Fragment f) {
        return (RecyclerView) f.getView().findViewById(R.id.recycler_view);
    }

    /** Drags the list up by the given pixels with a finger, holds, lifts, and lets it settle. */
    private static void dragUp(RecyclerView list, int dy) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        // The drag starts centred, 10 px above the list's bottom edge.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            AppHarness.settle(50);
            // Ten moves spaced 50 ms apart each add a tenth of dy; with dy 2000 the finger rises
            // 200 px per step.
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
        }
        AppHarness.settle(600);
        // The 600 ms hold keeps the finger still before the lift at the final point, so the scroll
        // comes from the drag itself.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y - dy, 0));
        // One second lets any remaining scroll and relayout finish before positions are read.
        AppHarness.settle(1000);
    }

    @Test
    public void myFavouritesAndHistory() throws Exception {
        // Grid row 2 opens favourites; row 3 below opens history in the same fragment type.
        Activity main = openMemberRow(2);
        MyActionFragment favourites = screen(main, MyActionFragment.class);
        AppHarness.waitFor(() -> shows(favourites.getView(), "华东废钢价格小幅上涨"));
        // btn_product switches the favourites list from articles to products.
        AppHarness.click(favourites.getView().findViewById(R.id.btn_product));
        AppHarness.waitFor(() -> shows(favourites.getView(), "废铝型材"));
        AppHarness.click(favourites.getView().findViewById(R.id.btn_back));
        // Back is handled after the click, so the test waits until the favourites fragment leaves
        // the top.
        AppHarness.waitFor(() -> AppHarness.top(main) != favourites);

        clickRow(grid(main), 3);
        MyActionFragment history = screen(main, MyActionFragment.class);
        AppHarness.waitFor(() -> shows(history.getView(), "华东地区废钢价格行情"));
        // History must not show the article seen in favourites, proving the two lists are fetched
        // apart.
        assertFalse(shows(history.getView(), "华东废钢价格小幅上涨"));
    }

    @Test
    public void logIn() throws Exception {
        Activity main = openUserTab();
        Activity login = openLogin(main);
        // QQ: the stand-in answers as a user who agreed; the backend makes a member for its open id.
        AppHarness.click(AppHarness.top(login).getView().findViewById(R.id.btn_qq));
        // A finishing login activity marks that the QQ sign-in completed.
        AppHarness.waitFor(() -> login.isFinishing());
        long id = app().member.memberId;
        // After a QQ sign-in the stored username is the open id, not a mobile number.
        String openId = app().getSharedPreferences("login", 0).getString("username", "");
        assertFalse(openId.isEmpty());
        assertTrue(member(id).getString("third_parties").contains("\"" + openId + "\""));
        // The backend's logins record must contain the new member's id.
        assertTrue(backend.state("logins").contains(String.valueOf(id)));

        // A restart of the app signs the stored member in again.
        app().member = new com.ixmenia.chat.CompanyProfile();
        app().onCreate();
        // Both the id and the name must come back, so the profile was fetched and not only the id
        // restored.
        AppHarness.waitFor(() -> app().member.memberId == id && app().member.name != null);
        Activity again = openUserTab();
        AppHarness.waitFor(() -> shows(grid(again), member(id).getString("name")));
    }

    @Test
    public void registerAndReadPrivacy() throws Exception {
        Activity login = openLogin(openUserTab());
        // The register button is waited for because the login fragment fills its view after being
        // pushed.
        AppHarness.waitFor(() -> AppHarness.top(login).getView().findViewById(R.id.btn_register) != null);
        AppHarness.click(AppHarness.top(login).getView().findViewById(R.id.btn_register));
        RegisterFragment register = screen(login, RegisterFragment.class);
        BridgeWebView web = (BridgeWebView) register.getView().findViewById(R.id.web_view);
        assertEquals("file:///android_asset/www/member/registration.html", shadowOf(web).getLastLoadedUrl());
        // global holds what the app handed the registration page, including the token and base_url
        // used below.
        JSONObject global = pageLoaded(web);

        pageCalls(web, "toPrivacy", new JSONObject());
        PrivacyFragment privacy = screen(login, PrivacyFragment.class);
        // The privacy screen loads its policy from the backend, not from the app's assets.
        String policy = shadowOf((android.webkit.WebView) privacy.getView().findViewById(R.id.wv_privacy)).getLastLoadedUrl();
        assertEquals(backend.baseUrl() + "privacy.html", policy);
        // The policy URL is fetched directly to check the backend serves a page containing
        // "Privacy".
        try (Scanner in = new Scanner(new URL(policy).openStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("Privacy"));
        }
        AppHarness.click(privacy.getView().findViewById(R.id.btn_back));
        screen(login, RegisterFragment.class);

        JSONObject form = new JSONObject();
        form.put("mobile_no", "13900000123");
        form.put("true_name", "新用户");
        form.put("password", "abcdef");
        // The device token comes from what the app handed the page, as the page itself would send
        // it.
        form.put("device_token", global.getString("token"));
        JSONObject answer = pagePost(global.getString("base_url") + "api/Membership/Register", form);
        // On success the backend's result is the new member's id.
        assertTrue(answer.getLongValue("result") > 0);
        JSONObject registered = new JSONObject();
        registered.put("id", answer.getLongValue("result"));
        registered.put("mobile_no", "13900000123");
        registered.put("true_name", "新用户");
        registered.put("password", "abcdef");
        // registerCallback carries the id, mobile number, name and password; the app signs the
        // member in and finishes the login activity.
        pageCalls(web, "registerCallback", registered);
        AppHarness.waitFor(() -> login.isFinishing());
        assertEquals(answer.getLongValue("result"), app().member.memberId);
        // The stored username after registration is the mobile number.
        assertEquals("13900000123", app().getSharedPreferences("login", 0).getString("username", ""));
        assertEquals("新用户", member(app().member.memberId).getString("true_name"));
    }

    @Test
    public void recoverPassword() throws Exception {
        Activity login = openLogin(openUserTab());
        AppHarness.waitFor(() -> AppHarness.top(login).getView().findViewById(R.id.btn_forget) != null);
        AppHarness.click(AppHarness.top(login).getView().findViewById(R.id.btn_forget));
        ForgetPasswordFragment forget = screen(login, ForgetPasswordFragment.class);
        BridgeWebView web = (BridgeWebView) forget.getView().findViewById(R.id.web_view);
        JSONObject global = pageLoaded(web);
        JSONObject form = new JSONObject();
        form.put("mobile_no", "13800000001");
        form.put("password", "654321");
        // The reset is posted as the page would; a positive result means the backend changed
        // member 1's password to 654321.
        assertTrue(pagePost(global.getString("base_url") + "api/Membership/ResetPassword", form).getLongValue("result") > 0);
        // resetCallback returns the login activity to LoginFragment.
        pageCalls(web, "resetCallback", form);
        screen(login, LoginFragment.class);

        // Logging in with the new password must reach member 1, which proves the reset took.
        typeLogin(login, "13800000001", "654321");
        AppHarness.waitFor(() -> login.isFinishing());
        assertEquals(1, app().member.memberId);
    }

    @Test
    public void editProfile() throws Exception {
        // 王五, whose area is 唐山市 (河北省)
        AppHarness.logIn("13800000003", "123456");
        Activity main = openUserTab();
        AppHarness.click(grid(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_portrait));
        // For a signed-in member the portrait opens the profile as a fragment inside main, not a
        // new activity.
        UserInfoFragment info = screen(main, UserInfoFragment.class);

        // The last row can be dragged fully into view.
        dragUp(list(info), 2 * list(info).getHeight());
        View last = AppHarness.findText(list(info), "其它手机2");
        // The last row's parent bottom inside the list's height means that row is fully in view,
        // not cut off.
        assertTrue(last != null && ((View) last.getParent()).getBottom() <= list(info).getHeight());

        // Company name through the text editor.
        clickRow(list(info), 9);
        TextEditFragment editor = screen(main, TextEditFragment.class);
        editor.editor.setText("新王五机械设备公司");
        AppHarness.click(editor.btnSubmit);
        screen(main, UserInfoFragment.class);
        // The backend's company_name must hold the new value once the profile screen is back on
        // top.
        assertEquals("新王五机械设备公司", member(3).getString("company_name"));
        // The profile list is refreshed to show the new name.
        AppHarness.waitFor(() -> shows(list(info), "新王五机械设备公司"));

        // Area: the picker opens at 河北省 > 唐山市, among 河北省's cities; the third city offered, stored with its chain.
        clickRow(list(info), 12);
        SelectAreaFragment area = screen(main, SelectAreaFragment.class);
        assertEquals("唐山市", ((com.ixmenia.system.SelectAreaItem) area.adapter.getItem(2)).area.name);
        // Clicking the row picks that city and appends it to selectedAreas, whose last entry is
        // the deepest choice.
        clickRow(area.mRecyclerView, 3);
        int chosen = area.selectedAreas.get(area.selectedAreas.size() - 1).id;
        assertEquals(130300, chosen);
        AppHarness.click(area.btnDone);
        // Done writes the chosen area's id to the member; the wait covers the asynchronous save.
        AppHarness.waitFor(() -> member(3).getLongValue("area_id") == chosen);
        assertEquals("河北省,秦皇岛市", member(3).getString("full_area_name"));

        // Map address: up to the location service.
        clickRow(list(info), 11);
        SelectLocationFragment location = screen(main, SelectLocationFragment.class);
        // The current-location button must create the location helper's client; no position is
        // checked.
        AppHarness.click(location.getView().findViewById(R.id.btn_cur_location));
        assertNotNull(com.ixmenia.system.LocationHelper.getInstance().locationClient);
        AppHarness.click(location.getView().findViewById(R.id.btn_back));
        screen(main, UserInfoFragment.class);

        // Avatar: the picker opens with cropping; the picked image is uploaded.
        clickRow(list(info), 1);
        // The avatar row starts the file selector for a result, so the intent is read from the
        // for-result queue.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // Cropping must be enabled in the parcelled selector parameters.
        assertTrue(((FileSelectorBuilder.FileSelectorParams) picker.getParcelableExtra("params")).cropEnabled);
        File png = new File(main.getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 132 × 132 PNG in the cache dir serves as the picked image.
            Bitmap.createBitmap(132, 132, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<MediaFile> picked = new ArrayList<>();
        // As the picker hands it back: title, file path, kind 1 (image), size.
        picked.add(new MediaFile(png.getName(), png.getPath(), null, null, (byte) 1, png.length(), 0, 132, 132));
        int before = app().member.portraitFileId;
        // receiveResult delivers the picked list to main under select_list, as the selector
        // returns it.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("select_list", picked));
        // The member's portraitFileId changes to a positive id only after the upload succeeds.
        AppHarness.waitFor(() -> app().member.portraitFileId != before && app().member.portraitFileId > 0);
        assertEquals(app().member.portraitFileId, member(3).getIntValue("portrait_file_id"));
    }


    @Test
    public void bindMobileWeChatOrQQ() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        // The controller is kept so the app can be paused and resumed around WeChat's answer, as
        // when leaving the app.
        ActivityController<? extends Activity> app = AppHarness.launch();
        Activity main = openUserTab(app);
        AppHarness.click(grid(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_portrait));
        UserInfoFragment info = screen(main, UserInfoFragment.class);
        // WeChat: no WeChat here, so the app offers it in the market.
        AppHarness.click(row(list(info), 5).findViewById(R.id.btn_bind));
        confirm();
        // With WeChat absent, confirming the dialog opens WeChat's market page instead of sending
        // a request.
        assertEquals("market://details?id=com.tencent.mm", shadowOf(main).getNextStartedActivity().getDataString());
        // WeChat's answer as WeChat hands it over: the code is exchanged at WeChat's API (the stand-in), then bound.
        app.pause();
        // AppHarness.follow starts the answer intent, which exchanges the code and leads to the
        // binding page.
        AppHarness.follow(weChatAnswer("code-4711"));
        app.resume();
        bindOnPage(main, "wx");
        // QQ: the stand-in answers as a user who agreed, then with its nickname and figure.
        AppHarness.click(row(list(info), 6).findViewById(R.id.btn_bind));
        // QQ answers at once, so no pause or market step is needed before the page.
        bindOnPage(main, "qq");

        // Mobile number: the local binding page.
        AppHarness.click(row(list(info), 7).findViewById(R.id.btn_bind));
        BindAccountFragment bind = screen(main, BindAccountFragment.class);
        BridgeWebView web = (BridgeWebView) bind.getView().findViewById(R.id.web_view);
        // Mobile binding uses a page bundled in the app's assets rather than a remote one.
        assertEquals("file:///android_asset/www/member/bind_mobile.html", shadowOf(web).getLastLoadedUrl());
        JSONObject account = pageLoaded(web);
        JSONObject form = new JSONObject();
        form.put("member_id", account.getString("ori_account_id"));
        form.put("new_mobile_no", "13900000456");
        // switch_flag is passed through as the app gave it.
        form.put("switch_flag", account.getIntValue("switch_flag"));
        assertTrue(pagePost(backend.baseUrl() + "api/Membership/BindMobile", form).getLongValue("result") > 0);
        JSONObject bound = new JSONObject();
        bound.put("new_mobile_no", "13900000456");
        bound.put("password", "");
        // An empty password in the callback lets the app keep the stored password.
        pageCalls(web, "bindCallback", bound);
        screen(main, UserInfoFragment.class);
        assertEquals("13900000456", member(1).getString("mobile_no"));
        // The stored username follows the new mobile number, so later sign-ins use it.
        assertEquals("13900000456", app().getSharedPreferences("login", 0).getString("username", ""));
        // Row 7 must show the new number once the profile list refreshes.
        AppHarness.waitFor(() -> shows(row(list(info), 7), "13900000456"));
    }

    @Test
    public void callHotlineOrSalesman() throws Exception {
        // Grid row 8 opens the contacts screen.
        Activity main = openMemberRow(8);
        ContactFragment contacts = screen(main, ContactFragment.class);
        AppHarness.waitFor(() -> shows(contacts.getView(), "13900000009"));
        // Contacts row 5 is the salesman whose number 13900000009 is dialled below.
        clickRow(list(contacts), 5);
        confirm();
        // without the CALL_PHONE grant, the app asks for it instead of calling
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("android.permission.CALL_PHONE", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // After the grant the same row and confirmation must place the call.
        shadowOf(main.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        clickRow(list(contacts), 5);
        confirm();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://13900000009", call.getDataString());
        AppHarness.click(contacts.getView().findViewById(R.id.btn_back));

        // Back must return to the main tab before the settings button is pressed.
        screen(main, com.ixmenia.ixmenia.MainTabFragment.class);
        AppHarness.click(main.findViewById(R.id.btn_setting));
        clickRow(list(screen(main, SettingFragment.class)), 4);
        // The about screen's call entry goes through the same confirm dialog before calling.
        AppHarness.click(screen(main, AboutFragment.class).llCall);
        confirm();
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void settings() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        File cached = new File(app().getCacheDir(), "image.cache");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // A 3 KB file makes the cache size show a Kb figure other than "<1 Kb".
            out.write(new byte[3 * 1024]);
        }
        Activity main = openUserTab();
        AppHarness.click(main.findViewById(R.id.btn_setting));
        SettingFragment settings = screen(main, SettingFragment.class);
        // Row 2 shows the cache size; the wait covers its asynchronous computation.
        AppHarness.waitFor(() -> shows(row(list(settings), 2), " Kb") && !shows(row(list(settings), 2), "<1 Kb"));
        // Rate the app: the market page of this app.
        clickRow(list(settings), 1);
        // Row 1 rates the app by opening this package's market page.
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // Clear the cache.
        clickRow(list(settings), 2);
        AppHarness.waitFor(() -> shows(list(settings), "<1 Kb"));
        // Clearing must delete the file and redisplay the size as "<1 Kb".
        assertFalse(cached.exists());
        // Help, then about.
        clickRow(list(settings), 3);
        AppHarness.click(screen(main, UsageFragment.class).getView().findViewById(R.id.btn_back));
        clickRow(list(screen(main, SettingFragment.class)), 4);
        AboutFragment about = screen(main, AboutFragment.class);
        // The about screen shows the app version after "android v".
        assertTrue(shows(about.getView(), "android v"));
        AppHarness.click(about.btnBack);
        // Switch account: signed out here and on the server, and the login screen opens.
        clickRow(list(screen(main, SettingFragment.class)), 5);
        // Switching account clears the member id and the stored username at once, before the
        // server's logout.
        assertEquals(0, app().member.memberId);
        assertEquals("", app().getSharedPreferences("login", 0).getString("username", ""));
        // The login screen opens as LoginOverlayerActivity.
        assertEquals(LoginOverlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The backend's logout happens after the switch, hence the wait on its logins state.
        AppHarness.waitFor(() -> !backend.state("logins").contains("1"));
    }

    /** Login error paths: empty fields, a wrong password, and a stored account the server now rejects. */
    @Test
    public void loginRefusals() throws Exception {
        Activity login = openLogin(openUserTab());
        View root = AppHarness.top(login).getView();
        AppHarness.waitFor(() -> root.findViewById(R.id.btn_login) != null);
        // Empty username is checked first, so only its toast appears.
        AppHarness.click(root.findViewById(R.id.btn_login));
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) root.findViewById(R.id.edt_username)).setText("13800000001");
        AppHarness.click(root.findViewById(R.id.btn_login));
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // A wrong password shows its toast and leaves the login activity open and no member signed
        // in.
        typeLogin(login, "13800000001", "000000");
        AppHarness.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals(0, app().member.memberId);

        // The password was changed elsewhere: the next start forgets the stored account.
        app().getSharedPreferences("login", 0).edit().putInt("logintype", 1).putString("username", "13800000001")
                .putString("password", "000000").putLong("-999", 1).commit();
        app().onCreate();
        // A refused stored login removes the username from preferences, not only its value.
        AppHarness.waitFor(() -> !app().getSharedPreferences("login", 0).contains("username"));
        assertEquals(0, app().member.memberId);
    }

    /** The profile editor sends nothing for blank input or a value of the wrong format. */
    @Test
    public void profileEditRefusals() throws Exception {
        AppHarness.logIn("13800000001", "123456");
        Activity main = openUserTab();
        AppHarness.click(grid(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_portrait));
        // Row 15 is the fixed telephone.
        clickRow(list(screen(main, UserInfoFragment.class)), 15);
        TextEditFragment editor = screen(main, TextEditFragment.class);
        // Blank input is refused without sending anything.
        editor.editor.setText("  ");
        AppHarness.click(editor.btnSubmit);
        editor.editor.setText("12345");
        AppHarness.click(editor.btnSubmit);
        // A value of the wrong format is refused with a toast naming the field.
        assertEquals("[固定电话]格式错误", ShadowToast.getTextOfLatestToast());
        AppHarness.settle(300);
        // After 300 ms the editor is still on top, so neither refusal closed it.
        assertTrue(AppHarness.top(main) == editor);
        // The member's telephone keeps its earlier value, so nothing reached the backend.
        assertEquals("0512-60000001", member(1).getString("telephone"));
    }
}
