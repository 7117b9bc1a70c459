/*
 * Keeps a static, thread-safe map from session id to ClientInstance, written by LOGIN and LOGOUT
 * and read by the lookup methods.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.ClientInstance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the config clients that have logged in.
 */
public class GuiClientManagement {
    private static final Map<String, ClientInstance> clients = new ConcurrentHashMap<>();

    private GuiClientManagement() {
    }

    public static void registerGuiClient(String sessionId) {
        // A repeated login with the same id replaces the entry with a fresh ClientInstance; a null
        // id fails, as ConcurrentHashMap takes no null keys.
        clients.put(sessionId, new ClientInstance());
    }

    public static void removeGuiClient(String sessionId) {
        clients.remove(sessionId);
    }

    public static boolean isGuiClientRegistered(String sessionId) {
        return clients.containsKey(sessionId);
    }

    public static ClientInstance getGuiClientInfos(String sessionId) {
        return clients.get(sessionId);
    }
}
