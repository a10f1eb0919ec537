package com.ixmenia.ixmenia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSONObject;
import com.ixmenia.chat.CompanyProfile;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.database.EPNodeTable;
import com.ixmenia.database.EPOrderTable;
import com.ixmenia.database.EPType;
import com.ixmenia.database.MemberHistory;
import com.solbetec.data.AreaDatabase;
import com.solbetec.data.BitmapCache;
import com.solbetec.data.HttpTask;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.JsonUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

/**
 * The application object. Every screen reaches it by casting getApplicationContext(). It holds
 * the signed-in member, the result mailbox between screens and the server addresses, and prepares
 * the local database when the process starts.
 */
public class MyApplication extends Application {

	/**
	 * The signed-in member, never null. memberId <= 0 means nobody is signed in.
	 */
	public CompanyProfile member = new CompanyProfile();

	/**
	 * Results handed from one screen to another, keyed by the receiving fragment's class name or
	 * its fragment_tag argument. The receiver removes what it has read.
	 */
	public final Bundle pendingExtras = new Bundle();

	/**
	 * Reports the outcome of a member action. A result above 0 means the server took it (for a
	 * collect action: the collect state was toggled).
	 */
	public interface ResultCallback {
		void onResult(int result);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The area database doubles as the app's local database; the tables below live in it.
		AreaDatabase.instance = new AreaDatabase("area.db", R.raw.area, this);
		if (!DeviceToken.tableExists())
			DeviceToken.createTable();
		if (!MemberHistory.tableExists())
			MemberHistory.createTable();
		if (!EPNodeTable.tableExists())
			EPNodeTable.createTable();
		if (!EPOrderTable.tableExists())
			EPOrderTable.createTable();
		// The carrier list is seeded once, when its table is created.
		if (!EPType.tableExists()) {
			EPType.createTable();
			EPType.seedDefaults();
		}

		// The device token identifies this installation in every request. It is made once and
		// kept in the DeviceToken table.
		if (DeviceToken.load() == null) {
			DeviceToken token = new DeviceToken();
			token.userId = 0;
			token.deviceToken = UUID.randomUUID().toString().replace("-", "");
			token.save();
		}

		BitmapCache.getInstance().initCache();

		restoreMember();
	}

	/**
	 * Takes the member id stored at the last login and signs in again with the stored account, so
	 * the member's data is fresh. A stored account the server rejects is cleared; a failed request
	 * keeps the stored member.
	 */
	private void restoreMember() {
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		int loginType = sp.getInt("logintype", 0);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		if (loginType <= 0 || username.length() <= 0)
			return;

		member.memberId = sp.getLong("-999", 0);

		HttpTask task = new HttpTask() {
			@Override
			protected void onPostExecute(HttpTask.HttpResponse response) {
				JSONObject object = (response == null) ? null : JsonUtils.parseJson(response.body);
				if (object == null)
					return;
				long id = JsonUtils.getLong(object, "id");
				if (id > 0) {
					CompanyProfile profile = new CompanyProfile();
					profile.parseFromJson(object);
					member = profile;
					getSharedPreferences("login", Context.MODE_PRIVATE).edit().putLong("-999", id).commit();
				} else {
					clearLoginInfo();
				}
			}
		};

		DeviceToken token = DeviceToken.load();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("login_type", String.valueOf(loginType));
		if (loginType == 1) {
			params.put("mobile_no", encode(username));
			params.put("password", encode(password));
		} else {
			params.put("open_id", encode(username));
			params.put("access_token", encode(password));
			params.put("provider", loginType == 2 ? "qq" : "wx");
		}
		params.put("device_type", "1");
		params.put("device_token", token == null ? "" : token.deviceToken);

		HttpTask.HttpRequest request = new HttpTask.HttpRequest(getApiBaseUrl() + "api/Membership/Login", params)
				.setUserAgent(DeviceInfo.describeDevice());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	/**
	 * The main REST server, from the "settings" preference api_base_url. Ends with "/".
	 */
	public String getApiBaseUrl() {
		return getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("api_base_url", getString(R.string.api_base_url));
	}

	/**
	 * The member-centre server, from the "settings" preference web_base_url. Ends with "/".
	 */
	public String getWebBaseUrl() {
		return getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("web_base_url", getString(R.string.web_base_url));
	}

	/**
	 * The futures quotes server, from the "settings" preference quotes_base_url. Ends with "/".
	 */
	public String getQuotesBaseUrl() {
		return getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("quotes_base_url", getString(R.string.quotes_base_url));
	}

	/**
	 * WeChat's sign-in API (sns/...), from the "settings" preference wechat_base_url. Ends with "/".
	 */
	public String getWechatBaseUrl() {
		return getSharedPreferences("settings", Context.MODE_PRIVATE)
				.getString("wechat_base_url", getString(R.string.wechat_base_url));
	}

	/**
	 * Records a member action on the server and in the local MemberHistory table (which feeds the
	 * home history chips and the search history). type: 1 market info, 2 trade lead, 3 product,
	 * 4 shop, 5 bulletin, 6 tender. action: 1 view, 2 collect toggle, 3 search. The listener,
	 * when given, gets the server's result, or 0 when the request failed.
	 */
	public void createMembershipAction(String keyword, int type, int action, int classId, int itemId,
									   int resultCount, int ownerMemberId, String className,
									   String fullClassIds, String fullClassNames,
									   final ResultCallback listener) {
		MemberHistory history = new MemberHistory();
		history.type = type;
		history.action = action;
		history.memberId = (int) member.memberId;
		history.categoryId = classId;
		history.categoryName = className;
		history.fullCategoryIds = fullClassIds;
		history.fullCategoryName = fullClassNames;
		history.detailId = itemId;
		history.keyword = keyword;
		history.save();

		HttpTask task = new HttpTask() {
			@Override
			protected void onPostExecute(HttpTask.HttpResponse response) {
				if (listener == null)
					return;
				JSONObject object = (response == null) ? null : JsonUtils.parseJson(response.body);
				listener.onResult(object == null ? 0 : JsonUtils.getInt(object, "result", 0));
			}
		};

		DeviceToken token = DeviceToken.load();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("member_id", Long.toString(member.memberId));
		params.put("keyword", encode(keyword));
		params.put("type", String.valueOf(type));
		params.put("action", String.valueOf(action));
		params.put("category_id", String.valueOf(classId));
		params.put("detail_id", String.valueOf(itemId));
		params.put("result_count", String.valueOf(resultCount));
		params.put("shop_member_id", String.valueOf(ownerMemberId));
		params.put("category_name", encode(className));
		params.put("full_category_ids", encode(fullClassIds));
		params.put("full_category_name", encode(fullClassNames));
		params.put("device_type", "1");
		params.put("device_token", token == null ? "" : token.deviceToken);

		HttpTask.HttpRequest request = new HttpTask.HttpRequest(
				getApiBaseUrl() + "api/MembershipAction/CreateMembershipAction", params)
				.setUserAgent(DeviceInfo.describeDevice());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null)
			focus = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Forgets the stored account and signs the member out locally.
	 */
	public void clearLoginInfo() {
		getSharedPreferences("login", Context.MODE_PRIVATE).edit()
				.remove("username")
				.remove("password")
				.remove("logintype")
				.remove("-999")
				.commit();
		member = new CompanyProfile();
	}

	/**
	 * Query values are sent as they are given, so text is URL-encoded here. Null becomes "".
	 */
	public static String encode(String value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
