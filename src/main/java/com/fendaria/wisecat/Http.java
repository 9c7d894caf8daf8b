/*
 * Static helpers that talk to the server with HTTP POST through CustomHttpsClient. The read path
 * runs fetchArray, fetchJSON, fetchStr, fetchUrl and connect: the request string is appended to
 * HTTP_URL_I, the response body is read as UTF-8 text, parsed as JSON and turned into
 * ContentValues rows. submitData posts form pairs to HTTP_URL_E, and cursorToNameValues builds
 * such pairs from a cursor row. Failures are logged and come back as an empty string or null
 * instead of being thrown, so callers must check for them.
 */
package com.fendaria.wisecat;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Http {
    /**
     * Reads the cursor's current row, so the caller must position it first; names are lowercased
     * with Locale.US, and a non-empty prefix wraps them, e.g. prefix "item" with column "QTY"
     * gives "item[qty]". Pairs are appended to the given list, which is also returned.
     */
    public static List<NameValuePair> cursorToNameValues(Cursor crs, List<NameValuePair> nvp, String prefix) {
        for (int i = 0; i < crs.getColumnCount(); i++) {
            String colNm = "".equals(prefix) ? crs.getColumnNames()[i].toLowerCase(Locale.US) : prefix + "[" + crs.getColumnNames()[i].toLowerCase(Locale.US) + "]";

            nvp.add(new BasicNameValuePair(colNm, crs.getString(i)));
        }

        return nvp;
    }
    /**
     * Returns the response body, or an empty string when executing the request or reading the body
     * fails.
     */
    public static String connect(HttpPost Post) {
        String outStr = "";
        try  {
            CustomHttpsClient Client = new CustomHttpsClient();
            HttpResponse ResponseGet = null;
            HttpEntity EntityGet = null;

            try {
                ResponseGet = Client.execute(Post);
                EntityGet = ResponseGet.getEntity();
            } catch (Exception e) {
                Log.d("Http.connect.execute", e.toString());
                return "";
            }

            InputStream inpt = null;
            try {
                inpt = EntityGet.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inpt,"utf-8"),8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                // readLine drops line terminators and the lines are joined with no separator, so a
                // multi-line body comes back as one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                outStr = sb.toString();
            } catch (Exception e) {
                Log.d("Http.connect.response", e.toString());
                return "";
            } finally {
                // If closing fails, the outer catch logs it and the body already read is still
                // returned.
                if (inpt != null) inpt.close();
            }
        } catch(Exception e) {
            Log.d("Http.connect", e.toString());
        }

        return outStr;
    }
    public static String submitData(List<NameValuePair> nvp) {
        try {
            // The pairs are sent as a UTF-8 form-encoded body to HTTP_URL_E.
            HttpPost HPost = new HttpPost(NetMan.HTTP_URL_E);

            HPost.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));

            return connect(HPost);
        } catch(Exception e) {
            Log.d("Http.submitData", e.toString());
            return "";
        }
    }
    public static String fetchUrl(String urlString, String sendString) {
        try {
            // sendString is appended after "?" exactly as given, with no encoding, so the caller
            // must pass an already-encoded query; the POST itself carries no body.
            String url = urlString + "?" + sendString;
            HttpPost HPost = new HttpPost(url);

            return connect(HPost);
        } catch(Exception e) {
            Log.d("Http.fetchUrl", e.toString());
            return "";
        }
    }
    public static String fetchStr(String sendString) {
        try {
            return fetchUrl(NetMan.HTTP_URL_I, sendString);
        } catch(Exception e) {
            Log.d("Http.fetchStr", e.toString());
            return "";
        }
    }
    public static JSONObject fetchJSON(String sendString) {
        try {
            // An empty string from a failed fetch makes the JSONObject constructor throw, so any
            // failure ends as null.
            return new JSONObject(fetchStr(sendString));
        } catch(Exception e) {
            Log.d("Http.fetchJSON", e.toString());
            return null;
        }
    }
    // Expects {"fields":[{"fieldName":...}], "rows":[{...}]} and maps each row to ContentValues
    public static ArrayList<ContentValues> fetchArray(String sendString) {
        try {
            // Expects an object with a "fields" array of {"fieldName":...} entries and a "rows"
            // array of objects; a null from fetchJSON is passed through.
            JSONObject jObj = fetchJSON(sendString);

            if (jObj == null) {
                return null;
            }

            ArrayList<ContentValues> storage = new ArrayList<>();

            // A missing "fields" or "rows" key throws, which the catch turns into null.
            JSONArray jFields = jObj.getJSONArray("fields");
            ArrayList<String> cls = new ArrayList<>();

            for (int i=0; i<jFields.length(); i++) {
                cls.add(jFields.getJSONObject(i).getString("fieldName"));
            }

            JSONArray jRows = jObj.getJSONArray("rows");

            for (int i=0; i<jRows.length(); i++) {
                JSONObject jRow = jRows.getJSONObject(i);

                storage.add(new ContentValues());
                // Only listed fields are copied, each as a string via getString, so fields
                // ["a","b"] and row {"a":1,"b":"x"} give {a="1", b="x"}; a row lacking a listed
                // field throws and the whole result becomes null.
                for (int c=0; c<cls.size(); c++) {
                    storage.get(storage.size()-1).put(cls.get(c), jRow.getString(cls.get(c)));
                }
            }

            return storage;
        } catch(Exception e) {
            Log.d("Http.fetchArray", e.toString());
            return null;
        }
    }
}
