package com.solbetec.widget.discretescrollview;

/**
 * The axis a DiscreteScrollView pages along. The ordinal is what the DiscreteScrollView_orientation
 * layout attribute holds (0 horizontal, 1 vertical).
 */
public enum Orientation {
    HORIZONTAL,
    VERTICAL
}
