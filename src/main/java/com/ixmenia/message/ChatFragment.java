/*
 * Shows a conversation with one partner, loads its message history from the server and sends new
 * messages. The partner arrives in the arguments under "chater". After the activity is created,
 * initViews builds the gradient background, the input box and the RecyclerView, then starts
 * loadChatMessages. Both the history load and a successful send post ChatItems into chatAdapter
 * after a short delay and then call scrollToBottom. The bounce layout manager's scroll bounds and
 * offsets come from summing getMessageHeight over the adapter's items, so those heights must match
 * what is laid out. Keyboard show and hide events, reported by the watcher installed in
 * onCreateView, recompute the bounds.
 */
package com.ixmenia.message;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.KeyboardVisibilityWatcher;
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
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatFragment extends Fragment implements View.OnClickListener, KeyboardVisibilityWatcher.KeyboardListener {
    private EditText inputEditText;
    private RecyclerView recyclerView;

    /**
     * Set from the "chater" argument in initViews. Its memberId addresses both the history request
     * and outgoing messages, and its name fills the title.
     */
    public CompanyProfile chatPartner;
    /**
     * Created empty. Every entry is cast to ChatItem when heights are summed, so only ChatItem
     * instances may be added.
     */
    public FlexibleAdapter<FlexibleItem> chatAdapter;

    private void initViews() {
        // getArguments() must carry a Serializable CompanyProfile under "chater". When it is
        // absent, the fragment shows a toast and finishes its activity instead of building the
        // views.
        chatPartner = (CompanyProfile)getArguments().getSerializable("chater");
        if (chatPartner == null) {
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        int backgroundTopColor = Color.parseColor("#A0E9FF");
        int backgroundBottomColor = Color.parseColor("#EECDB7");
        FrameLayout flBackground = (FrameLayout) getView().findViewById(R.id.fl_background);
        flBackground.setBackground(DrawableUtils.createGradient(
                backgroundTopColor, backgroundBottomColor, GradientDrawable.Orientation.TOP_BOTTOM));
        //背景的顶部边距加上系统状态条的高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The status bar height is added to the margin the layout already gives, not written
            // over it.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) flBackground.getLayoutParams();
            layoutParams.topMargin += DisplayUtils.getStatusBarHeight(getActivity());
            flBackground.setLayoutParams(layoutParams);
        }

        Button btnBack = (Button)getView().findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        TextView title = (TextView)getView().findViewById(R.id.tv_title);
        title.setText(chatPartner.name);

        inputEditText = (EditText)getView().findViewById(R.id.edt_inputer);
        // The two 6dp rounded white rectangles with a 1px border differ only in border color. The
        // state list is given the plain one first and the accent one second.
        final GradientDrawable normal = DrawableUtils.createStrokedRect(
                DisplayUtils.dpToPx(getActivity(), 6.0F), Color.WHITE, 1, ContextCompat.getColor(getActivity(), R.color.main_divider_light));
        GradientDrawable focused = DrawableUtils.createStrokedRect(
                DisplayUtils.dpToPx(getActivity(), 6.0F), Color.WHITE, 1, ContextCompat.getColor(getActivity(), R.color.colorAccent_light));
        inputEditText.setBackground(DrawableUtils.createStateList(normal, focused));

        recyclerView = (RecyclerView)getView().findViewById(R.id.recycler_view);

        RelativeLayout rlSender = (RelativeLayout)getView().findViewById(R.id.rl_send);
        rlSender.setBackground(DrawableUtils.createRipple(
                ContextCompat.getColor(getActivity(), R.color.colorAccent_light),
                ContextCompat.getColor(getActivity(), R.color.colorAccentDark_light),
                DisplayUtils.dpToPx(getActivity(), 4.0F)));
        rlSender.setOnClickListener(this);

        //设置 RecyclerView 各项的间隔线
        chatAdapter = new FlexibleAdapter<>(null);
        // Passing null starts the adapter with no items; history arrives later through
        // onLoadMoreComplete.
        recyclerView.setAdapter(chatAdapter);
        recyclerView.setHasFixedSize(true);
        chatAdapter.setStickyHeaders(true)
                .setAnimateChanges(true);
        RecyclerView.ItemDecoration decoration = new DividerBuilder(getActivity())
                .addItemViewType(R.layout.common_item_section_header, 0, DisplayUtils.dpToPx(getActivity(), 10.0F), 0, 1)
                .showFirst(true)
                .withEdge(true);
        recyclerView.addItemDecoration(decoration);

        // scrollToBottom reads this object back through recyclerView.getLayoutManager() and casts
        // it, so this is the manager the list uses.
        final BounceLinearLayoutManager layoutManager = new BounceLinearLayoutManager(recyclerView);
        layoutManager.setBounceListener(new OffsetProvider() {
            @Override
            public int getHorizontalOffset() {
                // Integer.MIN_VALUE is what this provider returns when it has no offset to report,
                // which for the horizontal axis is every time.
                return Integer.MIN_VALUE;
            }

            @Override
            public int getVerticalOffset() {
                // The vertical offset is the summed heights of all items above the first visible
                // one, minus that item's actual decorated top. Example: items 0 and 1 are 80px
                // each and item 2 is first visible with its top at -30px, so expectedTop is 160
                // and the offset is 160 - (-30) = 190.
                int offset = Integer.MIN_VALUE;
                if (layoutManager.getChildCount() > 0) {
                    int firstVisiblePoition = layoutManager.findFirstVisibleItemPosition();
                    // findFirstVisibleItemPosition gives -1 when nothing is visible. In that case,
                    // or when no view is found, MIN_VALUE is kept.
                    View firstVisibleView = firstVisiblePoition == -1 ? null : layoutManager.findViewByPosition(firstVisiblePoition);
                    if (firstVisibleView != null) {
                        int realTop = layoutManager.getDecoratedTop(firstVisibleView);
                        int expectedTop = 0;
                        for (int i = 0; i < firstVisiblePoition; i++) {
                            // Each item is cast to ChatItem, so any other item type in the adapter
                            // would throw here.
                            ChatItem item = (ChatItem) chatAdapter.getItem(i);
                            expectedTop += item.getMessageHeight(getActivity());
                        }
                        offset = expectedTop - realTop;
                    }
                }
                return offset;
            }
        });

        // Bounds need the RecyclerView's measured height, so the first global layout triggers
        // scrollToBottom. The listener removes itself so this runs once.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollToBottom();
            }
        });

        // Started last, after the adapter and layout manager exist, because the response callback
        // adds items to chatAdapter.
        loadChatMessages();
    }

    /**
     * Sets the bounce layout manager's scroll range rather than moving the list. The lower bound
     * is total content height minus visible height, clamped at 0 so short chats cannot scroll.
     * Example: 1200px of messages in a 900px view gives a bottom bound of 300, while 600px gives
     * 0. Callers that want to reach the end follow it with scrollToPosition.
     */
    private void scrollToBottom() {
        // It is also called from keyboard callbacks and delayed runnables, which may run after the
        // fragment has lost its activity. getActivity() is null then, and nothing is done.
        if (getActivity() != null) {
            int chatHeight = 0;
            for (int i = 0; i < chatAdapter.getItemCount(); i++) {
                ChatItem item = (ChatItem) chatAdapter.getItem(i);
                chatHeight += item.getMessageHeight(getActivity());
            }
            int viewHeight = recyclerView.getHeight();
            BounceLinearLayoutManager layoutManager = (BounceLinearLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setBounds(0, 0, 0, Math.max(0, chatHeight - viewHeight));
        }
    }

    private void loadChatMessages() {
        // app.member must be set, since its memberId is read when the request parameters are
        // built.
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();
        // Without a network, history is not requested and the list stays empty, with no message to
        // the user.
        if (!NetworkUtil.isNetworkAvailable(getActivity()))
            return;

        LoadingDialogFragment.showLoading(getActivity());
        DeviceToken deviceToken = DeviceToken.load();
        // A missing stored device token is sent as an empty string rather than left out.
        final String token = deviceToken == null ? "" : deviceToken.deviceToken;
        HttpTask task = new HttpTask() {
            @Override
            protected void onPostExecute(HttpTask.HttpResponse response) {
                // Delegates to onResponse, which returns early when the fragment has lost its
                // activity while the request was running.
                onResponse(response);
            }

            protected void onResponse(HttpResponse response) {
                if (getActivity() == null)
                    return;

                if (response.body != null && response.body.length() > 0) {
                    final List<FlexibleItem> items = new ArrayList<>(response.body.length());
                    // The body is parsed as a JSON array with one object per message. Each object
                    // becomes a ChatItem that holds a reference to this fragment.
                    JSONArray messages = JSON.parseArray(response.body);
                    if (messages != null && messages.size() > 0) {
                        for (int i = 0; i < messages.size(); i++) {
                            JSONObject jsonObject = messages.getJSONObject(i);
                            items.add(new ChatItem(jsonObject, ChatFragment.this));
                        }
                        //延迟加入对话内容，再设置 RecyclerView 的滚动范围并滚到底部
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The whole batch is appended first. The bounds are recomputed
                                // only once the items are in the adapter, and then the list jumps
                                // to the last message.
                                chatAdapter.onLoadMoreComplete(items);
                                scrollToBottom();
                                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                            }
                        }, 500);
                    }
                }
                // The loading dialog is dismissed even for an empty body or an empty array. Loaded
                // items appear 500 ms later.
                LoadingDialogFragment.dismissLoading(getActivity());
            }
        };

        // Parameters go as a map: chater_id is the partner, member_id is the signed-in member, and
        // device_type is fixed at "1".
        HttpTask.HttpRequest request = new HttpTask.HttpRequest(
                app.getApiBaseUrl() + "api/Message/GetChatMessages",
                new HashMap<String, String>() {
                    {
                        try {
                            put("chater_id", Long.toString(chatPartner.memberId));
                            put("member_id", Long.toString(app.member.memberId));
                            put("device_type", "1");
                            put("device_token", token);
                        } catch (Exception
                                e) {
                            e.printStackTrace();
                        }
                    }
                }).setUserAgent(DeviceInfo.describeDevice());

        task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
    }

    @Override
    public void onKeyboardShown(int height) {
        scrollToBottom();
    }

    @Override
    public void onKeyboardHidden() {
        scrollToBottom();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // requestApplyInsets exists only from API 20 (KITKAT_WATCH); older versions use
        // requestFitSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            getView().requestApplyInsets();
        } else {
            getView().requestFitSystemWindows();
        }

        // initViews relies on getView(), which is available here because onCreateView has already
        // returned the layout.
        initViews();
    }

    @Override
    public void onClick(View view) {
        final MyApplication app = (MyApplication)getActivity().getApplicationContext();
        // The back button asks the activity's NavigationFragment to pop this screen; if none is
        // found, the click does nothing.
        if (view.getId() == R.id.btn_back) {
            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().
                    findFragmentById(R.id.navigation_fragment);
            if (navigationFragment != null) {
                navigationFragment.popBack(true);
            }
            return;
        }

        if (view.getId() == R.id.rl_send) {
            // A send is ignored while offline or while a loading dialog shows. That also blocks
            // repeated taps during an ongoing send or history load.
            if (!NetworkUtil.isNetworkAvailable(getActivity()) ||
                    LoadingDialogFragment.isLoadingShowing(getActivity()))
                return;

            // Length is checked after trimming, so whitespace-only input counts as empty. The 200
            // limit counts Java chars: 200 Chinese characters pass and 201 do not.
            String content = inputEditText.getText().toString().trim();
            String errorMessage = null;
            if (content.length() <= 0)
                errorMessage = "信息内容不能为空！";
            else if (content.length() > 200)
                errorMessage = "信息内容不能超过200汉字！";
            if (errorMessage != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }

            //发送信息
            app.hideKeyboard(getActivity());
            LoadingDialogFragment.showLoading(getActivity());
            DeviceToken deviceToken = DeviceToken.load();
            final String token = deviceToken == null ? "" : deviceToken.deviceToken;
            String url = app.getApiBaseUrl() + "api/Message/SendMessage";
            // The request body is filled only after the task is defined. Inside onResponse, a
            // local jsonObject hides this one.
            final JSONObject jsonObject = new JSONObject();

            HttpTask task = new HttpTask() {
                protected void onPostExecute(HttpTask.HttpResponse response) {
                    onResponse(response);
                }

                protected void onResponse(HttpResponse response) {
                    if (getActivity() == null)
                        return;

                    // result stays 0 when the body is empty, which counts as failure. Any positive
                    // "result" value counts as success.
                    int result = 0;
                    if (response.body != null && response.body.length() > 0) {
                        JSONObject jsonObject = JSON.parseObject(response.body);
                        result = jsonObject.getIntValue("result");
                    }
                    LoadingDialogFragment.dismissLoading(getActivity());

                    if (result > 0) {
                        //成功发送信息后，把对话内容加到 RecyclerView 的底部
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The sent message is shown locally instead of reloading history. It
                        // carries the device's current time in yyyy-MM-dd HH:mm:ss, with sender
                        // set to the member and receiver to the partner.
                        String sendTime = dateFormat.format(new Date());
                        JSONObject item = new JSONObject();
                        item.put("message", content);
                        item.put("sender", app.member.memberId);
                        item.put("receiver", chatPartner.memberId);
                        item.put("send_time", sendTime);
                        final ChatItem chatItem = new ChatItem(item, ChatFragment.this);
                        // The input is cleared only on success, so after a failure the text stays
                        // for another try.
                        inputEditText.setText("");
                        //延迟把对话内容加到 RecyclerView 的底部，再执行滚动操作
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The order matches the history load: add the item, recompute the
                                // bounds, then jump to the last position.
                                chatAdapter.addItem(chatItem);
                                scrollToBottom();
                                recyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
                            }
                        }, 100);
                    } else {
                        Toast.makeText(getActivity(), "信息发送失败!", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            try {
                // Member ids are sent as decimal strings under "from" and "to".
                jsonObject.put("from", Long.toString(app.member.memberId));
                jsonObject.put("content", content);
                jsonObject.put("to", Long.toString(chatPartner.memberId));
                jsonObject.put("device_type", "1");
                jsonObject.put("device_token", token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sent as a POST with the JSON object as body, unlike the history request, which
            // passes a map.
            HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, jsonObject)
                    .setPost(true)
                    .setUserAgent(DeviceInfo.describeDevice());

            task.executeOnExecutor(HttpTask.THREAD_POOL_EXECUTOR, request);
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_chat_fragment, container, false);
        // The watcher is attached to the root view. This fragment registers as a listener here and
        // unregisters in onDestroyView.
        KeyboardVisibilityWatcher watcher = KeyboardVisibilityWatcher.install(v);
        watcher.addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The watcher is looked up through getInstance rather than kept in a field; when none is
        // returned, there is nothing to unregister.
        KeyboardVisibilityWatcher watcher = KeyboardVisibilityWatcher.getInstance();
        if (watcher != null)
            watcher.removeListener(this);
    }
}
