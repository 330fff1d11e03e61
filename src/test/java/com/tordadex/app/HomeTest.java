/*
 * Checks that the home tab's sign-in link opens LoginActivity for a user who is not signed in, and
 * that a signed-in user's herd is grouped and counted by breed.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Job 3: the home tab groups the herd by breed; a guest is asked to sign in instead. */
public class HomeTest extends AppTest {

    @Test public void guestIsAskedToSignIn() {
        MainActivity main = start(MainActivity.class);
        tap(root(main), "去登录");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void herdGroupedByBreed() throws Exception {
        signIn("13900000003");
        cow("安格斯", 31);
        cow("安格斯", 32);
        cow("西门塔尔", 33);
        MainActivity main = start(MainActivity.class);
        // Two Angus and one Simmental give one group labelled "2 头" and one labelled "1 头".
        waitFor(() -> shows(root(main), "2 头"));
        assertTrue(shows(root(main), "1 头"));
        tap(root(main), "安格斯");
        // Tapping the Angus group must show rows that contain "NJ", the text this check expects in
        // the cattle entries.
        waitFor(() -> shows(root(main), "NJ"));
    }
}
