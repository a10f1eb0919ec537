/*
 * Edits a single text value and saves it to the server, configured entirely by its arguments:
 * title, starting text, keyboard type, an optional regex, API path and property name.
 * onActivityCreated reads those arguments, binds the views with ButterKnife and then calls
 * setupViews; this order is required because setupViews uses both. Submitting trims and checks the
 * text and posts it. On a positive result it stores a NamedId in appContext.pendingExtras under
 * fragmentTag, then pops back. The keyboard is shown on open and hidden in onPreHide.
 */
package com.ixmenia.system;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MainActivity;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.solbetec.data.HttpTask;
import com.solbetec.data.ShowKeyboardRunnable;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.media2.NamedId;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.DisplayUtils;
import com.solbetec.util.NetworkUtil;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class TextEditFragment extends Fragment implements View.OnClickListener, FragmentVisibilityListener {

    @BindView(R.id.tv_title)
    public TextView tvTitle;
    @BindView(R.id.editor)
    public EditText editor;
    @BindView(R.id.btn_submit)
    public Button btnSubmit;
    @BindView(R.id.btn_back)
    public Button btnBack;

    /**
     * Key of the Bundle in appContext.pendingExtras that receives the saved value.
     */
    private String fragmentTag;
    /**
     * Path appended directly to the API base URL.
     */
    private String apiActionUrl;
    /**
     * Sent as the "name" field of the update request.
     */
    private String propertyName;
    private String oriString;
    /**
     * Optional regex that the whole trimmed text must match; null or empty turns the check off.
     */
    private String predicate;
    /**
     * Id stored alongside the text in the NamedId result.
     */
    private int textTag;
    /**
     * InputType bits from the arguments; setupViews adds the multi-line flag to them.
     */
    private int keyboardType;
    private String title;

    private void setupViews() {
        RelativeLayout rlHeader = (RelativeLayout) getView().findViewById(R.id.rl_header);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }
        tvTitle.setText(title);
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        editor.setInputType(keyboardType | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Pre-fills the starting text with the cursor at its end; null or empty leaves the editor
        // blank.
        if (oriString != null && oriString.length() > 0) {
            editor.setText(oriString);
            editor.setSelection(oriString.length());
        }
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard is requested 100ms after this setup returns rather than at once.
        editor.postDelayed(new ShowKeyboardRunnable(editor), 100L);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            if (getActivity() != null) {
                NavigationFragment navFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if (navFragment != null) {
                    navFragment.popBack(true);
                }
            }
        } else if (v.getId() == R.id.btn_submit) {
            // While the loading dialog is showing, further taps are ignored, so only one submit
            // runs at a time.
            if (LoadingDialogFragment.isLoadingShowing(getActivity()))
                return;
            final String text = editor.getText().toString();
            // Blank or whitespace-only text is ignored without any message.
            if (text == null || text.trim().length() <= 0) {
                return;
            }
            // 更新会员数据
            final String text_t = text.trim();
            final MyApplication appContext = (MyApplication) getActivity().getApplicationContext();
            // Without network, the tap does nothing.
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                // 检查值的格式是否正确
                if (predicate != null && predicate.length() > 0 && !text_t.matches(predicate)) {
                    Toast.makeText(getActivity(), String.format("[%s]格式错误", title), Toast.LENGTH_SHORT).show();
                    return;
                }
                LoadingDialogFragment.showLoading(getActivity());
                DeviceToken token = DeviceToken.load();
                final String deviceToken = token == null ? "" : token.deviceToken;
                HttpTask httpTask = new HttpTask() {
                    @Override
                    protected void onPostExecute(HttpResponse response) {
                        if (getActivity() != null) {
                            // resultCode stays 0 when there is no body, when the body is not JSON
                            // or when "result" is missing, and all of these count as failure; only
                            // a value above 0 counts as success.
                            int resultCode = 0;
                            if (response != null && response.body != null) {
                                // 检查更新是否成功
                                try {
                                    JSONObject json = new JSONObject(response.body);
                                    resultCode = json.getInt("result");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (resultCode > 0) {
                                // An existing bundle for the tag is reused, so other entries in it
                                // are kept; the new value goes under "textedit".
                                Bundle data = appContext.pendingExtras.getBundle(fragmentTag);
                                if (data == null) {
                                    data = new Bundle();
                                }
                                data.putSerializable("textedit", new NamedId(textTag, text_t));
                                appContext.pendingExtras.putBundle(fragmentTag, data);
                                NavigationFragment navFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                                navFragment.popBack(true);
                            } else {
                                Toast.makeText(getActivity(), String.format("更新 %s 失败！", title), Toast.LENGTH_SHORT).show();
                            }
                            // The dialog is dismissed after either outcome; on success this
                            // happens after the pop.
                            LoadingDialogFragment.dismissLoading(getActivity());
                        }
                    }
                };
                // The two parts are joined with no separator, so any slash between them must come
                // from the base URL or from apiActionUrl.
                String url = String.format("%s%s", appContext.getApiBaseUrl(), apiActionUrl);
                JSONObject params = new JSONObject();
                try {
                    // If member is null the first put throws and is caught, so the JSON body is
                    // sent empty.
                    params.put("member_id", Long.toString(appContext.member.memberId));
                    params.put("name", propertyName);
                    params.put("value", text_t);
                    params.put("device_type", "1");
                    params.put("device_token", deviceToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent as a POST with the JSON object as its parameters.
                HttpTask.HttpRequest req = new HttpTask.HttpRequest(url, params)
                        .setPost(true)
                        .setUserAgent(DeviceInfo.describeDevice());
                httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
            }
        }
    }

    @Override
    public void onPreShow() {

    }

    @Override
    public void onShown() {

    }

    /**
     * Hides the keyboard as the fragment begins to hide; the host activity is cast to
     * MainActivity.
     */
    @Override
    public void onPreHide() {
        MainActivity activity = (MainActivity) getActivity();
        MyApplication appContext = (MyApplication) activity.getApplicationContext();
        appContext.hideKeyboard(activity);
    }

    @Override
    public void onHidden() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sys_texteditor, container, false);
        return v;
    }

    /**
     * Arguments are read before binding and setupViews because setupViews uses title, keyboardType
     * and oriString. A string argument that is missing comes back as null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        fragmentTag = args.getString("fragment_tag");
        apiActionUrl = args.getString("api_action_url");
        propertyName = args.getString("property_name");
        oriString = args.getString("ori_string");
        predicate = args.getString("predicate");
        textTag = args.getInt("text_tag");
        keyboardType = args.getInt("keyboard_type");
        title = args.getString("title");
        ButterKnife.bind(this, getView());
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
