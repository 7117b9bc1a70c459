/*
 * Builds the disposition string and explanatory text for an MDN from an ErrorState, once, in the
 * constructor. The error checks run in a fixed priority order and only the first one that matches
 * sets the disposition and message, while the error flag comes from the ErrorState itself.
 */
package de.ei.eas2.as2;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;

public class MDNHelper {

    /**
     * Read once when the class loads; a later change to the property does not affect helpers
     * created afterwards.
     */
    private static boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive();

    private String disptype = null;
    private String message = null;
    private boolean disperror = false;

    public String getDisptype() {
        return disptype;
    }

    public String getMessage() {
        return message;
    }

    public boolean isDisperror() {
        return disperror;
    }

    /*--------------------------------------------------------------------------------------------------------------------*
     * The Mdn Disposition string is set here from errors								                                  *
     * The Mdn message string is set here from errors									                                  *
     *--------------------------------------------------------------------------------------------------------------------*/

    public MDNHelper(final ErrorState err, final Partner partner) {
        setTextMessage(err, partner);
    }

    private void setTextMessage(final ErrorState err, final Partner p) {
        message = "Message received by e-integration AS2 Server.\r\n";
        // Order matters: an ErrorState with several errors set, such as decryption and
        // verification, is reported only as the first one in this chain.
        if (err.isDecompressErr()) {
            disptype = "processed/error: decompression-failed";
            message = message + "Error: message could not be decompressed.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isDecryptErr()) {
            disptype = "processed/error: decryption-failed";
            message = message + "Error: message could not be decrypted.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isVerifyErr()) {
            disptype = "processed/error: authentication-failed";
            message = message + "Error: signature could not be verified.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isInsufficientSecurityErr()) {
            disptype = "processed/error: insufficient-message-security";
            message = message + "Error: message is not encrypted.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isIntegrityErr()) {
            disptype = "processed/error: integrity-check-failed";
            message = message + "Error: message integrity could not be verified.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isDuplicateErr()) {
            // A duplicate is reported as an error or as a warning depending on the setting, but
            // the ErrorState's own message is appended in both cases.
            if (treatDuplicateMessageAsError) {
                disptype = "processed/error: duplicate-document";
                message = message + "Error: duplicate message id - file has not been stored or processed.\r\n";
            }
            else {
                disptype = "processed/warning: duplicate-document";
                message = message + "Warning: duplicate message id - file was already previously processed.\r\n";
            }
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isPartnerErr()) {
            disptype = "processed/error: unexpected-processing-error";
            // The partner is used only in this branch and the next, to name the relation.
            message = message + "Error: relation " + p.getHisid() + " <-> " + p.getMyid() + " could not be found.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isPartnerDisabledErr()) {
            disptype = "processed/error: unexpected-processing-error";
            message = message + "Error: relation " + p.getHisid() + " <-> " + p.getMyid() + " is disabled\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else if (err.isUnknownSMimeType()) {
            disptype = "processed/error: unknown-smime-type";
            message = message + "Error: received SMIME type that cannot be processed.\r\n";
            message = message + err.getErrorMessage() + "\r\n";
        } else {
            // With no error flag matched, the disposition is plain "processed" and no error text
            // is appended.
            disptype = "processed";
            message = message + "Further processing will take place outside of e-AS2.\r\n";
        }
        // Set from hasError regardless of the branch taken, so a duplicate reported as a warning
        // still sets this flag if the ErrorState reports an error.
        disperror = err.hasError();
     }
}
