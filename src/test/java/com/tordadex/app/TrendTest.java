/*
 * Estimates one cattle by photo, then estimates it again with a second photo and a chest size 10
 * cm larger than the first estimate. The detail page must show the two records and the gain, and
 * the full record list must show both weights.
 */
package com.tordadex.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Job 6: a cattle's weight history and gain trend on its detail page and in the record list. */
public class TrendTest extends AppTest {

    @Test public void historyAndGain() throws Exception {
        signIn("13900000006");
        JSONObject c = cow("黄牛", 61);
        Map<String, String> form = new HashMap<>();
        form.put("cattleId", c.getString("id"));
        // Raising the known chest size by 10 cm over the first estimate makes the second weight
        // differ from the first.
        form.put("knownChestCm", String.valueOf(c.getDouble("chestCircumference") + 10));
        byte[] jpeg = Files.readAllBytes(new File(photo(62).getPath()).toPath());
        Thread.sleep(1100); // records are timed to the second
        double w1 = c.getDouble("weight");
        double w2 = Api.upload(context(), "/weight/estimate", new Api.Upload("image", jpeg, "c.jpg", form))
                .object().getDouble("weight");

        Activity from = start(Activity.class);
        // CattleDetailActivity is opened through its open helper with the cattle JSON, and next
        // then runs the activity it started.
        CattleDetailActivity.open(from, c.toString());
        CattleDetailActivity detail = next(from, CattleDetailActivity.class);
        waitFor(() -> shows(root(detail), "最近 2 次"));
        // The gain is w2 - w1 to one decimal, shown with a plus sign; for example, 400.0 kg then
        // 412.3 kg gives "+12.3kg".
        assertTrue(shows(root(detail), "+" + String.format("%.1f", w2 - w1) + "kg"));
        tap(root(detail), "全部");
        ListActivity list = next(detail, ListActivity.class);
        // Both weights are matched in Java's default double text, so the list must print them in
        // that same form.
        waitFor(() -> shows(root(list), "估算体重 kg " + w2));
        assertTrue(shows(root(list), "估算体重 kg " + w1));
    }
}
