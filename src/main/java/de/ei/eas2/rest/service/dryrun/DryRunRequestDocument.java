/*
 * Holds the JSON body of a dry-run request: one or more files under "files", a subject, a dry-run
 * flag and optional mail address lists. A field missing from the JSON keeps its default: subject
 * "test transmission", dryRun true, and the mail fields null.
 */
package de.ei.eas2.rest.service.dryrun;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.ei.eas2.rest.service.out.FileDocument;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.Valid;
import javax.validation.constraints.Size;

public class DryRunRequestDocument
{
   @JsonProperty("files")
   @Valid
   @Size(min = 1, message = "At least one file must be given")
   private final Collection<FileDocument> fileDocuments = new ArrayList<>();
   private String subject = "test transmission";
   /**
    * The service stores this flag on the transaction as 1 or 0 and also passes it to MessageSaver.
    */
   private boolean dryRun = true;
   /**
    * The three mail fields are comma-separated lists. The service reads them only for SMTP
    * partners and strips all spaces before splitting.
    */
   private String mailTo;
   private String mailCc;
   private String mailReplyTo;

   public Collection<FileDocument> getFileDocuments()
   {
      return fileDocuments;
   }

   public String getSubject()
   {
      return subject;
   }

   public void setSubject(String subject)
   {
      this.subject = subject;
   }

   public boolean isDryRun()
   {
      return dryRun;
   }

   public void setDryRun(boolean dryRun)
   {
      this.dryRun = dryRun;
   }

   public String getMailTo()
   {
      return mailTo;
   }

   public void setMailTo(String mailTo)
   {
      this.mailTo = mailTo;
   }

   public String getMailCc()
   {
      return mailCc;
   }

   public void setMailCc(String mailCc)
   {
      this.mailCc = mailCc;
   }

   public String getMailReplyTo()
   {
      return mailReplyTo;
   }

   public void setMailReplyTo(String mailReplyTo)
   {
      this.mailReplyTo = mailReplyTo;
   }
}
