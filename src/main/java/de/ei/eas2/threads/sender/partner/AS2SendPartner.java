package de.ei.eas2.threads.sender.partner;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;

/**
 * The partner settings of one transfer over HTTP.
 */
public class AS2SendPartner extends SendPartner {

	public AS2SendPartner(Database db, SendItem item) throws UnknownPartnerException {
		super(db, item);
	}

	/**
	 * An asynchronous MDN goes to the address the partner named in its message (stored on the
	 * received transaction), not to the server of the partner profile.
	 */
	@Override
	protected void completePartnerAndTransactionSettings(SendItem item) {
		Transaction t = item.getTransaction();
		String server = t.getServer();
		int portno = t.getPortno();
		String uri = t.getUri();
		super.completePartnerAndTransactionSettings(item);
		if (item instanceof SendMdnItem) {
			t.setServer(server);
			t.setPortno(portno);
			t.setUri(uri);
		}
	}
}
