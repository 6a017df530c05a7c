/*
 * Adds nothing to HurlStack; the constructor calls its no-argument super constructor.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The HurlStack of the sync manager's request queue.
 */
class VolleyHttpStack extends HurlStack {
    VolleyHttpStack(LocationSyncManager manager) {
        super();
    }
}
