/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.module.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A module descriptor (META-INF/magnolia/NAME.xml): name, version, module class, version handler,
 * component mappings and dependencies.
 */
public class ModuleDefinition {

    private String name;
    private String version;
    private String className;
    private String versionHandler;
    private final Map<String, String> components = new LinkedHashMap<>();
    private final List<String> dependencies = new ArrayList<>();

    public static ModuleDefinition read(InputStream in) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        Element root = doc.getDocumentElement();
        ModuleDefinition def = new ModuleDefinition();
        def.name = text(root, "name");
        def.version = text(root, "version");
        def.className = text(root, "class");
        def.versionHandler = text(root, "versionHandler");
        NodeList comps = root.getElementsByTagName("component");
        for (int i = 0; i < comps.getLength(); i++) {
            Element c = (Element) comps.item(i);
            def.components.put(text(c, "type"), text(c, "implementation"));
        }
        NodeList deps = root.getElementsByTagName("dependency");
        for (int i = 0; i < deps.getLength(); i++) {
            // Only each dependency's name is kept, so any version or optional flag in the
            // descriptor is dropped; the host's ModuleDefinition keeps dependencies as definition
            // objects that also carry their version.
            def.dependencies.add(text((Element) deps.item(i), "name"));
        }
        return def;
    }

    private static String text(Element parent, String tag) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getClassName() {
        return className;
    }

    public String getVersionHandler() {
        return versionHandler;
    }

    public Map<String, String> getComponents() {
        return components;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    @Override
    public String toString() {
        return name + " (" + version + ")";
    }
}
