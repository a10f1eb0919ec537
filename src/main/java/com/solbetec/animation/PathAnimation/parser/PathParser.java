package com.solbetec.animation.PathAnimation.parser;

import android.graphics.Path;

/**
 * Turns SVG path data ("M0,0 L10,10 Z" and so on) into a Path.
 */
public class PathParser {

    /**
     * An empty string gives an empty Path.
     */
    public static Path parse(String pathData) {
        if (pathData == null || pathData.trim().length() == 0) {
            return new Path();
        }
        return android.support.v4.graphics.PathParser.createPathFromPathData(pathData);
    }
}
