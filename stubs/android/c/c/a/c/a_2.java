// Stand-in for jsoup's Jsoup class under its shrunk name c.c.a.c.a_2: b(url) = Jsoup.connect(url),
// with the server setting "livemoney.server" replacing the scheme, host and port of every url.
package c.c.a.c;

import e.b.f.c_2;

public class a_2 {

    /** A connection to url (org.jsoup.Jsoup.connect), pointed at livemoney.server when that is set. */
    public static c_2 b(String url) {
        return new c_2(org.jsoup.Jsoup.connect(serverUrl(url)));
    }

    /** Replaces the scheme, host and port of url by the system property livemoney.server, if set. */
    public static String serverUrl(String url) {
        String server = System.getProperty("livemoney.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        String rest = url.substring(end);
        return server + (rest.startsWith("/") ? rest : "/" + rest);
    }
}
