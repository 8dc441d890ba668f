package info.magnolia.module.templatingkit.resources;

/**
 * Definition of a linked resource (script, style sheet) that carries a version; configured from the
 * resource's node (link, version).
 */
public class VersioningResourceDefinition {

    private String link;
    private String version;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
