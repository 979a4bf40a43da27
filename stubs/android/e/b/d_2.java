// Stand-in for jsoup's UncheckedIOException under its shrunk name e.b.d_2.
package e.b;

import java.io.IOException;

public class d_2 extends RuntimeException {
    public d_2(IOException cause) {
        super(cause);
    }

    public IOException ioException() {
        return (IOException) getCause();
    }
}
