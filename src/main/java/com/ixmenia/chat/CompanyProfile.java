/*
 * A member and company profile held as public fields, Serializable so it can be passed as a whole.
 * parseFromJson copies every field from a server JSON object, keeping an already-set memberId.
 * loadDetail posts this.memberId to the detail endpoint on a thread-pool AsyncTask. When the
 * response comes back, it parses into this same instance and reports success through
 * ProfileCallback. memberId therefore has to be set before loadDetail is called.
 */
package com.ixmenia.chat;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbetec.data.HttpTask;
import com.solbetec.util.DeviceInfo;
import com.solbetec.util.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;

public class CompanyProfile implements Serializable
{
	public long memberId = 0;
	public String mobileNo = null;
	public String name = null;
	/**
	 * Left at 0 until parsed. After parsing, a missing value becomes -181 or -91, which lies
	 * outside valid coordinates.
	 */
	public float longitude = 0f;
	public float latitude = 0f;
	public int areaId = 0;
	public String areaName = null;
	public String fullAreaIds = null;
	public String fullAreaName = null;
	public int portraitFileId = 0;

	public String companyName = null;
	public String companyShortName = null;
	public String address = null;
	public String webUrl = null;
	public String telephone = null;
	public String mobileNo2 = null;
	public String mobileNo3 = null;
	public String email = null;
	public String fax = null;
	public String taxNo = null;
	public String deliveryAddress = null;
	public String shopName = null;

	/**
	 * The three individual levels are overwritten with whole numbers by parseFromJson. The
	 * averages keep 3 when absent.
	 */
	public float truthRateLevel = 3f;
	public float attitudeRateLevel = 3f;
	public float qualityRateLevel = 3f;
	public float avgTruthRateLevel = 3f;
	public float avgAttitudeRateLevel = 3f;
	public float avgQualityRateLevel = 3f;

	public String pushClsIds = null;
	public int idolCount = 0;
	public int followerCount = 0;
	public int productCount = 0;
	public int tradeleadCount = 0;
	public int yearOrderCount = 0;
	public int halfYearOrderCount = 0;
	public int seasonOrderCount = 0;
	public int monthOrderCount = 0;

	public String purchasedCategoryIds = null;
	public String purchasedCategoryNames = null;

	public boolean idolFlag = false;
	public boolean followerFlag = false;
	public int rank = 0;
	public String curLocation = null;
	public String curAddress = null;

	public String shopDesc = null;
	public JSONArray thirdParties = null;

