/*
 * Writes every node type whose name lacks the nt:, mix: or rep: prefix as CND text into the
 * "nodetypes" entry. Restore passes that text to Jackrabbit's CND importer. The UTF-8 writer
 * wrapped around the handler's stream is flushed but not closed, so the handler alone decides when
 * the stream ends.
 */
package info.magnolia.module.backup;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeDefinition;
import javax.jcr.nodetype.NodeTypeIterator;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.commons.cnd.CompactNodeTypeDefWriter;
import org.apache.jackrabbit.commons.cnd.ParseException;

/**
 * Entry "nodetypes": the node types beyond the repository's built-in ones (nt, mix, rep), as CND.
 * Restore registers those the repository lacks.
 */
public class NodeTypeBackup extends Backup {

    static final String ENTRY = "nodetypes";

    @Override
    public void backup(FileHandler h) throws RepositoryException, IOException {
        List<NodeTypeDefinition> types = new ArrayList<NodeTypeDefinition>();
        NodeTypeIterator it = getSession().getWorkspace().getNodeTypeManager().getAllNodeTypes();
        while (it.hasNext()) {
            NodeType type = it.nextNodeType();
            // The regex must match the whole name, so mgnl:page is kept while nt:base and
            // mix:versionable are dropped.
            if (!type.getName().matches("(nt|mix|rep):.*")) {
                types.add(type);
            }
        }
        Writer w = new OutputStreamWriter(h.getOutputStream(ENTRY), StandardCharsets.UTF_8);
        CompactNodeTypeDefWriter.write(types, getSession(), w);
        // The flush pushes the writer's buffered characters into the entry before the next part
        // starts writing to the same handler.
        w.flush();
        progressInfo.write("Backed up " + types.size() + " node types.<br/>");
        progressInfo.flush();
    }

    @Override
    public void restore(FileHandler h) throws RepositoryException, IOException {
        h.openEntry(ENTRY);
        try {
            // The false argument tells the importer not to re-register existing types, so only the
            // types the repository lacks are added.
            CndImporter.registerNodeTypes(new InputStreamReader(h.getInputStream(), StandardCharsets.UTF_8), getSession(), false);
        } catch (ParseException e) {
            // The CND parse error is wrapped so that callers see only RepositoryException and
            // IOException.
            throw new RepositoryException(e);
        }
    }
}
