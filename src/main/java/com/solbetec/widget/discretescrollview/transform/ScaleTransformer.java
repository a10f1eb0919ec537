/*
 * Scales each item view evenly around its center pivots according to its distance from the
 * centered position, shrinking it linearly. The Builder picks the minimum scale and derives the
 * range so the centered item always draws at 1.
 */
package com.solbetec.widget.discretescrollview.transform;

import android.view.View;

public class ScaleTransformer implements ItemTransformer {

    private float scale = 0.8f;

    private float scaleRange = 0.2f;

    private Pivot horizontalPivot = Pivot.HorizontalPivot.CENTER.createPivot();

    private Pivot verticalPivot = Pivot.VerticalPivot.CENTER.createPivot();

    @Override public void transformChild(View child, float position) {
        horizontalPivot.applyPivot(child);
        verticalPivot.applyPivot(child);
        // With the Builder's 0.9, position 0 gives 0.9 + 0.1 × 1 = 1.0, ±1 gives 0.9 and ±2 gives
        // 0.8; nothing clamps |position| above 1.
        float scaleDown = scale + scaleRange * (1 - Math.abs(position));
        child.setScaleX(scaleDown); //参考view点的pivotXY，缩放view
        child.setScaleY(scaleDown);
    }

    public static class Builder {
        private ScaleTransformer transformer;

        private float defaultScale = 1f;

        public Builder() {
            transformer = new ScaleTransformer();
        }

        public Builder setScale(float scale) {
            this.transformer.scale = scale;
            return this;
        }

        public ScaleTransformer build() {
            // scaleRange is set only here, so calling setScale after build leaves the range
            // unchanged; for example, setScale(0.9f) yields 1 - 0.9 = 0.1.
            transformer.scaleRange = defaultScale - transformer.scale;
            return transformer;
        }
    }
}
