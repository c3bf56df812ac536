// Stand-in for the Youbora library 5 resource parser (com.npaw.youbora.youboralib.services.resourceparser.ResourceParser):
// it parses neither HLS playlists nor CDN headers, so the real resource is the one given and no CDN is known.
package com.npaw.youbora.youboralib.services.resourceparser;

public class ResourceParser {

    private final String resource;

    public ResourceParser(String resource) {
        this.resource = resource;
    }

    public String getRealResource() {
        return resource;
    }

    public String getCDNCode() {
        return null;
    }
}
