/*
 * Writes each body part of a received message to a file and records each written file as a
 * FileInfo. saveDataToFileSystem first splits the message into parts and copies mail addresses
 * into the transaction. With a known partner and an error-free transaction, it writes every part
 * under its own name into the IN or DRYRUN folder, plus an .archived copy when an archive host is
 * set. If that fails, the files written so far are deleted and the whole set goes to the orphan
 * folder with a .res summary and an .iotrace file, and the transaction is marked erroneous and in
 * process. usedFileNames is the shared state: writePart fills it and removeWrittenFiles empties
 * it.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the data of a received message: one file per body part in the partner's IN folder (DRYRUN
 * for a dry run), named by the part's file name, else the transaction's doc id. When archiving is
 * set up (jacars.host), each file also gets a copy <file>.archived for ArchiveService.
 * When the partner is unknown, the transaction already has an error (partner disabled) or the
 * folder cannot be written, the data goes to the orphan folder as <base>-0, <base>-1 ..., with
 * <base>.res (what was received) and <base>.iotrace (the message as received), and the transaction
 * is left in process with an error, for MessageReParser.
 */
public class MessageSaver {

    private static final Logger logger = LoggerFactory.getLogger(MessageSaver.class);
    private static final String CHECKSUM_ALGORITHM = "SHA-256";

    private final ReceivedMessageAttributes atts;
    /**
     * Only used to prefix orphan-folder names: id 3 gives "S3_", an empty Optional gives no
     * prefix.
     */
    private final Optional<Long> serverId;
    private final boolean dryRun;
    /**
     * Every file written by writePart, in write order, whether in the IN/DRYRUN folder or the
     * orphan folder; after an IN failure it is emptied, so it then lists only the orphan files.
     */
    private final List<FileInfo> usedFileNames = new ArrayList<>();

    public MessageSaver(ReceivedMessageAttributes atts, Optional<Long> serverId) {
        this(atts, serverId, false);
    }

    public MessageSaver(ReceivedMessageAttributes atts, Optional<Long> serverId, boolean dryRun) {
        this.atts = atts;
        this.serverId = serverId;
        this.dryRun = dryRun;
    }

    /**
     * Returns a new array on each call, so callers cannot change the recorded list; before
     * saveDataToFileSystem runs it is empty.
     */
    public FileInfo[] getUsedFileNames() {
        return usedFileNames.toArray(new FileInfo[0]);
    }

    /**
     * @param trace an IOTrace holding the message as received, for the orphan folder; without it
     * the given message is stored there
     */
    public void saveDataToFileSystem(MimeMessage mesg, Optional<?> trace) {
        // The transaction is used on both paths and must be set; the partner may be null, which
        // sends the data to the orphan folder.
        Transaction t = atts.getTransaction();
        Partner p = atts.getPartner();
        List<Part> parts;
        try {
            parts = bodyParts(mesg);
        } catch (IOException | MessagingException e) {
            // Nothing has been written when the message cannot be split, so no cleanup is needed
            // here.
            throw new IllegalStateException("cannot read received message: " + e.getMessage(), e);
        }
        // Done before any file is written, so the addresses reach the transaction whichever folder
        // gets the data.
        storeMailAddresses(t);
        // null: the transaction's error (unknown or disabled partner) is the reason for the orphan folder
        String reason = null;
        // A null partner or a nonzero transaction error skips the IN folder entirely; reason then
        // stays null and the orphan record uses the transaction's own description.
        if (p != null && t.getError() == 0) {
            Path dir = FileIOInterfaceDirs.getDir(p, dryRun ? FileIOInterfaceDirs.DRYRUN : FileIOInterfaceDirs.IN);
            try {
                Files.createDirectories(dir);
                // Parts are named, made unique and written in order; one failure aborts the loop,
                // and the catch below deletes every part written so far.
                for (int i = 0; i < parts.size(); i++) {
                    Path file = uniqueFile(dir, fileName(parts.get(i), i, parts.size(), t));
                    // The transaction's AS2 name is passed as fallback only when the message has
                    // one part; with several parts, a part without its own name gets none.
                    FileInfo fi = writePart(parts.get(i), file, parts.size() == 1 ? t.getAs2Name() : null);
                    if (PropertyReader.getJacarsHost() != null) {
                        Files.copy(file, file.resolveSibling(file.getFileName() + ".archived"));
                    }
                    logger.info("saved received data as {} ({} bytes)", file, fi.getFileSize());
                }
                // Success ends here; the orphan path below is reached only when the IN save was
                // skipped or failed.
                return;
            } catch (IOException | MessagingException e) {
                logger.error("cannot write to {}: {}", dir, e.getMessage());
                reason = "cannot write to " + dir + ": " + e.getMessage();
                // Deletes the partial set so the complete message ends up only in the orphan
                // folder, not split across both folders.
                removeWrittenFiles();
            }
        }
        saveToOrphanFolder(parts, mesg, trace, t, reason);
    }

