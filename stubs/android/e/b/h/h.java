// Stand-in for jsoup's Element under its shrunk name e.b.h.h: wraps org.jsoup.nodes.Element.
package e.b.h;

public class h {
    public final org.jsoup.nodes.Element element;

    public h(org.jsoup.nodes.Element element) {
        this.element = element;
    }

    /** text(): the element's text, whitespace collapsed. */
    public String I() {
        return element.text();
    }
}
