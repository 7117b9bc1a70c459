/*
 * Builds an EAS2_FILE_DELIVERED tracking event for an existing transaction: each delivered file
 * becomes one JSON object in the EAS2_FILES array, the interface usage attributes follow, and
 * prepareJSON runs last. The static fileAttributes helper is shared with the archived event, which
 * calls it for its single file.
 */
package de.ei.eas2.threads.tt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import javax.annotation.Nonnull;

class TTFileDeliveredEvent extends TTEvent
{
  private static final long serialVersionUID = 1L;

  TTFileDeliveredEvent(@Nonnull Transaction t, Partner p, MessageSaver.FileInfo[] usedFileNames)
  {
    super (t,p);

    setInsertFlag(false);
    setType("EAS2_FILE_DELIVERED");

    // The array is added even when usedFileNames is null, so such an event carries an empty
    // EAS2_FILES list rather than no key.
    ArrayNode files = new ObjectMapper().createArrayNode();
    if (usedFileNames != null)
    {
      for (MessageSaver.FileInfo fileInfo : usedFileNames)
      {
        files.add(fileAttributes(this, fileInfo));
      }
    }
    addGenericAttribute("EAS2_FILES", files);

    addInterfaceUsageAsGenericAttributes(t);

    prepareJSON(); // at end of most specialized constructor
  }

  /**
   * One saved file as a JSON object; blank values are left out.
   */
  static ObjectNode fileAttributes(TTEvent event, MessageSaver.FileInfo fileInfo)
  {
    ObjectNode file = new ObjectMapper().createObjectNode();
    // Physfile may be null; only in that case is the file name key skipped here.
    if (fileInfo.getPhysfile() != null)
    {
      event.addGenericAttribute(file, "EAS2_FILE_NAME", fileInfo.getPhysfile().toString());
    }
    event.addGenericAttribute(file, "EAS2_AS2_NAME", fileInfo.getAs2name());
    event.addGenericAttribute(file, "EAS2_CONTENT_TYPE", fileInfo.getContType());
    event.addGenericAttribute(file, "EAS2_CONTENT_ID", fileInfo.getContId());
    // String.valueOf never gives a blank string, so the size is always passed on; for example a
    // size of 0 becomes "0".
    event.addGenericAttribute(file, "EAS2_FILE_SIZE", String.valueOf(fileInfo.getFileSize()));
    event.addGenericAttribute(file, "EAS2_CHECKSUM_ALGORITHM", fileInfo.getChecksumAlgorithm());
    event.addGenericAttribute(file, "EAS2_CHECKSUM_DIGEST", fileInfo.getChecksumDigest());
    return file;
  }

}
