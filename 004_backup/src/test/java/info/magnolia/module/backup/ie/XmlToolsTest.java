/*
 * Exercises XMLFileSplitter and RemoveCorruptBinariesProcessor on small system-view documents
 * built from string helpers in a temporary folder. The splitter test checks which nodes move into
 * their own files and the order files that list them. It also checks that no processor temporary
 * file is left in the system temp folder. The processor test checks that a resource without
 * jcr:data is dropped while one with data stays.
 */
package info.magnolia.module.backup.ie;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both XML tools on system-view files.
 */
class XmlToolsTest {

    /**
     * Each node gets jcr:primaryType first, then the given inner XML, so nested calls build a
     * tree; the namespace is added only once, by write.
     */
    private static String node(String name, String type, String inner) {
        return "<sv:node sv:name=\"" + name + "\">" + prop("jcr:primaryType", type) + inner + "</sv:node>";
    }

    private static String prop(String name, String value) {
        return "<sv:property sv:name=\"" + name + "\" sv:type=\"String\"><sv:value>" + value + "</sv:value></sv:property>";
    }

    private static void write(Path file, String root) throws Exception {
        Files.createDirectories(file.getParent());
        // replaceFirst hits the first '>' of the document, which ends the root sv:node start tag,
        // so only the root declares the sv namespace and nested elements inherit it.
        Files.writeString(file, root.replaceFirst(">", " xmlns:sv=\"http://www.jcp.org/jcr/sv/1.0\">"));
    }

    /**
     * Counts files in java.io.tmpdir that match processor*.xml; comparing the count before and
     * after a run shows whether the run left one behind.
     */
    private static long tempCopies() throws Exception {
        try (var files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().matches("processor.*\\.xml")).count();
        }
    }

    @Test
    void splitterWritesFilePerContentNodeAndOrderFiles(@TempDir Path dir) throws Exception {
        // Tree: site holds a and b; a holds a1 (mgnl:content) and para (mgnl:contentNode). Per the
        // assertions, each mgnl:content below the root gets its own file named by its path, while
        // the contentNode stays inline in its parent's file.
        write(dir.resolve("website.xml"), node("site", "mgnl:content", node("a", "mgnl:content", node("a1", "mgnl:content", "")
                + node("para", "mgnl:contentNode", "")) + node("b", "mgnl:content", "")));
        long temps = tempCopies();

        XMLFileSplitter.main(new String[] {dir.toString()});

        // Each order file lists, in document order, the files split out of one level:
        // website.order for the root's children, website.a.order for a's.
        assertEquals(List.of("website.a.xml", "website.b.xml"), Files.readAllLines(dir.resolve("website.order")));
        assertEquals(List.of("website.a.a1.xml"), Files.readAllLines(dir.resolve("website.a.order")));
        String a = Files.readString(dir.resolve("website.a.xml"));
        assertTrue(a.contains("\"para\"") && !a.contains("\"a1\""), a);
        assertTrue(Files.readString(dir.resolve("website.a.a1.xml")).contains("\"a1\""));
        // The root file no longer holds a once a has been moved to its own file.
        assertFalse(Files.readString(dir.resolve("website.xml")).contains("\"a\""));
        assertEquals(temps, tempCopies()); // the splitter's temporary copy is gone
    }

    @Test
    void resourcesWithoutDataAreRemoved(@TempDir Path dir) throws Exception {
        // The file sits in a sub folder, so the processor must walk the folders below the one it
        // is given.
        write(dir.resolve("sub/dms.xml"), node("doc", "mgnl:content", node("good", "mgnl:resource", prop("jcr:data", "aGVsbG8="))
                + node("bad", "mgnl:resource", prop("size", "5"))));

        new RemoveCorruptBinariesProcessor(dir.toFile()).process(); // main runs this on "."

        String dms = Files.readString(dir.resolve("sub/dms.xml"));
        assertTrue(dms.contains("\"good\"") && dms.contains("aGVsbG8=") && !dms.contains("\"bad\""), dms);
    }
}
