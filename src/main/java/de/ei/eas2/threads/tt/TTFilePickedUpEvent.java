package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;

class TTFilePickedUpEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTFilePickedUpEvent(SendItem sendItem)
  {
    super (sendItem.getTransaction(), null);

    setInsertFlag(true);  // picking up a file starts the sending transaction
    setType("EAS2_FILE_PICKED_UP");

    Transaction t = sendItem.getTransaction();
    addGenericAttribute("EAS2_FILE_NAME", t.getName());
    addGenericAttribute("EAS2_FILE_SIZE", String.valueOf(t.getSize()));

    addInterfaceUsageAsGenericAttributes(t);

    prepareJSON(); // at end of most specialized constructor
  }

}
