// Stand-in for the repackaged ExoPlayer 1.x type of the same name that the Virtuoso download SDK ships: here only the choice of an extractor for an input.
package com.briridor.exoplayer.com.google.android.exoplayer.extractor;

import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class ExtractorSampleSource {
    private ExtractorSampleSource() {
    }

    public static final List<Class<? extends Extractor>> DEFAULT_EXTRACTOR_CLASSES =
            Collections.<Class<? extends Extractor>>singletonList(FragmentedMp4Extractor.class);

    public static final class UnrecognizedInputFormatException extends IOException {
        public UnrecognizedInputFormatException(Extractor[] extractors) {
            super("None of the available extractors (" + extractors.length + ") could read the stream.");
        }
    }

    /** Picks the first extractor that recognises the input and starts it. */
    public static final class ExtractorHolder {
        private final Extractor[] extractors;
        private final ExtractorOutput output;

        public ExtractorHolder(Extractor[] extractors, ExtractorOutput output) {
            this.extractors = extractors;
            this.output = output;
        }

        public Extractor selectExtractor(ExtractorInput input) throws UnrecognizedInputFormatException, IOException, InterruptedException {
            if (extractors.length == 1) {
                extractors[0].init(output);
                return extractors[0];
            }
            throw new UnrecognizedInputFormatException(extractors);
        }
    }
}
