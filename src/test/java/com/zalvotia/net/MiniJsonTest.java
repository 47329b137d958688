package com.zalvotia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MiniJsonTest {

    @Test public void parsesAndWritesBackTheSameValues() {
        String text = " { \"s\" : \"q\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\\u20AC\", \"n\":[0,-12,1734370000000,2.5,-1e3,3E+2,"
                + "99999999999999999999], \"o\":{\"z\":{},\"a\":[]}, \"b\":[true,false,null] } ";
        Map<?, ?> m = (Map<?, ?>) MiniJson.parse(text);
        assertEquals(Arrays.asList("s", "n", "o", "b"), Arrays.asList(m.keySet().toArray()));
        assertEquals("q\"\\/\b\f\n\r\t\u00e9\u20ac", m.get("s"));
        assertEquals(Arrays.<Object>asList(0L, -12L, 1734370000000L, 2.5, -1000.0, 300.0, 1e20), m.get("n"));
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE, null), m.get("b"));
        String written = MiniJson.write(m);
        assertEquals("{\"s\":\"q\\\"\\\\/\\u0008\\u000c\\u000a\\u000d\\u0009\u00e9\u20ac\",\"n\":[0,-12,1734370000000,2.5,-1000.0,300.0,1.0E20],"
                + "\"o\":{\"z\":{},\"a\":[]},\"b\":[true,false,null]}", written);
        assertEquals(m, MiniJson.parse(written));
        assertEquals("[1,\"x\"]", MiniJson.write(Arrays.<Object>asList(1, "x")));
    }

    @Test public void malformedOrTrailingInputThrows() {
        List<String> bad = Arrays.asList("", "{", "{\"a\" 1}", "{\"a\":1,}", "[1 2]", "[1,]", "{a:1}", "\"open",
                "\"\\x\"", "\"\\u12\"", "tru", "nul", "01", "1.", ".5", "-", "+1", "1e", "{} {}", "[]]", "1 2");
        for (String text : bad) {
            try { MiniJson.parse(text); fail("parsed: " + text); } catch (RuntimeException expected) {}
        }
    }
}
