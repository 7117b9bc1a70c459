/*
 * Builds an EAS2_STOP_TRANS tracking event for an existing transaction, recording the
 * transaction's status under EAS2_TRANSACTION_STATUS; no partner is passed.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTStopTransEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTStopTransEvent(@Nonnull Transaction t)
  {
    super (t,null);

    setInsertFlag(false);
    setType("EAS2_STOP_TRANS");

    addGenericAttribute("EAS2_TRANSACTION_STATUS", t.getStatus());

    prepareJSON(); // at end of most specialized constructor
  }

}
