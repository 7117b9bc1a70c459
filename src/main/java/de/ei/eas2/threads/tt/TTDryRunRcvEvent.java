package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTDryRunRcvEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTDryRunRcvEvent(@Nonnull Transaction t, Partner p)
  {
    super (t,p);

    setInsertFlag(true);  // a dry run creates its own transaction
    setType("EAS2_DRY_RUN_RECV");

    if (p != null)
    {
      addCryptSettingsAsGenericAttributes(p);
    }

    addInterfaceUsageAsGenericAttributes(t);

    prepareJSON(); // at end of most specialized constructor
  }

}
