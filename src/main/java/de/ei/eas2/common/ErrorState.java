/*
 * Gathers what went wrong while one message was received: one flag per kind of failure, plus a
 * free-text message. hasError reports whether any flag is set; the text alone never counts as an
 * error. Every flag starts false and changes only through its setter, so an instance begins clean
 * and can be passed along as the message is processed.
 */
package de.ei.eas2.common;

/**
 * The errors found while a message is received; each flag selects the MDN text (MDNHelper).
 */
public class ErrorState {
    private boolean decompressErr;
    private boolean decryptErr;
    private boolean duplicateErr;
    private boolean insufficientSecurityErr;
    private boolean integrityErr;
    private boolean partnerDisabledErr;
    private boolean partnerErr;
    private boolean unknownSMimeType;
    private boolean verifyErr;
    /**
     * Independent of the flags: setting it does not make hasError true, and it may stay null even
     * when a flag is set.
     */
    private String errorMessage;

    /**
     * True as soon as any one of the nine flags is set; adding a new flag needs it added here too,
     * or it will not count as an error.
     */
    public boolean hasError() {
        return decompressErr || decryptErr || duplicateErr || insufficientSecurityErr || integrityErr
                || partnerDisabledErr || partnerErr || unknownSMimeType || verifyErr;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isDecompressErr() {
        return decompressErr;
    }

    public void setDecompressErr(boolean decompressErr) {
        this.decompressErr = decompressErr;
    }

    public boolean isDecryptErr() {
        return decryptErr;
    }

    public void setDecryptErr(boolean decryptErr) {
        this.decryptErr = decryptErr;
    }

    public boolean isDuplicateErr() {
        return duplicateErr;
    }

    public void setDuplicateErr(boolean duplicateErr) {
        this.duplicateErr = duplicateErr;
    }

    public boolean isInsufficientSecurityErr() {
        return insufficientSecurityErr;
    }

    public void setInsufficientSecurityErr(boolean insufficientSecurityErr) {
        this.insufficientSecurityErr = insufficientSecurityErr;
    }

    public boolean isIntegrityErr() {
        return integrityErr;
    }

    public void setIntegrityErr(boolean integrityErr) {
        this.integrityErr = integrityErr;
    }

    public boolean isPartnerDisabledErr() {
        return partnerDisabledErr;
    }

    public void setPartnerDisabledErr(boolean partnerDisabledErr) {
        this.partnerDisabledErr = partnerDisabledErr;
    }

    public boolean isPartnerErr() {
        return partnerErr;
    }

    public void setPartnerErr(boolean partnerErr) {
        this.partnerErr = partnerErr;
    }

    public boolean isUnknownSMimeType() {
        return unknownSMimeType;
    }

    public void setUnknownSMimeType(boolean unknownSMimeType) {
        this.unknownSMimeType = unknownSMimeType;
    }

    public boolean isVerifyErr() {
        return verifyErr;
    }

    public void setVerifyErr(boolean verifyErr) {
        this.verifyErr = verifyErr;
    }
}
