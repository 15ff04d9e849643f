/*
 * Writes project, data and system XML files into a temporary folder and loads them with
 * ContentHandler, using a data source that maps each container type name to a test subclass. The
 * first test checks the resulting tree. The project file's container becomes the root, and the
 * data file's containers and then the system file's containers become its children, in that order.
 * It also checks that properties, resources and CDATA text are read, that parent links are set,
 * and that a depth-first walk lists every descendant. The second test checks which missing or
 * broken files give a root and which give null.
 */
package com.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Loads a small project directory through a data source that maps types to classes.
 */
public class ContentHandlerTest {

    /**
     * These are empty subclasses, so instanceof checks can show which type name the data source
     * received.
     */
    public static class RootContainer extends ContentContainer {}
    public static class LanguageContainer extends ContentContainer {}
    public static class FolderContainer extends ContentContainer {}
    public static class TextContainer extends ContentContainer {}

    /**
     * Maps the four known type names to their subclasses. Any other name, such as "Help" in the
     * system file, gets a plain ContentContainer.
     */
    private static class DataSource implements IContentHandlerDataSource {
        @Override
        public ContentContainer createContainerForType(String type) {
            if (type.equals("Root")) return new RootContainer();
            if (type.equals("Language")) return new LanguageContainer();
            if (type.equals("Folder")) return new FolderContainer();
            if (type.equals("Text")) return new TextContainer();
            return new ContentContainer();
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes the string as UTF-8 under the given name and replaces any earlier file; the second
     * test relies on this when it rewrites the data file.
     */
    private void write(File dir, String name, String xml) throws Exception {
        Files.write(new File(dir, name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadsTreeFromDataSystemAndProjectFiles() throws Exception {
        File dir = temp.newFolder();
        // The project file holds a single Container with no Containers wrapper, and that container
        // becomes the root.
        write(dir, ContentHandler.FileNameProject,
                "<Container type=\"Root\" identifier=\"demo-root\" title=\"Demo\"><Property name=\"Key\">v</Property></Container>");
        // The folder holds two resources and two text containers. One resource has size and pixel
        // attributes and a file name as its content, while the other has empty content. One text
        // container holds CDATA and the other is empty.
        write(dir, ContentHandler.FileNameData, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Containers>\n"
                + " <Container type=\"Language\" identifier=\"lang-en\" title=\"Home\">\n"
                + "  <Property name=\"TwoDigitISOCode\">en</Property>\n"
                + "  <Container type=\"Folder\" identifier=\"f-info\" title=\"Info\">\n"
                + "   <Resource name=\"IconFileHash\" hash=\"abc\" extension=\"png\" size=\"2048\" pixelWidth=\"64\" pixelHeight=\"32\">abc.png</Resource>\n"
                + "   <Resource name=\"PreviewFileHash\" hash=\"def\" extension=\"jpg\"></Resource>\n"
                + "   <Container type=\"Text\" identifier=\"t-1\" title=\"Welcome\">\n"
                + "    <Property name=\"Text\"><![CDATA[<b>Hello</b>]]></Property>\n"
                + "   </Container>\n"
                + "   <Container type=\"Text\" identifier=\"t-2\"/>\n"
                + "  </Container>\n"
                + " </Container>\n</Containers>");
        write(dir, ContentHandler.FileNameSystem,
                "<Containers><Container type=\"Help\" identifier=\"help\" title=\"Help\"/></Containers>");

        ContentContainer root = new ContentHandler(new DataSource()).loadProjectFromDirectory(dir);

        assertTrue(root instanceof RootContainer);
        assertEquals("demo-root", root.getIdentifier());
        assertEquals("v", root.readProperty("Key"));
        // There are two children: the data file's language container first, then the system file's
        // help container.
        assertEquals(2, root.getChildren().size());
        ContentContainer language = root.getChildren().get(0);
        ContentContainer help = root.getChildren().get(1);
        assertTrue(language instanceof LanguageContainer);
        assertEquals("help", help.getIdentifier());
        // getContentType gives the type attribute even though the data source returned a plain
        // ContentContainer for it.
        assertEquals("Help", help.getContentType());
        assertSame(root, language.getParent());
        assertSame(root, help.getParent());
        assertEquals("en", language.readProperty("TwoDigitISOCode"));

        ContentContainer folder = language.getChildren().get(0);
        assertTrue(folder instanceof FolderContainer);
        assertSame(language, folder.getParent());
        assertEquals("Info", folder.getTitle());
        ContentResource icon = (ContentResource) folder.getPropertyWithName("IconFileHash");
        assertEquals("abc", icon.getHash());
        assertEquals("png", icon.getExtension());
        assertEquals("abc.png", icon.getValue());
        assertEquals(2048, icon.getSize());
        assertEquals(64, icon.getPixelWidth());
        assertEquals(32, icon.getPixelHeight());
        ContentResource preview = (ContentResource) folder.getPropertyWithName("PreviewFileHash");
        // With empty content, the resource value is built as hash, a dot, then the extension:
        // "def" and "jpg" give "def.jpg". A missing size reads as 0.
        assertEquals("def.jpg", preview.getValue());
        assertEquals(0, preview.getSize());

        assertEquals(2, folder.getChildren().size());
        ContentContainer text = folder.getChildren().get(0);
        assertTrue(text instanceof TextContainer);
        assertSame(folder, text.getParent());
        assertEquals("t-1", text.getIdentifier());
        // CDATA content is read as literal text, with its markup kept.
        assertEquals("<b>Hello</b>", text.readProperty("Text"));
        assertEquals("t-2", folder.getChildren().get(1).getIdentifier());

        // Depth-first in document order, without the parent itself
        ArrayList<ContentContainer> all = ContentHandler.getAllContainerFromParent(root, ContentContainer.class);
        // The five descendants are language, folder, t-1, t-2 and help, so index 3 is t-2. The
        // class filter keeps only the two TextContainers.
        assertEquals(5, all.size());
        assertSame(language, all.get(0));
        assertSame(folder, all.get(1));
        assertSame(text, all.get(2));
        assertSame(help, all.get(4));
        assertEquals(2, ContentHandler.getAllContainerFromParent(root, TextContainer.class).size());

        // Every call gives new objects
        ContentContainer again = new ContentHandler(new DataSource()).loadProjectFromDirectory(dir);
        // A second load from the same files must give new resource objects, so no objects are
        // shared between loads.
        ContentContainer folderAgain = again.getChildren().get(0).getChildren().get(0);
        assertNotSame(icon, folderAgain.getPropertyWithName("IconFileHash"));
    }

    @Test
    public void missingProjectFileGivesRootAndMissingDataFileGivesNull() throws Exception {
        File dir = temp.newFolder();
        // The empty folder has no data file, so the load returns null.
        assertNull(new ContentHandler(new DataSource()).loadProjectFromDirectory(dir));

        write(dir, ContentHandler.FileNameData, "<Containers><Container type=\"Language\" identifier=\"l\"/></Containers>");
        // With only a data file, a RootContainer with identifier "root" is created, and the data
        // file's container becomes its one child. The missing system file is not an error.
        ContentContainer root = new ContentHandler(new DataSource()).loadProjectFromDirectory(dir);
        assertTrue(root instanceof RootContainer);
        assertEquals("root", root.getIdentifier());
        assertEquals(1, root.getChildren().size());

        // A truncated data file that cannot be parsed gives null instead of a root.
        write(dir, ContentHandler.FileNameData, "<Containers><Container");
        assertNull(new ContentHandler(new DataSource()).loadProjectFromDirectory(dir));
    }
}
