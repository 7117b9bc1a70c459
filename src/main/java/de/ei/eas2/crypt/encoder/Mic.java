package de.ei.eas2.crypt.encoder;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.mime.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * The MIC of an outgoing message, computed as the receiver does: over the whole MIME entity
 * (headers and body) that is signed, or else encrypted or compressed; over the plain content when
 * the message has no S/MIME layer.
 */
public class Mic {

    private Mic() {
    }

    /**
     * @param micalg algorithm as in the AS2 headers (sha1, md5, sha-224, sha-256, sha-384, sha-512)
     */
    public static String calculate(MimeBodyPart entity, String micalg) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        return calculate(out.toByteArray(), micalg);
    }

    public static String calculate(byte[] data, String micalg) {
        switch (DeEnveloper.getMicAlgFromString(micalg)) {
            case DeEnveloper.MICSpec.ALG_MD5:
                return Encoding.md5base64(data);
            case DeEnveloper.MICSpec.ALG_SHA224:
                return Encoding.sha224base64(data);
            case DeEnveloper.MICSpec.ALG_SHA256:
                return Encoding.sha256base64(data);
            case DeEnveloper.MICSpec.ALG_SHA384:
                return Encoding.sha384base64(data);
            case DeEnveloper.MICSpec.ALG_SHA512:
                return Encoding.sha512base64(data);
            default:
                return Encoding.sha1base64(data);
        }
    }
}
