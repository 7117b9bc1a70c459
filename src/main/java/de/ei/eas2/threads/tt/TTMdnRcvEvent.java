/*
 * Builds the event for a received MDN, adding crypto and connection details, the disposition and
 * the original message id; then, as the last step, it calls prepareJSON so that the cached JSON
 * reflects every field.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTMdnRcvEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTMdnRcvEvent(@Nonnull Transaction t, Partner p, String disposition)
  {
    super (t,p);

    setInsertFlag(false);
    setType("EAS2_RECV_MDN");

    if (p != null)
    {
      addCryptSettingsAsGenericAttributes(p);
    }

    addConnectionParametersAsGenericAttributes(t);

    // A transaction without a direction overrides the defaults set above, marking the event as an
    // insert of a misdirected MDN.
    if (t.getDir() == null)
    {
      setInsertFlag(true);  // add missing transaction
      setType("EAS2_RECV_MISDIRECTED_MDN");
    }

    addGenericAttribute("EAS2_MDN_DISPOSITION", disposition);
    addGenericAttribute("EAS2_MDN_ORIG_MSG_ID", t.getMsgid());

    prepareJSON(); // at end of most specialized constructor
  }

}
