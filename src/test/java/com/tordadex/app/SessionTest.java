/*
 * Checks that an expired token is renewed on the next call with a new token value, that a call
 * after logout fails as unauthorized and ends the local session, and that saveToken refuses a
 * token tied to a generation older than the current sign-in.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

/** The rules every signed-in job rests on: a lapsed token renews once; a refused renewal ends the session; a renewal never overwrites a newer sign-in. */
public class SessionTest extends AppTest {

    @Test public void lapsedTokenRenewsElseSessionEnds() throws Exception {
        signIn("13900000016");
        String old = Session.token(context());
        // After the server expires every token, the userinfo call must still succeed, which it can
        // do only through a renewal that changes the stored token.
        server.expireTokens();
        assertEquals("13900000016", Api.get(context(), "/auth/userinfo", null).object().getString("phone"));
        assertNotEquals(old, Session.token(context()));

        Api.post(context(), "/auth/logout", new JSONObject());
        try {
            Api.get(context(), "/auth/userinfo", null);
            fail("a revoked session still answered");
        } catch (Api.ApiException e) {
            // Logout revokes the refresh token too, so renewal fails, the call ends with
            // CODE_UNAUTHORIZED, and the session is cleared.
            assertEquals(Api.CODE_UNAUTHORIZED, e.code);
        }
        assertFalse(Session.isLoggedIn(context()));
    }

    @Test public void renewalOfAnOlderSignInIsDropped() throws Exception {
        // The generation is read before signIn raises it, so the later saveToken acts like a
        // renewal that began before this sign-in.
        int before = Session.tokenGeneration();
        signIn("13900000017");
        assertFalse(Session.saveToken(context(), before, "stale", null));
        assertNotEquals("stale", Session.token(context()));
    }
}
