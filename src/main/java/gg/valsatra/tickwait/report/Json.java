/*
 * Builds JSON text by appending to one buffer as chained calls arrive, and separately pulls one
 * top-level string field out of a JSON reply. The writer keeps a single comma flag: every value or
 * closing bracket sets it, while opening a container or writing a name clears it, so an element
 * gets a leading comma only when it follows a sibling. Callers must pair begin and end calls and
 * put a name before each object member themselves; nothing checks nesting. The reader walks the
 * text with a cursor and turns any malformed input into a null result.
 */
package gg.valsatra.tickwait.report;

/**
 * A small chained JSON writer: commas and escaping are handled here, null strings and NaN are
 * written as {@code null}. Also reads one top-level string field out of a JSON answer.
 */
public final class Json {

    private final StringBuilder sb = new StringBuilder();
    /** Whether the next element of the open object or array needs a comma before it. */
    private boolean comma;

    public Json beginObject() {
        return open('{');
    }

    public Json endObject() {
        return close('}');
    }

    public Json beginArray() {
        return open('[');
    }

    public Json endArray() {
        return close(']');
    }

    public Json name(String name) {
        // A name after a finished member needs the separating comma; the flag then drops so its
        // value attaches to the colon.
        if (comma) sb.append(',');
        quote(name);
        sb.append(':');
        comma = false;
        return this;
    }

    public Json value(String v) {
        // A null string goes through raw so it still gets a leading comma when needed and sets the
        // flag like any other value.
        if (v == null) return raw("null");
        if (comma) sb.append(',');
        quote(v);
        comma = true;
        return this;
    }

    public Json value(long v) {
        return raw(Long.toString(v));
    }

    public Json value(double v) {
        // JSON has no token for NaN or infinities, so they are written as null; e.g. value(0.0 /
        // 0) gives null.
        return raw(Double.isNaN(v) || Double.isInfinite(v) ? "null" : Double.toString(v));
    }

    public Json value(boolean v) {
        return raw(Boolean.toString(v));
    }

    private Json open(char c) {
        if (comma) sb.append(',');
        sb.append(c);
        comma = false;
        return this;
    }

    private Json close(char c) {
        sb.append(c);
        // A closed container counts as a finished element, so a following sibling gets a comma.
        comma = true;
        return this;
    }

    private Json raw(String literal) {
        if (comma) sb.append(',');
        sb.append(literal);
        comma = true;
        return this;
    }

    private void quote(String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    /** The string value of a top-level field of a JSON object, or null when absent, not a string or unreadable. */
    public static String stringField(String body, String name) {
        if (body == null) return null;
        Cursor c = new Cursor(body);
        try {
            c.expect('{');
            // An empty object has no fields to match.
            if (c.peek() == '}') return null;
            do {
                String key = c.string();
                c.expect(':');
                // Only string values are decoded and compared; numbers, literals, objects and
                // arrays are stepped over, so a non-string field is never returned and nested
                // objects are never searched. Example: {"n":1,"id":"x"} skips 1, reads the comma,
                // then returns "x" for "id".
                if (c.peek() == '"') {
                    String v = c.string();
                    if (key.equals(name)) return v;
                } else {
                    c.skipValue();
                }
            } while (c.next() == ',');
        } catch (IllegalArgumentException | IndexOutOfBoundsException malformed) {
            // not the JSON object we asked for
        }
        // Reached when the name is absent, when the object ends, or after the cursor threw on
        // malformed or truncated text.
        return null;
    }

    /** Walks a JSON text; throws IllegalArgumentException or IndexOutOfBoundsException where it is malformed. */
    private static final class Cursor {
        private final String s;
        private int pos;

        Cursor(String s) {
            this.s = s;
        }

        /**
         * Skips whitespace first; running off the end throws IndexOutOfBoundsException, which
         * stringField treats as malformed input.
         */
        char peek() {
            while (Character.isWhitespace(s.charAt(pos))) pos++;
            return s.charAt(pos);
        }

        char next() {
            char c = peek();
            pos++;
            return c;
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (pos - 1));
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            // Each step reads a character and moves past it, so the loop ends with the cursor just
            // after the closing quote.
            for (char c = s.charAt(pos++); c != '"'; c = s.charAt(pos++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        // Exactly four hex digits become one UTF-16 unit; a bad digit makes
                        // parseInt throw NumberFormatException, an IllegalArgumentException, so
                        // stringField catches it.
                        out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: out.append(e); // \" \\ \/
                }
            }
            return out.toString();
        }

        /** Skips a number, literal, string, object or array. */
        void skipValue() {
            char c = peek();
            if (c == '"') {
                string();
            } else if (c == '{' || c == '[') {
                // The first pass meets the opening bracket and raises depth to one; strings are
                // skipped whole so brackets inside them are not counted, and the loop stops just
                // after the bracket that brings depth back to zero.
                int depth = 0;
                do {
                    c = peek();
                    if (c == '"') {
                        string();
                        continue;
                    }
                    if (c == '{' || c == '[') depth++;
                    if (c == '}' || c == ']') depth--;
                    pos++;
                } while (depth > 0);
            } else {
                // A scalar such as 12 or true runs until a comma, closing bracket, whitespace or
                // the end of the text.
                int start = pos;
                while (pos < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos)) < 0) pos++;
                // Nothing before a delimiter means no value, e.g. {"a":,} throws here.
                if (pos == start) throw new IllegalArgumentException("no value at " + pos);
            }
        }
    }
}
