/*
 * Shows one stored position on a 2D AMap map inside a navigation stack. onActivityCreated binds
 * the MapView, starts its lifecycle and calls initData. initData reads the "tradelead" argument
 * and closes the activity when it is missing; otherwise it sizes the header and calls setupMap,
 * which puts a red pin at the record's latitude and longitude. The fragment is also the map's
 * location source: activate starts a one-shot, high-accuracy AMapLocationClient whose fix arrives
 * in onLocationChanged, and deactivate and onDestroy release it. The pause, resume, save and
 * destroy callbacks forward to the MapView so the map follows the fragment's lifecycle.
 */
package com.ixmenia.location;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.ixmenia.ixmenia.R;
import com.solbetec.util.DisplayUtils;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;

import java.io.Serializable;
import java.util.HashMap;

public class MarketInfoMapFragment extends Fragment implements View.OnClickListener, AMapLocationListener, LocationSource, FragmentVisibilityListener {
    /**
     * Set in onActivityCreated, which runs before onResume, onPause, onSaveInstanceState and
     * onDestroy in the fragment lifecycle, so those forwards can use it.
     */
    private MapView mapView;

    /**
     * The map hands this in through activate; onLocationChanged forwards fixes only while it is
     * non-null, and deactivate clears it.
     */
    private OnLocationChangedListener locationChangedListener;
    /**
     * activate creates it only when it is null, and deactivate releases it; null means no location
     * request is running, so the next activate starts a new one.
     */
    private AMapLocationClient locationClient;

    /**
     * The record shown on the map, read from the arguments in initData; setupMap reads its
     * latitude and longitude keys.
     */
    private JSONObject tradeLead;

    /**
     * With an anchor of (0,0), the top-left corner of the pin bitmap sits on the coordinate.
     */
    private void addLocationMarker(float latitude, float longitude){
        MarkerOptions options = new MarkerOptions().anchor(0,0).title("位置信息").snippet("在这里哦~o~")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_red))
                .position(new LatLng(latitude, longitude))
                .draggable(false).period(10);

        Marker marker = mapView.getMap().addMarker(options);
        // Opens the title and snippet bubble straight away instead of waiting for a tap on the
        // pin.
        marker.showInfoWindow();
    }

    private void initData(){
        // The record may arrive as a plain HashMap, which is wrapped in a JSONObject, or as a
        // JSONObject; any other type leaves tradeLead null.
        Serializable serializable = getArguments().getSerializable("tradelead");
        if(serializable != null){
            if(serializable instanceof HashMap){
                tradeLead = new JSONObject((HashMap<String, Object>) serializable);
            }else if(serializable instanceof JSONObject){
                tradeLead = (JSONObject)serializable;
            }
        }

        // Without a record there is nothing to show, so the toast is followed by closing the
        // hosting activity.
        if(tradeLead == null){
            Toast.makeText(getActivity(), "数据丢失！", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }else{
            RelativeLayout rlHeader = (RelativeLayout)getView().findViewById(R.id.rl_header);
            // From KitKat on, the header grows by the status bar height; for example, a 48px
            // header with a 24px status bar becomes 72px.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
                params.height += DisplayUtils.getStatusBarHeight(getActivity());
                rlHeader.setLayoutParams(params);
            }

            // setupMap reads tradeLead, which is only known to be non-null in this branch.
            setupMap();

            Button btnBack = (Button)getView().findViewById(R.id.btn_back);
            btnBack.setOnClickListener(this);
        }
    }

    /**
     * Styles the self-location layer, drops the pin at the record's coordinates, centres the
     * camera there and registers this fragment as location source; initData calls it once.
     */
    private void setupMap() {
        //设置地图的缩放级别
        mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(15), 500, null);
        //设置自己位置的标注样式
        final MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_cur_location));
        myLocationStyle.strokeColor(Color.parseColor("#00B1E9"));
        myLocationStyle.radiusFillColor(Color.parseColor("#3300B1E9"));
        myLocationStyle.strokeWidth(1);
        mapView.getMap().setMyLocationStyle(myLocationStyle);

        // These two values feed both the pin and the camera target, so the view opens centred on
        // the record.
        float latitude = tradeLead.getFloat("latitude");
        float longitude = tradeLead.getFloat("longitude");
        addLocationMarker(latitude, longitude);

        //设置地图的中心位置
        mapView.getMap().animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude)), 500, null);

        //设置定位方式
        mapView.getMap().setLocationSource(this);
        // With this fragment as location source, the map drives activate and deactivate, and the
        // location button lets the user ask for a fix.
        mapView.getMap().getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        mapView.getMap().getUiSettings().setZoomControlsEnabled(true);
    }

    @Override
    public void onPreShow() {
        // Narrows the navigation fragment's edge threshold to 20dp while this page is shown;
        // onPreHide sets it back.
        NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
        if(navigationFragment != null){
            navigationFragment.setEdgeThreshold(DisplayUtils.dpToPx(getActivity(), 20));
        }
    }

    @Override
    public void onShown() {

    }

    @Override
    public void onPreHide() {
        // getActivity can return null once the fragment is detached, so the lookup is skipped
        // then.
        if(getActivity() != null){
            NavigationFragment navigationFragment = (NavigationFragment)getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            if(navigationFragment != null){
                // Sets the threshold to a third of the screen width; for example, 1080px wide
                // gives 360px.
                navigationFragment.setEdgeThreshold(getResources().getDisplayMetrics().widthPixels / 3f);
            }
        }
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
        // The null check stops a repeated activate from starting a second client; only deactivate
        // resets it.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getActivity());
            AMapLocationClientOption locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 只是需要一次定位
            locationOption.setOnceLocation(true);
            // 设置定位模式为高精度模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // The result arrives asynchronously in onLocationChanged; with once-location set, a
            // single fix ends the request.
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            // onDestroy disposes of the client, so the reference is dropped below and a fresh
            // client is built on the next activate.
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //获取地图控件引用
        mapView = (MapView) getView().findViewById(R.id.map);
        //在fragment执行onActivityCreated时执行mapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mapView.onCreate(savedInstanceState);

        // Must run after mapView.onCreate because setupMap draws on the map.
        initData();
    }

    public void onClick(View v) {
        if(getActivity() != null){
            if(v.getId() == R.id.btn_back){
                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if(navigationFragment != null){
                    navigationFragment.popBack(true);
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.marketinfo_map, container, false);
    }


    public void onDestroy() {
        super.onDestroy();
        // Stops any running location request before the map itself is destroyed.
        deactivate();
        //在fragment执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
    }

    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationChangedListener != null && amapLocation != null) {
            // Error code 0 marks a successful fix; failed fixes are ignored and the user sees
            // nothing.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点

                // Recentres on the device position, which moves the view away from the record's
                // pin.
                mapView.getMap().animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())), 500, null);
            }
        }
    }

    public void onPause() {
        super.onPause();
        //在fragment执行onPause时执行mapView.onPause ()，实现地图生命周期管理
        mapView.onPause();
    }

    public void onResume() {
        super.onResume();
        //在fragment执行onResume时执行mapView.onResume ()，实现地图生命周期管理
        mapView.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在fragment执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，实现地图生命周期管理
        mapView.onSaveInstanceState(outState);
    }
}
