/*
 * Adapts a parsed Manifest to IHssManifest. Duration, timescale and stream indices are read from
 * the wrapped manifest on each call. The URL given to the constructor is returned unchanged.
 */
package unnamed;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;

import java.net.URL;
import java.util.List;

public final class ManifestWrapper implements IHssManifest {
    public final Manifest manifest;
    final URL url;

    public ManifestWrapper(Manifest manifest, URL url) {
        this.manifest = manifest;
        this.url = url;
    }

    @Override
    public long getDuration() {
        return this.manifest.duration();
    }

    @Override
    public long getTimescale() {
        return this.manifest.timescale();
    }

    @Override
    public List<StreamIndex> getStreamIndices() {
        return this.manifest.streamIndices();
    }

    @Override
    public URL getUrl() {
        return this.url;
    }
}