	public void parseFromJson(JSONObject object)
	{
		// Only taken from "id" when not already positive, so the id that loadDetail requested with
		// is kept.
		if(this.memberId <= 0)
			this.memberId = JsonUtils.getInt(object, "id", 0);
		// The replace removes the text "null" wherever it appears, so a value that arrives as
		// "null" becomes empty.
		this.mobileNo = JsonUtils.getString(object, "mobile_no", "").replace("null", "");
		this.portraitFileId = JsonUtils.getInt(object, "portrait_file_id", 0);
		this.name = JsonUtils.getString(object, "name", "").replace("null", "");

		this.companyName = JsonUtils.getString(object, "company_name", "").replace("null", "");
		this.companyShortName = JsonUtils.getString(object, "company_short_name", "").replace("null", "");
		this.address = JsonUtils.getString(object, "address", "").replace("null", "");
		this.webUrl = JsonUtils.getString(object, "web_url", "").replace("null", "");
		this.telephone = JsonUtils.getString(object, "telephone", "").replace("null", "");
		this.mobileNo2 = JsonUtils.getString(object, "mobile_no2", "").replace("null", "");
		this.mobileNo3 = JsonUtils.getString(object, "mobile_no3", "").replace("null", "");
		this.email = JsonUtils.getString(object, "email", "").replace("null", "");
		this.fax = JsonUtils.getString(object, "fax", "").replace("null", "");
		this.taxNo = JsonUtils.getString(object, "tax_no", "").replace("null", "");
		this.deliveryAddress = JsonUtils.getString(object, "delivery_address", "").replace("null", "");
		this.pushClsIds = JsonUtils.getString(object, "pushcls_ids", "").replace("null", "");

		this.longitude = (float) JsonUtils.getDouble(object, "longitude", -181);
		this.latitude = (float) JsonUtils.getDouble(object, "latitude", -91);
		this.areaId = JsonUtils.getInt(object, "area_id");
		this.areaName = JsonUtils.getString(object, "area_name", "").replace("null", "");
		this.fullAreaIds = JsonUtils.getString(object, "full_area_ids", "").replace("null", "");
		// Comma-separated ids become space-separated; for example, "1,23,456" becomes "1 23 456".
		if(this.fullAreaIds != null && this.fullAreaIds.length() > 0)
			this.fullAreaIds = this.fullAreaIds.replace(",", " ");
		this.fullAreaName = JsonUtils.getString(object, "full_area_name", "").replace("null", "");
		if(this.fullAreaName != null && this.fullAreaName.length() > 0)
			this.fullAreaName = this.fullAreaName.replace(",", " ");

		this.idolCount = JsonUtils.getInt(object, "idol_count");
		this.followerCount = JsonUtils.getInt(object, "follower_count");
		this.idolFlag = JsonUtils.getBoolean(object, "idol_flag");
		this.followerFlag = JsonUtils.getBoolean(object, "follower_flag");
		this.productCount = JsonUtils.getInt(object, "product_count");
		this.tradeleadCount = JsonUtils.getInt(object, "tradelead_count");
		this.yearOrderCount = JsonUtils.getInt(object, "year_order_count");
		this.halfYearOrderCount = JsonUtils.getInt(object, "half_year_order_count");
		this.seasonOrderCount = JsonUtils.getInt(object, "season_order_count");
		this.monthOrderCount = JsonUtils.getInt(object, "month_order_count");
		this.shopName = JsonUtils.getString(object, "shop_name", "").replace("null", "");
		// Read as integers and widened to float, while the averages below are read as doubles.
		this.truthRateLevel = JsonUtils.getInt(object, "truth_rate_level");
		this.attitudeRateLevel = JsonUtils.getInt(object, "attitude_rate_level");
		this.qualityRateLevel = JsonUtils.getInt(object, "quality_rate_level");
		this.avgTruthRateLevel = (float) JsonUtils.getDouble(object, "avg_truth_rate_level", 3.0f);
		this.avgAttitudeRateLevel = (float) JsonUtils.getDouble(object, "avg_attitude_rate_level", 3.0f);
		this.avgQualityRateLevel = (float) JsonUtils.getDouble(object, "avg_quality_rate_level", 3.0f);
		this.purchasedCategoryIds = JsonUtils.getString(object, "purchased_category_ids", "").replace("null", "");
		this.purchasedCategoryNames = JsonUtils.getString(object, "purchased_category_names", "").replace("null", "");
		this.curLocation = JsonUtils.getString(object, "cur_location", "").replace("null", "");
		this.curAddress = JsonUtils.getString(object, "cur_address", "").replace("null", "");

		// Kept as the raw array; fastjson returns null when the key is absent.
		this.thirdParties = object.getJSONArray("third_parties");
	}

	/**
	 * apiUrl is joined directly to the path, so it must end with a slash.
	 */
	public void loadDetail(final ProfileCallback callback, String apiUrl, long curMemberId, String deviceToken)
	{
		HttpTask task = new HttpTask()
		{
			protected void onResponse(HttpResponse response)
			{
				// Stays false when the body does not parse into a JSON object; a null callback is
				// skipped.
				boolean loaded = false;
				JSONObject object = JsonUtils.parseJson(response.body);
				if(object != null)
				{
					CompanyProfile.this.parseFromJson(object);
					loaded = true;
				}

				if(callback != null)
					callback.onResult(loaded);
			}

			@Override
			protected void onPostExecute(HttpTask.HttpResponse o)
			{
				onResponse(o);
			}
		};

		String requestUrl = apiUrl + "api/Membership/GetUserDetailInfo";
		HashMap<String, String> params = new HashMap<>();
		params.put("cur_member_id", Long.toString(curMemberId));
		params.put("member_id", Long.toString(this.memberId));
		params.put("device_type", "1");
		params.put("device_token", deviceToken);

		HttpTask.HttpRequest request = new HttpTask.HttpRequest(requestUrl, params)
				.setUserAgent(DeviceInfo.describeDevice());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	public interface ProfileCallback
	{
		/**
		 * true when the response parsed into a JSON object and was copied into the profile.
		 */
		void onResult(boolean foundMember);
	}
}
