package info.magnolia.module.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The main backup file: a ZIP with one entry per backup part. Written entry by entry, or read
 * entry by entry after {@link #openEntry(String)}.
 */
public class FileHandler {

    private final File file;

    private ZipOutputStream zipOut;

    private ZipFile zipIn;

    protected DataOutputStream out;

    protected DataInputStream in;

    /**
     * @param write true to create the file (and its folder), false to read it
     */
    public FileHandler(File file, boolean write) throws IOException {
        this(file);
        if (write) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            // closing a part's stream must not close the whole ZIP
            out = new DataOutputStream(new FilterOutputStream(zipOut) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    zipOut.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        } else {
            zipIn = new ZipFile(file);
        }
    }

    protected FileHandler(File file) {
        this.file = file;
    }

    /**
     * Starts a new entry and returns the stream that writes it.
     */
    public DataOutputStream getOutputStream(String entry) throws IOException {
        out.flush();
        zipOut.putNextEntry(new ZipEntry(entry));
        return out;
    }

    /**
     * Makes {@link #getInputStream()} read the given entry.
     */
    public void openEntry(String entry) throws IOException {
        ZipEntry e = zipIn.getEntry(entry);
        if (e == null) {
            throw new IOException("No entry " + entry + " in " + file);
        }
        in = new DataInputStream(new BufferedInputStream(zipIn.getInputStream(e)));
    }

    public DataInputStream getInputStream() {
        return in;
    }

    @SuppressWarnings("unchecked")
    public Enumeration<ZipEntry> getEntries() {
        return (Enumeration<ZipEntry>) zipIn.entries();
    }

    public File getParentFolder() {
        return file.getAbsoluteFile().getParentFile();
    }

    public String getPath() {
        return file.getPath();
    }

    public void close() throws IOException {
        if (zipOut != null) {
            out.flush();
            zipOut.close();
        }
        if (zipIn != null) {
            zipIn.close();
        }
    }
}
