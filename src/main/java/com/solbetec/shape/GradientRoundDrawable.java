/*
 * Fills the canvas with a rounded shape whose color fades vertically from startColor at the top to
 * endColor at the bottom. The outline is four cubic curves, one per side, running between points
 * inset by radius from each corner.
 */
package com.solbetec.shape;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class GradientRoundDrawable extends Drawable {
    
    private int radius = 12;
    private int startColor = 0;
    private int endColor = 0;
    
    public void setRadius(int r) {
        radius = r;
    }
    
    public void setColors(int start, int end) {
        startColor = start;
        endColor = end;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Size comes from the canvas, not from getBounds, so the shape fills whatever canvas it is
        // drawn on.
        int cw = canvas.getWidth();
        int ch = canvas.getHeight();
        Path path = new Path();
        path.moveTo(radius, radius);
        // With a 100x40 canvas and radius 12, the top curve runs from (12,12) to (88,12) with
        // control points (24,0) and (76,0) on the top edge, which rounds the corners instead of
        // squaring them.
        path.cubicTo(radius * 2, 0, cw - radius * 2, 0, cw - radius, radius);
        path.cubicTo(cw, radius * 2, cw, ch - radius * 2, cw - radius, ch - radius);
        path.cubicTo(cw - radius * 2, ch, radius * 2, ch, radius, ch - radius);
        path.cubicTo(0, ch - radius * 2, 0, radius * 2, radius, radius);
        path.close();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        int[] colors = new int[2];
        colors[0] = startColor;
        colors[1] = endColor;
        float[] floats = new float[2];
        floats[0] = 0;
        floats[1] = 1;
        paint.setShader(new LinearGradient(0,0,0, ch, colors, floats, Shader.TileMode.MIRROR));
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
