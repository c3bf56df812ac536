// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: reads a pssh box.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class PsshAtomUtil {
    private PsshAtomUtil() {
    }

    /** The system-specific data of a whole pssh box for the scheme, or null if it is another scheme's. */
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        if (atom == null || atom.length < 32) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(atom);
        int size = b.getInt();
        if (size != atom.length || b.getInt() != 0x70737368) {
            return null;
        }
        int version = b.getInt() >>> 24;
        UUID system = new UUID(b.getLong(), b.getLong());
        if (!system.equals(uuid)) {
            return null;
        }
        if (version == 1) {
            int kids = b.getInt();
            b.position(b.position() + kids * 16);
        }
        int dataSize = b.getInt();
        if (dataSize != b.remaining()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        b.get(data);
        return data;
    }
}
