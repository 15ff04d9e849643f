package com.alsator.p865.valueObjects;

import com.content.ContentHandler;
import com.alsator.p865.globals.Globals;

import java.io.File;
import java.util.Date;

/**
 * The active project. Its data files live in its own directory under the projects directory.
 */
public class ContainerProject extends ContainerBase {

    // Constructor
    public ContainerProject() {
        super();
        _missingResources = new ObservableCollection<Object>();
    }

    // Properties
    private Integer _projectId;
    public Integer getProjectId() {
        return _projectId;
    }
    public void setProjectId(Integer value) {
        _projectId = value;
    }
    /**
     * The name is the title, so the project list shows it.
     */
    public void setName(String value) {
        setTitle(value);
    }
    private String _location;
    public void setLocation(String value) {
        _location = value;
    }
    private Date _startsOn;
    public Date getStartsOn() {
        return _startsOn;
    }
    public void setStartsOn(Date value) {
        _startsOn = value;
    }
    private Date _endsOn;
    public void setEndsOn(Date value) {
        _endsOn = value;
    }
    /**
     * Colors as stored, "r,g,b".
     */
    private String _color1;
    public void setColor1(String value) {
        _color1 = value;
    }
    private String _color2;
    public void setColor2(String value) {
        _color2 = value;
    }
    private boolean _supportsGamification;
    public void setSupportsGamification(boolean value) {
        _supportsGamification = value;
    }
    private boolean _supportsQRCode;
    public boolean getSupportsQRCode() {
        return _supportsQRCode;
    }
    public void setSupportsQRCode(boolean value) {
        _supportsQRCode = value;
    }
    public static final String PropertyTimestamp = "timestamp";
    private int _timestamp;
    public int getTimestamp() {
        return _timestamp;
    }
    /**
     * Sends "timestamp" only on a real change, with the old and new values.
     */
    public void setTimestamp(int value) {
        int oldValue = _timestamp;
        if (value != oldValue) {
            _timestamp = value;
            notify(PropertyTimestamp, oldValue, value);
        }
    }
    /**
     * Resources the project references whose files are neither downloaded nor bundled. The same
     * collection is kept for the project's lifetime.
     */
    private final ObservableCollection<Object> _missingResources;
    public ObservableCollection<Object> getMissingResources() {
        return _missingResources;
    }

    // Files
    /**
     * The directory is named by the project id, else by the identifier, else "default", and is
     * created when missing.
     */
    public File getDirectoryProject() {
        String name;
        if (_projectId != null) {
            name = String.valueOf(_projectId);
        } else if (getIdentifier() != null) {
            name = getIdentifier();
        } else {
            name = "default";
        }
        File directory = new File(Globals.directoryProjects(), name);
        directory.mkdirs();
        return directory;
    }
    public File getFilePathDataXML() {
        return new File(getDirectoryProject(), ContentHandler.FileNameData);
    }
    public File getFilePathSystemXML() {
        return new File(getDirectoryProject(), ContentHandler.FileNameSystem);
    }
    public File getFilePathProjectXML() {
        return new File(getDirectoryProject(), ContentHandler.FileNameProject);
    }
    public File getFilePathPackage() {
        return new File(getDirectoryProject(), "package.zip");
    }
}
