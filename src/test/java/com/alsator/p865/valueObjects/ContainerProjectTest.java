/*
 * Checks where a ContainerProject puts its directory and files under Globals.directoryProjects(),
 * and how its timestamp setter fires property-change events. Globals must be initialized against
 * the Robolectric application before each test. The event test records only "timestamp" events and
 * counts them after each setter call.
 */
package com.alsator.p865.valueObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alsator.p865.globals.Globals;
import com.content.ContentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The project's file paths and its "timestamp" event, which DataHandler relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerProjectTest {

    @Before
    public void initializeGlobals() {
        // This runs before each test, so every test sees Globals set up against the Robolectric
        // application.
        Globals.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pathsLieInAnExistingProjectDirectory() {
        ContainerProject project = new ContainerProject();
        // With no project id set, the directory is named "default", and the test expects it to
        // exist as a directory right after the getter returns.
        File directoryDefault = project.getDirectoryProject();
        assertEquals(new File(Globals.directoryProjects(), "default"), directoryDefault);
        assertTrue(directoryDefault.isDirectory());

        // With id 7, the directory name is the id as text, "7", under the same projects directory.
        // The three XML paths and package.zip all sit directly inside it.
        project.setProjectId(7);
        File directory = project.getDirectoryProject();
        assertEquals(new File(Globals.directoryProjects(), "7"), directory);
        assertTrue(directory.isDirectory());
        assertEquals(new File(directory, ContentHandler.FileNameData), project.getFilePathDataXML());
        assertEquals(new File(directory, ContentHandler.FileNameSystem), project.getFilePathSystemXML());
        assertEquals(new File(directory, ContentHandler.FileNameProject), project.getFilePathProjectXML());
        assertEquals(new File(directory, "package.zip"), project.getFilePathPackage());
    }

    @Test
    public void timestampNotifiesOnlyOnChange() {
        ContainerProject project = new ContainerProject();
        final List<PropertyChangeEvent> events = new ArrayList<>();
        project.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("timestamp")) events.add(evt);
        });

        // Setting 0 sends no event, which shows that 0 is the starting value and that an unchanged
        // value fires nothing.
        project.setTimestamp(0);
        assertEquals(0, events.size());

        // Going from 0 to 42 fires exactly one event, carrying the old and new values as boxed
        // ints.
        project.setTimestamp(42);
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).getOldValue());
        assertEquals(42, events.get(0).getNewValue());
        assertEquals(42, project.getTimestamp());

        // Setting the same value again still leaves one event, so a repeat set is silent.
        project.setTimestamp(42);
        assertEquals(1, events.size());
    }
}
