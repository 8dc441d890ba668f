/*
 * Saves the namespace registry into the "namespaces" entry as an int count followed by writeUTF
 * strings alternating prefix and URI, and restore reads them back in that same order. A saved pair
 * is registered only when neither its prefix nor its URI is already known to the target
 * repository.
 */
package info.magnolia.module.backup;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;

/**
 * Entry "namespaces": the count, then each prefix and URI. Restore registers those the
 * repository lacks.
 */
public class NamespaceBackup extends Backup {

    static final String ENTRY = "namespaces";

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        NamespaceRegistry reg = getSession().getWorkspace().getNamespaceRegistry();
        String[] prefixes = reg.getPrefixes();
        stream = h.getOutputStream(ENTRY);
        // The count comes first so that restore knows how many pairs follow.
        stream.writeInt(prefixes.length);
        for (String prefix : prefixes) {
            stream.writeUTF(prefix);
            stream.writeUTF(reg.getURI(prefix));
        }
        stream.flush();
        progressInfo.write("Backed up " + prefixes.length + " namespaces.<br/>");
        progressInfo.flush();
    }

    @Override
    public void restore(FileHandler h) throws RepositoryException, IOException {
        NamespaceRegistry reg = getSession().getWorkspace().getNamespaceRegistry();
        // Both lists are taken from the registry before any entry is read, and are compared
        // against each saved pair.
        List<String> uris = Arrays.asList(reg.getURIs());
        List<String> prefixes = Arrays.asList(reg.getPrefixes());
        h.openEntry(ENTRY);
        DataInputStream dis = h.getInputStream();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String prefix = dis.readUTF();
            String uri = dis.readUTF();
            if (!uris.contains(uri) && !prefixes.contains(prefix)) {
                reg.registerNamespace(prefix, uri);
            }
        }
    }
}
