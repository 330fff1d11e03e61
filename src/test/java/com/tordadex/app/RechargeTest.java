/*
 * Checks that RechargeActivity shows the products and a balance of 20. Buying the 50-point pack
 * opens a cashier URL and the order stays unpaid when synced; asking for the ranch plan files a
 * second order as a request.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the balance and products show; an order is created and stays unpaid on sync; a request is filed. */
public class RechargeTest extends AppTest {

    @Test public void orderStaysUnpaidAndRequestIsFiled() throws Exception {
        signIn("13900000009");
        RechargeActivity a = start(RechargeActivity.class);
        waitFor(() -> shows(root(a), "50 点数包"));
        assertTrue(shows(root(a), "20"));

        tap(root(a), "50 点数包");
        // The first positive press confirms the purchase, and the second one below answers the
        // sync prompt that follows the cashier.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent cashier = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cashier.getAction());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "查单结果".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The sync result has to report the order as unpaid, because this test never pays.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("unpaid"));

        tap(root(a), "牧场版");
        waitFor(() -> "申请已提交，客服确认后开通".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray orders = Render.array(Api.get(a, "/membership/orders", null));
        // The two orders are the pack purchase and the ranch request, and the cashier URL must end
        // with the order number of the second entry.
        assertEquals(2, orders.length());
        assertTrue(cashier.getDataString().endsWith(orders.getJSONObject(1).getString("orderNo")));
    }
}
