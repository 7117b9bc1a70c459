/*
 * Compresses a body part into an S/MIME compressed-data part with zlib and fixes it through
 * SmimeLayer.setResult, which writes and re-parses it.
 */
package de.ei.eas2.crypt.encoder;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

/**
 * Compresses a body part (application/pkcs7-mime, compressed-data, zlib).
 */
public class Compressor extends SmimeLayer {

    public void process(MimeBodyPart content) throws MessagingException, IOException, SMIMEException {
        SMIMECompressedGenerator gen = new SMIMECompressedGenerator();
        // Binary transfer encoding leaves the compressed bytes as they are instead of base64.
        gen.setContentTransferEncoding("binary");
        setResult(gen.generate(content, new ZlibCompressor()));
    }
}
