// Stand-in for org.seamless.xml.SAXParser: written for this app from its calls.
package org.seamless.xml;

import java.io.PushbackReader;
import java.io.Reader;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * A namespace-aware SAX-style parser on the platform's pull parser. Handlers are stacked: a
 * {@link Handler} is attached to the parser and hands the following elements to child handlers
 * it creates, getting control back when the child's element closes.
 */
public class SAXParser {

    private ContentHandler contentHandler;

    public void setContentHandler(ContentHandler handler) {
        this.contentHandler = handler;
    }

    /** Runs the document through the current content handler. */
    public void parse(InputSource source) throws ParserException {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            Reader reader = source.getCharacterStream();
            if (reader != null) p.setInput(skipLeadingBlanks(reader));
            else p.setInput(source.getByteStream(), source.getEncoding());
            ContentHandler h = contentHandler != null ? contentHandler : new DefaultHandler();
            h.startDocument();
            for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                switch (ev) {
                    case XmlPullParser.START_TAG:
                        AttributesImpl attrs = new AttributesImpl();
                        for (int i = 0; i < p.getAttributeCount(); i++) {
                            String ns = p.getAttributeNamespace(i);
                            attrs.addAttribute(ns == null ? "" : ns, p.getAttributeName(i),
                                    qName(p.getAttributePrefix(i), p.getAttributeName(i)), "CDATA", p.getAttributeValue(i));
                        }
                        contentHandler().startElement(p.getNamespace(), p.getName(), qName(p.getPrefix(), p.getName()), attrs);
                        break;
                    case XmlPullParser.END_TAG:
                        contentHandler().endElement(p.getNamespace(), p.getName(), qName(p.getPrefix(), p.getName()));
                        break;
                    case XmlPullParser.TEXT:
                        char[] text = p.getText().toCharArray();
                        contentHandler().characters(text, 0, text.length);
                        break;
                    default:
                        break;
                }
            }
            contentHandler().endDocument();
        } catch (Exception ex) {
            throw new ParserException(ex);
        }
    }

    /** Drops whitespace and a byte order mark before the document, which servers send and the parser refuses. */
    private static Reader skipLeadingBlanks(Reader reader) throws java.io.IOException {
        PushbackReader in = new PushbackReader(reader, 1);
        int c;
        do {
            c = in.read();
        } while (c != -1 && (Character.isWhitespace(c) || c == '\uFEFF'));
        if (c != -1) in.unread(c);
        return in;
    }

    private ContentHandler contentHandler() {
        return contentHandler != null ? contentHandler : new DefaultHandler();
    }

    private static String qName(String prefix, String name) {
        return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
    }

    /**
     * Base of the stacked handlers: collects the text of the current element, and gives control
     * back to its parent when the element it was created for ends. Subclasses act in startChild
     * and endChild, for the elements inside that element.
     */
    public static class Handler<I> extends DefaultHandler {
        protected final SAXParser parser;
        protected final I instance;
        protected final Handler parent;
        protected StringBuilder characters = new StringBuilder();
        private int depth;

        public Handler(I instance, SAXParser parser, Handler parent) {
            this.instance = instance;
            this.parser = parser;
            this.parent = parent;
            if (parser != null) parser.setContentHandler(this);
        }

        public I getInstance() {
            return instance;
        }

        @Override
        public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
            depth++;
            characters = new StringBuilder();
            startChild(uri, localName, qName, attrs);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            characters.append(ch, start, length);
        }

        @Override
        public final void endElement(String uri, String localName, String qName) throws SAXException {
            if (depth == 0) {
                // The element this handler was made for has closed: hand back to the parent.
                end();
                if (parent != null) {
                    parser.setContentHandler(parent);
                    parent.endElement(uri, localName, qName);
                }
                return;
            }
            depth--;
            endChild(uri, localName, qName);
        }

        protected void startChild(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        }

        /** Called when the element this handler was made for closes. */
        protected void end() throws SAXException {
        }

        protected void endChild(String uri, String localName, String qName) throws SAXException {
        }

        /** The trimmed text of the element that just ended. */
        protected String getCharacters() {
            return characters.toString().trim();
        }
    }
}
