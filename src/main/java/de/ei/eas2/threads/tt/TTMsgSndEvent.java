/*
 * Builds an EAS2_SEND_MSG tracking event from a send item's transaction, with insert flag false,
 * carrying its connection parameters plus the message's MIC and MIC algorithm.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;

class TTMsgSndEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTMsgSndEvent(SendItem sendItem)
  {
    super (sendItem.getTransaction(), null);

    setInsertFlag(false);
    setType("EAS2_SEND_MSG");

    Transaction t = sendItem.getTransaction();
    addConnectionParametersAsGenericAttributes(t);
    addGenericAttribute("EAS2_MIC", t.getMic());
    addGenericAttribute("EAS2_MIC_ALGORITHM", t.getMicalg());

    prepareJSON(); // at end of most specialized constructor
  }

}
