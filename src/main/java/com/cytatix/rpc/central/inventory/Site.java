package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;

/**
 * A site of the inventory.
 */
@Entity(name = "site")
public class Site extends SyncedEntity {
}
