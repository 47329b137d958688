/*
 * Parses one JSON text into plain Java values and writes such values back as compact JSON text.
 * Parsing is recursive descent over a single shared cursor `i` into `s`. `value()` skips
 * whitespace and picks a branch on the first character, recursing for objects and arrays and
 * handing strings to `string()` and numbers to `number()`. Each reader advances the cursor past
 * what it consumed. Writing is a separate static recursion that appends everything into one
 * `StringBuilder`.
 */
package com.zalvotia.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hub's small JSON reader and writer. parse() gives Map (insertion order kept), List, String,
 * Long (integers), Double (a fraction or exponent), Boolean or null; write() takes the same, plus
 * Integer, nested to any depth.
 */
final class MiniJson {

    private final String s;
    /**
     * The cursor: the index of the next unread character, moved forward by every reader. `error()`
     * reports it as the position.
     */
    private int i;

    private MiniJson(String s) { this.s = s; }

    /** One JSON text to its value. Malformed input, or text after the value, throws. */
    static Object parse(String text) {
        MiniJson p = new MiniJson(text);
        Object v = p.value();
        p.space();
        // The trailing check makes "{} {}" or "1 2" throw instead of returning the first value.
        if (p.i < text.length()) throw p.error("text after the value");
        return v;
    }

    /**
     * Returns the exception rather than throwing it, so callers write `throw error(...)`. The
     * reported offset is usually one past the offending character, because `next()` has already
     * consumed it.
     */
    private RuntimeException error(String what) { return new IllegalArgumentException("json: " + what + " at " + i); }

    private void space() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

    private char next() {
        if (i >= s.length()) throw error("unexpected end");
        return s.charAt(i++);
    }

    private void expect(char c) { space(); if (next() != c) throw error("'" + c + "' expected"); }

    private Object value() {
        space();
        char c = next();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            space();
            // The empty-object shortcut is needed because the loop below demands a quoted key
            // first and would reject "{}".
            if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
            // Each pass reads "key":value and then a ',' or '}'. A duplicate key overwrites the
            // earlier value but keeps its first position in the `LinkedHashMap`. A trailing comma,
            // as in {"a":1,}, fails at `expect('"')`.
            do {
                expect('"');
                String k = string();
                expect(':');
                m.put(k, value());
                space();
                c = next();
            } while (c == ',');
            if (c != '}') throw error("'}' expected");
            return m;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            space();
            if (i < s.length() && s.charAt(i) == ']') { i++; return list; }
            do {
                list.add(value());
                space();
                c = next();
            } while (c == ',');
            if (c != ']') throw error("']' expected");
            return list;
        }
        if (c == '"') return string();
        // Steps back so the literal or number starts at `i`. For "tru" no literal matches, and
        // `number()` rejects the empty run.
        i--;
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        return number();
    }

    /** The rest of a string whose opening quote is read. */
    private String string() {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            c = next();
            if (c == 'u') {
                if (i + 4 > s.length()) throw error("short \\u escape");
                try { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); }
                catch (NumberFormatException e) { throw error("bad \\u escape"); }
                i += 4;
                continue;
            }
            // The escape letter's index picks the character at the same index in the second table:
            // 'n' is index 5, giving '\n'.
            int k = "\"\\/bfnrt".indexOf(c);
            if (k < 0) throw error("bad escape");
            sb.append("\"\\/\b\f\n\r\t".charAt(k));
        }
    }

    private Number number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (!n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error("bad value");
        // Text with no fraction or exponent becomes a `Long`. One that overflows, such as
        // 99999999999999999999, falls through to `Double` 1.0E20.
        if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
            try { return Long.valueOf(n); } catch (NumberFormatException tooBig) { /* read as a Double */ }
        }
        return Double.valueOf(n);
    }

    /** The JSON text of a Map, List, String, Number, Boolean or null. */
    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object v, StringBuilder sb) {
        // `StringBuilder` appends null as "null", and numbers through their `toString`, so
        // `Double` 300 is written "300.0" and 1e20 "1.0E20".
        if (v == null || v instanceof Number || v instanceof Boolean) { sb.append(v); return; }
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            // Entries follow the map's iteration order, and the cast assumes `String` keys.
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object x : (List<Object>) v) {
                if (!first) sb.append(',');
                first = false;
                write(x, sb);
            }
            sb.append(']');
        } else quote(String.valueOf(v), sb);
    }

    private static void quote(String text, StringBuilder sb) {
        sb.append('"');
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
