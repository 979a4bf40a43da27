// Stand-in for jsoup's Document under its shrunk name e.b.h.f: wraps org.jsoup.nodes.Document.
package e.b.h;

public class f extends h {
    public final org.jsoup.nodes.Document document;

    public f(org.jsoup.nodes.Document document) {
        super(document);
        this.document = document;
    }
}
