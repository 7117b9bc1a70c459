package de.ei.eas2.rest.service.out;

/**
 * One file of a REST request: the data travels base64 encoded in JSON (Jackson's encoding of a byte array).
 */
public class FileDocument {
    private byte[] data;
    private String contentType;
    private String as2Name;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getAs2Name() {
        return as2Name;
    }

    public void setAs2Name(String as2Name) {
        this.as2Name = as2Name;
    }
}
