// Stand-in for jsoup's HttpConnection under its shrunk name e.b.f.c_2: hands each call on to org.jsoup.Connection.
package e.b.f;

import java.io.IOException;
import java.io.InputStream;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.UncheckedIOException;

public class c_2 {
    public final Connection connection;

    public c_2(Connection connection) {
        this.connection = connection;
    }

    /** data(key, value) */
    public c_2 a(String key, String value) {
        connection.data(key, value);
        return this;
    }

    /** data(key, filename, in): a file field, which makes the post multipart. */
    public c_2 b(String key, String filename, InputStream in) {
        connection.data(key, filename, in);
        return this;
    }

    /** maxBodySize(bytes), 0 = unlimited */
    public c_2 d(int bytes) {
        connection.maxBodySize(bytes);
        return this;
    }

    /** timeout(millis) */
    public c_2 f(int millis) {
        connection.timeout(millis);
        return this;
    }

    /** userAgent(ua) */
    public c_2 g(String ua) {
        connection.userAgent(ua);
        return this;
    }

    /** post(): the answer parsed as a document. */
    public e.b.h.f e() throws IOException {
        try {
            return new e.b.h.f(connection.post());
        } catch (HttpStatusException ex) {
            throw new e.b.b_2(ex.getMessage(), ex.getStatusCode(), ex.getUrl());
        } catch (UncheckedIOException ex) {
            throw new e.b.d_2(ex.ioException());
        }
    }
}
