/*
 * Holds process-wide settings filled in by the host app. The singletons that build a server client
 * read ClientVersionAndId when they are created, so it must be set before they are first used.
 */
package com.evrevia.app;

import java.io.File;
import java.net.URI;

public class AppConfig {
    public static URI WalletFileOldUri, TXCacheFolderOldUri, WalletDBOldUri;
    public static File WalletsDir, WalletsDBDir, CacheDir;
    public static int ClientVersion;
    public static String ClientVersionAndId = "";
    public static boolean LoadWalletAsync;
    public static boolean DEVELOP = false;
}
