/*
 * Builds an EAS2_FILE_ARCHIVED tracking event for an existing transaction (insert flag false),
 * adding the archived file's attributes under EAS2_FILE only when a FileInfo is given.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTFileArchivedEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTFileArchivedEvent(@Nonnull Transaction t, Partner p, MessageSaver.FileInfo fileInfo)
  {
    super (t,p);

    setInsertFlag(false);
    setType("EAS2_FILE_ARCHIVED");

    if (fileInfo != null)
    {
      // Reuses the delivered event's helper, so archived and delivered files carry the same keys.
      addGenericAttribute("EAS2_FILE", TTFileDeliveredEvent.fileAttributes(this, fileInfo));
    }

    prepareJSON(); // at end of most specialized constructor
  }

}
