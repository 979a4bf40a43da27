// Stand-in for jsoup's HttpStatusException under its shrunk name e.b.b_2: an IOException for a non-OK status.
package e.b;

import java.io.IOException;

public class b_2 extends IOException {
    public final int statusCode;
    public final String url;

    public b_2(String message, int statusCode, String url) {
        super(message + ". Status=" + statusCode + ", URL=" + url);
        this.statusCode = statusCode;
        this.url = url;
    }
}
