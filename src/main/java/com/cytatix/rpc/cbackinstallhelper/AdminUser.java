package com.cytatix.rpc.cbackinstallhelper;

import com.cytatix.rpc.central.authentication.User;

/**
 * Holds the one admin user that the installer fills in with its email and plain password.
 */
public class AdminUser {

    /**
     * One shared instance, so what main sets here is what later getUser callers read.
     */
    private static final User user = new User();

    public static User getUser() {
        return user;
    }
}
