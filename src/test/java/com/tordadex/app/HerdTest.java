/*
 * Adds one cattle, opens it from the herd tab, edits its nickname through the form and confirms
 * the change on the server, then deletes it and expects an empty cattle list.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import org.junit.Test;

/** Job 4: the herd tab lists the cattle; the detail page edits (PUT form) and deletes one. */
public class HerdTest extends AppTest {

    @Test public void listDetailEditDelete() throws Exception {
        signIn("13900000004");
        String id = cow("安格斯", 41).getString("id");
        MainActivity main = start(MainActivity.class);
        // Tab index 1 is the herd list, where the breed name is a row that can be tapped.
        main.selectTab(1);
        tap(root(main), "安格斯");
        CattleDetailActivity detail = next(main, CattleDetailActivity.class);

        tap(root(detail), "更多");
        // Item 0 of the "更多" menu opens the edit form, and item 1 below deletes the cattle after a
        // positive confirmation.
        choose(0);
        FormActivity form = next(detail, FormActivity.class);
        type(root(form), "选填", "大黑");
        tap(root(form), "提交");
        waitFor(form::isFinishing);
        assertEquals("大黑", Api.get(form, "/cattle/" + id, null).object().getString("nickname"));

        tap(root(detail), "更多");
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        // The server list must be empty, since this user had only the one cattle.
        assertEquals(0, Render.array(Api.get(detail, "/cattle/list", null)).length());
    }
}
