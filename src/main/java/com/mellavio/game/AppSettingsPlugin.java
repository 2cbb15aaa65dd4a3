/*
 * Tries to open the system notification settings page for this app and, only if no activity
 * handles it, the general app details page; it then resolves the call with opened set to whether
 * either one started.
 */
package com.mellavio.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Opens this app's notification settings, with a system fallback. */
@CapacitorPlugin(name = "AppSettings")
public class AppSettingsPlugin extends Plugin {

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        String packageName = getContext().getPackageName();

        Intent notificationSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        Intent appDetails = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        );

        JSObject result = new JSObject();
        // The || short-circuits, so appDetails is tried only when the first intent has no handler;
        // false means both failed.
        result.put("opened", start(notificationSettings) || start(appDetails));
        call.resolve(result);
    }

    private boolean start(Intent intent) {
        try {
            // NEW_TASK lets the activity start from a context that may not be an Activity.
            getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException exception) {
            return false;
        }
    }
}
