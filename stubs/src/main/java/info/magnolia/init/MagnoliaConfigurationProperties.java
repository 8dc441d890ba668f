/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.init;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The host's properties: the home folder (system property magnolia.home, default ./home) and what
 * follows from it; any other property comes from a system property or HOME/magnolia.properties.
 */
public class MagnoliaConfigurationProperties {

    private final Properties props = new Properties();

    public MagnoliaConfigurationProperties(File home) {
        File file = new File(home, "magnolia.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        String h = home.getAbsolutePath();
        props.setProperty("magnolia.home", h);
        props.setProperty("magnolia.app.rootdir", h);
        props.setProperty("magnolia.repositories.home", new File(home, "repositories").getAbsolutePath());
        props.setProperty("magnolia.repositories.jackrabbit.config", "repository.xml");
        props.setProperty("magnolia.connection.jcr.userId", "admin");
        props.setProperty("magnolia.connection.jcr.password", "admin");
        props.putIfAbsent("magnolia.bootstrap.samples", "true");
        props.putIfAbsent("magnolia.develop", "false");
    }

    public String getProperty(String key) {
        String sys = key.equals("magnolia.home") ? null : System.getProperty(key);
        return sys != null ? sys : props.getProperty(key);
    }

    public boolean getBooleanProperty(String key) {
        return Boolean.parseBoolean(getProperty(key));
    }
}
