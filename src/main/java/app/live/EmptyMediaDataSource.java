/*
 * Media source with no content: every read reports end of stream with -1, the size is reported as
 * -1 (unknown), and close does nothing.
 */
package app.live;

import android.media.MediaDataSource;

import java.io.IOException;

public class EmptyMediaDataSource extends MediaDataSource {

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        return -1;
    }

    @Override
    public long getSize() throws IOException {
        return -1;
    }

    @Override
    public void close() throws IOException {

    }
}
