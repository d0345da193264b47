package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.ZonedDateTime;

/**
 * A connection found by a scan: scanTS is when it was scanned, changeTS when it last changed.
 */
@Entity
public class Conn {

    @Id
    @GeneratedValue
    private Long id;

    private ZonedDateTime scanTS;
    /**
     * Update fills a null changeTS from scanTS and leaves a set one.
     */
    private ZonedDateTime changeTS;
}
