/*
 * Obtains the device position through the AMap location client, or turns a coordinate into an
 * address through AMap reverse geocoding, and hands the result to every queued AddressCallback.
 * Both startLocation and reverseGeocode add the caller's callback to the shared pendingCallbacks
 * list while holding a lock on the singleton. They then start asynchronous work whose listener
 * methods drain that list newest-first. Address text is matched into a chain of Area records.
 * After the first successful fix, the client is destroyed, the address and coordinates are saved
 * to preferences, and a signed-in member's login location is posted to the server.
 */
package com.ixmenia.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.ixmenia.database.DeviceToken;
import com.ixmenia.ixmenia.MyApplication;
import com.solbetec.area.Area;
import com.solbetec.data.HttpTask;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationHelper
    implements
        AMapLocationListener,
        GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Built eagerly. Every synchronized block locks this object, even inside an instance created
     * through the public constructor.
     */
    private static LocationHelper sInstance = new LocationHelper();


    public static LocationHelper getInstance() {
        return sInstance;
    }


    /**
     * Weak, so this long-lived singleton does not keep the application alive. It is set by
     * startLocation and read in onLocationChanged to save preferences and post the location.
     */
    private WeakReference<MyApplication> appRef;
    /**
     * Replaced on every reverseGeocode call and set to null once a reverse-geocode result has been
     * delivered.
     */
    private GeocodeSearch geocodeSearch;
    /**
     * Fallback coordinate for onRegeocodeSearched when the result carries no query point.
     */
    private LatLonPoint lastQueryPoint;


    /**
     * Shared by the location path and the geocode path, so whichever result arrives first answers
     * every waiting callback. contains keeps equal callbacks from being queued twice.
     */
    private List<AddressCallback> pendingCallbacks;


    // 异步定位
    public AMapLocationClient locationClient;


    public LocationHelper() {

        appRef = null;
        geocodeSearch = null;
        pendingCallbacks = new ArrayList<AddressCallback>();
        locationClient = null;

    }


    /**
     * Uses the fixed level 4.
     */
    public static List<Area> splitAddress(final String address) {

        return splitAddressByLevel(address, (byte) 4);

    }


    /**
     * Returns the areas in the order they are found. The first lookup uses id 0, and the lookups
     * stop when findByName returns null. An address that matches nothing yields an empty list, not
     * null.
     */
    public static List<Area> splitAddressByLevel(final String address, final byte level) {

        List<Area> areaChain = new ArrayList<>();
        Area area = Area.findByName(address, 0, level);

        // each lookup starts from the id of the area found before it
        while (area != null) {

            areaChain.add(area);
            area = Area.findByName(address, area.id, level);

        }

        return areaChain;

    }


    /**
     * The answer arrives in onRegeocodeSearched. A null callback still runs the query; it just is
     * not queued.
     */
    public void reverseGeocode(Context context, double latitude, double longitude, AddressCallback callback) {

        synchronized (sInstance) {

            if (callback != null && !pendingCallbacks.contains(callback)) {

                pendingCallbacks.add(callback);

            }

            // A new GeocodeSearch is built on every call, so an earlier search object is no longer
            // referenced here.
            geocodeSearch = new GeocodeSearch(context);
            geocodeSearch.setOnGeocodeSearchListener(this);

            lastQueryPoint = new LatLonPoint(latitude, longitude);
            // Searches within a radius of 200 around the point, with coordinates read as the AMap
            // type.
            RegeocodeQuery query = new RegeocodeQuery(lastQueryPoint, 200, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);

        }

    }


    /**
     * If a client is already running, a second call only queues its callback, and the next fix
     * answers it.
     */
    public void startLocation(MyApplication app, AddressCallback callback) {

        synchronized (sInstance) {

            appRef = new WeakReference<MyApplication>(app);

            if (callback != null && !pendingCallbacks.contains(callback)) {

                pendingCallbacks.add(callback);

            }


            // Builds a fresh client when none exists or the current one is not running.
            if (locationClient == null || !locationClient.isStarted()) {

                locationClient = new AMapLocationClient(app);
                locationClient.setLocationListener(this);

                AMapLocationClientOption locationOption = new AMapLocationClientOption();
                // Asks for a fix every 2000 ms. The client is torn down after the first good fix,
                // so repeats only happen while fixes keep failing.
                locationOption.setInterval(2000);

                locationClient.setLocationOption(locationOption);
                locationClient.startLocation();

            }

        }

    }


    /**
     * Forward geocoding is never requested here, so this listener has nothing to do.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    /**
     * Both the area chain and the formatted address stay null unless the result has a formatted
     * address, and callbacks receive those nulls.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

        List<Area> areaChain = null;
        String formatAddress = null;

        if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {

            RegeocodeAddress address = result.getRegeocodeAddress();
            areaChain = splitAddress(String.format("%s%s%s%s", address.getProvince(), address.getCity(), address.getDistrict(), address.getTownship()));
            formatAddress = address.getFormatAddress();

        }

        // Prefers the point from the result's own query, then lastQueryPoint, and uses 0,0 when
        // neither exists.
        LatLonPoint point = (result != null && result.getRegeocodeQuery() != null && result.getRegeocodeQuery().getPoint() != null)
                ? result.getRegeocodeQuery().getPoint() : lastQueryPoint;
        double latitude = point != null ? point.getLatitude() : 0;
        double longitude = point != null ? point.getLongitude() : 0;

        // Takes callbacks from the end, so the most recently queued one runs first. remove(Object)
        // removes that same entry because duplicates are never queued.
        while (pendingCallbacks.size() > 0) {

            AddressCallback callback = pendingCallbacks.get(pendingCallbacks.size() - 1);

            callback.onAddressResolved(latitude, longitude, formatAddress, areaChain);

            pendingCallbacks.remove(callback);

        }

        // The next reverseGeocode call builds a new search.
        geocodeSearch = null;

    }

    /**
     * A fix with a nonzero error code is only logged. The client keeps running and the callbacks
     * stay queued for the next interval.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        synchronized (sInstance) {

            if (amapLocation != null) {

                if (amapLocation.getErrorCode() == 0) {

                    //可在其中解析amapLocation获取相应内容。
                    final String formatAddress = String.format("%s%s%s%s", amapLocation.getProvince(), amapLocation.getCity(), amapLocation.getDistrict(), amapLocation.getStreet());
                    // Callbacks and preferences receive the client's full address string. Only the
                    // province, city, district and street concatenation is used for area matching.
                    final String mformatAddress=amapLocation.getAddress();
                    List<Area> areaChain = splitAddress(formatAddress);

                    while (pendingCallbacks.size() > 0) {

                        AddressCallback callback = pendingCallbacks.get(pendingCallbacks.size() - 1);

                         callback.onAddressResolved(amapLocation.getLatitude(), amapLocation.getLongitude(), mformatAddress, areaChain);



                        pendingCallbacks.remove(callback);

                    }
                    // Clearing the field lets the next startLocation create a new client.
                    locationClient.stopLocation();//停止定位
                    locationClient.onDestroy();//销毁定位客户端。
                    locationClient = null;
                    // If the application has been collected, nothing is saved or sent.
                    if (appRef != null && appRef.get() != null) {

                        // Written to the "login" preferences. The coordinates are narrowed to
                        // float, and commit writes synchronously.
                        SharedPreferences prefs = appRef.get().getSharedPreferences("login", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("loginaddress", mformatAddress);
                        editor.putFloat("latitude", (float) amapLocation.getLatitude());
                        editor.putFloat("longitude", (float) amapLocation.getLongitude());
                        editor.commit();


                        // Only a member with a positive id has the location sent.
                        if (appRef.get().member.memberId > 0) {

                            DeviceToken token = DeviceToken.load();

                            // An empty token is sent when none is stored.
                            String deviceToken = "";

                            if (token != null) {

                                deviceToken = token.deviceToken;

                            }

                            try {

                                String url = appRef.get().getApiBaseUrl() + "api/Membership/UpdateLoginLocation";
                                HashMap<String, String> params = new HashMap<String, String>();

                                params.put("member_id", Long.toString(appRef.get().member.memberId));
                                // URLEncoder.encode throws on a null address. The catch below logs
                                // it, and no request is sent.
                                params.put("address", URLEncoder.encode(mformatAddress, "utf-8"));
                                params.put("longitude", String.valueOf(amapLocation.getLongitude()));
                                params.put("latitude", String.valueOf(amapLocation.getLatitude()));
                                params.put("device_type", "1");
                                params.put("device_token", deviceToken);

                                // The response is not used: onPostExecute forwards it to an empty
                                // handler.
                                HttpTask task = new HttpTask() {

                                    protected void onResponse(HttpResponse response) {


                                    }

                                    @Override
                                    protected void onPostExecute(HttpTask.HttpResponse result) {

                                        onResponse(result);

                                    }

                                };

                                HttpTask.HttpRequest request = new HttpTask.HttpRequest(url, params);
                                // Runs on the shared AsyncTask pool rather than the serial default
                                // executor.
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);

                            } catch (Exception e) {

                                e.printStackTrace();

                            }

                        }

                    }

                } else {
                    //显示错误信息，ErrCode是错误码，errInfo是错误信息。
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());

                }

            }

        }

    }


    /**
     * The address and the area chain can both be null when a reverse-geocode result has no
     * formatted address.
     */
    public interface AddressCallback {

        void onAddressResolved(double latitude, double longitude, String formattedAddress, List<Area> areaChain);

    }

}
