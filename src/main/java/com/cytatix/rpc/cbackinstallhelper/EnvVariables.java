package com.cytatix.rpc.cbackinstallhelper;

/**
 * Environment settings of the RPC Central install.
 */
public class EnvVariables {

    /**
     * The RPC Central install directory, taken from the environment variable RPC_INSTALL_DIR.
     */
    public static String getInstallDir() {
        // Null when RPC_INSTALL_DIR is unset; the value is not checked here.
        return System.getenv("RPC_INSTALL_DIR");
    }
}
