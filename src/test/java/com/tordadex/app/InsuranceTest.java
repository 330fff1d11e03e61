/*
 * Adds two cattle and registers an insurance number on only one of them. InsuranceActivity must
 * then show exactly one policy row, and its "查看全部" link opens a ListActivity that lists the same
 * number.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 10: only cattle with a registered insurance number show as policies; the link opens the full list. */
public class InsuranceTest extends AppTest {

    @Test public void registeredCattleShowAsPolicies() throws Exception {
        signIn("13900000010");
        JSONObject insured = cow("安格斯", 101);
        cow("安格斯", 102);
        Api.put(context(), "/cattle/" + insured.getLong("id"), new JSONObject().put("insuranceNo", "A1"));

        InsuranceActivity a = start(InsuranceActivity.class);
        waitFor(() -> shows(root(a), "保单号：A1"));
        // Rows are counted by exact product title, so the result is 1 only if the uninsured cattle
        // produced no row.
        long rows = all(root(a), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("肉牛养殖保险")).count();
        assertEquals(1, rows);

        tap(root(a), "查看全部");
        ListActivity list = next(a, ListActivity.class);
        waitFor(() -> shows(root(list), "A1"));
        assertTrue(shows(root(list), "保单明细（牛只登记）"));
    }
}
