/*
 * Sends a request body to a URL and returns the response text, recording the HTTP status in a
 * caller-supplied holder. The scheme picks the connection type, and both paths return an
 * HttpURLConnection. Network errors and non-success codes are logged and yield an empty string
 * instead of an exception. Only the stream closes in the finally block can throw to the caller.
 */
package com.meituan.android.common.unionid.oneid.network;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {

    private static String CHARSET = "UTF-8";
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000), used for both the connect and the
     * read timeout.
     */
    private static Integer TIMEOUT = 5 * 60 * 1000;
    private static String CONTENT_TYPE = "application/json;charset=UTF-8";

    /**
     * methodType is passed straight to setRequestMethod, so any method name the connection accepts
     * works here, not only POST.
     */
    public static String httpPost(String url,String content,ResponseHolder responseHolder,String methodType) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn = null;
        OutputStream out = null;
        BufferedOutputStream bos = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        String rspText = null;
        conn = openConnection(url);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod(methodType);
        conn.setRequestProperty("Accept-Charset", CHARSET);
        conn.setRequestProperty("Content-Type", CONTENT_TYPE);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        StringBuilder sb = new StringBuilder();
        try {
            // Opening the output stream starts the connection, so a connect failure or timeout
            // lands in the catch below.
            out = conn.getOutputStream();
            bos = new BufferedOutputStream(out);
            bos.write(content.getBytes("UTF-8"));
            bos.flush();
            // Recorded before the check below, so a failed call still leaves, for example, 404 in
            // the holder for NetworkHandler's retry test.
            responseHolder.statusCode = conn.getResponseCode();
            // Codes below 300 count as success. For example, 201 reads the body and 302 throws, is
            // logged, and returns an empty string.
            if (conn.getResponseCode() < 300) {
                is = conn.getInputStream();
                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);
                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line.
                while ((rspText = br.readLine()) != null) {
                    sb.append(rspText);
                }
            } else {
                throw new Exception("HTTP Request is not success, Response code is " + conn.getResponseCode());
            }
        } catch (Exception e) {
            Log.e("OneIdTool", "httpPost is error:"+e.getMessage(),e);
        }finally {
            if(bos != null) {
                bos.close();
            }
            if(out  != null) {
                out.close();
            }
            if(br  != null) {
                br.close();
            }
            if(isr  != null) {
                isr.close();
            }
            if(is  != null) {
                is.close();
            }
            // Runs on both paths, after the streams are closed.
            conn.disconnect();
        }
        return sb.toString();
    }

    private static HttpURLConnection openConnection(String urlString) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (urlString.toLowerCase().startsWith("https")) {
            return openHttpsConnection(urlString);
        }
        return openHttpConnection(urlString);
    }

    private static HttpURLConnection openHttpConnection(String urlString)throws IOException {
        URL url = new URL(urlString);
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * The cast assumes the URL handler returns an HTTPS connection for this scheme.
     */
    private static HttpsURLConnection openHttpsConnection(String urlString)throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL url = new URL(urlString);
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * Mutable out-parameter, reused across retries; each call overwrites statusCode.
     */
    public static class ResponseHolder{
        public int statusCode;
    }
}
