package com.solbetec.widget.discretescrollview.transform;

import android.view.View;

/**
 * Transform item views while scrolling.
 * 对View进行变换
 */
public interface ItemTransformer {

    /**
     * 对位置position上的view进行变换
     *
     */
    void transformChild(View view, float position);
}
