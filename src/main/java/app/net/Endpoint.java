/*
 * Describes one request target: its code, URL path, response model class and whether it needs
 * authentication.
 */
package app.net;

/**
 * Network 접근에 필요한 정보 제공
 * */

public interface Endpoint {
    int getCode();
    String getPath();
    Class getModelClass();
    boolean isAuthRequired();
}
