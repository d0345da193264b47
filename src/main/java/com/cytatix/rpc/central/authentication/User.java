/*
 * Maps a user account to the rpc_user table: a generated id, the email and a lower-case copy of
 * it, the password, three account flags, a UUID and a creation date. Every field but the id has a
 * setter, while only email and password can be read back.
 */
package com.cytatix.rpc.central.authentication;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

/**
 * A user of RPC Central. USER is reserved in Derby, so the table is named rpc_user.
 */
@Entity
@Table(name = "rpc_user")
public class User {

    @Id
    @GeneratedValue
    private Long id;

    private String email;
    /**
     * Not derived from email here; it must be set on its own, and the installer test finds the
     * admin by this column in lower case.
     */
    private String lowerCaseEmail;
    /**
     * The installer test expects the stored value to be a BCrypt hash of the plain password given
     * to AdminUser.
     */
    private String password;
    private boolean enabled;
    private boolean locked;
    private boolean expired;
    private UUID uuid;
    private Date dateCreated;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLowerCaseEmail(String lowerCaseEmail) {
        this.lowerCaseEmail = lowerCaseEmail;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
