package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;

/**
 * A site, with when it was created, last modified and last synchronised.
 */
@Entity(name = "site")
public class Site {

    @Id
    @GeneratedValue
    private Long id;

    private ZonedDateTime dateCreated;
    private ZonedDateTime dateModified;
    private ZonedDateTime dateSync;
}
