package de.ei.eas2.threads.sender.partner;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a superclass for data sender threads. It supports reading of partner
 * and transaction data from DB or message meta data
 */
public class SendPartner {

	private static final Logger logger = LoggerFactory.getLogger(SendPartner.class);

	private final boolean allowWorldWildcard;
	protected Database db;
	protected Partner partner = null;
	protected Partner master = null;

	protected SendPartner(Database db, SendItem item) throws UnknownPartnerException {
		this.db = db;
		this.allowWorldWildcard = PropertyReader.isSmtpSendEnableWorldWildcard();

		beginPartnerAndTransactionSettings(item);
		completePartnerAndTransactionSettings(item);

		if (this.partner == null) {
			throw new UnknownPartnerException("partner profile could not be found in configuration database");
		}
	}

	/**
	 * Prepare partner and transaction settings from Partner record and message meta
	 * data.
	 */
	protected void beginPartnerAndTransactionSettings(SendItem item) {
		Transaction t = item.getTransaction();
		String pid = t.getPid();
		String as2From = t.getMyid();
		String as2To = t.getHisid();
		String forward = null;

		if (pid != null) {
			partner = db.getPartner(pid);
			if (partner != null) {
				as2From = partner.getMyid();
				as2To = partner.getHisid();
				forward = partner.getForward();
			}
		} else {
			partner = db.getPartner(as2From, as2To, allowWorldWildcard);
			if (partner != null) {
				pid = partner.getPid();
				forward = partner.getForward();
				partner.setHisid(as2To);
			}
		}
		if (pid != null) {
			t.setPid(pid);
			t.setForward(forward);
			t.setMyid(as2From);

			if (t.getSmtp() == 0 || t.getHisid() == null) {
				t.setHisid(as2To);
			}
		}

		if (t.getDirectTransfer() == 0) {
			int mdnTimeout = getMdnTimeoutIfApplicableForPartner(partner);
			if (mdnTimeout > 0) {
				t.setMdntimeout(mdnTimeout);
				item.addWaitingFile();
			}
		}
	}

	private int getMdnTimeoutIfApplicableForPartner(Partner partner) {
		if (partner != null) {
			if (partner.getSmtp() == 0) {
				if (partner.getAckmode() == 2) {
					return getMdnTimeoutFromPartnerProfileOrDefaultTimeout(partner);
				} else if (partner.getAckmode() == 3) {
					return getMdnTimeoutFromPartnerProfileOrDefaultTimeout(partner);
				}
			} else {
				if (partner.getAckmode() != 0) {
					return getMdnTimeoutFromPartnerProfileOrDefaultTimeout(partner);
				}
			}
		}
		return 0;
	}

	private int getMdnTimeoutFromPartnerProfileOrDefaultTimeout(Partner partner) {
		if (partner.getMdntimeout() > 0) {
			return partner.getMdntimeout();
		} else {
			String defaultTimeout = PropertyReader.getAsyncMdnWaitTimeout();
			if (defaultTimeout != null) {
				try {
					return Integer.parseInt(defaultTimeout);
				} catch (NumberFormatException e) {
					return 0;
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * complete partner and transaction settings
	 */
	protected void completePartnerAndTransactionSettings(SendItem item) {
		Transaction t = item.getTransaction();
		if (partner == null) {
			return;
		}

		/*
		 * if the partner has a master, use the server definitions of the master.
		 */
		if (partner.getMaster() != null) {
			logger.debug("searching for master record");
			master = db.getPartner(partner.getMaster());
			if (master != null) {
				logger.debug("found master record - patching comm pars");

				partner.setServer(master.getServer());
				partner.setPortno(master.getPortno());
				partner.setUri(master.getUri());
				partner.setRetryPattern(master.getRetryPattern());
				partner.setStl(master.getStl());
			}
		}

		t.setMyid(partner.getMyid());

		if (t.getSmtp() == 0 || !partner.getHisid().startsWith("*")) {
			t.setHisid(partner.getHisid());
		}

		t.setHttpuser(partner.getHttpuser());
		t.setHttppasswd(partner.getHttppasswd());
		t.setServer(partner.getServer());
		t.setPortno(partner.getPortno());
		t.setUri(partner.getUri());
		t.setSmtp(partner.getSmtp());
		t.setPureHttp(partner.getPurehttp());
		t.setMailsrv(partner.getMailsrv());

		if (t.getSmtp() == 0) {
			/*
			 * reset all "parking" fields.
			 */
			t.setM_ccadr(null);
			t.setM_bccadr(null);
			t.setM_reply(null);
		}

		t.setRetryPattern(partner.getRetryPattern());
	}

	public Partner getPartner() {
		return partner;
	}

	/**
	 * set frozen transactions from partner record(s) to open so that they can be
	 * retransmitted later do this for the master partner record if existent and for
	 * the partner record itself
	 * 
	 * @throws SQLException
	 */
	public void releaseFrozenTransactions() throws SQLException {
		if (master != null) {
			releaseFrozenTransactions(master);
		}
		releaseFrozenTransactions(partner);
	}

	/**
	 * set frozen transactions from partner record to open so that they can be
	 * retransmitted later
	 * 
	 * @throws SQLException
	 */
	private void releaseFrozenTransactions(Partner rftp) throws SQLException {
		if (rftp.getRetryPattern() != null) {
			if (rftp.getRetryPattern().equals("-")) {
				logger.debug("RELEASING FROZEN TRANSACTIONS FOR {}", rftp.getPid());
				db.releaseFrozenTransactions(rftp.getPid());
			}
		}
	}

	public static class UnknownPartnerException extends Exception {
		UnknownPartnerException(String s) {
			super(s);
		}
	}
}
