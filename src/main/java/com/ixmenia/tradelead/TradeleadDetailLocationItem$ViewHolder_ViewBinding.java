package com.ixmenia.tradelead;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.amap.api.maps2d.MapView;
import com.ixmenia.ixmenia.R;

/**
 * Binds the map and button fields. A missing id or wrong view type throws.
 */
public class TradeleadDetailLocationItem$ViewHolder_ViewBinding implements Unbinder {
  private TradeleadDetailLocationItem.ViewHolder target;

  public TradeleadDetailLocationItem$ViewHolder_ViewBinding(
      TradeleadDetailLocationItem.ViewHolder target, View source) {
    this.target = target;

    target.mapView = Utils.findRequiredViewAsType(source, R.id.map_location, "field 'mapView'", MapView.class);
    target.btnMap = Utils.findRequiredViewAsType(source, R.id.btn_map, "field 'btnMap'", Button.class);
  }

  @Override
  public void unbind() {
    TradeleadDetailLocationItem.ViewHolder target = this.target;
    // Unbinding twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.btnMap = null;
  }
}
