/*
 * Picks the event object for each tracking point. Every factory method checks
 * TTHandler.isTtHandlerRunning() at call time and, when it returns true, builds the matching
 * TTEvent subclass from its arguments; otherwise it returns a TTNullEvent. Callers therefore
 * always receive a non-null TTEvent and need no running check of their own. When the handler is
 * not running, none of the subclass constructors, with their property and certificate lookups, are
 * executed.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.rest.service.in.TransactionReceiveAttributes;
import de.ei.eas2.rest.service.out.TransactionSendAttribute;
import de.ei.eas2.rest.service.out.mdn.TransactionMdnDocument;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class TTEventFactory
{
  public static TTEvent createMsgRcvEvent(Transaction t, Partner p)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTMsgRcvEvent(t, p);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createArchiveEvent(Transaction t, Partner p, MessageSaver.FileInfo fileInfo)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTFileArchivedEvent(t, p, fileInfo);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  /**
   * The transaction must not be null, because the MDN event constructor reads its direction and
   * message id directly.
   */
  public static TTEvent createMdnRcvEvent(@Nonnull Transaction t, Partner p, String disposition)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTMdnRcvEvent(t, p, disposition);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createFileDeliveredEvent(Transaction t, Partner p, MessageSaver.FileInfo[] usedFileNames)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTFileDeliveredEvent(t,p,usedFileNames);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createMsgSndEvent(SendItem sendItem)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTMsgSndEvent(sendItem);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createFilePickedUpEvent(SendItem sendItem)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTFilePickedUpEvent(sendItem);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  /**
   * The map's values are cast to String by the event constructor, so each value must be a String
   * or null.
   */
  public static TTEvent createRestApiRcvEvent(Map<TransactionReceiveAttributes,Object> transactionRecvAttributes)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTRestApiRcvEvent(transactionRecvAttributes);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createRestApiSndEvent(Map<TransactionSendAttribute,Object> transactionSendAttributes)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTRestApiSndEvent(transactionSendAttributes);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createRestApiSndMdnEvent(TransactionMdnDocument transactionMdnDocument)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTRestApiSndMdnEvent(transactionMdnDocument);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createReleaseTransEvent(Transaction t)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTReleaseTransEvent(t);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createStopTransEvent(Transaction t)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTStopTransEvent(t);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createDryRunRcvEvent(Transaction t, Partner p)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTDryRunRcvEvent(t, p);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createMsgReparseEvent(Transaction t, Partner p)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTMsgReparseEvent(t, p);
    }
    else
    {
      return new TTNullEvent();
    }
  }

  public static TTEvent createDeliveredDrNotRequestedEvent(Transaction t)
  {
    if (TTHandler.isTtHandlerRunning())
    {
      return new TTDeliveredDrNotRequestedEvent(t);
    }
    else
    {
      return new TTNullEvent();
    }
  }


  /**
   * Creates a TradeTalk ID based on the original document ID.
   * The returned TradeTalk ID is the original document ID with its first character replaced by "T".
   *
   * @param originalDocumentId DocId of the transaction
   * @return TradeTalk ID or null if the original document ID is blank
   */

  @Nullable
  public static String generateTtIdFromOriginalDocumentId(@Nullable final String originalDocumentId)
  {
    if (StringUtils.isBlank(originalDocumentId)) return null;
    // Only the first character is replaced, whatever it is: "D4711" becomes "T4711" and a
    // one-character id becomes just "T".
    return "T" + originalDocumentId.substring(1);
  }
}
