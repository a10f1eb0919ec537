/*
 * Opens the image behind a Uri as a new stream: file Uris are read straight from their path, and
 * any other scheme goes through the content resolver.
 */
package com.solbetec.widget.pinchimageview;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image, by its Uri, that ImageDrawableLoader decodes tile by tile.
 */
public class TiledImageSource {

    private final Context context;
    private final Uri uri;

    public TiledImageSource(Context context, Uri uri) {
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    InputStream open() throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null stream from the resolver is turned into an IOException, so callers never get null
        // back.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
