/*
 * Sits between a SAX parser and an XMLSerializer and forwards events, but moves nodes of one
 * chosen jcr:primaryType into separate files. A node's type is only known once its jcr:primaryType
 * value has closed. So events from each sv:node start are buffered until then, and are replayed
 * either to the current handler or to a new file handler opened by split(). Each split file's name
 * is appended to an order file, and when the split node ends its handler is closed and output
 * returns to the parent. With recursive set, each split handler is itself a splitting handler.
 */
package info.magnolia.module.backup.ie;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

final class SplittingConentHandler implements ContentHandler {

    /**
     * Holds the element name triple shared by start and end events so they can be replayed later.
     */
    abstract static class AbstractEventBufferItem implements EventBufferItem {
        String uri;
        String localName;
        String qName;

        public AbstractEventBufferItem(String uri, String localName, String name) {
            this.uri = uri;
            this.localName = localName;
            this.qName = name;
        }
    }

    static class StartElementEvent extends AbstractEventBufferItem {

        Attributes atts;

        public StartElementEvent(String uri, String localName, String name, Attributes atts) {
            super(uri, localName, name);
            // The attributes are copied because a SAX parser may reuse its Attributes object after
            // startElement returns.
            this.atts = new AttributesImpl(atts);
        }

        @Override
        public void apply(ContentHandler handler) throws SAXException {
            handler.startElement(uri, localName, qName, atts);
        }
    }

    static class EndElementEvent extends AbstractEventBufferItem {
        public EndElementEvent(String uri, String localName, String name) {
            super(uri, localName, name);
        }

        @Override
        public void apply(ContentHandler handler) throws SAXException {
            handler.endElement(uri, localName, qName);
        }
    }

    static class CharactersEvent implements EventBufferItem {
        String str;

        public CharactersEvent(String str) {
            this.str = str;
        }

        @Override
        public void apply(ContentHandler handler) throws SAXException {
            handler.characters(str.toCharArray(), 0, str.length());
        }
    }

    /**
     * One recorded SAX event that can be replayed onto any handler.
     */
    interface EventBufferItem {
        void apply(ContentHandler handler) throws SAXException;
    }

    private final File dir;

    /**
     * Where output returns when a split node ends; split() stores the pre-split handler here.
     */
    private ContentHandler rootHandler;

    /**
     * Receives forwarded and replayed events: the root serializer, or the split file's handler
     * while inside a split node.
     */
    private ContentHandler current;

    /**
     * Depth of sv:node nesting, raised at each node start and lowered after its end, so the
     * document's top node is level 1.
     */
    private int level = 0;

    /**
     * Every namespace prefix seen so far, redeclared at the start of each split file so its
     * prefixes still resolve; a later declaration of the same prefix overwrites the earlier URI.
     */
    private final Map<String, String> mapping = new HashMap<String, String>();

    private final String prefix;
    private final String nodeTypeToSplit;
    private final boolean recursive;

    /**
     * Level of the node being split out; its closing sv:node ends the split.
     */
    private int splitLevel;

    /**
     * The file of the open split, closed when the split node ends.
     */
    private OutputStream splitOut;

    private final List<EventBufferItem> eventBuffer = new ArrayList<EventBufferItem>();

    private String foundNodeType;

    private String nodeName;

    /**
     * True from an sv:node start until that node's type value closes; while true, element and
     * character events are recorded instead of forwarded.
     */
    private boolean buffering;

    private boolean inTypeProperty;

    private boolean inTypeValue;

    /**
     * Set while a split file is open, which stops this handler from starting another split until
     * it closes.
     */
    private boolean splitted;

    public SplittingConentHandler(XMLSerializer root, File dir, String prefix, String nodeType, boolean recursive) {
        this.rootHandler = root;
        this.current = root;
        this.dir = dir;
        this.prefix = prefix;
        this.nodeTypeToSplit = nodeType;
        this.recursive = recursive;
    }

