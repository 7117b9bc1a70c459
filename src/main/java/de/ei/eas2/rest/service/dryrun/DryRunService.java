/*
 * Emulates receiving a message from a partner. It writes a received transaction, builds a
 * multipart MIME message from the request files, lets MessageSaver store it as an incoming message
 * would be stored, and records the stored file names on the transaction or in multifile rows. The
 * transaction is written before saving so that it has an id, and updated in a finally block, so a
 * failure during saving ends up in the database as error 1 with the exception message. A
 * file-delivered event is queued only when saving succeeds; a dry-run-receive event is queued
 * after the update in both outcomes. The result document copies ids, flags and error state from
 * the transaction.
 */
package de.ei.eas2.rest.service.dryrun;

import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReceivedSmtpMessageAttributes;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerService;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.out.FileDocument;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
class DryRunService
{
   /**
    * Used whenever a file gives no content type.
    */
   private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
   private final PartnerService partnerService;
   /**
    * Each service instance creates its own Database directly; it is not injected.
    */
   private final Database db = new Database();

   DryRunService(PartnerService partnerService)
   {
      this.partnerService = partnerService;
   }

   DryRunResultDocument receiveDryRun(String partnerId, DryRunRequestDocument request)
   {
      // These asserts throw IllegalArgumentException for a blank partner id, a null request or an
      // empty file list, even when the controller's bean validation was not applied.
      Assert.hasText(partnerId, "Partner id is required.");
      Assert.notNull(request, "Request is required.");
      Assert.notEmpty(request.getFileDocuments(), "At least one file must be given.");

      Partner partner = partnerService.getPartnerRequired(partnerId);
      // The files are copied into a List so that they can be read by index.
      List<FileDocument> fileDocuments = new ArrayList<>(request.getFileDocuments());

      // The server row is keyed by this host's IP and HTTP port from the license manager. Its id
      // is the source of the next document id.
      As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(),
            eas2s.getLicenseManager().getMyPortNoHttp());
      Long serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
      String docId = db.getNextDocId(serverId);
      // The first file is checked here because its size and content type become the transaction's
      // own; a first file of 2048 bytes gives size 2048. Later files are checked only in
      // buildMimeMessage.
      FileDocument first = fileDocuments.get(0);
      if (first.getData() == null || first.getData().length == 0)
      {
         throw new IllegalArgumentException("files[0].data must not be empty.");
      }
      String firstContentType = normalizeContentType(first.getContentType());

      Transaction transaction = new DryRunTransaction(partner, normalizeSubject(request.getSubject()),
            request.isDryRun(), first.getData().length, docId, firstContentType);
      // The transaction is written outside the try. Its id is needed for multifile rows and
      // events, and a failure at this point propagates without error 1 being recorded.
      db.writeTransaction(transaction);

      try
      {
         // The logging parameter covers only the try block; the finally block resets it.
         Logging.setTransactionParameter(transaction);

         MimeMessage mimeMessage = buildMimeMessage(fileDocuments);
         ReceivedMessageAttributes attributes = buildReceivedMessageAttributes(partner, transaction, request);

         // The dry-run flag from the request is passed to MessageSaver.
         MessageSaver messageSaver = new MessageSaver(attributes, Optional.empty(), request.isDryRun());
         messageSaver.saveDataToFileSystem(mimeMessage, Optional.empty());
         MessageSaver.FileInfo[] usedFileNames = messageSaver.getUsedFileNames();
         updateTransactionAndMultifiles(transaction, usedFileNames);
         TTEvent deliveredEvent = TTEventFactory.createFileDeliveredEvent(transaction, partner, usedFileNames);
         TTHandler.queueEvent(deliveredEvent);
      }
      catch (Exception e)
      {
         // Every exception is caught and recorded as error 1 with its message, so the HTTP
         // response is still 200 and the failure shows in errorCode and description.
         transaction.setError(1);
         transaction.setDescr(e.getMessage());
      }
      finally
      {
         // The update runs after either outcome and stores the file names, the multifile flag or
         // the error state.
         db.updateTransaction(transaction);
         Logging.resetTransactionParameter();
      }
      // Queued after the update whether saving failed or not.
      TTEvent dryRunEvent = TTEventFactory.createDryRunRcvEvent(transaction, partner);
      TTHandler.queueEvent(dryRunEvent);

