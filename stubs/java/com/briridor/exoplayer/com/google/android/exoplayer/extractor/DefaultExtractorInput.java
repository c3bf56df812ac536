// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: an ExtractorInput over a DataSource.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.exoplayer.com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class DefaultExtractorInput implements ExtractorInput {
    private final DataSource dataSource;
    private final long length;
    private long position;

    public DefaultExtractorInput(DataSource dataSource, long position, long length) {
        this.dataSource = dataSource;
        this.position = position;
        this.length = length;
    }

    @Override
    public boolean readFully(byte[] target, int offset, int length) throws IOException, InterruptedException {
        int done = 0;
        while (done < length) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            int n = dataSource.read(target, offset + done, length - done);
            // Returns false whenever the input ends, even after part of the bytes were read,
            // unlike ExoPlayer, which throws EOFException in that case and returns false only when
            // nothing was read.
            if (n < 0) {
                return false;
            }
            done += n;
            position += n;
        }
        return true;
    }

    @Override
    public boolean skipFully(int length) throws IOException, InterruptedException {
        byte[] scratch = new byte[Math.min(length, 4096)];
        int left = length;
        while (left > 0) {
            int n = Math.min(left, scratch.length);
            if (!readFully(scratch, 0, n)) {
                return false;
            }
            left -= n;
        }
        return true;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public long getLength() {
        return length;
    }
}
