package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

/**
 * A sent transfer was delivered, and the partner asked for no delivery report.
 */
class TTDeliveredDrNotRequestedEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTDeliveredDrNotRequestedEvent(@Nonnull Transaction t)
  {
    super (t,null);

    setInsertFlag(false);
    setType("EAS2_DELIVERED_DR_NOT_REQUESTED");

    addConnectionParametersAsGenericAttributes(t);

    prepareJSON(); // at end of most specialized constructor
  }

}
