/*
 * Streams each XML file through a SAX reader whose events feed an XMLSerializer that writes to a
 * temporary file, then copies that file over the original. Subclasses supply the reader through
 * setupReader. If they install no content handler, the serializer receives the events directly,
 * which gives a plain re-serialization.
 */
package info.magnolia.module.backup.ie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.xml.serialize.XMLSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class SAXProcessor extends XMLFileProcessor {

    public SAXProcessor(File rootFolder) {
        super(rootFolder);
    }

    public void processFile(File file) throws Exception {
        processedFiles.add(file);
        File tmpFile = File.createTempFile("processor", ".xml");
        FileOutputStream tmpOut = new FileOutputStream(tmpFile);
        FileInputStream in = new FileInputStream(file);
        try {
            XMLSerializer serializer = new XMLSerializer(tmpOut, null);
            XMLReader reader = setupReader(file, serializer);
            if (reader.getContentHandler() == null) {
                reader.setContentHandler(serializer);
            }
            reader.parse(new InputSource(in));
            // The stream is closed before copying so every serialized byte is on disk; the finally
            // block closes it again quietly.
            tmpOut.close();

            try {
                FileUtils.copyFile(tmpFile, file);
            }
            catch (IOException e) {
                throw new SAXException(e);
            }
        } finally {
            IOUtils.closeQuietly(tmpOut);
            IOUtils.closeQuietly(in);
            // The temporary file is deleted whether parsing or copying succeeded or failed.
            tmpFile.delete();
        }
    }

    protected abstract XMLReader setupReader(File file, XMLSerializer serializer) throws SAXException, IOException;
}
