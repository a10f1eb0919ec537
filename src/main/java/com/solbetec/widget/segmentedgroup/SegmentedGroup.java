package com.solbetec.widget.segmentedgroup;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solbetec.util.AttrUtils;

/**
 * A row of segmented buttons, one of which is selected. Each segment has a display name and a
 * value; selecting a segment reports both. The colour comes from the layout's android:color, else
 * the theme's colorAccent.
 */
public class SegmentedGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    private static final int[] ATTRS = new int[]{ android.R.attr.color };

    private OnSelectionChangedListener listener;
    private int tintColor;
    /**
     * RadioGroup.check reports a change twice; the second report is dropped.
     */
    private int reportedId = View.NO_ID;

    public SegmentedGroup(Context context) {
        this(context, null);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        int accent = AttrUtils.getColor(context, android.R.attr.colorAccent);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        tintColor = a.getColor(0, accent != 0 ? accent : 0xFF1E88E5);
        a.recycle();
        setOrientation(HORIZONTAL);
        super.setOnCheckedChangeListener(this);
    }

    /**
     * Replaces all segments, one per name; values[i] is the value of names[i]. No segment is
     * selected afterwards.
     */
    public void setOptions(String[] names, String[] values) {
        removeAllViews();
        reportedId = View.NO_ID;
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (6 * density + 0.5f);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setText(names[i]);
            button.setTag(values[i]);
            button.setTextColor(new ColorStateList(
                    new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{} },
                    new int[]{ Color.WHITE, tintColor }));
            button.setBackground(createSegmentBackground(i, names.length, density));
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Selects the segment whose value equals value, or none when no segment has it.
     */
    public void setByValue(String value) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() != null && child.getTag().equals(value)) {
                check(child.getId());
                return;
            }
        }
        clearCheck();
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == reportedId) {
            return;
        }
        reportedId = checkedId;
        if (listener == null || checkedId == View.NO_ID) {
            return;
        }
        RadioButton button = (RadioButton) findViewById(checkedId);
        if (button != null && button.isChecked()) {
            listener.onSelectionChanged(button.getText().toString(), (String) button.getTag());
        }
    }

    /**
     * The outer corners of the first and last segments are rounded; a checked segment is filled.
     */
    private StateListDrawable createSegmentBackground(int index, int count, float density) {
        float r = 4 * density;
        float left = index == 0 ? r : 0;
        float right = index == count - 1 ? r : 0;
        float[] radii = new float[]{ left, left, right, right, right, right, left, left };
        int stroke = Math.max(1, (int) (density + 0.5f));

        GradientDrawable checked = new GradientDrawable();
        checked.setCornerRadii(radii);
        checked.setColor(tintColor);
        checked.setStroke(stroke, tintColor);

        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadii(radii);
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke(stroke, tintColor);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{ android.R.attr.state_checked }, checked);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(String name, String value);
    }
}
