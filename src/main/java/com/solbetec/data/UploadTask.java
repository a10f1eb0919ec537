/*
 * Runs the chunked upload of an Attachment on AsyncTask's background thread. doInBackground passes
 * the arguments to uploadChunks, which for each chunk seeks to video.offset, reads up to 64 KB and
 * sends the attachment fields plus those bytes as one multipart POST to baseUrl +
 * "api/attachment/UploadFile". It then parses the JSON reply. An accepted chunk advances offset
 * and publishes progress. The last chunk fills in the attachment id and URL and deletes the local
 * file when it lies under the temp cache directory. All progress lives in the Attachment itself,
 * so a later task given the same object continues from its offset.
 */
package com.solbetec.data;

import android.content.Context;
import android.os.AsyncTask;

import com.solbetec.media2.Attachment;
import com.solbetec.util.FileUtils;
import com.solbetec.util.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads an attachment's video as one multipart POST per 64 KB chunk, resuming from
 * video.offset. Progress is published as a fraction from 0 to 1.
 */
public class UploadTask extends AsyncTask<Attachment, Double, Attachment> {
    
    private Context context = null;
    private long memberId = 0;
    private String charset = "UTF-8";
    /**
     * Joined directly, with no separator added, to the endpoint path and to the url from the final
     * reply.
     */
    private String baseUrl = null;
    
    public UploadTask(Context context, long memberId, String baseUrl) {
        this.context = context;
        this.memberId = memberId;
        this.baseUrl = baseUrl;
    }
    
    @Override
    protected Attachment doInBackground(Attachment... params) {
        return uploadChunks(params);
    }
    
    /**
     * 分块传输
     * @return Attachment
     */
    protected Attachment uploadChunks(Attachment... params) {
        // Only params[0] is uploaded; further arguments are ignored, and no arguments give null.
        if (params != null && params.length > 0) {
            RandomAccessFile ras = null;
            HttpURLConnection conn = null;
            int chunkSize = 64 * 1024;
            // The buffer is allocated once and refilled for every chunk; count tells how much of
            // it is valid.
            byte[] buffer = new byte[chunkSize];
            try {
                ras = new RandomAccessFile(params[0].video.filePath, "r");
                int count = 0;
                // Stops on cancel, end of file, once offset reaches totalSize, or at a rejected
                // chunk or unparsable reply, which leave the offset where it was.
                while (params[0].video.offset < params[0].video.totalSize && !isCancelled()) {                    
                    // Seeking to offset on every pass is what lets an upload resume where an
                    // earlier task stopped.
                    ras.seek(params[0].video.offset);
                    count = ras.read(buffer);
                    // A read of 0 or fewer bytes ends the loop even with offset still below
                    // totalSize, for example when the file is shorter than totalSize.
                    if (count <= 0) break;
                    StringBuffer fields = new StringBuffer();
                    // Each part starts with the boundary AaB03x, which must match the Content-Type
                    // header below and the closing delimiter written after the data.
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"related_type\"\r\n\r\n");
                    fields.append(params[0].relatedType + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"related_id\"\r\n\r\n");
                    fields.append(params[0].relatedId + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n");
                    fields.append(params[0].type + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"media_id\"\r\n\r\n");
                    fields.append(params[0].video.fileId + "\r\n");   
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"start_pos\"\r\n\r\n");
                    // start_pos carries the chunk's byte offset, and bytes_to_write carries the
                    // bytes actually read, which is below 64 KB for the last chunk.
                    fields.append(params[0].video.offset + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"bytes_to_write\"\r\n\r\n");
                    fields.append(count + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"file_size\"\r\n\r\n");
                    fields.append(params[0].video.totalSize + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"player_duration\"\r\n\r\n");
                    // the duration travels in the width field (see MediaFile's callers)
                    fields.append(params[0].video.width + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"file_type\"\r\n\r\n");
                    fields.append(params[0].video.kind + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"member_id\"\r\n\r\n");
                    fields.append(memberId + "\r\n");
                    fields.append("--AaB03x\r\nContent-Disposition: form-data; name=\"file_data\"; filename=\"");
                    fields.append(params[0].video.fileName);
                    fields.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");        
                    URL url = new URL(baseUrl + "api/attachment/UploadFile");
                    // A new connection is opened for each chunk; a 20-second timeout ends the
                    // upload through the IOException handler below.
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(20000);
                    conn.setConnectTimeout(20000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Charset", charset);
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=AaB03x");
                    
                    OutputStream os = conn.getOutputStream();
                    // getBytes() encodes the field text and file name with the platform default
                    // charset, independent of the charset field.
                    os.write(fields.toString().getBytes());
                    os.write(buffer, 0, count);
                    os.write("\r\n--AaB03x--\r\n".getBytes());
                    os.flush();
                    
                    // Reading the input stream completes the request; reply lines are joined
                    // without separators before JSON parsing.
                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, charset);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuffer buffer2 = new StringBuffer();  
                    String line = null;  
                    while ((line = br.readLine()) != null) {  
                        buffer2.append(line);  
                    }
                    br.close();
                    conn.disconnect();
                    
                    try {
                        JSONObject json = new JSONObject(buffer2.toString());
                        int result = json.getInt("result");
                        if (result > 0) {
                            int fileId = json.getInt("file_id");
                            // The first accepted chunk assigns fileId. Later chunks send it back
                            // so they go to the same server file.
                            if (params[0].video.fileId <= 0) params[0].video.fileId = fileId;
                            // offset advances by the full chunk size, not by count, so the last
                            // chunk can overshoot and is clamped below. Example: totalSize 150000
                            // gives offsets 0, 65536 and 131072; the third chunk sends 18928
                            // bytes, and offset becomes 196608, which is clamped to 150000.
                            params[0].video.offset = params[0].video.offset + chunkSize;
                            if (params[0].video.offset >= params[0].video.totalSize) {
                                params[0].video.mediaType = 2;
                                if (params[0].video.offset > params[0].video.totalSize) {
                                    params[0].video.offset = params[0].video.totalSize;
                                }
                                params[0].id = json.getInt("attachment_id");
                                params[0].video.url = baseUrl + JsonUtils.getJsonString(json, "url", "");
                                // The local file is deleted only when its path starts with the
                                // temp cache directory path, so files stored elsewhere stay.
                                if (params[0].video.filePath.startsWith(FileUtils.createCacheDir("temp", context))) {
                                    new File(params[0].video.filePath).delete();
                                }
                            } else {
                                // Progress is published only for chunks before the last; after the
                                // first chunk of a 150000-byte file it is 65536 / 150000, about
                                // 0.437.
                                publishProgress(((double)params[0].video.offset / (double)params[0].video.totalSize));
                            }
                        } else {
                            // A result of 0 or less leaves offset unchanged, so a later task
                            // started with this Attachment resends the same chunk.
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                    
                }
                ras.close();
            } catch (FileNotFoundException e) {
                // I/O failures, timeouts included, end the loop with only a stack trace; the
                // Attachment is still returned with the offset of the last accepted chunk.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // conn holds only the latest connection; earlier ones were disconnected after
                // their reply was read.
                if (conn != null) conn.disconnect();
                if (ras != null) {
                    try {
                        ras.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns the same Attachment, modified in place. Callers read video.mediaType (2 when
            // finished) and offset to tell how far it got.
            return params[0];
        }
        return null;
    }
}
