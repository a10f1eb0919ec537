/*
 * Describes one image or text tile: paths, labels, padding, corner radius, text styling and a
 * selected flag. Each shorter constructor delegates down a chain to the 17-argument one, filling
 * the omitted values with null, 0, false or FIT_CENTER.
 */
package com.solbetec.media2;

import android.widget.ImageView;

import java.io.Serializable;

public class ImageItem extends BaseMedia implements Serializable {
    public String path;
    public String thumbPath;
    public String name;
    public String title2;
    public String description;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int cornerRadius;
    public String text;
    public int textSize;
    public int textColor;
    public int backgroundColor;
    public int gravity;
    public ImageView.ScaleType scaleType;

    public boolean selected;
    public ImageItem() {
        this(0, 0, 0, 0, 0, null, 0, 0);
    }

    public ImageItem(int left, int top, int right, int bottom, int cornerRadius, String text, int textSize, int textColor) {
        // selected defaults to false.
        this(left, top, right, bottom, cornerRadius, text, textSize, textColor, false);
    }

    public ImageItem(int left, int top, int right, int bottom, int cornerRadius, String text, int textSize, int textColor, boolean selected) {
        // This form leaves the title and description null.
        this(null, null, left, top, right, bottom, cornerRadius, text, textSize, textColor, selected);
    }

    /**
     * The title argument is stored in title2, not in the inherited BaseMedia title, which stays
     * null here.
     */
    public ImageItem(String title,String desc, int left, int top, int right, int bottom, int cornerRadius, String text, int textSize, int textColor, boolean selected) {
        // Path, thumbnail and name are null, background colour and gravity are 0, and the image
        // scales with FIT_CENTER.
        this(null, null, null, title, desc, left, top, right, bottom, cornerRadius, text, textSize, textColor, 0, 0, ImageView.ScaleType.FIT_CENTER, selected);
    }

    public ImageItem(String path, String thumbPath, String name, String title,String desc, int left, int top, int right, int bottom, int cornerRadius, String text, int textSize, int textColor, int backgroundColor, int gravity, ImageView.ScaleType scaleType, boolean selected) {
        this.path = path;
        this.thumbPath = thumbPath;
        this.name = name;
        this.title2 = title;
        this.description = desc;
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        this.cornerRadius = cornerRadius;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.gravity = gravity;
        this.scaleType = scaleType;
        this.selected = selected;
    }
}
