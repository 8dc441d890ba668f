/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.i18nsystem;

import info.magnolia.init.ClasspathResources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Translates keys with the message bundles of all modules (mgnl-i18n/*-messages_en.properties);
 * a missing key gives the key itself.
 */
public class SimpleTranslator {

    private final Properties messages = new Properties();

    public SimpleTranslator() {
        for (String path : ClasspathResources.list("mgnl-i18n")) {
            if (path.endsWith("_en.properties")) {
                try (InputStream in = SimpleTranslator.class.getResourceAsStream(path)) {
                    messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public String translate(String key, Object... args) {
        String message = messages.getProperty(key);
        if (message == null) {
            return key;
        }
        return args.length == 0 ? message : new MessageFormat(message).format(args);
    }
}
