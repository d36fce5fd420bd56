/*
 * Checks three JsonUtil helpers: decoding unicode and backslash escapes, pretty-printing that
 * breaks lines and indents with tabs only outside string literals, and sorting top-level keys.
 */
package com.garnelin.request.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void decodeUnicodeTurnsEscapesIntoCharacters() {
        assertEquals("中A\tb\n", JsonUtil.decodeUnicode("\\u4e2d\\u0041\\tb\\n"));
    }

    @Test
    public void formatJsonBreaksLinesOutsideStringsOnly() {
        assertEquals("{\n\t\"m\":\"a,{b}\\\"[c]\",\n\t\"n\":[\n\t\t1,\n\t\t2\n\t]\n}",
                JsonUtil.formatJson("{\"m\":\"a,{b}\\\"[c]\",\"n\":[1,2]}"));
    }

    @Test
    public void sortJSONObjectSortsTopLevelKeys() throws Exception {
        JSONObject sorted = JsonUtil.sortJSONObject(new JSONObject("{\"b\":1,\"a\":{\"z\":1,\"y\":2},\"C\":3}"));

        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = sorted.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        // The expected order C, a, b matches case-sensitive string order, where uppercase comes
        // first; the nested object survives with its values, but its order is not checked.
        assertEquals(List.of("C", "a", "b"), keys);
        assertEquals(2, sorted.getJSONObject("a").getInt("y"));
    }
}
