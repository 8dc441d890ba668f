/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.init;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the resources below a folder of the class path (folders and jars), as absolute resource paths.
 */
public final class ClasspathResources {

    private ClasspathResources() {
    }

    public static List<String> list(String folder) {
        String prefix = folder.replaceAll("^/+|/+$", "") + "/";
        List<String> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(prefix);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    walk(new File(url.toURI()), "/" + prefix, found);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        JarEntry entry = e.nextElement();
                        if (entry.getName().startsWith(prefix) && !entry.isDirectory()) {
                            found.add("/" + entry.getName());
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
        Collections.sort(found);
        return found;
    }

    private static void walk(File dir, String path, List<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                walk(f, path + f.getName() + "/", found);
            } else if (!found.contains(path + f.getName())) {
                found.add(path + f.getName());
            }
        }
    }
}
