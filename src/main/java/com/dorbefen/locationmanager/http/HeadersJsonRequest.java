/*
 * Sends a Volley JSON request with headers supplied by the caller, and turns every network
 * response into an HttpResponse event before it decides between success and error. The constructor
 * sets a 20-second timeout with no retries and tags the request with its URL. getHeaders builds a
 * fresh map from the JSON headers each time Volley asks for them. parseNetworkResponse posts the
 * status and body on the default EventBus, then either parses a successful body into a JSONObject
 * or builds a VolleyError.
 */
package com.dorbefen.locationmanager.http;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HeadersJsonRequest extends JsonObjectRequest {
    private static final String TAG = d.a(f.onResponse(""));
    private JSONObject headers;

    public HeadersJsonRequest(int method, String url, JSONObject params, JSONObject headers, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, params, responseListener, errorListener);
        // A timeout of 20000 ms with 0 retries means a slow or failed upload is attempted only
        // once per request.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setTag(url);
        this.headers = headers;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Map getHeaders() {
        // Keys come from the headers object's iterator. If getString throws a JSONException, the
        // loop stops and the headers copied up to that point are still returned.
        Map map = new HashMap();
        Iterator it = this.headers.keys();
        try {
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key != null) {
                    map.put(key, this.headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> rs;
        TSLog.i(d.a(f.onResponse("")) + response.statusCode);
        HttpResponse httpResponse = new HttpResponse(response.statusCode, response.data);
        // The event is posted before the success check, so subscribers see every status, including
        // failures.
        EventBus.getDefault().post(httpResponse);
        if (httpResponse.isSuccess()) {
            // A success with an empty body, or with a body that is not valid JSON, still succeeds
            // with an empty JSONObject.
            JSONObject jsonResponse = new JSONObject();
            if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
                try {
                    jsonResponse = new JSONObject(httpResponse.responseText);
                } catch (JSONException e) {
                    TSLog.w(d.a(f.onResponse("")));
                }
            }
            rs = Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        } else if (httpResponse.responseText != null) {
            TSLog.e(d.a(f.onResponse("")));
            Log.i(d.a(f.onResponse("")), httpResponse.responseText);
            rs = Response.error(new VolleyError(d.a(f.onResponse("")) + response.statusCode));
        } else {
            rs = Response.error(new VolleyError(d.a(f.onResponse(""))));
        }
        return rs;
    }
}
