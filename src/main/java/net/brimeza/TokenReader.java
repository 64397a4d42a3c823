/*
 * Each consume method advances past what it read or throws TokenParseException, and parsers chain
 * skipWhitespace, expect and the consume calls to follow a grammar. A failed read leaves the
 * position where it was, so a caller can rewind with setPosition and try another reading.
 */
package net.brimeza;

/**
 * Reads the tokens of an HTTP header value (RFC 7230/7235 grammar) from a position that the caller
 * may save and restore.
 */
public class TokenReader {

    /**
     * The input does not hold what was expected at the current position.
     */
    public static class TokenParseException extends Exception {
        public TokenParseException(String message) {
            super(message);
        }
    }

    /**
     * Punctuation allowed in a token; letters and digits are tested separately.
     */
    private static final String TOKEN_CHARS = "!#$%&'*+-.^_`|~";
    /**
     * Characters allowed in token68 besides letters and digits; trailing '=' padding is handled
     * apart in consumeToken68.
     */
    private static final String TOKEN68_CHARS = "-._~+/";

    private final String input;
    private int position = 0;

    public TokenReader(String input) {
        this.input = input;
    }

    public String getInput() {
        return input;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean hasMore() {
        return position < input.length();
    }

    public boolean lookingAt(String text) {
        return input.startsWith(text, position);
    }

    public void skipWhitespace() {
        while (hasMore() && isWhitespace(input.charAt(position))) {
            position++;
        }
    }

    public void requireWhitespace() throws TokenParseException {
        if (!hasMore() || !isWhitespace(input.charAt(position))) {
            throw error("whitespace");
        }
        skipWhitespace();
    }

    public void expect(String text) throws TokenParseException {
        if (!lookingAt(text)) {
            throw error("'" + text + "'");
        }
        position += text.length();
    }

    public String consumeToken() throws TokenParseException {
        int start = position;
        while (hasMore() && isTokenChar(input.charAt(position))) {
            position++;
        }
        // An empty token is an error, so callers can rely on a nonempty result; nothing was
        // consumed, so the position is unchanged.
        if (start == position) {
            throw error("token");
        }
        return input.substring(start, position);
    }

    /** Returns the value, unquoted and unescaped when it was a quoted string. */
    public String consumeTokenOrQuotedString() throws TokenParseException {
        if (!lookingAt("\"")) {
            return consumeToken();
        }
        // start is kept so that a missing closing quote rewinds to the opening quote before
        // throwing.
        int start = position;
        position++;
        StringBuilder value = new StringBuilder();
        while (hasMore()) {
            char c = input.charAt(position++);
            if (c == '"') {
                return value.toString();
            }
            // A backslash makes the next character literal, so an escaped quote does not end the
            // string; a backslash at the very end is appended as is, and the loop then fails on
            // the missing quote.
            if (c == '\\' && hasMore()) {
                c = input.charAt(position++);
            }
            value.append(c);
        }
        position = start;
        throw error("closing quote");
    }

    public String consumeToken68() throws TokenParseException {
        int start = position;
        while (hasMore() && (Character.isLetterOrDigit(input.charAt(position))
                || TOKEN68_CHARS.indexOf(input.charAt(position)) >= 0)) {
            position++;
        }
        if (start == position) {
            throw error("token68");
        }
        // '=' padding is read only after at least one body character, e.g. abc== is read whole.
        while (hasMore() && input.charAt(position) == '=') {
            position++;
        }
        return input.substring(start, position);
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t';
    }

    private static boolean isTokenChar(char c) {
        // The c < 128 check rejects non-ASCII letters and digits, which Character.isLetterOrDigit
        // would accept.
        return (c < 128 && Character.isLetterOrDigit(c)) || TOKEN_CHARS.indexOf(c) >= 0;
    }

    private TokenParseException error(String expected) {
        return new TokenParseException("expected " + expected + " at " + position + " in \"" + input + "\"");
    }
}
