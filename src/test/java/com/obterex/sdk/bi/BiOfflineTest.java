/*
 * Checks that BI events traced while offline are kept as database rows instead of being sent. Once
 * a user logs in and the network returns, the rows are replayed exactly once, in packages of at
 * most 20, and each carries the user id and the install timestamp. The context, offline mode and
 * network flag are set before the BI module is initialized, so the first events see no network. A
 * row holding unparsable JSON is added by hand to show that the replay leaves it in the database.
 */
package com.obterex.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltanix.hotpot.Device;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BiOfflineTest {

    @Test
    public void offlineEventsAreKeptAsRowsAndReplayedInPackagesOf20() throws Exception {
        PlatformServer server = Device.prepare();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ContextUtils.initialize(activity, "2031", "key");
        ContextUtils.setIsOffLineMode(true);
        SystemUtil.isNetWorkAvailable = false;
        // The BI module is configured from the bi section of the server's production game config.
        ObterexBi.getInstance().initialize(server.gameConfig("production").getJSONObject("bi"));

        for (int i = 0; i < 45; i++) {
            new BiCustomEvent("level_up", EventTag.Custom, new JSONObject().put("level", i)).trace();
        }
        BiBean broken = new BiBean();
        broken.setBiJson("not json");
        broken.setTag(EventTag.Custom.getTagSuffix());
        broken.setTimeStamp(System.currentTimeMillis());
        ObterexDBInstance.getInstance().addBiBean(broken);
        // The 45 traced events plus the broken row give 46 rows under the custom tag, and nothing
        // has reached the server yet.
        assertEquals(46, ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom).size());
        assertTrue(server.lines("bi").isEmpty());

        // The account created later is named in every replayed row. Its login and the network
        // coming back both replay the rows, and each row is sent once.
        LocalStorageUtils.save("created_ts", "{\"fpid\":\"100001\",\"created_ts\":\"1600000000000\"}");
        SystemUtil.isNetWorkAvailable = true;
        ObterexBi.getInstance().onUserLogin("100001");
        ObterexBi.getInstance().netWorkConnection(true);

        // The replay is done when 45 lines have arrived and only one row is left, since the broken
        // row is never sent.
        assertTrue(Device.await(() -> server.lines("bi").size() >= 45
                && ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom).size() == 1));
        // Login and the network both trigger a replay, so the extra second gives a duplicate send
        // time to show before the count is checked again.
        Thread.sleep(1000);
        assertEquals(45, server.lines("bi").size());
        List<Integer> batches = new ArrayList<>(server.batches("bi"));
        Collections.sort(batches);
        // 45 rows in packages of 20 give 20, 20 and 5; sorting makes the check independent of the
        // order the packages arrive in.
        assertEquals(Arrays.asList(5, 20, 20), batches);
        for (String line : server.lines("bi")) {
            JSONObject event = new JSONObject(line);
            assertEquals("100001", event.getString("user_id"));
            assertTrue(event.getJSONObject("properties").has("install_ts"));
        }
        List<BiBean> left = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
        // The one row left is the unparsable one, which the replay does not delete.
        assertEquals("not json", left.get(0).getBi_json());
    }
}
