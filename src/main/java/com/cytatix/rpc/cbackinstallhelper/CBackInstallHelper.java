package com.cytatix.rpc.cbackinstallhelper;

/**
 * Does the installer's part: fills in the admin user and creates or updates the database.
 */
public class CBackInstallHelper {

    public static void main(String[] args) {
        // Anything but exactly four arguments, or a first argument other than exactly create or
        // update, stops here before the admin user is touched.
        if (args.length != 4 || !args[0].matches("create|update")) {
            throw new IllegalArgumentException("usage: create|update <dbPassword> <adminEmail> <adminPassword>");
        }
        AdminUser.getUser().setEmail(args[2]);
        AdminUser.getUser().setPassword(args[3]);
        if (args[0].equals("create")) {
            RpcCBackSchema.create(args[1]);
        } else {
            RpcCBackSchema.update(args[1]);
        }
    }
}
