/*
 * Builds a MIME body part from raw file bytes. setFileInfo must be called before process, because
 * process reads the content type and file name from it. getMimeBodyPartForDirectUsage returns the
 * part from the latest process call, and null before the first one.
 */
package de.ei.eas2.crypt.encoder;

import de.ei.eas2.common.FileTypeCombo;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/**
 * Wraps a file's bytes as a MIME body part (binary transfer encoding) with the file's content
 * type and name.
 */
public class Mimer {

    private FileTypeCombo fileInfo;
    private MimeBodyPart part;

    public void setFileInfo(FileTypeCombo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void process(byte[] data) throws MessagingException {
        InternetHeaders headers = new InternetHeaders();
        String contentType = fileInfo.getContentType();
        // A null or blank content type falls back to application/octet-stream.
        headers.setHeader("Content-Type", contentType == null || contentType.isBlank() ? "application/octet-stream" : contentType);
        headers.setHeader("Content-Transfer-Encoding", "binary");
        // Content-Disposition is added only for a non-blank file name.
        if (fileInfo.getFilename() != null && !fileInfo.getFilename().isBlank()) {
            ContentDisposition disposition = new ContentDisposition("attachment");
            try {
                // encodeText turns a non-ASCII name into an RFC 2047 encoded-word and leaves a
                // plain ASCII name as it is.
                disposition.setParameter("filename", MimeUtility.encodeText(fileInfo.getFilename()));
            } catch (UnsupportedEncodingException e) {
                throw new MessagingException("cannot encode file name", e);
            }
            headers.setHeader("Content-Disposition", disposition.toString());
        }
        // The bytes become the part's content as given.
        part = new MimeBodyPart(headers, data);
    }

    /**
     * @return the part made by the last process()
     */
    public MimeBodyPart getMimeBodyPartForDirectUsage() {
        return part;
    }
}
