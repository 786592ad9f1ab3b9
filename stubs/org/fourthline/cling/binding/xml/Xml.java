// Stand-in for the XML helpers of org.fourthline.cling.binding.xml: written for this app from its calls.
package org.fourthline.cling.binding.xml;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** DOM reading of descriptions by local element names, ignoring namespace prefixes (devices get them wrong). */
final class Xml {
    private Xml() {
    }

    static Element parse(String xml) throws DescriptorBindingException {
        if (xml == null || xml.trim().isEmpty()) throw new DescriptorBindingException("Empty description");
        try {
            String s = xml.trim();
            if (s.charAt(0) == '\uFEFF') s = s.substring(1);
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(s))).getDocumentElement();
        } catch (Exception ex) {
            throw new DescriptorBindingException("Could not parse description: " + ex, ex);
        }
    }

    static String localName(Node n) {
        String name = n.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        if (parent == null) return out;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && localName(n).equals(name)) out.add((Element) n);
        return out;
    }

    static Element child(Element parent, String name) {
        List<Element> c = children(parent, name);
        return c.isEmpty() ? null : c.get(0);
    }

    /** The trimmed text of the named child, or null when it is missing or empty. */
    static String text(Element parent, String name) {
        Element c = child(parent, name);
        if (c == null) return null;
        String t = c.getTextContent().trim();
        return t.isEmpty() ? null : t;
    }

    static int intValue(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /** A URI as written in a description; spaces and other stray characters are escaped. Null when unusable. */
    static URI uri(String s) {
        if (s == null) return null;
        try {
            return URI.create(s);
        } catch (IllegalArgumentException ex) {
            try {
                return URI.create(s.replace(" ", "%20").replace("|", "%7C").replace("\\", "/"));
            } catch (IllegalArgumentException ex2) {
                return null;
            }
        }
    }
}
