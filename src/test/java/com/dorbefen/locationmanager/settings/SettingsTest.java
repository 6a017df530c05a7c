/*
 * Tests the static Settings store: values set by configure and setEnabled survive a second init
 * with the same application, and update records which keys it actually changed.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        Settings.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void configIsKeptAcrossInit() throws Exception {
        Settings.configure(new JSONObject("{\"url\": \"http://localhost/a\", \"method\": \"PUT\", \"params\": {\"device\": \"x\"}}"));
        Settings.setEnabled(true);

        Settings.init(RuntimeEnvironment.getApplication());

        assertEquals("http://localhost/a", Settings.getUrl());
        // The "PUT" string is turned into Volley's Request.Method.PUT.
        assertEquals(Request.Method.PUT, Settings.getHttpMethod());
        assertTrue(Settings.getEnabled());
        // A change to the params object a caller gets back is not seen by the next getParams call.
        Settings.getParams().put("location", "added by a caller");
        assertFalse(Settings.getParams().has("location"));
    }

    @Test
    public void updateRemembersOnlyTheKeysItChanged() throws Exception {
        Settings.configure(new JSONObject("{\"url\": \"http://localhost/a\", \"autoSync\": true}"));

        // autoSync is given again with its old value, so changed compares values: only the url
        // counts as changed.
        Settings.update(new JSONObject("{\"url\": \"http://localhost/b\", \"autoSync\": true}"));

        assertTrue(Settings.changed("url"));
        assertFalse(Settings.changed("autoSync"));
        assertEquals("http://localhost/b", Settings.getUrl());
    }
}
