/*
 * Reports the device's default network to the web layer and can hold a Wi-Fi lock for low latency.
 * load registers a default-network callback, and each of its three events passes its network and
 * capabilities through describe into emitIfChanged. emitIfChanged compares a string key with the
 * last one sent and fires networkChanged only when they differ. getStatus builds the same Status
 * on demand from the active network and leaves the duplicate check untouched. The Wi-Fi lock is
 * created on first use and is not reference-counted. handleOnDestroy releases the lock and
 * unregisters the callback.
 */
package com.mellavio.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ağ ipuçları.
 *
 * - acquireLowLatency: WiFi kilidi (API 29+; WIFI_MODE_FULL_LOW_LATENCY,
 *   eski cihazlarda WIFI_MODE_FULL_HIGH_PERF). releaseLowLatency ile ya da
 *   plugin yok edilirken bırakılır.
 * - getStatus / networkChanged: aktif taşıyıcı, ölçülü (metered) ve
 *   doğrulanmış (validated) durumu ve networkId (network handle). Aynı
 *   durum ikinci kez yayımlanmaz.
 */
@CapacitorPlugin(name = "NetworkTuning")
public class NetworkTuningPlugin extends Plugin {

    static final String EVENT = "networkChanged";
    private static final String LOCK_TAG = "mellavio:play";
    private static final String TAG = "MellaVioNetwork";

    private ConnectivityManager connectivity;
    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager.NetworkCallback callback;
    // Son yayımlanan anlamsal imza; aynı durumu ikinci kez anlatma.
    private String lastEmitted;

    @Override
    public void load() {
        connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no service, callback stays null, so getStatus always answers the disconnected
        // status and handleOnDestroy has nothing to unregister.
        if (connectivity == null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The capabilities may come back null here, in which case describe still reports
                // connected but with transport "other" and metered and validated both false.
                emitIfChanged(describe(network, connectivity.getNetworkCapabilities(network)));
            }

            @Override
            public void onLost(Network network) {
                // Kayıpta durumu düz "bağlantı yok" olarak anlat.
                emitIfChanged(describe(null, null));
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                emitIfChanged(describe(network, caps));
            }
        };
        try {
            connectivity.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            // Callback kaydı olmadan da getStatus çalışır.
            Log.w(TAG, "default network callback unavailable: " + e.getMessage());
            // Clearing the field keeps handleOnDestroy from unregistering a callback that was
            // never registered.
            callback = null;
        }
    }

    @PluginMethod
    public void acquireLowLatency(PluginCall call) {
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm == null) { call.resolve(lockState(false)); return; }
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, LOCK_TAG);
                // With reference counting off, repeated acquireLowLatency calls do not stack, and
                // one releaseLock drops the lock however many acquires came before.
                wifiLock.setReferenceCounted(false);
            }
            // The lock object is reused across calls, so a second acquire after a release takes
            // the same lock again rather than creating a new one.
            if (!wifiLock.isHeld()) wifiLock.acquire();
            call.resolve(lockState(true));
        } catch (RuntimeException e) {
            // Kilit alınamazsa held=false döner.
            Log.w(TAG, "wifi lock not acquired: " + e.getMessage());
            call.resolve(lockState(false));
        }
    }

    @PluginMethod
    public void releaseLowLatency(PluginCall call) {
        releaseLock();
        // Resolves held=false in every case, including when no lock was ever created or when the
        // release threw and was only logged.
        call.resolve(lockState(false));
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        if (connectivity == null) {
            call.resolve(toJs(describe(null, null)));
            return;
        }
        // This reads the active network at call time rather than the last callback, and does not
        // touch lastEmitted, so a later event is still compared only against what was last
        // emitted.
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities caps = network != null ? connectivity.getNetworkCapabilities(network) : null;
        call.resolve(toJs(describe(network, caps)));
    }

    @Override
    protected void handleOnDestroy() {
        // Plugin giderken kilidi bırak ve network callback'ini kaldır.
        releaseLock();
        if (connectivity != null && callback != null) {
            try { connectivity.unregisterNetworkCallback(callback); }
            catch (RuntimeException e) { Log.w(TAG, "default network callback already gone: " + e.getMessage()); }
            callback = null;
        }
        super.handleOnDestroy();
    }

    private void releaseLock() {
        if (wifiLock != null && wifiLock.isHeld()) {
            try { wifiLock.release(); } catch (RuntimeException e) { Log.w(TAG, "wifi lock release failed: " + e.getMessage()); }
        }
    }

    private JSObject lockState(boolean held) {
        JSObject out = new JSObject();
        out.put("held", held);
        return out;
    }

    // --- saf yardımcılar ---------

    static final class Status {
        final boolean connected;
        final String transport;   // "wifi" | "cellular" | "ethernet" | "other" | "none"
        final boolean metered;    // NOT_METERED capability'sinin tersi
        final boolean validated;  // VALIDATED capability'si
        final String networkId;   // network handle; bağlantı kimliği

        Status(boolean connected, String transport, boolean metered, boolean validated, String networkId) {
            this.connected = connected;
            this.transport = transport;
            this.metered = metered;
            this.validated = validated;
            this.networkId = networkId;
        }

        // Anlamsal imza: id dışındaki alanlar (validated gibi) değişince de
        // haber uçması gerekir.
        String key() {
            // Example: handle 123 on validated, unmetered Wi-Fi gives "123|wifi|false|true|true";
            // a later capability change that only flips validated changes the last-but-one field,
            // so it is emitted again.
            return networkId + "|" + transport + "|" + metered + "|" + validated + "|" + connected;
        }
    }

    static Status describe(Network network, NetworkCapabilities caps) {
        // A null network yields the disconnected status whatever caps holds, so repeated onLost
        // events give identical keys and only the first reaches listeners.
        if (network == null) return new Status(false, "none", false, false, "");
        String transport = "other";
        boolean metered = false;
        boolean validated = false;
        if (caps != null) {
            // Öncelik sırası: wifi, cellular, ethernet; geri kalanı "other".
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = "wifi";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transport = "cellular";
            else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transport = "ethernet";
            // Metered is true whenever NOT_METERED is missing, but when caps is null it stays
            // false rather than being assumed.
            metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        return new Status(true, transport, metered, validated,
                String.valueOf(network.getNetworkHandle()));
    }

    static JSObject toJs(Status s) {
        JSObject out = new JSObject();
        out.put("connected", s.connected);
        out.put("transport", s.transport);
        out.put("metered", s.metered);
        out.put("validated", s.validated);
        out.put("networkId", s.networkId);
        return out;
    }

    /**
     * Synchronized so that the comparison, the update of lastEmitted and the notify run as one
     * step if two callbacks overlap; otherwise both could pass the check and the same state be
     * sent twice.
     */
    private synchronized void emitIfChanged(Status s) {
        String key = s.key();
        if (key.equals(lastEmitted)) return;
        lastEmitted = key;
        notifyListeners(EVENT, toJs(s));
    }
}
