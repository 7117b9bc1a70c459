/*
 * Builds an EAS2_RECV_MSG_REPARSE tracking event for a received message parsed again, with insert
 * flag false and the partner's crypt settings only when a partner is known.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTMsgReparseEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTMsgReparseEvent(@Nonnull Transaction t, Partner p)
  {
    super (t,p);

    setInsertFlag(false);
    setType("EAS2_RECV_MSG_REPARSE");

    if (p != null)
    {
      addCryptSettingsAsGenericAttributes(p);
    }

    addInterfaceUsageAsGenericAttributes(t);

    prepareJSON(); // at end of most specialized constructor
  }

}
