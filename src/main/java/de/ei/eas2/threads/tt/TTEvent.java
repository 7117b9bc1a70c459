/*
 * Builds tracking events as flat JSON objects. Subclass constructors fill the transient fields
 * from a Transaction and Partner through the two-argument constructor, add nested attributes with
 * the protected helpers, and then call prepareJSON, which copies every non-null field into an
 * ObjectNode in a fixed key order and caches both the JSON text and a short label. Only the two
 * cached strings and the suppress flag are non-transient, so a serialized event carries its
 * finished JSON but none of its source fields. The six interface labels are static and are
 * rewritten by every constructor from PropertyReader, so all instances share the most recent
 * values.
 */
package de.ei.eas2.threads.tt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import java.io.Serializable;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

public abstract class TTEvent implements Serializable
{
  private static final long serialVersionUID = 1L;

  //########## member variables that go into the JSON ##########

  private transient ObjectNode event;       // root
  private transient String application;     // null (optional)
  private transient String context;
  private transient String customerId;
  /**
   * The constructor tests this against "S" only; any other value, including null, gets the
   * receive-side partner mapping.
   */
  private transient String direction;  // S, R
  private transient String extDocId;
  private transient String extOrgDocId;
  /**
   * The insert, error and dryRun flags hold the strings "true" or "false", so they appear in the
   * JSON as strings rather than booleans.
   */
  private transient String insert;    // true, false (optional)
  private transient String error;     // true, false
  private transient String messageId;
  private transient String module;    // constant EAS2
  private transient String partnerName;
  private transient String partnerFrom;
  private transient String partnerTo;
  private transient String sysId;
  private transient String taId;
  private transient String dryRun; // true, false
  private transient String type; // optional
  private transient String vname;
  private transient String processingTime;
  private transient String ttId;
  /**
   * Created on the first attribute that is not skipped; if it stays null, prepareJSON leaves out
   * the "attributes" key entirely.
   */
  private transient ObjectNode attributes;


  //########## other member variables ##########

  // serialized JSON
  private String shortStringRepresentation; // TTEvent toString
  /**
   * Stays null until prepareJSON runs; asJSON returns this text as it is.
   */
  private String completeJsonRepresentation;


  //########## suppress toggle ##########

  private boolean suppress = false;



  //########## methods ##########


  protected void setInsertFlag(boolean flag)
  {
    this.insert = flag ? "true" : "false";
  }

  protected void setType(String type)
  {
    this.type = type;
  }


  /**
   * Null and whitespace-only values are dropped, so no key is ever written with an empty value.
   */
  protected void addGenericAttribute(String key, String value)
  {
    if ((value == null) || (value.isBlank())) return;

    if (this.attributes == null)
    {
      attributes = new ObjectMapper().createObjectNode();
    }
    this.attributes.put(key, value);
  }

  protected void addGenericAttribute(String key, int value)
  {
    // Zero counts as absent, so a port of 0 is left out, while a negative value such as -1 is kept
    // as "-1".
    if (value == 0) return;

    addGenericAttribute(key, String.valueOf(value));
  }

  protected void addGenericAttribute(String key, JsonNode node)
  {
    // Only null is skipped; an empty object or array is still attached, so an event where no
    // interface was used carries "EAS2_INTERFACE_USAGE": [].
    if (node == null) return;

    if (this.attributes == null)
    {
      attributes = new ObjectMapper().createObjectNode();
    }
    // set replaces any node already stored under the same key.
    this.attributes.set(key, node);
  }


  /**
   * Writes into the given nested node rather than into the event's attributes, using the same
   * blank-skipping rule.
   */
  protected void addGenericAttribute(ObjectNode node, String key, String value)
  {
    if ((value == null) || (value.isBlank())) return;

    node.put(key, value);
  }

  protected void addGenericAttribute(ObjectNode node, String key, int value)
  {
    if (value == 0) return;

    node.put(key, String.valueOf(value));
  }

  /**
   * Unlike the other helpers, this always writes a value: 0 gives "false" and any other number,
   * such as 2, gives "true".
   */
  protected void addGenericAttributeIntAsBoolean(ObjectNode node, String key, int value)
  {
    node.put(key,(value == 0) ? "false" : "true");
  }


