/*
 * Splits WWW-Authenticate header values into challenges and returns each as the exact substring it
 * covered. For each challenge, parseChallengeInto records its text and requires a comma before the
 * next one. parseChallenge reads the scheme, then tries a parameter list, a bare scheme and a
 * token68 value in that order, rewinding the reader after each failed attempt. Any reader error
 * that escapes is rethrown as AuthParseException.
 */
package net.brimeza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Parses {@code WWW-Authenticate} header values into a list of per-challenge strings,
 * each exactly as it appeared in the input.
 */
public final class AuthChallengeParser {

    public static List<String> parseChallenges(Iterable<String> headerTokens) throws
            AuthParseException {
        List<String> challenges = new ArrayList<String>();
        // One header value can hold several comma-separated challenges, and all values feed one
        // list in order.
        for (String token : headerTokens) {
            parseChallengeInto(token, challenges);
        }
        return challenges;
    }

    /**
     * Parses the {@code WWW-Authenticate} values of a header map, matching the header name
     * case-insensitively when there is no exact match.
     */
    public static <T extends Iterable<String>> List<String> parseAuthenticate(Map<String, T>
            responseHeaders) throws AuthParseException {
        Iterable<String> values;
        if (responseHeaders.containsKey("WWW-Authenticate")) {
            values = responseHeaders.get("WWW-Authenticate");
        } else {
            // Reached only without an exact key; the first case-insensitive match wins, and no
            // match gives an empty list.
            for (String name : responseHeaders.keySet()) {
                if ("WWW-Authenticate".equalsIgnoreCase(name)) {
                    return parseChallenges(responseHeaders.get(name));
                }
            }
            return Collections.emptyList();
        }
        return parseChallenges(values);
    }

    private static void parseAuthParam(TokenReader reader) throws TokenReader.TokenParseException {
        reader.skipWhitespace();
        reader.consumeToken();
        reader.skipWhitespace();
        // Whitespace is allowed on both sides of the equals sign, and the value may be a token or
        // a quoted string.
        reader.expect("=");
        reader.skipWhitespace();
        reader.consumeTokenOrQuotedString();
    }

    private static void parseChallengeInto(String challengeHeaderValue,
                                           List<String> challenges) throws AuthParseException {
        TokenReader reader = new TokenReader(challengeHeaderValue);
        while (reader.hasMore()) {
            try {
                int start = reader.getPosition();
                parseChallenge(reader);
                // The text runs from the scheme to where parseChallenge left the reader, so
                // trailing whitespace and the separating comma are excluded.
                challenges.add(reader.getInput().substring(start, reader.getPosition()));
                reader.skipWhitespace();
                if (reader.hasMore()) {
                    reader.expect(",");
                    reader.skipWhitespace();
                }
            } catch (TokenReader.TokenParseException e) {
                throw new AuthParseException(e);
            }
        }
    }

    private static void parseChallenge(TokenReader reader) throws TokenReader.TokenParseException {
        reader.consumeToken();

        // After the scheme: a parameter list, nothing, or a single token68 value
        int revertIndex = reader.getPosition();
        try {
            parseParamList(reader);
            return;
        } catch (TokenReader.TokenParseException ignored) {
            reader.setPosition(revertIndex);
        }

        // Example 'Basic, Digest x=y': after 'Basic' the parameter list fails at the comma, and
        // this check sees a comma and succeeds without moving, so 'Basic' is recorded.
        try {
            parseTokenOnly(reader);
            return;
        } catch (TokenReader.TokenParseException ignored) {
            reader.setPosition(revertIndex);
        }

        parseValueFallback(reader);
    }

    private static void parseParamList(TokenReader reader) throws TokenReader.TokenParseException {
        parseAuthParam(reader);
        while (reader.hasMore()) {
            int index = reader.getPosition();
            reader.skipWhitespace();

            if (!reader.hasMore()) {
                reader.setPosition(index);
                return;
            }
            reader.expect(",");
            reader.skipWhitespace();
            // Example 'Basic realm="a", Digest realm="b"': the item after the comma has no '='
            // after its first token, so the reader rewinds to before the comma, ending the Basic
            // challenge there.
            if (!tryParseAuthParam(reader)) {
                reader.setPosition(index);
                break;
            }
        }
    }

    /**
     * Never consumes input, because finally restores the position; it only checks that whitespace
     * followed by end of input or a comma comes next.
     */
    private static void parseTokenOnly(TokenReader reader) throws TokenReader.TokenParseException {
        int index = reader.getPosition();
        try {
            reader.skipWhitespace();
            if (!isAtChallengeEnd(reader)) {
                reader.expect(",");
            }
        } finally {
            reader.setPosition(index);
        }
    }

    private static void parseValueFallback(TokenReader reader) throws TokenReader.TokenParseException {
        reader.requireWhitespace();
        reader.consumeToken68();
        // isAtChallengeEnd already accepts a comma after whitespace, so reaching this expect means
        // no comma comes next; it throws and the whole header fails.
        if (!isAtChallengeEnd(reader)) {
            reader.expect(",");
        }
    }

    private static boolean isAtChallengeEnd(TokenReader reader) {
        int index = reader.getPosition();
        try {
            reader.skipWhitespace();
            return !reader.hasMore() || reader.lookingAt(",");
        } finally {
            reader.setPosition(index);
        }
    }

    private static boolean tryParseAuthParam(TokenReader reader) {
        int index = reader.getPosition();
        try {
            parseAuthParam(reader);
            return true;
        } catch (TokenReader.TokenParseException ignored) {
            reader.setPosition(index);
            return false;
        }
    }
}
