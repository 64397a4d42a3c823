/*
 * Assembles an RTSP URL from credentials, host, port, path and channel followed by query
 * parameters, and keeps every part in fields so setters can rebuild it. buildUrl sets state 0 and
 * writes the full URL; buildAltUrl sets state 1, stores altHost and empties url. setHost and
 * setIframeOnly choose a builder by the current state. setChannel and setAdditionalArguments edit
 * url directly without calling a builder, so which parts url contains depends on the order of
 * calls.
 */
package c.c.a.a.stream;

public final class StreamUrl {
    private String user, password, host, path;
    private int state, channel, resolution, port;
    private boolean iframeOnly, playback, redirected;
    private String url, altHost, quality, additionalArguments;

    public StreamUrl(String user, String password, String host,
                     int port, String path, int channel,
                     boolean iframeOnly, int resolution, boolean playback,
                     String quality) {
        // Most of these defaults are overwritten at once by buildUrl; altHost, redirected and
        // additionalArguments keep theirs.
        url = "";
        state = 0;
        altHost = "";
        redirected = false;
        this.user = "";
        this.password = "";
        this.host = "";
        this.port = -1;
        this.path = "";
        this.channel = -1;
        this.iframeOnly = false;
        this.resolution = -1;
        this.playback = false;
        this.quality = "";
        additionalArguments = "";
        buildUrl(user, password, host, port, path, channel, iframeOnly, resolution, playback, quality);
    }

    public StreamUrl() {
        this.url = "";
        this.state = 0;
        this.altHost = "";
        this.redirected = false;
        this.user = "";
        this.password = "";
        this.host = "";
        this.port = -1;
        this.path = "";
        this.channel = -1;
        this.iframeOnly = false;
        this.resolution = -1;
        this.playback = false;
        this.quality = "";
        this.additionalArguments = "";
    }

    private void buildUrl(String user, String password, String host,
                          int port, String path, int channel,
                          boolean iframeOnly, int resolution, boolean playback,
                          String quality) {
        this.state = 0;
        this.user = user;
        this.password = password;
        this.host = host;
        this.port = port;
        this.path = path;
        this.channel = channel;
        this.iframeOnly = iframeOnly;
        this.resolution = resolution;
        this.playback = playback;
        this.quality = quality;
        this.url = String.format("rtsp://%s:%s@%s:%d/%s/%d",
                user, password, host, port, path, channel);
        if (playback) {
            this.url += "/playback";
        }
        this.url += "?limitResolution=2097152";
        if (!"".equals(quality)) {
            this.url += "&quality=" + quality;
        }
        if (iframeOnly) {
            this.url += "&iframeOnly=true";
        } else {
            this.url += "&iframeOnly=false";
        }
    }

    private void buildAltUrl(String user, String password, String altHost,
                             String path, int channel, boolean iframeOnly,
                             int resolution, boolean playback, String quality) {
        // State 1 leaves host and port untouched and empties url, so getUrl returns an empty
        // string until buildUrl or setChannel writes it again.
        this.state = 1;
        this.user = user;
        this.password = password;
        this.altHost = altHost;
        this.path = path;
        this.channel = channel;
        this.iframeOnly = iframeOnly;
        this.resolution = resolution;
        this.playback = playback;
        this.quality = quality;
        this.url = "";
    }

    public int getState() {
        return this.state;
    }

    /**
     * Rebuilds from the stored fields with the new channel. Unlike buildUrl, this also inserts
     * additionalArguments before the iframeOnly parameter.
     */
    public void setChannel(int ch) {
        this.channel = ch;
        // Uses host, not altHost, and neither checks nor changes state, so in state 1 this still
        // produces a full primary URL.
        this.url = String.format("rtsp://%s:%s@%s:%d/%s/%d",
                user, password, host, port, path, ch);
        if (playback) {
            this.url += "/playback";
        }
        this.url += "?limitResolution=2097152";
        if (!"".equals(quality)) {
            this.url += "&quality=" + quality;
        }
        if (!"".equals(additionalArguments)) {
            this.url += additionalArguments;
        }
        if (iframeOnly) {
            this.url += "&iframeOnly=true";
        } else {
            this.url += "&iframeOnly=false";
        }
    }

    public void setHost(String host) {
        if (this.state == 1) {
            // In state 1 the new host is only stored, because buildAltUrl never reads it; in state
            // 0 buildUrl stores it and rebuilds, which drops any additional arguments from url.
            this.host = host;
            buildAltUrl(user, password, altHost, path, channel, iframeOnly, resolution, playback, quality);
        } else {
            buildUrl(user, password, host, port, path, channel, iframeOnly, resolution, playback, quality);
        }
    }


    /**
     * Marking it redirected rebuilds through buildUrl, which drops any additional arguments.
     * Clearing the mark leaves url as it is.
     */
    public void setRedirected(boolean redirected) {
        if (redirected) {
            buildUrl(user, password, host, port, path, channel, iframeOnly, resolution, playback, quality);
        }
        this.redirected = redirected;
    }

    public String getAltHost() {
        return this.altHost;
    }

    public void setAdditionalArguments(String additionalArguments) {
        this.additionalArguments = additionalArguments;
        // The text is appended raw to the end of url, after iframeOnly, so it must carry its own &
        // separator; each call appends again, and in state 1 url becomes just this text.
        if (!"".equals(additionalArguments)) {
            this.url += additionalArguments;
        }
    }

    public void setIframeOnly(boolean iframeOnly) {
        // The new value reaches the field only through the builder, which stores it; a state-0
        // rebuild drops additional arguments from url, while the field keeps them for setChannel.
        if (this.state == 1) {
            buildAltUrl(user, password, altHost, path, channel, iframeOnly, resolution, playback, quality);
        } else {
            buildUrl(user, password, host, port, path, channel, iframeOnly, resolution, playback, quality);
        }
    }


    public String getUrl() {
        return this.url;
    }

    public boolean isRedirected() {
        return this.redirected;
    }
}
