/*
 * Strips resource nodes that lack binary data from every XML file under a folder. Run from main,
 * it scans the current working directory. Each matching node is logged, then detached from its
 * parent, and JDOMProcessor writes the trimmed document back.
 */
package info.magnolia.module.backup.ie;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Removes mgnl:resource nodes which have no jcr:data property.
 */
public class RemoveCorruptBinariesProcessor extends JDOMProcessor{

    public static void main(String[] args) throws Exception {
        new RemoveCorruptBinariesProcessor(new File(".")).process();
    }

    public RemoveCorruptBinariesProcessor(File rootFolder) {
        super(rootFolder);
    }

    @Override
    protected void processDocument(Document doc) throws Exception {
        String query = "//sv:property[@sv:name='jcr:primaryType']/sv:value[text()='mgnl:resource']";
        Collection<Element> elements = XPath.selectNodes(doc.getRootElement(), query);
        Iterator<Element> iter = elements.iterator();
        while (iter.hasNext()) {
            // The query matches the sv:value text, so two parent steps climb from sv:value to
            // sv:property and then to the owning sv:node.
            Element node = iter.next().getParentElement().getParentElement();
            // The lookup is relative to the node, so only a direct sv:property child named
            // jcr:data counts.
            Object binaryProperty = XPath.selectSingleNode(node, "sv:property[@sv:name='jcr:data']");
            if(binaryProperty == null){
                System.out.println("removed: " + node);
                node.detach();
            }
        }
    }
}
