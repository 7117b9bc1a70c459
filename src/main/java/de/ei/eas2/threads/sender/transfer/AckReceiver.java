/*
 * Abstract base for reading a partner's answer to one transfer: a subclass implements receive()
 * and reports the remote server's identification, using the partner and item given at
 * construction.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.common.IOTrace;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and processes the partner's answer (ACK or MDN) to a transfer.
 */
public abstract class AckReceiver {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	protected final SendPartner part;
	protected final SendItem item;
	/**
	 * Not set by the constructor, so it stays null until a subclass or caller assigns it.
	 */
	protected IOTrace ioTrace;

	protected AckReceiver(SendPartner part, SendItem item) {
		this.part = part;
		this.item = item;
	}

	public abstract void receive() throws Exception;

	public abstract String getRemoteServerIdentification();
}
