// Stand-in for Adobe media-core's AdAsset (com.adobe.mediacore.timeline.advertising.AdAsset): the media of an ad.
package com.adobe.mediacore.timeline.advertising;

import com.adobe.mediacore.MediaResource;

public class AdAsset {

    private final MediaResource resource;

    public AdAsset(MediaResource resource) {
        this.resource = resource;
    }

    public MediaResource getResource() {
        return resource;
    }
}
