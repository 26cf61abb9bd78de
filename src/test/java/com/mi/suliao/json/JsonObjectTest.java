/*
 * Checks the JSON classes in both directions. A built object or array must print to an exact
 * string, and parsing that string and printing it again must give the same text.
 */
package com.mi.suliao.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonObjectTest {

    @Test
    public void objectRoundTrip() {
        JsonObject obj = new JsonObject();
        obj.put("remote_network", "2G");
        obj.put("bad_network", true);
        obj.put("note", "say \"hi\", {ok}\n");
        String text = obj.toJsonString();
        // Keys print in the order they were put. Quotes and the newline inside a value are
        // escaped, while braces and commas inside it stay as they are, so the parser must not read
        // them as structure.
        assertEquals("{\"remote_network\":\"2G\",\"bad_network\":true,\"note\":\"say \\\"hi\\\", {ok}\\n\"}", text);

        JsonObject back = JsonObject.parseObject(text);
        assertEquals("2G", back.getString("remote_network"));
        assertTrue(back.getBool("bad_network"));
        assertEquals("say \"hi\", {ok}\n", back.getString("note"));
        assertEquals(text, back.toJsonString());

        // Spaces around colons and commas are accepted, and getString on a missing key gives null.
        JsonObject remote = JsonObject.parseObject("{ \"maskIndex\" : 3, \"bad_network\": false }");
        assertTrue(remote.containsKey("maskIndex"));
        assertEquals(3, remote.getNum("maskIndex"));
        assertFalse(remote.getBool("bad_network"));
        assertNull(remote.getString("absent"));
    }

    @Test
    public void arrayRoundTrip() {
        JsonObject inner = new JsonObject();
        inner.put("a", "1,2");
        JsonArray array = new JsonArray();
        array.add(inner);
        array.add(new JsonNull());
        array.add(new JsonArray());
        String text = array.toJsonString();
        assertEquals("[{\"a\":\"1,2\"},null,[]]", text);

        // parseArray gets only the text between the outer brackets. It must still split on the
        // top-level commas, not the one inside "1,2", and keep the nested empty array.
        JsonArray back = JsonArray.parseArray(text.substring(1, text.length() - 1));
        assertEquals(text, back.toJsonString());
    }
}
