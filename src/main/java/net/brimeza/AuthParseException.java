/*
 * A checked exception that only wraps an underlying cause, with no message of its own.
 */
package net.brimeza;

/**
 * A {@code WWW-Authenticate} header value that does not follow the challenge grammar.
 */
public class AuthParseException extends Exception {

    public AuthParseException(Throwable cause) {
        super(cause);
    }
}
