package com.solbetec.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.widget.TextView;

/**
 * Builds backgrounds in code: rounded rectangles, strokes, gradients, state lists and ripples.
 * Radii and widths are in pixels.
 */
public class DrawableUtils {

	/**
	 * A rounded rectangle in normalColor that shows pressedColor while pressed: a ripple from
	 * Lollipop on, a pressed state before it.
	 */
	public static Drawable createRipple(int normalColor, int pressedColor, float radius) {
		return createRippleRect(radius, radius, radius, radius, normalColor, pressedColor);
	}

	/**
	 * Like createRipple, with its own radius for each corner: top left, top right, bottom right,
	 * bottom left.
	 */
	public static Drawable createRippleRect(float topLeft, float topRight, float bottomRight, float bottomLeft, int normalColor, int pressedColor) {
		float[] radii = new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
		GradientDrawable normal = new GradientDrawable();
		normal.setCornerRadii(radii);
		normal.setColor(normalColor);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			GradientDrawable mask = new GradientDrawable();
			mask.setCornerRadii(radii);
			mask.setColor(0xFFFFFFFF);
			return new RippleDrawable(ColorStateList.valueOf(pressedColor), normal, mask);
		}
		GradientDrawable pressed = new GradientDrawable();
		pressed.setCornerRadii(radii);
		pressed.setColor(pressedColor);
		return createStateList(normal, pressed);
	}

	/**
	 * A rounded rectangle filled with fillColor and outlined strokeWidth wide in strokeColor. A
	 * strokeWidth of 0 draws no outline.
	 */
	public static GradientDrawable createStrokedRect(float radius, int fillColor, int strokeWidth, int strokeColor) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setCornerRadius(radius);
		drawable.setColor(fillColor);
		drawable.setStroke(strokeWidth, strokeColor);
		return drawable;
	}

	public static ShapeDrawable createRoundRect(float radius, int color) {
		return createRoundRectShape(radius, radius, radius, radius, color);
	}

	/**
	 * A filled rounded rectangle with its own radius for each corner: top left, top right, bottom
	 * right, bottom left.
	 */
	public static ShapeDrawable createRoundRectShape(float topLeft, float topRight, float bottomRight, float bottomLeft, int color) {
		float[] radii = new float[] {topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
		drawable.getPaint().setColor(color);
		return drawable;
	}

	/**
	 * Shows pressed while the view is pressed or focused, normal otherwise.
	 */
	public static StateListDrawable createStateList(Drawable normal, Drawable pressed) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
		drawable.addState(new int[] {android.R.attr.state_focused}, pressed);
		drawable.addState(new int[] {}, normal);
		return drawable;
	}

	/**
	 * Text colours: disabledColor while disabled, pressedColor while pressed, normalColor
	 * otherwise.
	 */
	public static ColorStateList createColorStateList(int normalColor, int pressedColor, int disabledColor) {
		int[][] states = new int[][] {
				new int[] {-android.R.attr.state_enabled},
				new int[] {android.R.attr.state_pressed},
				new int[] {}
		};
		return new ColorStateList(states, new int[] {disabledColor, pressedColor, normalColor});
	}

	public static GradientDrawable createGradient(int startColor, int endColor, GradientDrawable.Orientation orientation) {
		return new GradientDrawable(orientation, new int[] {startColor, endColor});
	}

	/**
	 * A top-to-bottom gradient from startColor to endColor with rounded corners.
	 */
	public static GradientDrawable createGradient(int startColor, int endColor, float radius) {
		GradientDrawable drawable = createGradient(startColor, endColor, GradientDrawable.Orientation.TOP_BOTTOM);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	public static Drawable solidColor(int color) {
		return new ColorDrawable(color);
	}

	/**
	 * Draws the drawable at its own size into a new bitmap, tinted with color in the given mode.
	 * Returns null for a drawable without a size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int color, PorterDuff.Mode mode) {
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return null;
		}
		Drawable tinted = drawable.mutate();
		tinted.setColorFilter(new PorterDuffColorFilter(color, mode));
		Bitmap bitmap = Bitmap.createBitmap(tinted.getIntrinsicWidth(), tinted.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		tinted.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		tinted.draw(canvas);
		return bitmap;
	}

	/**
	 * Puts the drawable, at its own size, on one side of the text and clears the other sides.
	 * side: 0 left, 1 top, 2 right, 3 bottom.
	 */
	public static void setCompoundDrawable(TextView textView, Drawable drawable, int side) {
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		textView.setCompoundDrawables(side == 0 ? drawable : null, side == 1 ? drawable : null,
				side == 2 ? drawable : null, side == 3 ? drawable : null);
	}
}
