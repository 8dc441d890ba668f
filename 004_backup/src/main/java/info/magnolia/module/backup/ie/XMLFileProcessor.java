/*
 * Walks a root folder and its subfolders and hands each .xml file to the subclass's processFile,
 * logging each one. A file is handed over only if it has not been processed yet and
 * shouldFileBeProcessed accepts it. processedFiles is shared with subclasses and checked by the
 * file filter. As a result, a subclass can call findFiles again during processing to pick up files
 * it has just produced without handling any file twice.
 */
package info.magnolia.module.backup.ie;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Processes the xml files found under a root folder.
 *
 * Only files meeting the condition imposed by subclasses
 * are considered for the processing (see {@link XMLFileProcessor#shouldFileBeProcessed(File)}).
 */
public abstract class XMLFileProcessor {

    protected File rootFolder;

    protected Set<File> processedFiles = new HashSet<File>();

    public XMLFileProcessor(File rootFolder) {
        this.rootFolder = rootFolder;
    }

    public void process() throws Exception {
        process(findFiles(rootFolder));
    }

    protected void process(Iterator<File> foundFiles) throws Exception {
        while (foundFiles.hasNext()) {
            File file = foundFiles.next();
            System.out.println("Processing: " + file);
            // The file is marked before processing so that a rescan started inside processFile
            // skips it.
            processedFiles.add(file);
            processFile(file);
            System.out.println("Done: " + file);
        }
    }

    public abstract void processFile(File file) throws Exception;

    @SuppressWarnings("unchecked")
    protected Iterator<File> findFiles(File root) {
        System.out.println(root.getAbsolutePath());
        // TrueFileFilter makes iterateFiles descend into every subdirectory; the anonymous filter
        // only decides which files are returned.
        return FileUtils.iterateFiles(root, new AbstractFileFilter() {
            @Override
            public boolean accept(File file) {
                return
                        file.getName().endsWith(".xml")
                        && !processedFiles.contains(file)
                        && shouldFileBeProcessed(file);
            }
        }, TrueFileFilter.TRUE);
    }

    protected abstract boolean shouldFileBeProcessed(File file);
}
