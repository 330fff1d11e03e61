/*
 * Render.array accepts a bare array or an object with "list", which wins over "data", and returns
 * null when neither is present. Render.object returns the first element of an array, or null when
 * the array is empty.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The reply shapes every list and detail screen unpacks. */
public class RenderTest {

    @Test public void unpacksListsAndDetails() throws Exception {
        assertEquals(2, Render.array(new Api.Reply(new JSONArray("[1,2]"))).length());
        assertEquals("l", Render.array(new Api.Reply(new JSONObject("{\"list\":[\"l\"],\"data\":[\"d\"]}"))).getString(0));
        assertNull(Render.array(new Api.Reply(new JSONObject("{\"total\":0}"))));
        assertEquals(7, Render.object(new Api.Reply(new JSONArray("[{\"id\":7}]"))).getInt("id"));
        assertNull(Render.object(new Api.Reply(new JSONArray("[]"))));
    }
}
