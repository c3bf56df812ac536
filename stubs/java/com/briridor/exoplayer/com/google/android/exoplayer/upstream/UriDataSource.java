// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: a data source read from a URI.
package com.briridor.exoplayer.com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
    String getUri();
}
