/*
 * Gives the FileHandler interface over one gzip-compressed file instead of a ZIP. Reading and
 * writing each use a single stream for the whole file, so entry names are ignored and every caller
 * gets that same stream.
 */
package info.magnolia.module.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A backup file holding a single gzipped stream (one workspace's content); entry names are
 * ignored.
 */
public class GZIPHandler extends FileHandler {

    public GZIPHandler(File file, boolean write) throws IOException {
        // The field-only constructor opens no ZipOutputStream or ZipFile, and exactly one of out
        // and in is set, depending on write.
        super(file);
        if (write) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            out = new DataOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))));
        } else {
            in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))));
        }
    }

    @Override
    public DataOutputStream getOutputStream(String entry) {
        // Each entry name returns the same stream, so successive writes append to one gzip body.
        return out;
    }

    @Override
    public void openEntry(String entry) {
    }

    @Override
    public void close() throws IOException {
        // Closing the GZIP stream writes its trailer, so the file is complete only after close.
        if (out != null) {
            out.close();
        }
        if (in != null) {
            in.close();
        }
    }
}
