package app.http;

import java.io.IOException;

import okhttp3.Headers;
import okio.BufferedSource;

/** Reads HTTP message headers from a buffered source. */
public final class HeaderReader {

    public static final Companion Companion = new Companion();

    /**
     * Total budget for all header lines together: 256 KiB.
     */
    private static final long MAX_HEADER_SIZE = 256 * 1024;

    private final BufferedSource source;
    /**
     * The budget is shared across readLine calls and is never reset, so one reader handles one
     * header block.
     */
    private long limit = MAX_HEADER_SIZE;

    public HeaderReader(BufferedSource source) {
        this.source = source;
    }

    /** Reads headers until an empty line is encountered. */
    public final Headers readHeaders() throws IOException {
        Headers.Builder builder = new Headers.Builder();
        while (true) {
            String line = readLine();
            // An empty line ends the header block.
            if (line.isEmpty()) break;
            builder.addLenient$okhttp(line);
        }
        return builder.build();
    }

    /** Reads a single header line, decrementing the byte budget. */
    public final String readLine() throws IOException {
        String line = source.readUtf8LineStrict(limit);
        // Subtracts characters, not bytes, and leaves out the line terminator.
        limit -= line.length();
        return line;
    }

    public static final class Companion {
        private Companion() {}
    }
}
