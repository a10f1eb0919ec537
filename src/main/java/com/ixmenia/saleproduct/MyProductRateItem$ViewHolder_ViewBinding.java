/*
 * Binds the twenty view fields of a MyProductRateItem.ViewHolder to the views inside one inflated
 * row, and later releases them. The constructor finds each view by its resource id under the
 * source view and casts it to the field's type. unbind sets the same fields back to null. Each
 * instance serves one holder, and unbind can succeed only once.
 */
package com.ixmenia.saleproduct;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmenia.ixmenia.R;
import com.solbetec.widget.roundedimageview.RoundedImageView;

public class MyProductRateItem$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being bound. The constructor sets it and unbind resets it to null, and that null is
   * how a second unbind is detected.
   */
  private MyProductRateItem.ViewHolder target;

  /**
   * findRequiredViewAsType throws, naming the field from the description string, when an id is
   * missing under source or the view is not of the requested class. The row layout must therefore
   * contain every id listed here.
   */
  public MyProductRateItem$ViewHolder_ViewBinding(MyProductRateItem.ViewHolder target, View source) {
    this.target = target;

    // The view must be a RoundedImageView, not just any ImageView, because that is the declared
    // type of the holder's field.
    target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundedImageView.class);
    target.tvMember = Utils.findRequiredViewAsType(source, R.id.tv_member, "field 'tvMember'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
    target.flArrow = Utils.findRequiredViewAsType(source, R.id.fl_arrow, "field 'flArrow'", FrameLayout.class);
    // The fifteen star views are bound in three groups of five, one group per score (truth,
    // attitude, quality), in level order 1 to 5.
    target.ivTruthLevel1 = Utils.findRequiredViewAsType(source, R.id.iv_truth_level1, "field 'ivTruthLevel1'", ImageView.class);
    target.ivTruthLevel2 = Utils.findRequiredViewAsType(source, R.id.iv_truth_level2, "field 'ivTruthLevel2'", ImageView.class);
    target.ivTruthLevel3 = Utils.findRequiredViewAsType(source, R.id.iv_truth_level3, "field 'ivTruthLevel3'", ImageView.class);
    target.ivTruthLevel4 = Utils.findRequiredViewAsType(source, R.id.iv_truth_level4, "field 'ivTruthLevel4'", ImageView.class);
    target.ivTruthLevel5 = Utils.findRequiredViewAsType(source, R.id.iv_truth_level5, "field 'ivTruthLevel5'", ImageView.class);
    target.ivAttitudeLevel1 = Utils.findRequiredViewAsType(source, R.id.iv_attitude_level1, "field 'ivAttitudeLevel1'", ImageView.class);
    target.ivAttitudeLevel2 = Utils.findRequiredViewAsType(source, R.id.iv_attitude_level2, "field 'ivAttitudeLevel2'", ImageView.class);
    target.ivAttitudeLevel3 = Utils.findRequiredViewAsType(source, R.id.iv_attitude_level3, "field 'ivAttitudeLevel3'", ImageView.class);
    target.ivAttitudeLevel4 = Utils.findRequiredViewAsType(source, R.id.iv_attitude_level4, "field 'ivAttitudeLevel4'", ImageView.class);
    target.ivAttitudeLevel5 = Utils.findRequiredViewAsType(source, R.id.iv_attitude_level5, "field 'ivAttitudeLevel5'", ImageView.class);
    target.ivQualityLevel1 = Utils.findRequiredViewAsType(source, R.id.iv_quality_level1, "field 'ivQualityLevel1'", ImageView.class);
    target.ivQualityLevel2 = Utils.findRequiredViewAsType(source, R.id.iv_quality_level2, "field 'ivQualityLevel2'", ImageView.class);
    target.ivQualityLevel3 = Utils.findRequiredViewAsType(source, R.id.iv_quality_level3, "field 'ivQualityLevel3'", ImageView.class);
    target.ivQualityLevel4 = Utils.findRequiredViewAsType(source, R.id.iv_quality_level4, "field 'ivQualityLevel4'", ImageView.class);
    target.ivQualityLevel5 = Utils.findRequiredViewAsType(source, R.id.iv_quality_level5, "field 'ivQualityLevel5'", ImageView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
  }

  @Override
  public void unbind() {
    // The holder is kept in a local so its fields can still be cleared after this.target is reset.
    MyProductRateItem.ViewHolder target = this.target;
    // A repeated call finds target already null and throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // This list must match the constructor's: a field that is bound there but not cleared here
    // keeps its view reachable from the holder.
    target.ivPortrait = null;
    target.tvMember = null;
    target.tvTime = null;
    target.flArrow = null;
    target.ivTruthLevel1 = null;
    target.ivTruthLevel2 = null;
    target.ivTruthLevel3 = null;
    target.ivTruthLevel4 = null;
    target.ivTruthLevel5 = null;
    target.ivAttitudeLevel1 = null;
    target.ivAttitudeLevel2 = null;
    target.ivAttitudeLevel3 = null;
    target.ivAttitudeLevel4 = null;
    target.ivAttitudeLevel5 = null;
    target.ivQualityLevel1 = null;
    target.ivQualityLevel2 = null;
    target.ivQualityLevel3 = null;
    target.ivQualityLevel4 = null;
    target.ivQualityLevel5 = null;
    target.tvContent = null;
  }
}
