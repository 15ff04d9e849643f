package com.content;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds the content tree of a project directory. data.xml is required, system.xml and
 * project.xml are optional; the data source chooses the container object for every type.
 */
public class ContentHandler {

    public static final String FileNameData = "data.xml";
    public static final String FileNameSystem = "system.xml";
    public static final String FileNameProject = "project.xml";

    private IContentHandlerDataSource _dataSource;

    public ContentHandler(IContentHandlerDataSource dataSource) {
        _dataSource = dataSource;
    }

    /**
     * Returns the root, whose children are the top-level containers of data.xml followed by those
     * of system.xml. Without project.xml the root is a new "Root" container with identifier
     * "root". A missing data.xml or a file that cannot be read gives null. Every call creates new
     * objects.
     */
    public ContentContainer loadProjectFromDirectory(File directory) {
        File fileData = new File(directory, FileNameData);
        File fileSystem = new File(directory, FileNameSystem);
        File fileProject = new File(directory, FileNameProject);

        if (!fileData.exists())
            return null;

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            ContentContainer root;
            if (fileProject.exists()) {
                root = createContainer(builder.parse(fileProject).getDocumentElement());
            } else {
                root = _dataSource.createContainerForType("Root");
                if (root != null) {
                    root.setIdentifier("root");
                    root.setContentType("Root");
                }
            }
            if (root == null)
                return null;

            ArrayList<ContentContainer> children = new ArrayList<ContentContainer>();
            addContainers(builder.parse(fileData), root, children);
            if (fileSystem.exists())
                addContainers(builder.parse(fileSystem), root, children);
            root.setChildren(children);

            return root;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void addContainers(Document document, ContentContainer parent, ArrayList<ContentContainer> children) {
        for (Element element : childElements(document.getDocumentElement(), "Container")) {
            ContentContainer container = createContainer(element);
            if (container == null)
                continue;
            container.setParent(parent);
            children.add(container);
        }
    }

    /**
     * Creates the container of a Container element with its properties, resources and children,
     * in document order. Null if the data source gives no container for the type.
     */
    private ContentContainer createContainer(Element element) {
        String type = element.getAttribute("type");
        ContentContainer container = _dataSource.createContainerForType(type);
        if (container == null)
            return null;

        container.setIdentifier(element.getAttribute("identifier"));
        if (element.hasAttribute("title"))
            container.setTitle(element.getAttribute("title"));
        container.setContentType(type);

        ArrayList<ContentProperty> properties = new ArrayList<ContentProperty>();
        ArrayList<ContentContainer> children = new ArrayList<ContentContainer>();
        for (Element child : childElements(element, null)) {
            String tag = child.getTagName();
            if (tag.equals("Property")) {
                ContentProperty property = new ContentProperty();
                property.setName(child.getAttribute("name"));
                property.setValue(child.getTextContent());
                properties.add(property);
            } else if (tag.equals("Resource")) {
                properties.add(createResource(child));
            } else if (tag.equals("Container")) {
                ContentContainer childContainer = createContainer(child);
                if (childContainer == null)
                    continue;
                childContainer.setParent(container);
                children.add(childContainer);
            }
        }
        container.setProperties(properties);
        container.setChildren(children);

        return container;
    }

    /**
     * The value is the file name "hash.ext"; an empty text gives hash plus the extension if any.
     */
    private ContentResource createResource(Element element) {
        ContentResource resource = new ContentResource();
        resource.setName(element.getAttribute("name"));
        resource.setHash(element.getAttribute("hash"));
        String extension = element.hasAttribute("extension") ? element.getAttribute("extension") : null;
        resource.setExtension(extension);
        resource.setSize(readInteger(element, "size"));
        resource.setPixelWidth(readInteger(element, "pixelWidth"));
        resource.setPixelHeight(readInteger(element, "pixelHeight"));

        String value = element.getTextContent().trim();
        if (value.length() == 0)
            value = extension != null && extension.length() > 0 ? resource.getHash() + "." + extension : resource.getHash();
        resource.setValue(value);

        return resource;
    }

    private static Integer readInteger(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        return value.length() > 0 ? Integer.valueOf(value.trim()) : null;
    }

    /**
     * Child elements of the element in document order, only those with the tag name if given.
     */
    private static ArrayList<Element> childElements(Element element, String tagName) {
        ArrayList<Element> elements = new ArrayList<Element>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (tagName == null || tagName.equals(((Element) node).getTagName()))
                elements.add((Element) node);
        }
        return elements;
    }

    /**
     * Every descendant of the parent, depth-first in document order, that is an instance of the
     * class. The parent itself is not included. Returns a new list.
     */
    public static <T extends ContentContainer> ArrayList<T> getAllContainerFromParent(ContentContainer parent, Class<T> cls) {
        ArrayList<T> containers = new ArrayList<T>();
        addAllContainerFromParent(parent, cls, containers);
        return containers;
    }

    private static <T extends ContentContainer> void addAllContainerFromParent(ContentContainer parent, Class<T> cls, ArrayList<T> containers) {
        if (parent == null || parent.getChildren() == null)
            return;

        for (ContentContainer child : parent.getChildren()) {
            if (cls.isInstance(child))
                containers.add(cls.cast(child));
            addAllContainerFromParent(child, cls, containers);
        }
    }

}
