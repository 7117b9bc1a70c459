/*
 * Adds the to, cc and reply-to address lists of a mail message to the common attributes;
 * MessageSaver logs the to list and copies the other two into the transaction.
 */
package de.ei.eas2.common.fileio;

import java.util.List;

/**
 * Attributes of a message for a mail partner: MessageSaver stores its cc and reply-to addresses on
 * the transaction.
 */
public class ReceivedSmtpMessageAttributes extends ReceivedMessageAttributes {

    /**
     * Each list starts empty so the savers can join and test it without a null check; a setter
     * stores the list exactly as given.
     */
    private List<String> toAddresses = List.of();
    private List<String> ccAddresses = List.of();
    private List<String> replyToAddresses = List.of();

    public List<String> getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(List<String> toAddresses) {
        this.toAddresses = toAddresses;
    }

    public List<String> getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(List<String> ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public List<String> getReplyToAddresses() {
        return replyToAddresses;
    }

    public void setReplyToAddresses(List<String> replyToAddresses) {
        this.replyToAddresses = replyToAddresses;
    }
}
