// Stand-in for TDLib's TG entry point: one Client (a fresh in-memory server) for each folder that
// setDir is given.
package org.drinkless.td.libcore.telegram;

public class TG {
    private static String dir;
    private static Client.ResultHandler updatesHandler;
    private static Client client;

    public static void setDir(String dir) {
        TG.dir = dir;
        client = null;
    }

    public static void setUpdatesHandler(Client.ResultHandler updatesHandler) {
        TG.updatesHandler = updatesHandler;
    }

    public static Client getClientInstance() {
        if (client == null) {
            client = new Client(dir, updatesHandler);
        }
        return client;
    }
}
