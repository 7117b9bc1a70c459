package de.ei.eas2.crypt;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Certificate aliases of a partner profile: hisCert / hisCert2 are the partner's public
 * certificates, myCert our private key. Where the profile names no private key, the default
 * aliases apply (index 0: the AS2CERT row flagged DFLT1, index 1: DFLT2), looked up through a
 * replaceable global getter.
 */
public class CertService {

    private static volatile IntFunction<String> globalDefaultCertAliasGetter = CertService::defaultAliasFromDatabase;

    private CertService() {
    }

    public static void setGlobalDefaultCertAliasGetter(IntFunction<String> getter) {
        globalDefaultCertAliasGetter = getter;
    }

    /**
     * @return the partner's public certificate aliases, in the order they are to be tried
     */
    public static List<String> getVerifySignatureCertificateAliases(Partner partner) {
        List<String> aliases = new ArrayList<>();
        addAlias(aliases, partner.getHisCert());
        addAlias(aliases, partner.getHisCert2());
        return aliases;
    }

    /**
     * @return our private key aliases for the partner: the profile's key, else the default keys
     */
    public static List<String> getDecryptionCertificateAliases(Partner partner) {
        List<String> aliases = new ArrayList<>();
        if (partner != null) {
            addAlias(aliases, partner.getMyCert());
        }
        if (aliases.isEmpty()) {
            addAlias(aliases, globalDefaultCertAliasGetter.apply(0));
            addAlias(aliases, globalDefaultCertAliasGetter.apply(1));
        }
        return aliases;
    }

    /**
     * @return the partner's certificate alias to encrypt for, null when none is configured
     */
    public static String getEncryptionCertificateAlias(Partner partner) {
        List<String> aliases = getVerifySignatureCertificateAliases(partner);
        return aliases.isEmpty() ? null : aliases.get(0);
    }

    private static void addAlias(List<String> aliases, String alias) {
        if (alias != null && !alias.trim().isEmpty() && !aliases.contains(alias.trim())) {
            aliases.add(alias.trim());
        }
    }

    private static String defaultAliasFromDatabase(int index) {
        String flag = index == 0 ? "DFLT1 = 1" : "DFLT2 = 1";
        try (Database.As2CertIterator it = new Database().selectCerts(flag)) {
            As2Cert c = it.next();
            return c == null ? null : c.getAlias();
        }
    }
}