  /**
   * Sets only the static interface labels; setConstantValues is not called here, so context,
   * module and sysId stay null and are omitted from the JSON.
   */
  public TTEvent()
  {
    // With a configured name such as "A", the label becomes "primary (A)"; with no configured name
    // it stays "primary".
    primaryInterface = "primary";
    if (PropertyReader.getPrimaryInterfaceName() != null)
    { primaryInterface += " (" + PropertyReader.getPrimaryInterfaceName() + ")"; }

    secondaryInterface = "secondary";
    if (PropertyReader.getSecondaryInterfaceName() != null)
    { secondaryInterface += " (" + PropertyReader.getSecondaryInterfaceName() + ")"; }

    primaryRestInterface = "primary REST";
    if (PropertyReader.getPrimaryRestInterfaceName() != null)
    { primaryRestInterface += " (" + PropertyReader.getPrimaryRestInterfaceName() + ")"; }

    secondaryRestInterface = "secondary REST";
    if (PropertyReader.getSecondaryRestInterfaceName() != null)
    { secondaryRestInterface += " (" + PropertyReader.getSecondaryRestInterfaceName() + ")"; }

    tertiaryRestInterface = "tertiary REST";
    if (PropertyReader.getTertiaryRestInterfaceName() != null)
    { tertiaryRestInterface += " (" + PropertyReader.getTertiaryRestInterfaceName() + ")"; }

    quaternaryRestInterface = "quaternary REST";
    if (PropertyReader.getQuaternaryRestInterfaceName() != null)
    { quaternaryRestInterface += " (" + PropertyReader.getQuaternaryRestInterfaceName() + ")"; }
  }

  /**
   * Either argument may be null; a null transaction leaves direction, ids, processingTime and the
   * mail attributes unset, and they are then left out of the JSON.
   */
  public TTEvent(Transaction t, Partner p)
  {
    primaryInterface = "primary";
    if (PropertyReader.getPrimaryInterfaceName() != null)
    { primaryInterface += " (" + PropertyReader.getPrimaryInterfaceName() + ")"; }

    secondaryInterface = "secondary";
    if (PropertyReader.getSecondaryInterfaceName() != null)
    { secondaryInterface += " (" + PropertyReader.getSecondaryInterfaceName() + ")"; }

    primaryRestInterface = "primary REST";
    if (PropertyReader.getPrimaryRestInterfaceName() != null)
    { primaryRestInterface += " (" + PropertyReader.getPrimaryRestInterfaceName() + ")"; }

    secondaryRestInterface = "secondary REST";
    if (PropertyReader.getSecondaryRestInterfaceName() != null)
    { secondaryRestInterface += " (" + PropertyReader.getSecondaryRestInterfaceName() + ")"; }

    tertiaryRestInterface = "tertiary REST";
    if (PropertyReader.getTertiaryRestInterfaceName() != null)
    { tertiaryRestInterface += " (" + PropertyReader.getTertiaryRestInterfaceName() + ")"; }

    quaternaryRestInterface = "quaternary REST";
    if (PropertyReader.getQuaternaryRestInterfaceName() != null)
    { quaternaryRestInterface += " (" + PropertyReader.getQuaternaryRestInterfaceName() + ")"; }

    setConstantValues();

    this.application = null;

    if (p != null)
    {
      this.customerId = p.getCustNo();
    }
    if (t != null)
    {
      this.direction = t.getDir();
      this.extDocId = t.getDocid();
      this.extOrgDocId = t.getOrgDocid();
      this.error = "false";
      // Any nonzero error code, not only 1, marks the event as an error.
      if (t.getError()!=0)
      {
        this.error = "true";
      }
      this.dryRun = "false";
      if (t.getDryrun()!=0)
      {
        this.dryRun = "true";
      }
      this.messageId = t.getMsgid();
      this.partnerName = t.getPid();
      // For a sent message our own id is the sender: myid goes to partnerFrom and hisid to
      // partnerTo. For any other direction the two ids are swapped.
      if ("S".equals(this.direction))
      {
        this.partnerFrom = t.getMyid();
        this.partnerTo = t.getHisid();
      }
      else
      {
        this.partnerFrom = t.getHisid();
        this.partnerTo = t.getMyid();
      }
      this.taId = Long.toString(t.getId());
      this.vname = t.getAs2Name();

      addGenericAttribute("EAS2_DESCRIPTION", t.getDescr());
      addGenericAttribute("EAS2_TRANSACTION_SUBJECT", t.getSubject());

      // The timestamp is taken at construction, not at prepareJSON, and is converted to UTC, so
      // ZonedDateTime.toString gives the ISO form ending in "Z".
      ZonedDateTime zdt = ZonedDateTime.now().withZoneSameInstant(ZoneOffset.UTC);
      this.processingTime = zdt.toString();

      this.ttId = t.getTtId();

      addMailAddressesAsGenericAttributes(t);
    }

  }

