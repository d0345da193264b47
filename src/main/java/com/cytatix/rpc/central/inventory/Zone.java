package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;

/**
 * A zone of the inventory.
 */
@Entity(name = "zone")
public class Zone extends SyncedEntity {
}
