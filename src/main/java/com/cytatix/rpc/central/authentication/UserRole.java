/*
 * Maps a join row between one User and one Role, each held as a many-to-one foreign key; the
 * installer test reaches the admin through the user_id and role_id columns.
 */
package com.cytatix.rpc.central.authentication;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * Links a user to a role.
 */
@Entity
public class UserRole {

    @Id
    @GeneratedValue
    private Long id;

    @ManyToOne
    private Role role;

    @ManyToOne
    private User user;

    public void setRole(Role role) {
        this.role = role;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
