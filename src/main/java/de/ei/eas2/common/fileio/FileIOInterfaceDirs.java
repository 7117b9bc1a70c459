package de.ei.eas2.common.fileio;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The interface folders: under the interface root (the setting interface.root, or the partner's
 * own interfaceRoot when the secondary interface root is active) one folder per partner id with
 * IN (received files), OUT (files to send), ERR (sent files that failed), RES (.res files of
 * MDNs and delivery reports) and DRYRUN (files of a dry run).
 */
public class FileIOInterfaceDirs {

    private static final Logger logger = LoggerFactory.getLogger(FileIOInterfaceDirs.class);

    public static final String IN = "in";
    public static final String OUT = "out";
    public static final String ERR = "err";
    public static final String RES = "res";
    public static final String DRYRUN = "dryrun";

    private FileIOInterfaceDirs() {
    }

    /**
     * @param ownRoot the interface root of the partner or transaction, may be empty
     */
    private static Path getRoot(String ownRoot) {
        if (PropertyReader.isSecondaryInterfaceRootActive() && !StringUtils.isEmpty(ownRoot)) {
            return Paths.get(ownRoot);
        }
        return Paths.get(PropertyReader.getInterfaceRoot());
    }

    /**
     * @param kind IN, OUT, ERR, RES or DRYRUN
     */
    public static Path getDir(Partner p, String kind) {
        return getRoot(p.getInterfaceRoot()).resolve(p.getPid()).resolve(kind);
    }

    /**
     * the folder of the transaction's partner (its interfaceRoot is set when the secondary root is
     * active)
     */
    public static Path getDir(Transaction t, String kind) {
        return getRoot(t.getInterfaceRoot()).resolve(t.getPid()).resolve(kind);
    }

    public static Path getOrphanDir() {
        return Paths.get(PropertyReader.getOrphanDir());
    }

    /**
     * deletes the files; a file that does not exist or cannot be deleted is logged
     */
    public static void removeListOfFiles(ArrayList<String> files) {
        for (String file : files) {
            try {
                if (!Files.deleteIfExists(Paths.get(file))) {
                    logger.warn("file to remove not found: {}", file);
                }
            } catch (IOException e) {
                logger.error("cannot remove {}: {}", file, e.getMessage());
            }
        }
    }
}
