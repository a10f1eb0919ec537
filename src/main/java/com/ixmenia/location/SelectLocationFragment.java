/*
 * Lets the user pick a position on a 2D AMap map and passes the resolved address back through the
 * application's pendingExtras. onActivityCreated binds the MapView and calls initViews, which
 * sizes the header, wires both buttons and calls setupMap. setupMap reads fragment_tag, tag and an
 * optional position from the arguments; it marks and centres that position when given, and
 * otherwise turns on the map's own location display. A long press asks LocationHelper to
 * reverse-geocode the point, and the location button asks it to locate the device.
 * onAddressResolved then stores the result under fragmentTag, dismisses the loading dialog and
 * pops back.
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.ixmenia.ixmenia.MyApplication;
import com.ixmenia.ixmenia.R;
import com.ixmenia.system.LocationHelper;
import com.solbetec.area.Area;
import com.solbetec.util.DisplayUtils;
import com.solbetec.fragments.FragmentVisibilityListener;
import com.solbetec.fragments.NavigationFragment;
import com.solbetec.widget.dialog.indicator.LoadingDialogFragment;

import java.io.Serializable;
import java.util.List;

public class SelectLocationFragment extends Fragment implements View.OnClickListener, AMapLocationListener, AMap.OnMapLongClickListener, LocationSource, LocationHelper.AddressCallback, FragmentVisibilityListener {
    /**
     * Set in onActivityCreated before setupMap or any lifecycle forward uses it.
     */
    private MapView mapView;

    /**
     * The map hands this in through activate, which only happens when this fragment was registered
     * as location source; deactivate clears it.
     */
    private OnLocationChangedListener locationChangedListener;
    /**
     * activate creates it only when it is null, and deactivate releases it, so null means no
     * request is running.
     */
    private AMapLocationClient locationClient;
    /**
     * Key under which onAddressResolved files its result bundle in pendingExtras; it stays null
     * when the fragment has no arguments.
     */
    private String fragmentTag = null;
    /**
     * Copied from the "tag" argument (default 0) and written back unchanged in the result bundle.
     */
    private int tag = 0;


    private void addLocationMarker(float latitude, float longitude){
        // Marks the starting position from the arguments; the selection reported back comes from a
        // long press or the location button, not from this marker.
        MarkerOptions options = new MarkerOptions().anchor(0,0).title("位置").snippet("当前所选位置")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_green))
                .position(new LatLng(latitude, longitude))
                .draggable(true).period(10);

        mapView.getMap().addMarker(options);
    }

    private void initViews() {
        RelativeLayout rlHeader = (RelativeLayout)getView().findViewById(R.id.rl_header);
        // From KitKat on, the header grows by the status bar height; for example, a 48px header
        // with a 24px status bar becomes 72px.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            ViewGroup.LayoutParams params = rlHeader.getLayoutParams();
            params.height += DisplayUtils.getStatusBarHeight(getActivity());
            rlHeader.setLayoutParams(params);
        }

        // setupMap reads the arguments, so fragmentTag and tag are set before either button can be
        // pressed.
        setupMap();

        Button btnGetLocation = (Button)getView().findViewById(R.id.btn_cur_location);
        btnGetLocation.setOnClickListener(this);

        Button btnBack = (Button)getView().findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
    }

    private void setupMap() {
        // Long presses go to onMapLongClick, which starts the address lookup for the pressed
        // point.
        mapView.getMap().setOnMapLongClickListener(this);
        //设置地图的缩放级别
        mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(15), 500, null);
        //设置自己位置的标注样式
        final MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_cur_location));
        myLocationStyle.strokeColor(Color.parseColor("#00B1E9"));
        myLocationStyle.radiusFillColor(Color.parseColor("#3300B1E9"));
        myLocationStyle.strokeWidth(1);
        mapView.getMap().setMyLocationStyle(myLocationStyle);

        if(getArguments() != null){
            fragmentTag = getArguments().getString("fragment_tag");
            tag = getArguments().getInt("tag", 0);
            float latitude = getArguments().getFloat("latitude");
            float longitude = getArguments().getFloat("longitude");
            // A position counts as given only when latitude ≥ -90 and longitude ≥ -180; a latitude
            // of -100, for example, takes the else branch, where the map locates the device
            // itself.
            if(latitude >= -90 && longitude >= -180){
                addLocationMarker(latitude, longitude);

                //设置地图的中心位置
                mapView.getMap().animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude)), 500, null);
                //设置定位方式
                mapView.getMap().setLocationSource(this);
            }else{
                //设置定位方式
                myLocationStyle.myLocationType(2);
                // On this path the map's built-in location display runs, and this fragment is not
                // registered as location source.
                mapView.getMap().setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
            }
        }else{
            //设置定位方式
            myLocationStyle.myLocationType(2);
            // Without arguments the same built-in location display is used, and fragmentTag stays
            // null.
            mapView.getMap().setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        }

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
    public void onAddressResolved(double latitude, double longitude, String address, List<Area> addressArea) {
        // A null or blank address counts as failure: the toast shows and the page stays open, so
        // the user can try again.
        if(address != null && address.trim().length() > 0){
            MyApplication app = (MyApplication)getActivity().getApplicationContext();
            // Merges into any bundle already pending under fragmentTag, so other keys there
            // survive while these five are overwritten.
            Bundle bundle = app.pendingExtras.getBundle(fragmentTag);
            if(bundle == null){
                bundle = new Bundle();
            }
            bundle.putFloat("latitude", (float)latitude);
            bundle.putFloat("longitude", (float)longitude);
            bundle.putString("address", address);
            // The cast needs the list to be Serializable at runtime, such as an ArrayList;
            // otherwise it throws ClassCastException.
            bundle.putSerializable("selectarea", (Serializable) addressArea);
            bundle.putInt("tag", tag);

            // The result leaves this fragment only through pendingExtras, under the same key it
            // was read from.
            app.pendingExtras.putBundle(fragmentTag, bundle);

            NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
            // Returns to the previous page once the result is stored.
            navigationFragment.popBack(true);
        }else{
            Toast.makeText(getActivity(), "获取地址解析失败", Toast.LENGTH_SHORT).show();
        }
        // Runs on both branches and closes the dialog opened by onClick or onMapLongClick.
        LoadingDialogFragment.dismissLoading(getActivity());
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
            // The fix arrives in onLocationChanged; with once-location set, a single fix ends the
            // request.
            locationClient.startLocation();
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

        // Must run after mapView.onCreate, since setupMap and the marker need a live map.
        initViews();
    }

    public void onClick(View v) {
        if(getActivity() != null){
            if(v.getId() == R.id.btn_back){
                NavigationFragment navigationFragment = (NavigationFragment) getActivity().getFragmentManager().findFragmentById(R.id.navigation_fragment);
                if(navigationFragment != null){
                    navigationFragment.popBack(true);
                }
            }else if(v.getId() == R.id.btn_cur_location){
                // The dialog stays open until onAddressResolved dismisses it.
                LoadingDialogFragment.showLoadingMessage(getActivity(), "正在获取当前位置...");
                MyApplication app = (MyApplication)getActivity().getApplicationContext();
                // The device is located through LocationHelper rather than locationClient, with
                // this fragment passed as the callback.
                LocationHelper.getInstance().startLocation(app, this);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sys_select_location, container, false);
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

                // Recentres on the device position reported by the fix.
                mapView.getMap().animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())), 500, null);
            }
        }
    }

    public void onMapLongClick(LatLng latLng) {
        LoadingDialogFragment.showLoadingMessage(getActivity(), "地址解析中...");
        // Sends the pressed coordinates to LocationHelper with this fragment as the
        // AddressCallback; its onAddressResolved receives the address and dismisses the dialog.
        LocationHelper.getInstance().reverseGeocode(getActivity(), latLng.latitude, latLng.longitude, this);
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
