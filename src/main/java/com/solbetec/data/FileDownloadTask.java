/*
 * Downloads one resource to a local file on a background thread, using the first BaseMedia
 * argument both as the request description and as the status record it returns. The URL comes from
 * its subtitle field and the output path from its title. While bytes are copied it sets type to 1,
 * updates ratio and publishes that ratio as progress. At the end it marks type 2 on success, or 3
 * on cancellation or any exception, and in those two cases deletes the partly written file.
 */
package com.solbetec.data;

import android.os.AsyncTask;

import com.solbetec.media2.BaseMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask<BaseMedia, Double, BaseMedia>
{
    protected BaseMedia download(BaseMedia... params)
    {
        // Null or empty varargs yield null rather than a media object; only the first element is
        // ever read.
        if (params != null && params.length > 0) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(params[0].subtitle);

                URLConnection conn = url.openConnection();
                conn.connect();

                // download the file
                input = conn.getInputStream();
                if (input == null) throw new RuntimeException("Stream is null");

                // used to report the download progress
                long lenghtOfFile = conn.getContentLength();
                // If the connection reports no positive length, the header is read directly; if
                // both fail, the copy still runs to end of stream but no progress is published.
                if (lenghtOfFile <= 0) lenghtOfFile = conn.getHeaderFieldInt("Content-Length", -1);

                // FileOutputStream creates the file at title, or truncates an existing one.
                output = new FileOutputStream(params[0].title);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // 1 = downloading
                params[0].type = 1;

                // The copy ends when read returns -1 at end of stream, or as soon as the task is
                // cancelled.
                while ((count = input.read(data)) > 0 && !isCancelled()) {
                    output.write(data, 0, count);
                    total += count;

                    if (lenghtOfFile > 0) {
                        // Example: 512 of 2048 bytes gives ratio 0.25, published as 0.25.
                        params[0].ratio = (float) (total / (double) lenghtOfFile);
                        publishProgress((double) params[0].ratio);
                    }
                }

                output.close();
                input.close();

                if (isCancelled()) {
                    // 3 = failed or cancelled
                    params[0].type = 3;
                    File file = new File(params[0].title);
                    if (file.exists()) file.delete();
                } else params[0].type = 2; // 2 = downloaded
            } catch (Exception e) {
                // Any failure, including a malformed URL or a write error, closes both streams
                // quietly, removes whatever was written and marks the media as failed (3).
                e.printStackTrace();
                try { if (output != null) output.close(); } catch (Exception ignored) { }
                try { if (input != null) input.close(); } catch (Exception ignored) { }
                File file = new File(params[0].title);
                if (file.exists()) file.delete();
                params[0].type = 3;
            }
            return params[0];
        }
        return null;
    }

    @Override
    protected BaseMedia doInBackground(BaseMedia... params) {
        return download(params);
    }
}
