package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.db.Transaction;

/**
 * The asynchronous MDN of a received transaction (status 11), in the file that OutgoingMdnCreator
 * wrote.
 */
public class SendMdnItem extends SendItem {

    public SendMdnItem(Transaction received) {
        super(received, OutgoingMdnCreator.getMdnFile(received));
    }
}
