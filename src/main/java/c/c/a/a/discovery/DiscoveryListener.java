/*
 * Receives each parsed discovery reply on the thread that created DeviceDiscovery.
 */
package c.c.a.a.discovery;

public interface DiscoveryListener {
    void onDiscovered(DiscoveryResult result);
}
