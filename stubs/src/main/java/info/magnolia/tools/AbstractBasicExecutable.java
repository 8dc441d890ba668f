/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.tools;

import info.magnolia.init.MagnoliaConfigurationProperties;
import info.magnolia.objectfactory.Components;
import info.magnolia.objectfactory.GuiceComponentProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.JDOMException;

/**
 * A tool run outside the server: doExec runs with the host properties of the configured home
 * (else system property magnolia.home, else ./home); no host runs meanwhile.
 */
public abstract class AbstractBasicExecutable {

    private boolean startRepository = true;

    protected void setStartRepository(boolean startRepository) {
        this.startRepository = startRepository;
    }

    public void exec(ExecutableConfig config) throws Exception {
        if (startRepository) {
            throw new IllegalStateException("This stand-in runs tools on a stopped repository only.");
        }
        String home = config.getHome() != null ? config.getHome() : System.getProperty("magnolia.home", "home");
        Map<Class<?>, Object> instances = new HashMap<>();
        instances.put(MagnoliaConfigurationProperties.class, new MagnoliaConfigurationProperties(new File(home)));
        Components.setComponentProvider(new GuiceComponentProvider(instances, new HashMap<>(), new HashMap<>()));
        try {
            init((BasicExecutableConfig) config);
            doExec();
        } finally {
            Components.setComponentProvider(null);
        }
    }

    protected void init(BasicExecutableConfig executableConfig) throws JDOMException, IOException {
    }

    protected abstract void doExec() throws Exception;
}