  private void addMailAddressesAsGenericAttributes(Transaction t)
  {
    addGenericAttribute("EAS2_MAIL_CC", t.getM_ccadr());
    addGenericAttribute("EAS2_MAIL_BCC", t.getM_bccadr());
    addGenericAttribute("EAS2_MAIL_REPLY_TO", t.getM_reply());
  }

  /**
   * Host, URI and mail server are skipped when blank and the port when 0, but the wrapper object
   * is attached even if all four are missing.
   */
  protected void addConnectionParametersAsGenericAttributes(Transaction t)
  {
    ObjectNode connPars = new ObjectMapper().createObjectNode();
    addGenericAttribute(connPars, "EAS2_REMOTE_HOST", t.getServer());
    addGenericAttribute(connPars, "EAS2_REMOTE_PORT", t.getPortno());
    addGenericAttribute(connPars, "EAS2_REMOTE_URI", t.getUri());
    addGenericAttribute(connPars, "EAS2_MAIL_SERVER", t.getMailsrv());
    addGenericAttribute("EAS2_CONNECTION_PARAMETERS",connPars);
  }


  /**
   * These labels are shared by all events and stay null until the first constructor runs.
   */
  private static String primaryInterface = null;
  private static String secondaryInterface = null;
  private static String primaryRestInterface = null;
  private static String secondaryRestInterface = null;
  private static String tertiaryRestInterface = null;
  private static String quaternaryRestInterface = null;

  /**
   * Labels are listed in a fixed order from primary to quaternary REST, and each label appears
   * only if its usage counter on the transaction is positive.
   */
  protected void addInterfaceUsageAsGenericAttributes(Transaction t)
  {
    ArrayNode interfaceUsage = new ObjectMapper().createArrayNode();

    addInterfaceUsageForInterface(interfaceUsage,primaryInterface, t.getPrimaryInterfaceUsed());
    addInterfaceUsageForInterface(interfaceUsage,secondaryInterface, t.getSecondaryInterfaceUsed());
    addInterfaceUsageForInterface(interfaceUsage,primaryRestInterface, t.getPrimaryRestInterfaceUsed());
    addInterfaceUsageForInterface(interfaceUsage,secondaryRestInterface, t.getSecondaryRestInterfaceUsed());
    addInterfaceUsageForInterface(interfaceUsage,tertiaryRestInterface, t.getTertiaryRestInterfaceUsed());
    addInterfaceUsageForInterface(interfaceUsage,quaternaryRestInterface, t.getQuaternaryRestInterfaceUsed());

    addGenericAttribute("EAS2_INTERFACE_USAGE",interfaceUsage);
  }


  private void addInterfaceUsageForInterface(ArrayNode usage, String name, int isUsed)
  {
    // A counter of 0 or below leaves the label out.
    if (isUsed > 0)
    {
      usage.add(name);
    }
  }

