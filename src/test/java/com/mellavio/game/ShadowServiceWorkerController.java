/*
 * Under Robolectric, the static getInstance() is redirected to return one shared, stateless
 * controller, so code that fetches it gets an object instead of an exception.
 */
package com.mellavio.game;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the device's WebView provider: Robolectric has no shadow for
 * ServiceWorkerController, whose real getInstance() throws without a provider, and Capacitor's
 * Bridge calls it while it loads the WebView.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * Built once at class load and returned on every call.
     */
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // No settings object exists, so callers always receive null.
            return null;
        }

        // The client is discarded, so it never receives callbacks.
        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
    };

    /**
     * Robolectric routes static getInstance() calls here whenever this shadow is configured for a
     * test.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
