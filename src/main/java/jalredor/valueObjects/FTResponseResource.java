/*
 * Response object describing one stored resource. It exposes an id and hash, file name and
 * extension, media type and type, two size figures, and pixel dimensions. Each accessor maps to an
 * inherited property under a string key.
 */
package jalredor.valueObjects;

import jalredor.FTResponse;

public class FTResponseResource extends FTResponse {

    public Integer getId() {
        return getPropertyInteger("Id");
    }
    /**
     * Takes a primitive int that is boxed on store, so null cannot be set through this method. The
     * getter still returns Integer.
     */
    public void setId( int id ) {
        this.setProperty("Id", id);
    }

    public String getHash() { return getPropertyString("Hash"); }
    public void setHash( String hash ) { this.setProperty("Hash", hash); }

    public String getExtension() {
        return getPropertyString("Extension");
    }
    public void setExtension(String value) {
        this.setProperty("Extension", value);
    }

    public String getFileName() {
        return getPropertyString("FileName");
    }
    public void setFileName(String value) {
        this.setProperty("FileName", value);
    }

    public String getMediaType() {
        return getPropertyString("MediaType");
    }
    public void setMediaType(String value) {
        this.setProperty("MediaType", value);
    }

    public String getType() {
        return getPropertyString("Type");
    }
    public void setType(String value) {
        this.setProperty("Type", value);
    }

    /**
     * Size and Length are stored under separate keys; setting one does not change the other.
     */
    public Integer getSize() {
        return getPropertyInteger("Size");
    }
    public void setSize( Integer value ) {
        this.setProperty("Size", value);
    }

    public Integer getLength() {
        return getPropertyInteger("Length");
    }
    public void setLength( Integer value ) {
        this.setProperty("Length", value);
    }

    /**
     * Width and height are independent properties, so one can be set while the other is left
     * unset.
     */
    public Integer getPixelWidth() {
        return getPropertyInteger("PixelWidth");
    }
    public void setPixelWidth( Integer value ) {
        this.setProperty("PixelWidth", value);
    }

    public Integer getPixelHeight() {
        return getPropertyInteger("PixelHeight");
    }
    public void setPixelHeight( Integer value ) {
        this.setProperty("PixelHeight", value);
    }

}
