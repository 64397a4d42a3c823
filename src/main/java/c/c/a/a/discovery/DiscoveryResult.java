package c.c.a.a.discovery;

/**
 * Values read from one discovery reply: a numeric code, a name and an address.
 */
public interface DiscoveryResult {
    int getCode();

    String getName();

    String getAddress();
}