    public void endElement(String uri, String localName, String name) throws SAXException {

        if (buffering) {
            eventBuffer.add(new EndElementEvent(uri, localName, name));
            // The closing sv:value of jcr:primaryType is where the type first becomes known. The
            // split is decided before replay, so the node's own opening tags land in the new file.
            if (inTypeValue && name.equals("sv:value")) {
                if (shouldSplit(foundNodeType)) {
                    split();
                }
                Iterator<EventBufferItem> iterator = eventBuffer.iterator();
                while (iterator.hasNext()) {
                    EventBufferItem item = iterator.next();
                    item.apply(current);
                }
                buffering = false;
                eventBuffer.clear();
            }
        }
        else {
            current.endElement(uri, localName, name);
        }
        // Checked after the end tag is handled, so a split node's closing tag is written into its
        // file before that document ends and its stream closes.
        if (name.equals("sv:node")) {
            // Nested nodes inside a split node also end here, but only the node at splitLevel
            // closes the file.
            if (splitted && level == splitLevel) {
                splitted = false;
                current.endDocument();
                IOUtils.closeQuietly(splitOut);
                current = rootHandler;
            }
            level--;
        }
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        // Example: a top sv:node start sets level to 1 and its child's start sets level 2; only
        // the child can split, because shouldSplit needs a level above 1.
        if (name.equals("sv:node")) {
            nodeName = atts.getValue("sv:name");
            buffering = true;
            foundNodeType = null;
            inTypeProperty = false;
            inTypeValue = false;
            level++;
        }
        if (buffering) {
            eventBuffer.add(new StartElementEvent(uri, localName, name, atts));
            if (name.equals("sv:property")) {
                // Each property start re-checks whether it is the type property and clears the
                // collected type text.
                inTypeProperty = atts.getValue("sv:name").equals("jcr:primaryType");
                foundNodeType = "";
            }
            if (inTypeProperty && name.equals("sv:value")) {
                inTypeValue = true;
            }
        }
        else {
            current.startElement(uri, localName, name, atts);
        }
    }

    /**
     * Example: prefix "website" and node name "about" append "website.about.xml" to website.order
     * in dir and create website.about.xml. A recursive child handler then uses "website.about" as
     * its prefix, so deeper splits go to website.about.<name>.xml.
     */
    private void split() throws SAXException {
        splitted = true;
        splitLevel = level;
        rootHandler = current;
        try {
            System.out.println(nodeName);
            String newPrefix = prefix + "." + nodeName;
            // Opened in append mode, so each split adds one line and the file names stay in
            // document order.
            PrintWriter orderFile = new PrintWriter(new FileOutputStream(new File(dir, prefix + ".order"), true));
            orderFile.println(newPrefix + ".xml");
            orderFile.close();

            File newFile = new File(dir, newPrefix + ".xml");

            splitOut = new FileOutputStream(newFile);
            XMLSerializer newSerializer = new XMLSerializer(splitOut, null);
            if (recursive) {
                current = new SplittingConentHandler(newSerializer, dir, newPrefix, nodeTypeToSplit, true);
            }
            else {
                current = newSerializer;
            }
            // The split file begins mid-document, so it gets its own startDocument and all
            // recorded prefix mappings before the buffered events are replayed into it.
            current.startDocument();
            Iterator<String> iterator = mapping.keySet().iterator();
            while (iterator.hasNext()) {
                String prefix = iterator.next();
                String value = mapping.get(prefix);
                current.startPrefixMapping(prefix, value);
            }
        }
        catch (FileNotFoundException e) {
            throw new SAXException(e);
        }

    }

    private boolean shouldSplit(String nodeType) {
        // A null or different type never matches, because String.equals returns false for both.
        return !splitted && level > 1 && nodeTypeToSplit.equals(nodeType);
    }

    public void endDocument() throws SAXException {
        // By the end of the document any split has closed, so this normally reaches the root
        // serializer.
        current.endDocument();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (buffering) {
            String str = new String(ch, start, length);
            // SAX may deliver text in several chunks, so the type name is built up by
            // concatenation.
            if (inTypeValue)
                foundNodeType += str;
            eventBuffer.add(new CharactersEvent(str));
        }
        else {
            current.characters(ch, start, length);
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        current.endPrefixMapping(prefix);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        current.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
        current.processingInstruction(target, data);

    }

    public void setDocumentLocator(Locator locator) {
        current.setDocumentLocator(locator);

    }

    public void skippedEntity(String name) throws SAXException {
        current.skippedEntity(name);

    }

    public void startDocument() throws SAXException {
        current.startDocument();

    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Recorded so split() can redeclare the mapping in later split files.
        mapping.put(prefix, uri);
        current.startPrefixMapping(prefix, uri);
    }

}
