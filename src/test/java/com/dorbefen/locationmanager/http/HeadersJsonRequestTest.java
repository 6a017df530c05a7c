/*
 * Tests HeadersJsonRequest.parseNetworkResponse without any network. The request is built from
 * Settings and fed hand-made NetworkResponse objects. Each result is checked on both the Volley
 * Response it returns and the HttpResponse it posts on the default EventBus. setUp configures a
 * url and an Authorization header so getHeaders can be checked too.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.Host;
import com.dorbefen.locationmanager.settings.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadersJsonRequestTest {
    private final List<HttpResponse> posted = new CopyOnWriteArrayList<HttpResponse>();

    @Subscribe
    public void onHttpResponse(HttpResponse response) {
        posted.add(response);
    }

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.configure(new JSONObject("{\"url\": \"http://localhost/locations\", \"headers\": {\"Authorization\": \"Bearer abc\"}}"));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    // as LocationSyncManager builds it
    private static HeadersJsonRequest request() {
        // The last two constructor arguments are null; parsing works without them in these tests.
        return new HeadersJsonRequest(Settings.getHttpMethod(), Settings.getUrl(), Settings.getParams(), Settings.getHeaders(), null, null);
    }

    private static NetworkResponse response(int status, String body) {
        // Body bytes are UTF-8, the header map is empty and notModified is false.
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), Collections.<String, String>emptyMap(), false);
    }

    @Test
    public void okWithJsonIsASuccessWithTheBody() throws Exception {
        HeadersJsonRequest request = request();

        Response<JSONObject> result = request.parseNetworkResponse(response(200, "{\"saved\": 1}"));

        assertEquals("Bearer abc", request.getHeaders().get("Authorization"));
        assertTrue(result.isSuccess());
        assertEquals(1, result.result.getInt("saved"));
        // The post is read right after parsing with no wait, so parseNetworkResponse posts the
        // HttpResponse on the calling thread.
        assertEquals(200, posted.get(0).statusCode);
    }

    @Test
    public void unauthorizedIsAnErrorCarryingTheStatus() {
        // A 401 becomes a failed Response whose error message contains the status, and the
        // HttpResponse is still posted with 401.
        Response<JSONObject> result = request().parseNetworkResponse(response(401, "{\"error\": \"token\"}"));

        assertFalse(result.isSuccess());
        VolleyError error = result.error;
        assertTrue(error.getMessage().contains("401"));
        assertEquals(401, posted.get(0).statusCode);
    }
}
