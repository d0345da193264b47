package com.cytatix.rpc.central.inventory;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.time.ZonedDateTime;

/**
 * The columns that site, zone, Rack and Module share: when a row was created, last modified and
 * last synchronised.
 */
@MappedSuperclass
public abstract class SyncedEntity {

    @Id
    @GeneratedValue
    private Long id;

    private ZonedDateTime dateCreated;
    /**
     * Update fills a null dateModified from dateCreated and a null dateSync with a newer time; set
     * values stay.
     */
    private ZonedDateTime dateModified;
    private ZonedDateTime dateSync;
}
