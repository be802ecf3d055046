/*
 * Sends a JSON body by HTTP POST and collects the reply text, and converts maps to JSON objects.
 * post gets its connection from openConnection, which picks HTTPS with a TLS socket factory or
 * plain HTTP by the URL's scheme. It then writes the body, records the status in the caller's
 * ResponseHolder and reads the reply line by line. Failures during the exchange are logged, not
 * thrown, so callers check the holder and the returned string.
 */
package com.meituan.android.common.unionid;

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
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    private static final String logTag = HttpUtils.class.getSimpleName();
    private static String charset = "UTF-8";
    /**
     * Milliseconds, so 300000 is a five-minute connect timeout, and the same read timeout.
     */
    private static Integer connectTimeout = 300000;
    private static String contentType = "application/json;charset=UTF-8";

    /**
     * Returns the body with line breaks dropped, because readLine strips them and lines are
     * appended end to end. On a caught failure, including any status of 300 or more, it returns
     * what was read so far, usually an empty string. Errors from opening the connection or from
     * closing streams still reach the caller.
     */
    public static String post(String url, String jsonBody, ResponseHolder responseHolder) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection urlConnection = openConnection(url);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Accept-Charset", charset);
        urlConnection.setRequestProperty("Content-Type", contentType);
        urlConnection.setConnectTimeout(connectTimeout.intValue());
        urlConnection.setReadTimeout(connectTimeout.intValue());
        StringBuilder stringBuilder = new StringBuilder();
        OutputStream out = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream in = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            out = urlConnection.getOutputStream();
            bufferedOutputStream = new BufferedOutputStream(out);
            bufferedOutputStream.write(jsonBody.getBytes("UTF-8"));
            bufferedOutputStream.flush();
            // This is set before the status check so the caller sees the code even when the
            // request fails. For example, a 404 leaves responseCode at 404 and the result empty.
            responseHolder.responseCode = urlConnection.getResponseCode();
            String line;
            if(urlConnection.getResponseCode() >= 300) {
                throw new Exception("HTTP Request is not success, Response code is " + urlConnection.getResponseCode());
            } else {
                in = urlConnection.getInputStream();
                inputStreamReader = new InputStreamReader(in);
                bufferedReader = new BufferedReader(inputStreamReader);

                while(true) {
                    line = bufferedReader.readLine();
                    if(line == null) {
                        break;
                    }

                    stringBuilder.append(line);
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "httpPost is error:" + e.getMessage(), e);
        } finally {
            if(bufferedOutputStream != null) {
                bufferedOutputStream.close();
            }

            if(out != null) {
                out.close();
            }

            if(bufferedReader != null) {
                bufferedReader.close();
            }

            if(inputStreamReader != null) {
                inputStreamReader.close();
            }

            if(in != null) {
                in.close();
            }

            urlConnection.disconnect();
        }

        return stringBuilder.toString();
    }

    private static HttpURLConnection openConnection(String urlString) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        return urlString.toLowerCase().startsWith("https")?openHttpsConnection(urlString):openHttpConnection(urlString);
    }

    private static HttpURLConnection openHttpConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        return (HttpURLConnection)url.openConnection();
    }

    private static HttpsURLConnection openHttpsConnection(String urlString) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL url = new URL(urlString);
        HttpsURLConnection httpsConnection = (HttpsURLConnection)url.openConnection();
        // Default trust managers and hostname verification
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        httpsConnection.setSSLSocketFactory(context.getSocketFactory());
        return httpsConnection;
    }

    /**
     * Copies each entry into a new JSONObject. A null map gives null and an empty map gives an
     * empty object. If put rejects a value, the loop stops and the partly filled object is still
     * returned.
     */
    public static JSONObject mapToJsonObject(Map<String, ? extends Object> map) {
        if(map == null) {
            return null;
        } else {
            JSONObject jsonObject = new JSONObject();

            try {
                Iterator iterator = map.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    Object value = map.get(key);
                    jsonObject.put(key, value);
                }
            } catch (JSONException e) {
                Log.e(logTag, "mapToJSONObject is error:" + e.getMessage(), e);
            }

            return jsonObject;
        }
    }

    /**
     * Out-parameter that post fills with the HTTP status, since its return value carries only the
     * body.
     */
    public static class ResponseHolder {
        public int responseCode;

        public ResponseHolder() {
        }
    }
}