      DryRunResultDocument result = new DryRunResultDocument();
      result.setTransactionId(transaction.getId());
      result.setDocId(transaction.getDocid());
      result.setPartnerId(partner.getPid());
      // The transaction stores the flag as an int, and 1 means dry run.
      result.setDryRun(transaction.getDryrun() == 1);
      result.setErrorCode(transaction.getError());
      result.setDescription(transaction.getDescr());
      return result;
   }

   /**
    * Builds a multipart/related body with one part per file, each encoded by Mimer. An empty file
    * throws with its index, and a file without an AS2 name gets a 1-based default, so an unnamed
    * third file becomes "payload-3.bin".
    */
   private MimeMessage buildMimeMessage(List<FileDocument> documents) throws Exception
   {
      MimeMultipart multipart = new MimeMultipart("related");
      for (int i = 0; i < documents.size(); i++)
      {
         FileDocument fileDocument = documents.get(i);
         byte[] data = fileDocument.getData();
         if (data == null || data.length == 0)
         {
            throw new IllegalArgumentException("files[" + i + "].data must not be empty.");
         }
         String as2Name = StringUtils.hasText(fileDocument.getAs2Name()) ? fileDocument.getAs2Name() :
               "payload-" + (i + 1) + ".bin";
         String contentType = normalizeContentType(fileDocument.getContentType());

         Mimer mimer = new Mimer();
         mimer.setFileInfo(new FileTypeCombo(as2Name, contentType));
         mimer.process(data);
         MimeBodyPart part = mimer.getMimeBodyPartForDirectUsage();
         multipart.addBodyPart(part);
      }

      // The message is created with no Session; this code only hands it to MessageSaver and never
      // sends it.
      MimeMessage message = new MimeMessage((Session) null);
      message.setContent(multipart);
      message.addHeader("Content-Type", "multipart/related");
      return message;
   }

   /**
    * Partners with a non-zero smtp flag get SMTP attributes carrying only the to, cc and reply-to
    * lists that were given. Other partners get plain attributes. Both kinds carry the partner and
    * the transaction.
    */
   private ReceivedMessageAttributes buildReceivedMessageAttributes(Partner partner, Transaction transaction,
         DryRunRequestDocument request)
   {
      ReceivedMessageAttributes attributes;
      if (partner.getSmtp() != 0)
      {
         ReceivedSmtpMessageAttributes smtpAttributes = new ReceivedSmtpMessageAttributes();
         if (StringUtils.hasText(request.getMailTo()))
         {
            smtpAttributes.setToAddresses(splitCsv(request.getMailTo()));
         }
         if (StringUtils.hasText(request.getMailCc()))
         {
            smtpAttributes.setCcAddresses(splitCsv(request.getMailCc()));
         }
         if (StringUtils.hasText(request.getMailReplyTo()))
         {
            smtpAttributes.setReplyToAddresses(splitCsv(request.getMailReplyTo()));
         }
         attributes = smtpAttributes;
      }
      else
      {
         attributes = new ReceivedMessageAttributes();
      }
      attributes.setPartner(partner);
      attributes.setTransaction(transaction);
      return attributes;
   }

   /**
    * All spaces are removed first and the rest is split on commas, so "a, b" gives ["a", "b"]. The
    * result is immutable, and empty trailing entries are dropped by split.
    */
   private List<String> splitCsv(String value)
   {
      return List.of(value.replaceAll(" ", "").split(","));
   }

   private String normalizeContentType(String contentType)
   {
      return StringUtils.hasText(contentType) ? contentType : DEFAULT_CONTENT_TYPE;
   }

   private String normalizeSubject(String subject)
   {
      return StringUtils.hasText(subject) ? subject : "test transmission";
   }

   /**
    * Needs at least one entry; an empty array throws an index exception, which receiveDryRun's
    * catch records as error 1.
    */
   private void updateTransactionAndMultifiles(Transaction transaction, MessageSaver.FileInfo[] usedFileNames)
   {
      transaction.setName(usedFileNames[0].getPhysfile());
      if (usedFileNames.length > 1)
      {
         // With several files the transaction is flagged as multifile and its own name, AS2 name
         // and content type are cleared. Existing multifile rows for this id are deleted before
         // new ones are written, so no duplicates are left; three saved files give three Multifile
         // rows.
         transaction.setMultifile(1);
         transaction.setName("");
         transaction.setAs2Name(null);
         transaction.setContType(null);
         db.delMultifile(transaction.getId());

         for (MessageSaver.FileInfo fileInfo : usedFileNames)
         {
            Multifile multifile = new Multifile();
            multifile.setTid(transaction.getId());
            multifile.setName(fileInfo.getPhysfile());
            multifile.setAs2name(fileInfo.getAs2name());
            multifile.setContType(fileInfo.getContType());
            multifile.setContId(fileInfo.getContId());
            multifile.setSize(fileInfo.getFileSize());
            db.writeMultifile(multifile);
            removeTemporaryArchiveFile(fileInfo);
         }
      }
      else
      {
         // With one file the transaction keeps that file's physical name and AS2 name.
         transaction.setName(usedFileNames[0].getPhysfile());
         transaction.setAs2Name(usedFileNames[0].getAs2name());
         removeTemporaryArchiveFile(usedFileNames[0]);
      }
   }

   /**
    * Deletes the ".archived" sibling of the saved file, if present; failures are ignored.
    */
   private void removeTemporaryArchiveFile(MessageSaver.FileInfo fileInfo)
   {
      Path physFilePath = fileInfo.getPhysfile();
      // The archive path is a sibling with ".archived" appended, so "x.edi" maps to
      // "x.edi.archived".
      Path archivePath = physFilePath.resolveSibling(physFilePath.getFileName().toString() + ".archived");
      try
      {
         Files.deleteIfExists(archivePath);
      }
      catch (IOException ignored)
      {
      }
   }

   /**
    * Presets a received ("R") transaction that is already done. It has status 1, error 0, no
    * signed MDN, MIC "none", a fresh message id, and an original doc id equal to its doc id. The
    * smtp flag is reduced to 0 or 1.
    */
   private static class DryRunTransaction extends Transaction
   {
      DryRunTransaction(Partner partner, String subject, boolean dryRun, int len, String docId, String contentType)
      {
         setDryrun(dryRun ? 1 : 0);
         setError(0);
         setDone(1);
         setStatus(1);
         setSmtp(partner.getSmtp() != 0 ? 1 : 0);
         setPureHttp(partner.getPurehttp());
         setDescr("test transmission - initiated using dry-run feature");
         setDir("R");
         setSignmdn(0);
         setMsgid(SendItem.generateMessageId(Optional.empty()));
         setDocid(docId);
         setOrgDocid(docId);
         setMic("none");
         setSize(len);
         setSubject(subject);
         setMyid(partner.getMyid());
         setHisid(partner.getHisid());
         setContType(contentType);
         setPid(partner.getPid());
         // The interface root and interface usage are copied from the partner only while the
         // secondary interface root is active.
         if (PropertyReader.isSecondaryInterfaceRootActive())
         {
            setInterfaceRoot(partner.getInterfaceRoot());
            setInterfaceUsage(partner);
         }
      }
   }
}
