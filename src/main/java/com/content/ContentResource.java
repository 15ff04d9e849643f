package com.content;

/**
 * Property that refers to a file. The hash is the bare server hash, the extension has no dot.
 * Sizes of 0 mean unknown; a null passed to the setters is stored as 0.
 */
public class ContentResource extends ContentProperty {

    private String _hash;
    private String _extension;
    private int _size;
    private int _pixelWidth;
    private int _pixelHeight;

    public ContentResource() {
        super();
    }

    public String getHash() {
        return _hash;
    }

    public void setHash(String hash) {
        this._hash = hash;
    }

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String extension) {
        this._extension = extension;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(Integer size) {
        this._size = size != null ? size : 0;
    }

    public int getPixelWidth() {
        return _pixelWidth;
    }

    public void setPixelWidth(Integer pixelWidth) {
        this._pixelWidth = pixelWidth != null ? pixelWidth : 0;
    }

    public int getPixelHeight() {
        return _pixelHeight;
    }

    public void setPixelHeight(Integer pixelHeight) {
        this._pixelHeight = pixelHeight != null ? pixelHeight : 0;
    }

}