    private void saveToOrphanFolder(List<Part> parts, MimeMessage mesg, Optional<?> trace, Transaction t, String reason) {
        Path dir = FileIOInterfaceDirs.getOrphanDir();
        // An explicit write error wins; otherwise the transaction's existing description explains
        // why.
        String why = reason != null ? reason : t.getDescr();
        // Example: server id 3 and doc id D42 give base S3_D42, so the files are S3_D42-0,
        // S3_D42-1, S3_D42.res and S3_D42.iotrace; without a doc id the base uses
        // Helper.genTimeStamp().
        String base = serverId.map(id -> "S" + id + "_").orElse("")
                + (t.getDocid() != null ? t.getDocid() : Helper.genTimeStamp());
        try {
            Files.createDirectories(dir);
            for (int i = 0; i < parts.size(); i++) {
                // Orphan names do not go through uniqueFile, and Files.write replaces an existing
                // file of the same name.
                writePart(parts.get(i), dir.resolve(base + "-" + i), parts.size() == 1 ? t.getAs2Name() : null);
            }
            // Lines end with CRLF; a null value prints as the text null.
            String res = "reason: " + why + "\r\n"
                    + "message-id: " + t.getMsgid() + "\r\n"
                    + "docid: " + t.getDocid() + "\r\n"
                    + "as2-from: " + t.getHisid() + "\r\n"
                    + "as2-to: " + t.getMyid() + "\r\n"
                    + "async MDN requested: " + atts.isSendMDN() + "\r\n"
                    + "signature certificate: " + atts.getSignCertAlias() + " (serial number " + atts.getSignCertSerialNumber() + ")\r\n"
                    + "files: " + parts.size() + "\r\n";
            Files.write(dir.resolve(base + ".res"), res.getBytes(StandardCharsets.UTF_8));
            Files.write(dir.resolve(base + ".iotrace"), traceBytes(mesg, trace));
        } catch (IOException | MessagingException e) {
            // A MessagingException is wrapped in an IOException so that only one unchecked
            // exception type leaves this method; the transaction is then left unchanged.
            throw new UncheckedIOException("cannot save received data to the orphan folder " + dir,
                    e instanceof IOException ? (IOException) e : new IOException(e));
        }
        logger.warn("received data saved in the orphan folder as {}-* ({})", dir.resolve(base), why);
        // Error 1 and inprocess 1 mark the transaction; a nonempty description is kept with the
        // new text appended after <br>, e.g. "partner disabled<br>LOCAL: data saved in orphan
        // folder".
        t.setError(1);
        t.setInprocess(1);
        String descr = "LOCAL: data saved in orphan folder" + (reason != null ? " - " + reason : "");
        t.setDescr(StringUtils.isEmpty(t.getDescr()) ? descr : t.getDescr() + "<br>" + descr);
    }

