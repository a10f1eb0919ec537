/*
 * Shows a trade lead's position as a marker on a small map in a list row, with a button that opens
 * a full map screen. The ViewHolder configures the map once, in its constructor, from the item
 * passed in, and hands the map view to the host fragment. bindViewHolder does nothing, so a holder
 * keeps showing the location of the item it was created with. The button pushes a map fragment
 * carrying the host fragment's tradelead JSON onto the navigation stack.
 */
package com.ixmenia.tradelead;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.ixmenia.commonitem.CommonSectionHeaderItem;
import com.ixmenia.ixmenia.R;
import com.ixmenia.location.MarketInfoMapFragment;
import com.solbetec.flexibleadapter.FlexibleAdapter;
import com.solbetec.flexibleadapter.items.AbstractSectionableItem;
import com.solbetec.flexibleadapter.viewholders.FlexibleViewHolder;
import com.solbetec.fragments.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class TradeleadDetailLocationItem extends AbstractSectionableItem<TradeleadDetailLocationItem.ViewHolder, CommonSectionHeaderItem> {
    private WeakReference<TradeleadDetailFragment> hostRef;

    /**
     * x holds the longitude and y the latitude, because setupMap builds LatLng(y, x).
     */
    private PointF location;

    public TradeleadDetailLocationItem(CommonSectionHeaderItem header, PointF location, TradeleadDetailFragment fragment) {
        super(header);

        this.location = location;

        hostRef = new WeakReference<>(fragment);
    }

    @Override
    public int getLayoutId() {
        return R.layout.tradelead_detail_location_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(this, view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ViewHolder holder, int position, List payloads) {
    }

    public static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.map_location)
        public MapView mapView;

        @BindView(R.id.btn_map)
        public Button btnMap;

        public ViewHolder(TradeleadDetailLocationItem item, View view, FlexibleAdapter adapter) {
            super(view, adapter);

            ButterKnife.bind(this, view);

            this.btnMap.setOnClickListener(this);

            setupMap(item);
        }

        private void setupMap(TradeleadDetailLocationItem item) {
            // The fragment is given the map view first; onCreate(null) then runs with no saved
            // state before any getMap call below.
            final TradeleadDetailFragment fragment = item.hostRef.get();

            fragment.setMapView(mapView);

            mapView.onCreate(null);
            // A zoom to level 13 starts first, and the later newLatLngZoom call moves the camera
            // to the marker at the same zoom, each animation lasting 500 ms.
            mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(13.0f), 500, null);

            MyLocationStyle myLocationStyle = new MyLocationStyle();

            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_cur_location));
            myLocationStyle.strokeColor(Color.parseColor("#00B1E9"));
            myLocationStyle.radiusFillColor(Color.parseColor("#3300B1E9"));
            myLocationStyle.strokeWidth(1.0f);

            mapView.getMap().setMyLocationStyle(myLocationStyle);

            MarkerOptions markerOptions = new MarkerOptions();

            // Anchor (0, 0) places the icon's top-left corner at the marker position.
            markerOptions.anchor(0.0f, 0.0f);
            markerOptions.title("位置");
            markerOptions.snippet("我在这里哦");
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_red));
            markerOptions.position(new LatLng(item.location.y, item.location.x));
            markerOptions.draggable(false);
            markerOptions.period(10);

            mapView.getMap().addMarker(markerOptions);

            mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(item.location.y, item.location.x), 13.0f), 500, null);

            mapView.getMap().getUiSettings().setMyLocationButtonEnabled(false);
            mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
            // With gestures, zoom controls and the location button turned off, the map only
            // displays; btnMap is the row's way to a full map.
            mapView.getMap().getUiSettings().setAllGesturesEnabled(false);
        }

        @Override
        public void onClick(View view) {
            final int position = getFlexibleAdapterPosition();

            TradeleadDetailLocationItem item = (TradeleadDetailLocationItem) adapter.getItem(position);

            Activity activity = (Activity) view.getContext();
            // The map fragment is pushed onto the current manager of the fragment with id
            // navigation_fragment, which must exist in the activity.
            NavigationFragment fragment = (NavigationFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_fragment);
            FragmentManager fragmentManager = fragment.getCurrentManager();

            String fragmentTag = MarketInfoMapFragment.class.getName();

            MarketInfoMapFragment mapFragment = (MarketInfoMapFragment) fragmentManager.findFragmentByTag(fragmentTag);

            if (mapFragment == null) {
                mapFragment = new MarketInfoMapFragment();
            }

            // If the fragment already has arguments, that bundle is updated in place and
            // setArguments is skipped. A fragment found in the manager therefore keeps its
            // original arguments object, and only a newly built bundle is set.
            Bundle bundle = mapFragment.getArguments() != null ? mapFragment.getArguments() : new Bundle();
            JSONObject tradelead = item.hostRef.get().tradelead;

            bundle.putSerializable("tradelead", tradelead);

            if (bundle != mapFragment.getArguments()) {
                mapFragment.setArguments(bundle);
            }
            fragment.pushFragment(mapFragment, fragmentTag, true);
        }
    }
}
