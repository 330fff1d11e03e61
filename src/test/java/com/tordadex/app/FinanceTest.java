/*
 * Creates two herd cattle by photo, gives one a price of 12000.5 and the other a price of 0, and
 * checks that FinanceActivity values the priced one, shown to two decimals with its cattle number.
 */
package com.tordadex.app;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** Job 11: the valuation card shows the first listed cattle that has a usable current price. */
public class FinanceTest extends AppTest {

    @Test public void valuationComesFromTheHerd() throws Exception {
        signIn("13900000011");
        JSONObject priced = cow("西门塔尔", 111);
        JSONObject unpriced = cow("西门塔尔", 112);
        Api.put(context(), "/cattle/" + priced.getLong("id"), new JSONObject().put("currentPrice", 12000.5));
        // A price of 0 makes this cattle unusable for valuation, so the card has to skip it.
        Api.put(context(), "/cattle/" + unpriced.getLong("id"), new JSONObject().put("currentPrice", 0));

        FinanceActivity a = start(FinanceActivity.class);
        waitFor(() -> shows(root(a), "基于最近一头牛的档案估值"));
        assertTrue(shows(root(a), "¥ 12000.50"));
        assertTrue(shows(root(a), priced.getString("cattleNo")));
    }
}
