/*
 * Shared HTTP constants; EMPTY_VALUE is null and marks an unset string field.
 */
package app.net;

public class HttpConstants {

	public static final String EMPTY_VALUE = null;

    public enum HttpMethod {
        OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE
    }
}
