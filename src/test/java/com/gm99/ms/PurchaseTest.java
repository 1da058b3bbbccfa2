/*
 * Runs ExchangeGoods for a registered account through PlayBilling and PlatformServer, telling from
 * MainActivity's last log line whether the purchase failed or went through and from
 * PlatformServer.orders whether an order was recorded. The paid case also reports a conversion
 * event through the SDK's API.
 */
package com.gm99.ms;

import static com.gm99.ms.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualevel.gamesdk.AtlasGameSDKApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import standin.AdReporter;
import standin.PlatformServer;
import standin.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Goods as the game passes them; zoneID s3 reappears at the end of the order's billNumb and
     * roleID r1 as its roleId.
     */
    private static final String GOODS = "{\"roleID\":\"r1\",\"roleName\":\"Mage\",\"roleLevel\":\"12\",\"zoneID\":\"s3\",\"productId\":\"gem_60\"}";

    /**
     * The last message under the tag, or an empty string when there is none, so startsWith inside
     * waitFor never fails on an empty log.
     */
    private static String lastLog(String tag) {
        return ShadowLog.getLogsForTag(tag).isEmpty() ? "" : ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
    }

    @Test
    public void anUnpaidPurchaseFailsAndNoOrderReachesTheServer() throws Exception {
        MainActivity activity = GameHost.launch().get();
        GameHost.register(activity, "ivan");
        // The order count before the purchase, so that only new orders are compared.
        int orders = PlatformServer.orders.size();
        activity.ExchangeGoods(GOODS);
        assertTrue(waitFor(() -> lastLog(MainActivity.TAG).startsWith("message: ")));
        assertTrue(lastLog(MainActivity.TAG).contains("gem_60 was not paid"));
        // settle waits a fixed time, so an order request still under way would reach the server
        // before the count is compared.
        GameHost.settle();
        assertEquals(orders, PlatformServer.orders.size());
    }

    @Test
    public void aPaidPurchaseRecordsTheOrderOnTheServer() throws Exception {
        MainActivity activity = GameHost.launch().get();
        GameHost.register(activity, "judy");
        // PlayBilling answers paid only while this is set; the finally clears it even when the
        // wait fails, so other tests see unpaid purchases.
        PlayBilling.answerPaidForTest(true);
        try {
            activity.ExchangeGoods(GOODS);
            assertTrue(waitFor(() -> lastLog(MainActivity.TAG).startsWith("productId: ")));
        } finally {
            PlayBilling.answerPaidForTest(false);
        }
        assertEquals("productId: gem_60", lastLog(MainActivity.TAG));
        Map<String, String> order = PlatformServer.orders.get(PlatformServer.orders.size() - 1);
        assertEquals("gem_60", order.get("productId"));
        // billNumb starts with moxiang and ends with the zone id.
        assertTrue(order.get("billNumb").matches("moxiang.*-s3"));
        assertEquals("r1", order.get("roleId"));

        new AtlasGameSDKApi(AtlasGameSDKApi.PLATFORM.GM99).sqSDKReportGoogleEvent(activity, "First_Purchase", "0.99");
        // The conversion line holds the app id, then the event name, then the value.
        assertEquals("conversion YOUR_ADWORDS_APP_ID First_Purchase 0.99", lastLog(AdReporter.TAG));
    }
}
