// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: here it walks the boxes of a fragmented MP4 initialization segment and reports the pssh
// boxes of its moov as DRM init data; the samples themselves are not read.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.Extractor;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorOutput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PositionHolder;
import com.briridor.virtuososdk.client.drm.IDrmInitData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FragmentedMp4Extractor implements Extractor {
    private static final int MOOV = 0x6d6f6f76;
    private static final int PSSH = 0x70737368;
    private static final int MOOF = 0x6d6f6f66;

    private ExtractorOutput output;
    private final Map<UUID, byte[]> pssh = new LinkedHashMap<>();
    private long moovEnd = -1;

    /**
     * Accepts any input without reading a byte, unlike ExoPlayer's fragmented MP4 extractor, whose
     * sniff checks the leading boxes.
     */
    @Override
    public boolean sniff(ExtractorInput input) {
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek() {
        pssh.clear();
        moovEnd = -1;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException, InterruptedException {
        if (moovEnd >= 0 && input.getPosition() >= moovEnd) {
            return finish();
        }
        byte[] header = new byte[8];
        if (!input.readFully(header, 0, 8)) {
            return finish();
        }
        ByteBuffer h = ByteBuffer.wrap(header);
        long size = h.getInt() & 0xffffffffL;
        int type = h.getInt();
        int headerSize = 8;
        if (size == 1) {
            byte[] large = new byte[8];
            if (!input.readFully(large, 0, 8)) {
                return finish();
            }
            size = ByteBuffer.wrap(large).getLong();
            headerSize = 16;
        }
        if (type == MOOV) {
            moovEnd = input.getPosition() - headerSize + size;
            return RESULT_CONTINUE;
        }
        // Stops at the first moof without parsing fragments. ExoPlayer goes on to read samples
        // into track outputs and reports a seek map, but here no track or seek map is ever
        // reported.
        if (type == MOOF) {
            return finish();
        }
        long body = size - headerSize;
        if (type == PSSH && body > 0) {
            byte[] atom = new byte[(int) size];
            System.arraycopy(header, 0, atom, 0, 8);
            if (!input.readFully(atom, 8, (int) body)) {
                return finish();
            }
            ByteBuffer b = ByteBuffer.wrap(atom, 12, 16);
            pssh.put(new UUID(b.getLong(), b.getLong()), atom);
            return RESULT_CONTINUE;
        }
        if (body > 0 && !input.skipFully((int) body)) {
            return finish();
        }
        return RESULT_CONTINUE;
    }

    private int finish() {
        if (!pssh.isEmpty()) {
            final Map<UUID, byte[]> found = new LinkedHashMap<>(pssh);
            pssh.clear();
            output.drmInitData(new IDrmInitData() {
                @Override
                public SchemeInitData get(UUID schemeUuid) {
                    byte[] atom = found.get(schemeUuid);
                    return atom == null ? null : new SchemeInitData("video/mp4", atom);
                }
            });
        }
        output.endTracks();
        return RESULT_END_OF_INPUT;
    }
}
