package com.cytatix.rpc.central.authentication;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * A role that users are linked to through UserRole.
 */
@Entity
public class Role {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * Queries match roles by this name; the admin role is named admin.
     */
    private String name;

    public void setName(String name) {
        this.name = name;
    }
}
