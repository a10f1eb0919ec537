/*
 * Connects the eighteen view fields of IndexDataPagerItem.ViewHolder to a page layout and releases
 * them again. For each of the four slots, the constructor finds a name, a value and a status
 * TextView plus the slot's LinearLayout container. It also finds two divider views. unbind drops
 * the holder and sets every one of those fields to null.
 */
package com.ixmenia.home;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;

public class IndexDataPagerItem$ViewHolder_ViewBinding implements Unbinder {
	private IndexDataPagerItem.ViewHolder viewHolder;

	public IndexDataPagerItem$ViewHolder_ViewBinding(IndexDataPagerItem.ViewHolder viewHolder, View view) {
		this.viewHolder = viewHolder;
		// Each lookup carries its field's name, so a view missing from the layout, or of the wrong
		// type, fails here when the holder is created rather than later during binding.
		viewHolder.tvName1 = Utils.findRequiredViewAsType(view, R.id.tv_name1, "field 'tvName1'", TextView.class);
		viewHolder.tvValue1 = Utils.findRequiredViewAsType(view, R.id.tv_value1, "field 'tvValue1'", TextView.class);
		viewHolder.tvStatus1 = Utils.findRequiredViewAsType(view, R.id.tv_status1, "field 'tvStatus1'", TextView.class);
		viewHolder.container1 = Utils.findRequiredViewAsType(view, R.id.ll_container1, "field 'container1'", LinearLayout.class);
		viewHolder.tvName2 = Utils.findRequiredViewAsType(view, R.id.tv_name2, "field 'tvName2'", TextView.class);
		viewHolder.tvValue2 = Utils.findRequiredViewAsType(view, R.id.tv_value2, "field 'tvValue2'", TextView.class);
		viewHolder.tvStatus2 = Utils.findRequiredViewAsType(view, R.id.tv_status2, "field 'tvStatus2'", TextView.class);
		viewHolder.container2 = Utils.findRequiredViewAsType(view, R.id.ll_container2, "field 'container2'", LinearLayout.class);
		viewHolder.tvName3 = Utils.findRequiredViewAsType(view, R.id.tv_name3, "field 'tvName3'", TextView.class);
		viewHolder.tvValue3 = Utils.findRequiredViewAsType(view, R.id.tv_value3, "field 'tvValue3'", TextView.class);
		viewHolder.tvStatus3 = Utils.findRequiredViewAsType(view, R.id.tv_status3, "field 'tvStatus3'", TextView.class);
		viewHolder.container3 = Utils.findRequiredViewAsType(view, R.id.ll_container3, "field 'container3'", LinearLayout.class);
		viewHolder.tvName4 = Utils.findRequiredViewAsType(view, R.id.tv_name4, "field 'tvName4'", TextView.class);
		viewHolder.tvValue4 = Utils.findRequiredViewAsType(view, R.id.tv_value4, "field 'tvValue4'", TextView.class);
		viewHolder.tvStatus4 = Utils.findRequiredViewAsType(view, R.id.tv_status4, "field 'tvStatus4'", TextView.class);
		viewHolder.container4 = Utils.findRequiredViewAsType(view, R.id.ll_container4, "field 'container4'", LinearLayout.class);
		// The dividers are only shown or hidden by the item, so they stay plain Views with no type
		// check.
		viewHolder.spliter1 = Utils.findRequiredView(view, R.id.spliterH1, "field 'spliter1'");
		viewHolder.spliter2 = Utils.findRequiredView(view, R.id.spliterH2, "field 'spliter2'");
	}

	@Override
	public void unbind() {
		// Releasing twice throws, because the holder reference is already null after the first
		// call.
		IndexDataPagerItem.ViewHolder viewHolder = this.viewHolder;
		if (viewHolder == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.viewHolder = null;

		// From here on the holder's view fields are all null, so the holder cannot be bound to
		// data again without a new lookup.
		viewHolder.tvName1 = null;
		viewHolder.tvValue1 = null;
		viewHolder.tvStatus1 = null;
		viewHolder.container1 = null;
		viewHolder.tvName2 = null;
		viewHolder.tvValue2 = null;
		viewHolder.tvStatus2 = null;
		viewHolder.container2 = null;
		viewHolder.tvName3 = null;
		viewHolder.tvValue3 = null;
		viewHolder.tvStatus3 = null;
		viewHolder.container3 = null;
		viewHolder.tvName4 = null;
		viewHolder.tvValue4 = null;
		viewHolder.tvStatus4 = null;
		viewHolder.container4 = null;
		viewHolder.spliter1 = null;
		viewHolder.spliter2 = null;
	}
}
