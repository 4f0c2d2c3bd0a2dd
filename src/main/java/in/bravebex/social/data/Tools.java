/*
 * Converts JSON into Android Bundles and performs blocking HTTP requests for the social layer.
 * fetchData opens a connection through openConnection, which applies the caller's headers plus the
 * X-No-Adult header and writes any body; it then reads the response with readStream only for 2xx
 * codes and wraps code, body and response headers in a QueryResultItem. Failures are logged and
 * turn into a null result rather than an exception, and any connection fetchData obtained is
 * disconnected afterwards. jsonToBundle maps each JSON value to the closest Bundle type, recursing
 * into nested objects.
 */
package in.bravebex.social.data;

import android.os.Bundle;
import android.text.TextUtils;

import in.bravebex.common.utils.HLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;


import org.json.JSONArray;
import org.json.JSONObject;

public class Tools
{
    /**
     * Keys in jsonFieldsToIgnore are skipped only at the top level, since nested objects are
     * converted with no ignore list; a null origin yields an empty Bundle.
     */
    public static Bundle jsonToBundle(JSONObject origin,
                                      String[] jsonFieldsToIgnore)
    {
        Set<String> ignoreFields = new HashSet<>();
        if (jsonFieldsToIgnore != null)
        {
            for (String field : jsonFieldsToIgnore)
            {
                ignoreFields.add(field);
            }
        }
        Bundle res = new Bundle();
        if (origin != null)
        {
            Iterator<String> it = origin.keys();
            while (it.hasNext())
            {
                String key = it.next();
                if (!ignoreFields.contains(key))
                {
                    // The checks below run in order, so a nested object wins over every other type
                    // and arrays are handled before numbers.
                    JSONArray array = origin.optJSONArray(key);
                    JSONObject object = origin.optJSONObject(key);
                    Object obj = origin.opt(key);
                    if (object != null)
                    {
                        // Recursion gives nested JSON objects nested Bundles, e.g. {"a":{"b":1}}
                        // becomes a Bundle holding a Bundle with int b=1.
                        Bundle subBundle =
                                jsonToBundle(object, null);
                        res.putBundle(key, subBundle);
                    }
                    else if (array != null && array.length() <= 0)
                    {
                        // An empty array is stored as an empty String array, so the key is still
                        // present in the result.
                        res.putStringArray(key, new String[0]);
                    }
                    else if (array != null && array.optString(0) != null)
                    {
                        // optString does not return null, so any non-empty array ends up here and
                        // its elements are stored as text, e.g. [1,true] becomes {"1","true"} and
                        // nested objects become their JSON text.
                        String[] values = new String[array.length()];
                        for (int i = 0; i < array.length(); i++)
                        {
                            values[i] = array.optString(i);
                        }
                        res.putStringArray(key, values);
                    }
                    else if (obj instanceof Double)
                    {
                        // For parsed JSON text only numbers with a fraction or exponent arrive as
                        // Double, e.g. 2.5; whole numbers such as 7 come out as Integer or Long
                        // and take the branches below.
                        Double dvalue = origin.optDouble(key);
                        if (!dvalue.isNaN())
                        {
                            res.putDouble(key, dvalue);
                        }
                        else
                        {
                            // NaN is stored as its string form
                            res.putString(key, origin.optString(key));
                        }
                    }
                    else if (obj instanceof Integer)
                    {
                        res.putInt(key, origin.optInt(key));
                    }
                    else if (obj instanceof Long)
                    {
                        // Long covers whole numbers outside int range, e.g. 3000000000.
                        res.putLong(key, origin.optLong(key));
                    }
                    else
                    {
                        // Remaining types such as booleans are kept as their text, so true becomes
                        // "true".
                        String value = origin.optString(key);
                        if (value != null)
                        {
                            res.putString(key, value);
                        }
                        else
                        {
                            System.err.println("unable to transform json to bundle " + key);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Sends no explicit method, so the request is GET unless postData is non-empty, in which case
     * openConnection switches it to POST.
     */
    public static QueryResultItem fetchDataGet(String url,
                                               String postData,
                                               Bundle headers)
    {
        return fetchData(url, postData, headers, null);
    }

    /**
     * Blocks the calling thread for the whole exchange; it returns null on any exception, and
     * otherwise a QueryResultItem even for non-2xx codes, whose body is then null.
     */
    public static QueryResultItem fetchData(String url,
                                            String postData,
                                            Bundle headers,
                                            String method)
    {
        HttpURLConnection urlConnection = null;
        long timeStart = System.currentTimeMillis();
        QueryResultItem result = null;
        try
        {
            urlConnection = openConnection(url, postData, headers, method);
            int responseCode = urlConnection.getResponseCode();
            String body = null;
            // Integer division keeps only the status class: 204 / 100 is 2, so its body is read,
            // while 404 / 100 is 4 and the body stays null.
            if (responseCode / 100 == 2)
            {
                body = readStream(urlConnection.getInputStream());
            }
            // Response details and every header value are logged only when logging is enabled, so
            // the strings are not built otherwise.
            if (HLog.isEnabled())
            {
                HLog.debug("fetchData", "url: " +
                        url +
                        " responseCode: " +
                        responseCode +
                        " method: " +
                        method);
                HLog.debug("fetchData", "postData: " + postData);
                HLog.debug("fetchData", "result: " + body);
                for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet())
                {
                    List<String> values = header.getValue();
                    if (values != null)
                    {
                        for (String value : values)
                        {
                            HLog.debug("fetchData", "header, key: " +
                                    header.getKey() +
                                    ", value: " +
                                    value);
                        }
                    }
                }
            }
            // Headers are kept even for error codes so callers can still inspect them through
            // getHeader.
            result = new QueryResultItem(responseCode,
                    body,
                    urlConnection.getHeaderFields()
                    );
        }
        catch (final Exception ex)
        {
            HLog.exception("error", ex);
            // back off briefly when the request failed immediately
            if (System.currentTimeMillis() - timeStart < 50L)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ex2)
                {
                    HLog.exception("error", ex2);
                }
            }
        }
        finally
        {
            if (urlConnection != null)
            {
                // Runs on success and failure once a connection was assigned; if openConnection
                // itself throws, nothing was assigned here.
                urlConnection.disconnect();
            }
        }
        return result;

    }

    /**
     * Reads the stream to its end in 10000-byte chunks and decodes all bytes at once as UTF-8, so
     * a multi-byte character split across two chunks is still decoded correctly; returns null if
     * reading fails.
     */
    public static String readStream(InputStream is)
    {
        ByteArrayOutputStream baos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            for (int l = 0; (l = is.read(buffer)) != -1; ) baos.write(buffer, 0, l);
            return new String(baos.toByteArray(), "UTF-8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (baos != null)
            {
                try
                {
                    baos.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Headers and the request method are set before getOutputStream, because writing the body
     * connects and later changes would be rejected. No response is read here; the caller triggers
     * that, e.g. with getResponseCode.
     */
    public static HttpURLConnection openConnection(String urlAdress,
                                                    String postData,
                                                    Bundle headers,
                                                    String method) throws IOException
    {
        URL url = new URL(urlAdress);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A null Bundle is replaced so the X-No-Adult header can still be added; a non-null one
        // gains that header in place.
        if (headers == null)
        {
            headers = new Bundle();
        }
        SocialConstants.addNoAdultHeader(headers);

        if (!headers.isEmpty())
        {
            for (String key : headers.keySet())
            {
                // Only String values are used: getString returns null for keys that hold other
                // types.
                String value = headers.getString(key);
                connection.setRequestProperty(key, value);
            }
        }
        if (!TextUtils.isEmpty(method))
        {
            connection.setRequestMethod(method);
        }
        if (!TextUtils.isEmpty(postData))
        {
            // POST is only a default for a body with no explicit method, so method "DELETE" with a
            // body stays DELETE.
            if (TextUtils.isEmpty(method))
            {
                connection.setRequestMethod("POST");
            }
            // setDoOutput must be on before getOutputStream for the body to be sent.
            connection.setDoOutput(true);

            OutputStream out = null;
            try
            {
                out = new BufferedOutputStream(connection.getOutputStream());
                // The body is encoded as UTF-8; an IOException from writing propagates to the
                // caller once the finally block has closed the stream.
                out.write(postData.getBytes("UTF-8"));
                out.flush();
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return connection;
    }

    /**
     * Immutable snapshot of one response: status code, body text (null for non-2xx codes or when
     * reading failed) and the response header map.
     */
    public static class QueryResultItem
    {
        public final int responseCode;

        public final String body;

        public final Map<String, List<String>> headers;

        public QueryResultItem(int responseCode,
                               String body,
                               Map<String, List<String>> headers)
        {
            this.responseCode = responseCode;
            this.body = body;
            this.headers = headers;
        }
        public String getHeader(String headerName)
        {
            // Looks the name up exactly as given and returns its first value, or null when the map
            // is null, the key is absent or its list is null or empty.
            List<String> header = headers != null && headers.containsKey(headerName) ? headers.get
                    (headerName) : null;
            return header != null && !header.isEmpty() ? header.get(0) : null;
        }

        /**
         * Appends the body to Object's default class-and-hash text, so a null body prints as null.
         */
        public String toString()
        {
            return super.toString() + "  " + body;
        }
    }
}
