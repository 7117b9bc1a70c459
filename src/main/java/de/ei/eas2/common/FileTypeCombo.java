/*
 * Immutable pair of a file name and its content type, both fixed in the constructor and unchecked,
 * so either may be null.
 */
package de.ei.eas2.common;

/**
 * A file name with its content type.
 */
public class FileTypeCombo {
    private final String filename;
    private final String contentType;

    public FileTypeCombo(String filename, String contentType) {
        this.filename = filename;
        this.contentType = contentType;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }
}
