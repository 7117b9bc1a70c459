package de.ei.eas2.common;

import de.ei.eas2.db.Partner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

/**
 * Small text helpers.
 */
public class Helper {

    /**
     * decodes base64 text into a UTF-8 string
     */
    public static String base64decode(String s) {
        if (s == null) {
            return null;
        }
        return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /**
     * the current time as yyyyMMddHHmmssSSS
     */
    public static String genTimeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * the Message-ID without its angle brackets: "&lt;abc@host&gt;" gives "abc@host"
     */
    public static String getCoreId(String msgid) {
        if (msgid == null) {
            return null;
        }
        String id = msgid.trim();
        if (id.startsWith("<")) {
            id = id.substring(1);
        }
        if (id.endsWith(">")) {
            id = id.substring(0, id.length() - 1);
        }
        return id;
    }

    /**
     * true when the partner's id is listed in the setting async.mdn.postpone.partners: its asynchronous MDN
     * is not written on reception but waits for a command that sends it
     */
    public static boolean postponeAsyncMdnUntilCommandExecution(Partner partner) {
        String pids = PropertyReader.getAsyncMdnPostponePartners();
        if (partner == null || partner.getPid() == null || pids == null) {
            return false;
        }
        return Arrays.stream(pids.split(",")).map(String::trim).anyMatch(partner.getPid()::equals);
    }

    /**
     * removes a pair of enclosing double quotes: "\"AS2 ID\"" gives "AS2 ID"
     */
    public static String removeDoubleQuotes(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            return t.substring(1, t.length() - 1);
        }
        return t;
    }
}
