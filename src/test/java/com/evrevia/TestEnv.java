/*
 * Prepares a throwaway environment for tests. It copies a sample ledger into a temp folder, starts
 * stub wallet servers on a free local port, and points the server property, the home folder and
 * AppConfig's folders into that temp folder.
 */
package com.evrevia;

import com.evrevia.app.AppConfig;
import servers.WalletServers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

public final class TestEnv {
    public static final String SAMPLE_PHRASE =
            "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";

    private TestEnv() {
    }

    public static String startServers() throws Exception {
        File dir = Files.createTempDirectory("evrevia-test").toFile();
        File ledger = new File(dir, "ledger.json");
        // The servers work on a copy, so transactions sent in one run leave the sample ledger
        // untouched.
        Files.copy(new File("stubs/servers/sample.json").toPath(), ledger.toPath());
        int port;
        // Port 0 makes the OS pick a free port. The socket is closed so the stub servers can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        WalletServers.start(port, ledger);
        String servers = "http://127.0.0.1:" + port;
        // The base URL is published as a system property and also returned to the caller.
        System.setProperty("evrevia.servers", servers);
        System.setProperty("user.home", folder(dir, "home").getPath());
        AppConfig.WalletsDir = folder(dir, "wallets");
        AppConfig.WalletsDBDir = folder(dir, "db");
        AppConfig.CacheDir = folder(dir, "cache");
        return servers;
    }

    private static File folder(File parent, String name) {
        File folder = new File(parent, name);
        folder.mkdirs();
        return folder;
    }
}
