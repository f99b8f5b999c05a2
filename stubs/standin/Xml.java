/*
 * Stand-in (not the real server): XML helpers. Documents are written compact, with no white space
 * between elements and no self-closed tags (the app's event reader cuts documents at "/>").
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Xml {
    static final String XSI_NS = "http://schema.broadsoft.com/xsi";
    static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /** Parses a document, dropping white-space-only text; namespaces are not processed. */
    static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            strip(document.getDocumentElement());
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("not XML: " + xml, e);
        }
    }

    private static void strip(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) node.removeChild(child);
            else if (child.getNodeType() == Node.COMMENT_NODE) node.removeChild(child);
            else strip(child);
            child = next;
        }
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) list.add((Element) child);
        }
        return list;
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Element child : children(parent)) if (child.getTagName().equals(name)) list.add(child);
        return list;
    }

    static Element child(Element parent, String name) {
        for (Element child : children(parent)) if (child.getTagName().equals(name)) return child;
        return null;
    }

    /** The text of the first descendant with this name, or null. */
    static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** Sets the text of the direct child with this name, adding the child when it is missing. */
    static void set(Element parent, String name, String value) {
        Element child = child(parent, name);
        if (child == null) {
            child = parent.getOwnerDocument().createElement(name);
            parent.appendChild(child);
        }
        child.setTextContent(value);
    }

    static Element add(Element parent, String name, String value) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (value != null) child.setTextContent(value);
        parent.appendChild(child);
        return child;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Writes an element compact; the prefix (e.g. "xsi:") goes before every element name. */
    static String write(Element element, String prefix) {
        StringBuilder out = new StringBuilder();
        write(element, prefix, out);
        return out.toString();
    }

    private static void write(Element element, String prefix, StringBuilder out) {
        String name = prefix + element.getTagName();
        out.append('<').append(name);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            out.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
        }
        out.append('>');
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) write((Element) child, prefix, out);
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                out.append(escape(child.getTextContent()));
        }
        out.append("</").append(name).append('>');
    }

    /** A whole XSI document: prolog, and the root in the XSI namespace. */
    static String document(Element root) {
        Element copy = (Element) root.cloneNode(true);
        copy.setAttribute("xmlns", XSI_NS);
        return PROLOG + write(copy, "");
    }

    /** A new empty element of its own document. */
    static Element element(String name) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(name);
            document.appendChild(root);
            return root;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String errorInfo(String summary, int code) {
        return PROLOG + "<ErrorInfo xmlns=\"" + XSI_NS + "\"><summary>" + escape(summary) + "</summary><summaryEnglish>"
                + escape(summary) + "</summaryEnglish><errorCode>" + code + "</errorCode></ErrorInfo>";
    }
}
