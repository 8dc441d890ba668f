/*
 * Rewrites XML files in place. Each file is parsed into a JDOM document with external entities
 * turned off and passed to the subclass's processDocument to be changed. The result is then
 * pretty-printed back over the same file. Every .xml file the base class finds is accepted.
 */
package info.magnolia.module.backup.ie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class JDOMProcessor extends XMLFileProcessor {

    public JDOMProcessor(File rootFolder) {
        super(rootFolder);
    }

    protected boolean shouldFileBeProcessed(File file) {
        return true;
    }

    public void processFile(File file) throws Exception {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        InputStream in = new FileInputStream(file);
        Document doc;
        try {
            doc = builder.build(in);
            processDocument(doc);
        } finally {
            IOUtils.closeQuietly(in);
        }

        // The platform line separator gives the rewritten files the local line endings.
        Format format = Format.getPrettyFormat();
        format.setLineSeparator(System.getProperty("line.separator"));
        // The file is opened for writing only after parsing has finished and the input stream is
        // closed. If build or processDocument throws, the original file is left as it was.
        OutputStream out = new FileOutputStream(file);

        XMLOutputter serializer = new XMLOutputter(format);
        try {
            serializer.output(doc, out);
        } finally {
            out.close();
        }
    }

    protected abstract void processDocument(Document doc) throws Exception;
}
