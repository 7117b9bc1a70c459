/*
 * Gives each setting a typed getter with its default. Every call goes through PropertyStore, so a
 * JVM system property overrides the file value, and a missing or blank value yields the default
 * shown. The file is read only once, but system properties are looked up on each call. Numeric
 * getters fall back to their default when the value is not an integer.
 */
package de.ei.eas2.common;

/**
 * One getter per setting of eas2.properties (dist/eas2.properties describes each key).
 */
public class PropertyReader {

    // folders and database
    public static String getDatabasePath() { return PropertyStore.get("database.path", "db"); }
    /**
     * Relative defaults like this one resolve against the working directory.
     */
    public static String getInterfaceRoot() { return PropertyStore.get("interface.root", "interface"); }
    public static String getTraceDir() { return PropertyStore.get("trace.dir", "trace"); }
    public static String getOrphanDir() { return PropertyStore.get("orphan.dir", "orphaned"); }
    /**
     * When true, FileIOInterfaceDirs uses a partner's own interface root if it has one.
     */
    public static boolean isSecondaryInterfaceRootActive() { return PropertyStore.getBoolean("interface.secondary.root.active", false); }
    /**
     * Defaults to true, unlike most flags here.
     */
    public static boolean isInterfaceMdnWriteRes() { return PropertyStore.getBoolean("interface.mdn.write.res", true); }

    // AS2 over HTTP
    public static String getConnHttpUri() { return PropertyStore.get("conn.http.uri", "/as2"); }
    /**
     * Returned as text; null means the setting is absent, and parsing is left to the caller.
     */
    public static String getHealthcheckPort() { return PropertyStore.get("healthcheck.port", null); }
    public static String getHttpUploadUriBase() { return PropertyStore.get("http.upload.uri.base", "/upload"); }
    public static boolean isHttpUploadAllowed() { return PropertyStore.getBoolean("http.upload.allowed", false); }
    public static boolean isHttpUploadSslOnly() { return PropertyStore.getBoolean("http.upload.ssl.only", false); }
    /**
     * The default is 104857600 bytes (100 × 1024 × 1024).
     */
    public static int getMaxMessageSize() { return PropertyStore.getInt("max.message.size", 100 * 1024 * 1024); }
    public static int getSocketTimeout() { return PropertyStore.getInt("socket.timeout", 60000); }
    /**
     * Both limit settings come back as raw strings or null, so callers must parse them.
     */
    public static String getLimitIncomingAs2() { return PropertyStore.get("limit.incoming.as2", null); }
    public static String getLimitReachedMailRepeat() { return PropertyStore.get("limit.reached.mail.repeat", null); }
    /**
     * A comma-separated list of partner ids. Helper.postponeAsyncMdnUntilCommandExecution trims
     * each entry and compares it exactly.
     */
    public static String getAsyncMdnPostponePartners() { return PropertyStore.get("async.mdn.postpone.partners", null); }
    public static boolean isConnectVersion() { return PropertyStore.getBoolean("connect.version", false); }
    /**
     * Off by default, so a duplicate is not treated as a receive error unless this is set.
     */
    public static boolean treatDuplicateMessageAsErrorOnReceive() { return PropertyStore.getBoolean("duplicate.message.error", false); }

    // sending
    public static int getSenderPollInterval() { return PropertyStore.getInt("sender.poll.interval", 5000); }
    /**
     * Kept as a string, with null when the setting is absent.
     */
    public static String getAsyncMdnWaitTimeout() { return PropertyStore.get("async.mdn.wait.timeout", null); }
    public static boolean isSmtpSendEnableWorldWildcard() { return PropertyStore.getBoolean("smtp.send.world.wildcard", false); }
    /**
     * Unlike the other getters, these return an object that carries the key and re-reads the value
     * on each isTrue call, so a caller can also report which setting it used.
     */
    public static PropertyStore.BooleanProperty isErrHandlingReplyHttpRetry() { return new PropertyStore.BooleanProperty("errhandling.reply.http.retry", false); }
    public static PropertyStore.BooleanProperty isErrHandlingReplyMdnRetry() { return new PropertyStore.BooleanProperty("errhandling.reply.mdn.retry", false); }

    // config protocol and REST API
    public static String getConfigHost() { return PropertyStore.get("config.host", "127.0.0.1"); }
    /**
     * The config and REST ports default to 4081 and 8081; a non-numeric value falls back to the
     * default, not to an error.
     */
    public static int getConfigPort() { return PropertyStore.getInt("config.port", 4081); }
    public static int getRestPort() { return PropertyStore.getInt("rest.port", 8081); }

    // operator mail
    public static String getOperatorMailAddress() { return PropertyStore.get("operator.mail.address", null); }
    /**
     * This sender address is used when operator.mail.from is not set.
     */
    public static String getOperatorMailFrom() { return PropertyStore.get("operator.mail.from", "eas2@localhost"); }
    public static String getSmtpHost() { return PropertyStore.get("smtp.host", "127.0.0.1"); }
    /**
     * A port of "25x" gives 25, the default.
     */
    public static int getSmtpPort() { return PropertyStore.getInt("smtp.port", 25); }

    // PGP
    public static String getPgpSecretKeyRing() { return PropertyStore.get("pgp.secret.keyring", null); }
    public static String getPgpPublicKeyRing() { return PropertyStore.get("pgp.public.keyring", null); }
    /**
     * Null when no passphrase is configured.
     */
    public static String getPgpPassphrase() { return PropertyStore.get("pgp.passphrase", null); }

    // archive server
    public static String getJacarsHost() { return PropertyStore.get("jacars.host", null); }
    /**
     * Defaults to port 443 with the "https" scheme below.
     */
    public static int getJacarsPort() { return PropertyStore.getInt("jacars.port", 443); }
    public static String getJacarsScheme() { return PropertyStore.get("jacars.scheme", "https"); }
    public static String getJacarsUsername() { return PropertyStore.get("jacars.username", null); }
    /**
     * Null when absent; no default credentials exist.
     */
    public static String getJacarsPassword() { return PropertyStore.get("jacars.password", null); }
    /**
     * The default value is 30000.
     */
    public static int getJacarsTimeout() { return PropertyStore.getInt("jacars.timeout", 30000); }

    // tracking
    public static String getTtUrl() { return PropertyStore.get("tt.url", null); }
    public static String getTtContext() { return PropertyStore.get("tt.context", null); }
    /**
     * All tracking names default to null when not configured.
     */
    public static String getDocIdSysId() { return PropertyStore.get("docid.sysid", null); }
    public static String getPrimaryInterfaceName() { return PropertyStore.get("interface.primary.name", null); }
    public static String getSecondaryInterfaceName() { return PropertyStore.get("interface.secondary.name", null); }
    public static String getPrimaryRestInterfaceName() { return PropertyStore.get("interface.rest.primary.name", null); }
    public static String getSecondaryRestInterfaceName() { return PropertyStore.get("interface.rest.secondary.name", null); }
    public static String getTertiaryRestInterfaceName() { return PropertyStore.get("interface.rest.tertiary.name", null); }
    /**
     * The same key pattern holds for the primary, secondary, tertiary and quaternary REST names.
     */
    public static String getQuaternaryRestInterfaceName() { return PropertyStore.get("interface.rest.quaternary.name", null); }
}
