/* Stand-in for the CMS host's API: only the members the modules call. */
package info.magnolia.cms.beans.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * A posted multipart form: its documents by name.
 */
public class MultipartForm {

    public static final String REQUEST_ATTRIBUTE_NAME = "multipartform";

    private final Map<String, byte[]> documents = new HashMap<>();

    public void addDocument(String name, byte[] content) {
        documents.put(name, content);
    }

    public byte[] getDocument(String name) {
        return documents.get(name);
    }
}
