// Part of the stand-in server (stubs/stubserver): stands in for the app's account, chat and HTTP servers,
// which can't be had. Plain Java, no Android. This file: a tiny JSON reader/writer
// (objects are LinkedHashMap, arrays ArrayList, numbers Long/Double).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    /** Parses JSON text; a malformed text gives null. */
    public static Object parse(String text) {
        try {
            Json j = new Json(text);
            // Any text after the first value is ignored, where standard JSON rejects trailing
            // content.
            Object v = j.value();
            return v;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Parses a JSON object; anything else gives an empty map. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(String text) {
        Object o = text == null ? null : parse(text);
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++; ws();
            if (s.charAt(i) == '}') { i++; return m; }
            while (true) {
                // The character after a key is skipped without checking that it is a colon, and
                // likewise the character after each member or element is taken as a separator
                // without checking for a comma, where standard JSON requires those exact
                // characters.
                ws(); String k = (String) value(); ws(); i++; // ':'
                m.put(k, value()); ws();
                if (s.charAt(i++) == '}') return m;
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++; ws();
            if (s.charAt(i) == ']') { i++; return l; }
            while (true) {
                l.add(value()); ws();
                if (s.charAt(i++) == ']') return l;
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                char d = s.charAt(i++);
                if (d == '"') return b.toString();
                if (d == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else b.append(d);
            }
        }
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        if (n.isEmpty()) throw new IllegalArgumentException("bad json at " + st);
        if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.valueOf(n);
        return Long.valueOf(n);
    }

    /** Writes a value (Map, Collection, array of Object, String, Number, Boolean, null) as JSON text. */
    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v == null) { b.append("null"); return; }
        if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (v instanceof Iterable) {
            b.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) v) {
                if (!first) b.append(',');
                first = false;
                write(o, b);
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            // Numbers are written with toString, so a Double NaN or infinity comes out as text
            // that standard JSON does not allow.
            b.append(v);
        } else {
            String t = v.toString();
            b.append('"');
            for (int k = 0; k < t.length(); k++) {
                char c = t.charAt(k);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** Builds an object from key, value pairs. */
    public static Map<String, Object> of(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    public static int i(Map<String, Object> m, String k, int def) {
        Object o = m.get(k);
        if (o instanceof Number) return ((Number) o).intValue();
        if (o instanceof String) try { return Integer.parseInt(((String) o).trim()); } catch (NumberFormatException e) { return def; }
        if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
        return def;
    }

    public static String str(Map<String, Object> m, String k, String def) {
        Object o = m.get(k);
        return o == null ? def : o.toString();
    }

    public static double d(Map<String, Object> m, String k, double def) {
        Object o = m.get(k);
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof String) try { return Double.parseDouble((String) o); } catch (NumberFormatException e) { return def; }
        return def;
    }

    /** A list of ints from an array value (numbers or numeric strings); a missing value gives an empty list. */
    public static List<Integer> ints(Map<String, Object> m, String k) {
        List<Integer> r = new ArrayList<>();
        Object o = m.get(k);
        if (o instanceof String) o = parse((String) o);
        if (o instanceof List) for (Object e : (List<?>) o) {
            if (e instanceof Number) r.add(((Number) e).intValue());
            else if (e != null) try { r.add(Integer.parseInt(e.toString().trim())); } catch (NumberFormatException x) { }
        }
        return r;
    }
}
