/*
 * Built from a 401 response, it keeps the Digest challenge parameters. After setUsername and
 * setPassword, each buildAuthorization call hashes the credentials with the challenge and returns
 * a header value. nonceCount lives in the instance, so reusing one object for several requests
 * sends increasing nc values against the same nonce.
 */
package net.brimeza;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP Digest authentication (RFC 2617, MD5 and MD5-sess, qop "auth" or none) answering the
 * Digest challenge of a 401 response.
 */
public class DigestAuth {
    /**
     * Challenge parameters keyed by lower-cased name, with values already unquoted.
     */
    private final Map<String, String> params;
    private String username;
    private String password;
    private int nonceCount = 0;

    private DigestAuth(Map<String, String> params) {
        this.params = params;
    }

    /** Reads the Digest challenge from the WWW-Authenticate headers of a 401 response. */
    public static DigestAuth fromConnection(HttpURLConnection conn) throws IOException {
        try {
            // Only the first challenge whose scheme is Digest is used; others, such as Basic, are
            // skipped.
            for (String challenge : AuthChallengeParser.parseAuthenticate(conn.getHeaderFields())) {
                TokenReader reader = new TokenReader(challenge);
                if (reader.consumeToken().equalsIgnoreCase("Digest")) {
                    return new DigestAuth(readParams(reader));
                }
            }
        } catch (AuthParseException | TokenReader.TokenParseException e) {
            // Both parse exceptions become IOException, so callers handle a malformed header like
            // any other connection failure.
            throw new IOException("bad WWW-Authenticate header", e);
        }
        throw new IOException("no Digest challenge in the response");
    }

    /**
     * Reads the comma-separated name=value list after the scheme; a missing '=' or comma, or an
     * unterminated quoted value, throws, and a repeated name keeps its last value.
     */
    private static Map<String, String> readParams(TokenReader reader) throws TokenReader.TokenParseException {
        Map<String, String> params = new HashMap<String, String>();
        reader.skipWhitespace();
        while (reader.hasMore()) {
            String name = reader.consumeToken().toLowerCase(Locale.ROOT);
            reader.skipWhitespace();
            reader.expect("=");
            reader.skipWhitespace();
            params.put(name, reader.consumeTokenOrQuotedString());
            reader.skipWhitespace();
            if (reader.hasMore()) {
                reader.expect(",");
                reader.skipWhitespace();
            }
        }
        return params;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The Authorization header value for a request of method to uri. */
    public String buildAuthorization(String method, String uri) {
        // realm and nonce become empty strings when absent, so the hash and header are still
        // built; algorithm and opaque stay null and are then left out.
        String realm = param("realm");
        String nonce = param("nonce");
        String algorithm = params.get("algorithm");
        String opaque = params.get("opaque");
        boolean qopAuth = false;
        String qop = params.get("qop");
        if (qop != null) {
            // qop may list several options, such as auth,auth-int; auth is chosen whenever it is
            // among them, and otherwise the form without nc and cnonce is used.
            for (String option : qop.split(",")) {
                if (option.trim().equalsIgnoreCase("auth")) {
                    qopAuth = true;
                }
            }
        }

        String cnonce = newCnonce();
        // nc is the incremented count as eight lowercase hex digits, e.g. the first call gives
        // 00000001 and the sixteenth 00000010.
        String nc = String.format(Locale.ROOT, "%08x", ++nonceCount);

        String ha1 = md5(username + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            // MD5-sess rehashes HA1 with nonce and cnonce, so this call's cnonce enters HA1 too.
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5(method + ":" + uri);
        String response = qopAuth
                ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);

        StringBuilder header = new StringBuilder("Digest ");
        header.append("username=\"").append(username).append("\"");
        header.append(", realm=\"").append(realm).append("\"");
        header.append(", nonce=\"").append(nonce).append("\"");
        header.append(", uri=\"").append(uri).append("\"");
        if (algorithm != null) {
            header.append(", algorithm=").append(algorithm);
        }
        header.append(", response=\"").append(response).append("\"");
        if (qopAuth) {
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\"");
        }
        if (opaque != null) {
            header.append(", opaque=\"").append(opaque).append("\"");
        }
        return header.toString();
    }

    private String param(String name) {
        String value = params.get(name);
        return value != null ? value : "";
    }

    /**
     * Eight random bytes give a 16-character hex cnonce, new on every call.
     */
    private static String newCnonce() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes from printing sign-extended, giving exactly
            // two digits per byte.
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return out.toString();
    }
}
