package c.c.a.a.discovery;

class DiscoveryPacket implements DiscoveryResult {
    private String address;
    private int port;
    private String name;

    /**
     * Fixed layout of a 114-byte reply: name at offset 4 (18 bytes), address at 22 (16 bytes),
     * port at 70 (4 bytes, little-endian). The other fields are read and discarded.
     */
    DiscoveryPacket(byte[] payload) {
        DeviceDiscovery.readInt(payload, 0, 4);
        this.name = DeviceDiscovery.readString(payload, 4, 18);
        this.address = DeviceDiscovery.readString(payload, 22, 16);
        DeviceDiscovery.readString(payload, 38, 16);
        DeviceDiscovery.readString(payload, 54, 16);
        this.port = DeviceDiscovery.readInt(payload, 70, 4);
        DeviceDiscovery.readString(payload, 74, 16);
        DeviceDiscovery.readString(payload, 90, 16);
        DeviceDiscovery.readInt(payload, 106, 4);
        DeviceDiscovery.readInt(payload, 110, 4);
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAddress() {
        return this.address;
    }
}
