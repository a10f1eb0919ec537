/*
 * Runs one HTTP or HTTPS request on a background thread and returns its response body as a string.
 * doInBackground hands the first HttpRequest to performRequest, which picks requestHttps or
 * requestHttp by its secure flag. Both build the same parameter string from the body, send it as a
 * query string for GET or as the request body for POST, and read the whole response into
 * HttpResponse.body. Failures are printed and yield a response whose body is null; HttpRequest is
 * a mutable builder whose setters return itself for chaining.
 */
package com.solbetec.data;

import android.os.AsyncTask;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpTask extends AsyncTask<HttpTask.HttpRequest, Void, HttpTask.HttpResponse>
{
    public static class HttpRequest
    {
        public String url;
        public Object requestBody; //JSONObject,JSONArray,JSON,HashMap<String,String>
        public String charset;
        public Bundle requestHeaders;
        public boolean post = false;
        /**
         * secure makes performRequest choose requestHttps over requestHttp.
         */
        private boolean secure = false;
        private int port = 443;
        private String userAgent = null;

        public HttpRequest setUserAgent(String userAgent)
        {
            this.userAgent = userAgent;
            return this;
        }

        public HttpRequest setPost(boolean post)
        {
            this.post = post;
            return this;
        }

        public HttpRequest setSecure(boolean secure,int port)
        {
            this.secure = secure;
            this.port = port;
            return this;
        }

        public HttpRequest(String url, Object body)
        {
            // Constructors without a charset use UTF-8, both to encode the body and to decode the
            // response; without headers, requestHeaders stays null.
            this(url, body, "UTF-8");
        }

        public HttpRequest(String url, Object body, Bundle headers )
        {
            this(url, body, "UTF-8", headers);
        }

        public HttpRequest(String url, Object body, String charset)
        {
            this(url, body, charset, null);
        }

        public HttpRequest(String url, Object body, String charset, Bundle headers)
        {
            this.url = url;
            this.requestBody = body;
            this.charset = charset;
            this.requestHeaders = headers;
        }
    }

    /**
     * Non-static inner class, so instances can only be created inside an HttpTask.
     */
    public class HttpResponse
    {
        /**
         * Filled with the request's own headers Bundle, not with headers sent back by the server.
         */
        public Bundle headers;
        public String body;
    }

    private HttpResponse requestHttps(HttpRequest request)
    {
        HttpResponse response = new HttpResponse();
        HttpsURLConnection httpsConn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStream os = null;
        StringBuffer stringBuffer = null;
        response.headers = request.requestHeaders;

        String params = "";
        // A HashMap body becomes key=value pairs joined by & in the map's iteration order, with
        // keys and values inserted as they are. org.json values use toString and fastjson JSON
        // uses toJSONString; a null body or any other type leaves params empty.
        if (request.requestBody != null) {
            if (request.requestBody instanceof HashMap) {
                HashMap<String, String> hashMap = (HashMap<String, String>) request.requestBody;
                if (hashMap != null && !hashMap.isEmpty())
                {
                    int idx = 0;
                    for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                        // Example: a map holding a=1 and b=2 gives a=1&b=2, or b=2&a=1, depending
                        // on the map's order.
                        if (idx == 0) params += entry.getKey() + "=" + entry.getValue();
                        else  params += "&" + entry.getKey() + "=" + entry.getValue();
                        idx++;
                    }
                }
            } else if (request.requestBody instanceof JSONObject ||  request.requestBody instanceof JSONArray) {
                params = request.requestBody.toString();
            } else if (request.requestBody instanceof JSON) {
                params = ((JSON) request.requestBody).toJSONString();
            }
        }

        try
        {
            URL url = request.post || params.length() <= 0 ?
                    new URL(request.url) : new URL(request.url + "?" + params);
            // The cast needs an https URL; an http URL throws ClassCastException, which the catch
            // below turns into a null body.
            httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setUseCaches(false);
            if (request.userAgent != null) httpsConn.setRequestProperty( "User-Agent", request.userAgent );
            httpsConn.setRequestMethod(request.post ? "POST" : "GET");
            // Only JSON bodies get a JSON Content-Type; HashMap bodies are posted with the
            // connection's default type.
            if (request.post && request.requestBody != null && (request.requestBody instanceof JSONObject || request.requestBody instanceof JSONArray || request.requestBody instanceof JSON))
                httpsConn.setRequestProperty("Content-Type", "application/json");
            httpsConn.setDoInput(true);
            // Output is enabled and written only for a POST with a non-empty parameter string, and
            // always before the response is read.
            if (request.post && params.length() > 0) {
                httpsConn.setDoOutput(true);
                os = httpsConn.getOutputStream();
                os.write(params.getBytes(request.charset));
                os.close();
            }
            is = httpsConn.getInputStream();
            isr = new InputStreamReader(is, request.charset);
            br = new BufferedReader(isr);
            stringBuffer = new StringBuffer();
            String line;
            // readLine drops line terminators, so a multi-line response is joined into a single
            // line.
            while ((line = br.readLine()) != null)
            {
                stringBuffer.append(line);
            }
            br.close();
            isr.close();
            is.close();
            httpsConn.disconnect();
            response.body = stringBuffer.toString();

        } catch (Exception e) {
            // Any exception, including an error status thrown by getInputStream, a bad URL or an
            // unsupported charset, is printed and leaves response.body null while headers are
            // still set.
            e.printStackTrace();
        } finally {
            // Repeats the closes so that streams opened before a failure are released; after
            // success these calls act on objects that are already closed.
            closeQuietly(br);
            closeQuietly(isr);
            closeQuietly(is);
            closeQuietly(os);
            if (httpsConn != null) httpsConn.disconnect();
        }
        return response;
    }

    /**
     * Same steps as requestHttps over a plain HttpURLConnection, whose cast also accepts https
     * URLs.
     */
    private HttpResponse requestHttp(HttpRequest request)
    {
        HttpResponse response = new HttpResponse();
        HttpURLConnection httpConn = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        OutputStream os = null;
        StringBuffer stringBuffer = null;
        response.headers = request.requestHeaders;

        String params = "";
        if (request.requestBody != null) {
            if (request.requestBody instanceof HashMap) {
                HashMap<String, String> hashMap = (HashMap<String, String>) request.requestBody;
                if (hashMap != null && !hashMap.isEmpty())
                {
                    int idx = 0;
                    for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                        if (idx == 0) params += entry.getKey() + "=" + entry.getValue();
                        else  params += "&" + entry.getKey() + "=" + entry.getValue();
                        idx++;
                    }
                }
            } else if (request.requestBody instanceof JSONObject ||  request.requestBody instanceof JSONArray) {
                params = request.requestBody.toString();
            } else if (request.requestBody instanceof JSON) {
                params = ((JSON) request.requestBody).toJSONString();
            }
        }

        try
        {
            URL url = request.post || params.length() <= 0 ?
                    new URL(request.url) : new URL(request.url + "?" + params);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            if (request.userAgent != null) httpConn.setRequestProperty( "User-Agent", request.userAgent );
            httpConn.setRequestMethod(request.post ? "POST" : "GET");
            if (request.post && request.requestBody != null && (request.requestBody instanceof JSONObject || request.requestBody instanceof JSONArray || request.requestBody instanceof JSON))
                httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setDoInput(true);
            if (request.post && params.length() > 0) {
                httpConn.setDoOutput(true);
                os = httpConn.getOutputStream();
                os.write(params.getBytes(request.charset));
                os.close();
            }
            is = httpConn.getInputStream();
            isr = new InputStreamReader(is, request.charset);
            br = new BufferedReader(isr);
            stringBuffer = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null)
            {
                stringBuffer.append(line);
            }
            br.close();
            isr.close();
            is.close();
            httpConn.disconnect();
            response.body = stringBuffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(br);
            closeQuietly(isr);
            closeQuietly(is);
            closeQuietly(os);
            if (httpConn != null) httpConn.disconnect();
        }
        return response;
    }

    /**
     * Closes c if it is non-null and ignores any IOException from the close.
     */
    private static void closeQuietly(Closeable c)
    {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    protected HttpResponse performRequest(HttpRequest... request)
    {
        // Only the first request is used; an empty array yields null instead of a response.
        if (request.length > 0) {
            return request[0].secure ? requestHttps(request[0]) : requestHttp(request[0]);
        }
        return null;
    }

    @Override
    protected HttpResponse doInBackground(HttpRequest... params) {
        return performRequest(params);
    }
}