  /**
   * A null partner adds nothing, not even an empty settings object.
   */
  protected void addCryptSettingsAsGenericAttributes(Partner p)
  {
    if (p == null) return;

    ObjectNode cryptSettings = new ObjectMapper().createObjectNode();
    // The three flags are always written, as "true" or "false".
    addGenericAttributeIntAsBoolean(cryptSettings, "EAS2_ENCRYPT_MESSAGES",p.getEncrypt());
    addGenericAttributeIntAsBoolean(cryptSettings, "EAS2_SIGN_MESSAGES",p.getSign());
    addGenericAttributeIntAsBoolean(cryptSettings, "EAS2_COMPRESS_MESSAGES",p.getCompress());

    // The first alias gets the plain key and later aliases are numbered from 2. Three aliases give
    // EAS2_THEIR_PUBLIC_KEY, EAS2_THEIR_PUBLIC_KEY_2 and EAS2_THEIR_PUBLIC_KEY_3, and a blank
    // alias is skipped without renumbering the rest.
    List<String> publicCertAliases = CertService.getVerifySignatureCertificateAliases(p);
    if (publicCertAliases.size()>0)
    {
      addGenericAttribute(cryptSettings, "EAS2_THEIR_PUBLIC_KEY", publicCertAliases.get(0));
    }
    if (publicCertAliases.size()>1)
    {
      for (int i=1;i<publicCertAliases.size();i++)
      {
        addGenericAttribute(cryptSettings, "EAS2_THEIR_PUBLIC_KEY_"+(i+1), publicCertAliases.get(i));
      }
    }

    List<String> privateCertAliases = CertService.getDecryptionCertificateAliases(p);
    if (privateCertAliases.size()>0)
    {
      addGenericAttribute(cryptSettings, "EAS2_OUR_PRIVATE_KEY", privateCertAliases.get(0));
    }
    if (privateCertAliases.size()>1)
    {
      for (int i=1;i<privateCertAliases.size();i++)
      {
        addGenericAttribute(cryptSettings, "EAS2_OUR_PRIVATE_KEY_"+(i+1), privateCertAliases.get(i));
      }
    }

    // An algorithm is recorded only when its matching flag is nonzero, so a partner that does not
    // sign has no signature algorithm entry.
    if (p.getEncrypt() != 0)
    { addGenericAttribute(cryptSettings, "EAS2_ENCRYPTION_ALGORITHM", p.getCipher()); }

    if (p.getSign() != 0)
    { addGenericAttribute(cryptSettings, "EAS2_SIGNATURE_ALGORITHM", p.getSignAlgo()); }

    addGenericAttribute("EAS2_CRYPTOGRAPHY_SETTINGS", cryptSettings);
  }

  /**
   * The context falls back to "EDI" when the property is null; sysId has no fallback and is
   * omitted from the JSON when null.
   */
  private void setConstantValues()
  {
    this.context = PropertyReader.getTtContext();
    if (this.context == null)
    {
      this.context = "EDI";
    }
    this.module = "EAS2";
    this.sysId = PropertyReader.getDocIdSysId();
  }



  /**
   * The assert is checked only when the JVM runs with -ea; otherwise this returns null if
   * prepareJSON has not run.
   */
  protected String asJSON()
  {
    assert (this.completeJsonRepresentation != null) : "prepareJSON was not called - check all derived classes!";

    return this.completeJsonRepresentation;
  }

  /**
   * This must run after every field and attribute is set. Later setter calls do not change the
   * cached strings unless it is called again, and each call builds a fresh root node.
   */
  protected void prepareJSON()
  {
    this.event = new ObjectMapper().createObjectNode();

    // add everything in logical order
    addEventAttribute("application", this.application);
    addEventAttribute("context", this.context);
    addEventAttribute("customerId", this.customerId);
    addEventAttribute("direction", this.direction);
    addEventAttribute("extDocId", this.extDocId);
    addEventAttribute("extOrgDocId", this.extOrgDocId);
    addEventAttribute("insert", this.insert);
    addEventAttribute("error", this.error);
    addEventAttribute("messageId", this.messageId);
    addEventAttribute("module", this.module);
    addEventAttribute("partnerName", this.partnerName);
    addEventAttribute("partnerFrom", this.partnerFrom);
    addEventAttribute("partnerTo", this.partnerTo);
    addEventAttribute("sysId", this.sysId);
    addEventAttribute("taId", this.taId);
    addEventAttribute("dryRun", this.dryRun);
    addEventAttribute("type", this.type);
    addEventAttribute("vname", this.vname);
    addEventAttribute("processingTime", this.processingTime);
    addEventAttribute("ttId", this.ttId);
    if (this.attributes != null)
    {
      // Generic attributes are nested under one "attributes" key instead of being mixed with the
      // top-level fields.
      this.event.set("attributes", this.attributes);
    }



    // With no transaction id set, the label reads "TT(null)".
    this.shortStringRepresentation = "TT("+this.taId+")";
    this.completeJsonRepresentation = this.event.toString();
  }

  private void addEventAttribute(String name, String value)
  {
    if (value == null)
      return;
    this.event.put(name,value);

  }

  /**
   * The flag is not transient, so it survives serialization, and nothing in this class resets it
   * to false.
   */
  protected void suppress()
  {
    this.suppress = true;
  }

  public boolean shallBeSupressed()
  {
    return this.suppress;
  }

  @Override
  public String toString()
  {
    // Returns null until prepareJSON has run.
    return this.shortStringRepresentation;
  }

}
