/*
 * Each test starts with the production settings and the backup config endpoint pointed at the
 * local server. It then calls ConfigUtils.loadConfig and inspects what the listener recorded. The
 * listener appends successes as JSONObject and failures as ObterexError to one list. The list's
 * size and order therefore show how many callbacks came and of which kind.
 */
package com.obterex.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/**
 * The config loads that one asset cannot show: the cache, an unreachable or refusing config
 * server, and an embedded config of the other environment.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    private PlatformServer server;
    private Activity activity;
    private final List<Object> results = new ArrayList<>();
    private final ConfigUtils.OnLoadConfigListener listener = new ConfigUtils.OnLoadConfigListener() {
        @Override
        public void onSuccess(JSONObject configSet) {
            results.add(configSet);
        }

        @Override
        public void onError(ObterexError error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Device.prepare();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // This is the game key the local server accepts; refusedRequestFails swaps in a different
        // one.
        ContextUtils.initialize(activity, "2031", "7f3c9a51e2b84d06a1c5f8e39b2d4c70");
        RuntimeConstantsUtils.update(ObterexSettings.productionFactory());
        // The backup endpoint points at the local server, so loads reach it.
        RuntimeConstantsUtils.setConfigEndpointBackup("http://localhost:38080/client_config/");
    }

    @Test
    public void loadedConfigIsCachedAndServesTheNextLoadAtOnce() throws Exception {
        ConfigUtils.loadConfig(listener);
        assertTrue(Device.await(() -> results.size() == 1));
        // The first load answers with the server's production game config.
        assertEquals(server.gameConfig("production").toString(), results.get(0).toString());

        ConfigUtils.loadConfig(listener);
        // The second load is answered from the cache at once, before any wait, so the count is
        // already 2.
        assertEquals(2, results.size());
        assertEquals(results.get(0).toString(), results.get(1).toString());
        // The cache is refreshed from the server after it has answered.
        assertTrue(Device.await(() -> results.size() == 3));
    }

    @Test
    public void unreachableServerFallsBackToTheCacheElseFails() throws Exception {
        // Nothing is expected to answer on port 1. With no cache yet, the listener gets
        // FailedToConnectToConfigServer.
        RuntimeConstantsUtils.setConfigEndpointBackup("http://localhost:1/client_config/");
        ConfigUtils.loadConfig(listener);
        assertTrue(Device.await(() -> results.size() == 1));
        assertEquals(ObterexError.FailedToConnectToConfigServer, results.get(0));

        // A config cached for another game version is still better than none.
        LocalStorageUtils.save("config_meta_id", "earlier version");
        LocalStorageUtils.save("config_set", "{\"modules\":[\"bi\"]}");
        ConfigUtils.loadConfig(listener);
        assertTrue(Device.await(() -> results.size() == 2));
        // The stale cached config is returned as stored.
        assertEquals("{\"modules\":[\"bi\"]}", results.get(1).toString());
    }

    @Test
    public void refusedRequestFails() throws Exception {
        // A wrong game key makes the server refuse the request, and this is reported as the same
        // connection error.
        ContextUtils.initialize(activity, "2031", "not the game key");
        ConfigUtils.loadConfig(listener);
        assertTrue(Device.await(() -> results.size() == 1));
        assertEquals(ObterexError.FailedToConnectToConfigServer, results.get(0));
    }

    @Test
    public void embeddedConfigOfTheOtherEnvironmentIsRefused() throws Exception {
        RuntimeConstantsUtils.update(ObterexSettings.sandboxFactory());
        // The production config is encrypted with the game key, as an embedded config would be,
        // and loaded while the sandbox settings are active.
        String cipher = PlatformServer.encrypt(server.gameConfig("production").toString(), ContextUtils.getGameKey());
        ConfigUtils.loadConfig(cipher, listener);
        // No wait is needed, because the result is already recorded when loadConfig returns.
        assertEquals(ObterexError.ProConfigWrongEnviroment, results.get(0));
    }
}
