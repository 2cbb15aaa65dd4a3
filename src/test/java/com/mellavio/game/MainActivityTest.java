package com.mellavio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.WindowInsetsController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithAllPluginsAndAnswersThePage() throws Exception {
        App app = App.launch();
        for (String id : new String[] {"AssetStorage", "PlayStore", "DisplayCutout", "NetworkTuning", "AppSettings", "BackgroundTransfer"}) {
            assertNotNull(id, app.activity.getBridge().getPlugin(id));
        }
        assertEquals(100, app.webView.getSettings().getTextZoom());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            app.activity.getWindow().getInsetsController().getSystemBarsBehavior());

        JSONObject reply = app.call("PlayStore", "open", "{\"url\":\"https://example.com\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("INVALID_URL", reply.getJSONObject("error").getString("code"));
    }
}
