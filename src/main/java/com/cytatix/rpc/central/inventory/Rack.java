package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;

/**
 * A rack, with when it was created, last modified and last synchronised.
 */
@Entity
public class Rack {

    @Id
    @GeneratedValue
    private Long id;

    private ZonedDateTime dateCreated;
    private ZonedDateTime dateModified;
    private ZonedDateTime dateSync;
}
