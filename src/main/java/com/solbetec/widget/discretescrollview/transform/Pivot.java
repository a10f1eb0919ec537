/*
 * Pivot stores one axis and a coordinate rule, and applyPivot turns that rule into the view's
 * pivot X or pivot Y using the view's current width or height. The two nested enums are factories
 * for the usual left/center/right and top/center/bottom cases. A transformer such as
 * ScaleTransformer needs one pivot per axis, so it applies two Pivot objects one after the other.
 */
package com.solbetec.widget.discretescrollview.transform;

import android.view.View;

/**
 * 枢纽点，中心坐标点，（在view坐标系中）
 */
public class Pivot {

    /**
     * Any axis other than 0 or 1 makes applyPivot do nothing.
     */
    private int axis;
    private int value;

    /**
     * axis=0 为水平方向，axis=1 为垂直方向
     * value 为坐标，-1 表示中心，-2 表示末端
     *
     */
    public Pivot(int axis, int value) {
        this.axis = axis;
        this.value = value;
    }

    /**
     * The pivot comes from the size at call time, so it has to run after layout and again on each
     * transform. For example, value -1 on a 200 px wide view gives pivot X 100, and -2 gives 200.
     */
    public void applyPivot(View view) {
        if (axis == 0) {
            switch (value) {
                case -2:
                    view.setPivotX(view.getWidth());
                    break;
                case -1:
                    view.setPivotX(0.5f * view.getWidth());
                    break;
                default:
                    // Any other value, including the 0 used by LEFT and TOP, is taken as a pixel
                    // offset; other negative numbers pass through unchanged.
                    view.setPivotX(value); //直接使用value作为坐标
            }
        } else if (axis == 1) {
            switch (value) {
                case -2:
                    view.setPivotY(view.getHeight());
                    break;
                case -1:
                    view.setPivotY(0.5f * view.getHeight());
                    break;
                default:
                    view.setPivotY(value); //直接使用value作为坐标
            }
        }
    }

    /**
     * Each constant builds a new Pivot on every createPivot call, so callers never share an
     * instance.
     */
    public enum HorizontalPivot {
        LEFT {
            @Override public Pivot createPivot() {
                return new Pivot(0, 0);
            }
        },
        CENTER {
            @Override public Pivot createPivot() {
                return new Pivot(0, -1);
            }
        },

        RIGHT {
            @Override public Pivot createPivot() {
                return new Pivot(0, -2);
            }
        };

        abstract public Pivot createPivot();
    }

    public enum VerticalPivot {
        TOP {
            @Override public Pivot createPivot() {
                return new Pivot(1, 0);
            }
        },
        CENTER {
            @Override public Pivot createPivot() {
                return new Pivot(1, -1);
            }
        },
        BOTTOM {
            @Override public Pivot createPivot() {
                return new Pivot(1, -2);
            }
        };

        abstract public Pivot createPivot();
    }
}
