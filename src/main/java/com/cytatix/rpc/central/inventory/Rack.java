package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;

/**
 * A rack of the inventory.
 */
@Entity
public class Rack extends SyncedEntity {
}
