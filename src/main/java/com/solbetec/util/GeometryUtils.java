/*
 * Geometry helpers for touch and image transforms: the distance and midpoint of two points, a
 * Matrix that maps one rectangle onto another, and reading a matrix's scale factors.
 */
package com.solbetec.util;

import android.graphics.Matrix;
import android.graphics.RectF;

public class GeometryUtils {
	// 求两点间距离
	public static float distance(float dx, float dy, float dx2, float dy2) {
		float x = dx - dx2;
		float y = dy - dy2;
		return (float) Math.sqrt(x * x + y * y);
	}

	// 求中点
	public static float[] midpoint(float x1, float y1, float x2, float y2) {
		return new float[] { (x1 + x2) / 2, (y1 + y2) / 2 };
	}

	// 设置矩阵，使矩形a映射到矩形b
	public static void fitMatrix(RectF a, RectF b, Matrix m) {
		// A null argument or a zero-size source returns early and leaves m unchanged, which also
		// avoids dividing by zero below.
		if (a == null || b == null || m == null) {
			return;
		}
		if (a.width() == 0 || a.height() == 0) {
			return;
		}

		// The steps run in order: move a's top-left to the origin, scale by the width and height
		// ratios, then move to b's top-left. For example, a = (10,10,20,20) and b = (0,0,40,40)
		// scales by 4.
		m.reset();
		m.postTranslate(-a.left, -a.top); // 起点

		float scalex = b.width() / a.width();
		float scaley = b.height() / a.height();

		m.postScale(scalex, scaley);

		m.postTranslate(b.left, b.top); // 终点
	}

	public static float[] getMatrixScale(Matrix m) {
		float ret[] = new float[2];
		if (m != null) {
			float values[] = new float[9];
			m.getValues(values);
			// Indices 0 and 4 are the matrix's x and y scale entries; with rotation or skew they
			// hold combined terms. A null matrix gives {0, 0}.
			ret[0] = values[0];
			ret[1] = values[4];
		}

		return ret;
	}

}
