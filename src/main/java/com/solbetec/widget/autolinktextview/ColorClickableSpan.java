/*
 * Clickable span drawn in a normal or a selected color, depending on a flag the touch handler
 * sets, with a transparent background and an optional underline; subclasses supply onClick.
 */
package com.solbetec.widget.autolinktextview;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

abstract class ColorClickableSpan extends ClickableSpan {

    private int normalColor;
    private int selectedColor;
    private boolean selected;
    private boolean underlined;

    ColorClickableSpan(int normalColor, int selectedColor, boolean underlined) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.underlined = underlined;
    }

    /**
     * The flag is read only in updateDrawState, so it shows on the next redraw.
     */
    void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        // The base call applies the default link color and underline first, so the values set
        // after it take precedence.
        super.updateDrawState(drawState);
        drawState.setColor(selected ? selectedColor : normalColor);
        drawState.bgColor = Color.TRANSPARENT;
        drawState.setUnderlineText(underlined);
    }
}
