package de.ei.eas2.crypt.encoder;

import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.X509CertPlus;
import de.ei.eas2.db.Database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Common part of the S/MIME layers (Signer, Compressor, Encrypter): the result of process() is
 * held as a MIME body part whose bytes are fixed once written.
 */
public abstract class SmimeLayer {

    private MimeBodyPart result;

    /**
     * wraps the content in this layer; the result is then available through the getters
     */
    public abstract void process(MimeBodyPart content) throws Exception;

    /**
     * fixes the result: parses a whole body part (headers and body)
     */
    protected void setResult(byte[] wholePart) throws MessagingException {
        result = new MimeBodyPart(new ByteArrayInputStream(wholePart));
    }

    /**
     * fixes the result: writes the generated part once and parses it again
     */
    protected void setResult(MimeBodyPart generated) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        generated.writeTo(out);
        setResult(out.toByteArray());
    }

    protected static X509CertPlus readCertificate(String alias) throws KeystoreTemplate.KeyStoreOperationException {
        KeystoreTemplate kt = new KeystoreTemplate();
        return kt.readCertificate(kt.readKeystore(new Database().getAs2KeyStore4Alias(alias)), alias);
    }

    /**
     * @return the result as a body part, e.g. as input to the next layer
     */
    public MimeBodyPart getMimeBodyPart() {
        return result;
    }

    /**
     * @return the body of the result as it goes on the wire, without its MIME headers
     */
    public byte[] getRawProcessingResult() throws MessagingException, IOException {
        try (InputStream in = result.getRawInputStream()) {
            return in.readAllBytes();
        }
    }
}
