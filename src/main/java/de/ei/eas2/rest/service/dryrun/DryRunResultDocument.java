/*
 * Carries the result of a dry run as a mutable bean with a getter and setter per field and no
 * logic; fields hold 0, false or null until set.
 */
package de.ei.eas2.rest.service.dryrun;

/**
 * The JSON answer of a dry run: the stored transaction and whether saving its files failed.
 */
public class DryRunResultDocument
{
   /**
    * Numeric id of the stored transaction, 0 until set; the MDN document holds its transaction id
    * as a String instead.
    */
   private long transactionId;
   private String docId;
   private String partnerId;
   private boolean dryRun;
   private int errorCode;
   private String description;

   public long getTransactionId()
   {
      return transactionId;
   }

   public void setTransactionId(long transactionId)
   {
      this.transactionId = transactionId;
   }

   public String getDocId()
   {
      return docId;
   }

   public void setDocId(String docId)
   {
      this.docId = docId;
   }

   public String getPartnerId()
   {
      return partnerId;
   }

   public void setPartnerId(String partnerId)
   {
      this.partnerId = partnerId;
   }

   public boolean isDryRun()
   {
      return dryRun;
   }

   public void setDryRun(boolean dryRun)
   {
      this.dryRun = dryRun;
   }

   public int getErrorCode()
   {
      return errorCode;
   }

   public void setErrorCode(int errorCode)
   {
      this.errorCode = errorCode;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }
}