    private static byte[] traceBytes(MimeMessage mesg, Optional<?> trace) throws IOException, MessagingException {
        // The recorded trace is preferred because it holds the bytes as received; any other object
        // in the Optional, or a trace without data, falls back to serializing the parsed message
        // with writeTo.
        if (trace.isPresent() && trace.get() instanceof IOTrace && ((IOTrace) trace.get()).getTraceData() != null) {
            return ((IOTrace) trace.get()).getTraceData();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mesg.writeTo(out);
        return out.toByteArray();
    }

    private static List<Part> bodyParts(MimeMessage mesg) throws IOException, MessagingException {
        List<Part> parts = new ArrayList<>();
        // Only the top level is split: a nested multipart stays one part and is written as one
        // file, and a non-multipart message is itself the single part.
        if (mesg.isMimeType("multipart/*")) {
            MimeMultipart mm = (MimeMultipart) mesg.getContent();
            for (int i = 0; i < mm.getCount(); i++) {
                parts.add(mm.getBodyPart(i));
            }
        } else {
            parts.add(mesg);
        }
        return parts;
    }

    /**
     * the part's file name (without any folder), for a single part the sender's file name, else the
     * doc id, numbered when the message has several parts
     */
    private static String fileName(Part part, int index, int count, Transaction t) throws MessagingException {
        String name = partFileName(part);
        // The sender's AS2 name is taken only when the message has one part and that part has no
        // name of its own.
        if (name == null && count == 1) {
            name = t.getAs2Name();
        }
        if (!StringUtils.isBlank(name)) {
            // Backslashes become slashes so both Windows and Unix folder paths are stripped, e.g.
            // C:\out\inv.xml and ../x/inv.xml both give inv.xml; a bare .. or a name with no
            // file-name part falls through to the doc id.
            Path p = Paths.get(name.replace('\\', '/')).getFileName();
            if (p != null && !p.toString().equals("..")) {
                return p.toString();
            }
        }
        String docid = t.getDocid() != null ? t.getDocid() : Helper.genTimeStamp();
        // Example: doc id D42 and three unnamed parts give D42-0, D42-1 and D42-2; a single
        // unnamed part gives D42.
        return count == 1 ? docid : docid + "-" + index;
    }

    private static String partFileName(Part part) throws MessagingException {
        String name = part.getFileName();
        if (name == null) {
            return null;
        }
        try {
            // Decodes MIME encoded words such as =?UTF-8?Q?...?=; a name that cannot be decoded is
            // kept as it was.
            return MimeUtility.decodeText(name);
        } catch (IOException e) {
            return name;
        }
    }

    /**
     * a file that does not exist yet: the name, else the name with a counter in front
     */
    private static Path uniqueFile(Path dir, String name) {
        Path file = dir.resolve(name);
        // When inv.xml is taken, the loop tries 1_inv.xml, then 2_inv.xml, placing the counter in
        // front of the name.
        for (int i = 1; Files.exists(file) || Files.exists(file.resolveSibling(name + ".archived")); i++) {
            file = dir.resolve(i + "_" + name);
        }
        return file;
    }

    private FileInfo writePart(Part part, Path file, String as2NameFallback) throws IOException, MessagingException {
        MessageDigest md;
        try {
            // Every Java platform must offer SHA-256, so this branch is not expected to run.
            md = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The whole part is read into memory so that the same bytes feed the digest, the file and
        // the size.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = part.getInputStream()) {
            in.transferTo(out);
        }
        byte[] data = out.toByteArray();
        md.update(data);
        Files.write(file, data);
        FileInfo fi = new FileInfo();
        fi.physfile = file;
        String name = partFileName(part);
        // The part's own decoded file name wins; otherwise the fallback is used, which is the AS2
        // name for a single-part message or null.
        fi.as2name = name != null ? name : as2NameFallback;
        // Unfolding joins a header value that spans several lines into one line.
        fi.contType = part.getContentType() == null ? null : MimeUtility.unfold(part.getContentType());
        fi.contId = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
        fi.fileSize = data.length;
        fi.checksumAlgorithm = CHECKSUM_ALGORITHM;
        // Lowercase hex, 64 characters for SHA-256.
        fi.checksumDigest = HexFormat.of().formatHex(md.digest());
        // Recorded only after the write succeeded.
        usedFileNames.add(fi);
        return fi;
    }

    private void removeWrittenFiles() {
        for (FileInfo fi : usedFileNames) {
            try {
                Files.deleteIfExists(fi.physfile);
                // The .archived copy is removed too; deleteIfExists makes a missing copy harmless
                // when archiving is off.
                Files.deleteIfExists(fi.physfile.resolveSibling(fi.physfile.getFileName() + ".archived"));
            } catch (IOException e) {
                // A file that cannot be deleted is only logged, so the orphan save still runs.
                logger.warn("cannot remove {}: {}", fi.physfile, e.getMessage());
            }
        }
        // Cleared so the list then holds only what the orphan save adds.
        usedFileNames.clear();
    }

    /**
     * the mail addresses of a message for a mail partner go into the transaction
     */
    private void storeMailAddresses(Transaction t) {
        if (atts instanceof ReceivedSmtpMessageAttributes) {
            ReceivedSmtpMessageAttributes smtp = (ReceivedSmtpMessageAttributes) atts;
            // To addresses are only logged; cc and reply-to addresses go into the transaction
            // comma-separated, and an empty list leaves that field as it was.
            logger.info("mail recipients: {}", String.join(",", smtp.getToAddresses()));
            if (!smtp.getCcAddresses().isEmpty()) {
                t.setM_ccadr(String.join(",", smtp.getCcAddresses()));
            }
            if (!smtp.getReplyToAddresses().isEmpty()) {
                t.setM_reply(String.join(",", smtp.getReplyToAddresses()));
            }
        }
    }

    /**
     * one saved file
     */
    public static class FileInfo {
        private Path physfile;
        private String as2name;
        private String contType;
        private String contId;
        /**
         * Number of bytes written.
         */
        private long fileSize;
        private String checksumAlgorithm;
        private String checksumDigest;

        public Path getPhysfile() {
            return physfile;
        }

        public String getAs2name() {
            return as2name;
        }

        public String getContType() {
            return contType;
        }

        public String getContId() {
            return contId;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getChecksumAlgorithm() {
            return checksumAlgorithm;
        }

        public String getChecksumDigest() {
            return checksumDigest;
        }
    }
}
