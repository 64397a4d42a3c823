package c.c.a.a.discovery;

/**
 * Values read from one discovery reply: a port, a name and an address.
 */
public interface DiscoveryResult {
    int getPort();

    String getName();

    String getAddress();
}
