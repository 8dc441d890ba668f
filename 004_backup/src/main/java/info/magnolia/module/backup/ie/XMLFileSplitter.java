package info.magnolia.module.backup.ie;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.xerces.parsers.SAXParser;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Process .xml files reading them with a Sax Parser, splitting out each xml node
 * whose jcr:primaryType is the given node type ("mgnl:content" by default) into its own xml file.
 * If maxFileSizeMB is set, only the xml files whose size is bigger than the value set will be processed.
 *
 * To start this processor launch
 *
 * java XMLFileSplitter {filepath} {nodeType}
 **/
public class XMLFileSplitter extends SAXProcessor {
    private final String nodeType;
    private final boolean recursive;
    /**
     * 0 means no size limit: every .xml file is processed and no rescan happens.
     */
    int maxFileSizeMB;


    public static void main(String[] args) throws Exception {
        String path;
        String nodeType;
        if (args.length < 1) {
            path = ".";
            nodeType = "mgnl:content";
        }
        else if (args.length == 1) {
            path = args[0];
            nodeType = "mgnl:content";
        }
        else {
            path = args[0];
            nodeType = args[1];
        }
        // From the command line, files are split recursively and without a size limit.
        new XMLFileSplitter(new File(path), nodeType, true).process();
    }

    public XMLFileSplitter(File rootFolder, String nodeType, boolean recursive) {
        super(rootFolder);
        this.nodeType = nodeType;
        this.recursive = recursive;
    }

    /**
     * Size-limited mode is never recursive. Instead, each processed file triggers a rescan, so
     * newly written split files that are still over the limit are split in turn.
     */
    public XMLFileSplitter(File rootFolder, String nodeType, int maxFileSizeMB){
        this(rootFolder, nodeType, false);
        this.maxFileSizeMB = maxFileSizeMB;
    }


    public void processFile(File file) throws Exception {
            super.processFile(file);
            // Rescans the whole tree after each file. Split files just written that exceed the
            // limit are processed; files already handled are skipped.
            if(maxFileSizeMB != 0)
                process(findFiles(rootFolder));
    }

    //extract prefix from file name and set up the splitting reader
    protected XMLReader setupReader(File file, XMLSerializer serializer) throws SAXException, IOException {
        XMLReader reader = XMLReaderFactory.createXMLReader(SAXParser.class.getName());
        // do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // For example, website.xml gives the prefix "website". Split files and the order file are
        // written next to the original.
        String prefix = StringUtils.removeEnd(file.getName(), ".xml");
        reader.setContentHandler(new SplittingConentHandler(serializer, file.getParentFile(), prefix, nodeType,
            recursive));
        return reader;
    }

    //process the file only if its size is greater than a given value
    protected boolean shouldFileBeProcessed(File file) {
        if (maxFileSizeMB == 0)
            return true;
        // 1024L forces long arithmetic so that large limits cannot overflow int; a limit of 10
        // gives 10,485,760 bytes. A file exactly at the limit is not processed.
        if (file.length() > maxFileSizeMB * 1024L * 1024)
            return true;
        return false;
    }
}
