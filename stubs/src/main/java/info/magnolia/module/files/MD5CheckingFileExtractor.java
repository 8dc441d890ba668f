/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.files;

import info.magnolia.cms.core.HierarchyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.util.Text;

/**
 * Extracts module resources (files of the class path roots that hold a module descriptor) to the file system.
 * The MD5 of each extracted resource is kept in the config workspace: a file is written when it is missing or
 * still holds what was extracted last; a file changed on disk since is kept and reported to the logger.
 */
public class MD5CheckingFileExtractor implements FileExtractor {
    static final String MD5_NODE_PATH = "/server/install/files";

    private final FileExtractionLogger log;
    private final HierarchyManager hm;

    public MD5CheckingFileExtractor(FileExtractionLogger log, HierarchyManager hm) {
        this.log = log;
        this.hm = hm;
    }

    @Override
    public void extractFiles(Transformer transformer) throws IOException {
        try {
            Node md5s = JcrUtils.getOrCreateByPath(MD5_NODE_PATH, "mgnl:content", hm.getJCRSession());
            for (String resourcePath : moduleResources()) {
                String target = transformer.accept(resourcePath);
                if (target != null) {
                    extract(resourcePath, new File(target), md5s);
                }
            }
            md5s.getSession().save();
        } catch (RepositoryException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void extract(String resourcePath, File file, Node md5s) throws IOException, RepositoryException {
        byte[] data;
        try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
            data = in.readAllBytes();
        }
        String md5 = md5(data);
        String key = Text.escapeIllegalJcrChars(resourcePath);
        if (file.exists()) {
            String current = md5(FileUtils.readFileToByteArray(file));
            if (!current.equals(md5)) {
                if (!md5s.hasProperty(key) || !current.equals(md5s.getProperty(key).getString())) {
                    log.error("Can't extract " + resourcePath + ": " + file + " was changed since it was extracted.");
                    return;
                }
                FileUtils.writeByteArrayToFile(file, data);
            }
        } else {
            FileUtils.writeByteArrayToFile(file, data);
        }
        md5s.setProperty(key, md5);
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resource paths ("/a/b.xml") of all files in the class path roots that carry a module descriptor.
     */
    private Set<String> moduleResources() throws IOException {
        Set<String> paths = new TreeSet<String>();
        Enumeration<URL> roots = getClass().getClassLoader().getResources("META-INF/magnolia");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if ("jar".equals(url.getProtocol())) {
                URL jarUrl = ((JarURLConnection) url.openConnection()).getJarFileURL();
                try (JarFile jar = new JarFile(FileUtils.toFile(jarUrl))) {
                    jar.stream().filter(e -> !e.isDirectory()).forEach(e -> paths.add("/" + e.getName()));
                }
            } else {
                Path root = FileUtils.toFile(url).toPath().getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile)
                            .forEach(f -> paths.add("/" + root.relativize(f).toString().replace(File.separatorChar, '/')));
                }
            }
        }
        return paths;
    }
}
