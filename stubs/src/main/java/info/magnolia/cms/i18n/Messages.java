/* Stand-in for the CMS host's API (not the host itself): only the members the modules call. */
package info.magnolia.cms.i18n;

import info.magnolia.i18nsystem.SimpleTranslator;
import info.magnolia.objectfactory.Components;

/**
 * Messages of a bundle. Here all modules' bundles are one pool: keys are looked up with the host's
 * translator.
 */
public class Messages {

    public String get(String key, Object[] args) {
        return Components.getComponent(SimpleTranslator.class).translate(key, args);
    }
}
