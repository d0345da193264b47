package com.cytatix.rpc.central.inventory;

import jakarta.persistence.Entity;

/**
 * A module of the inventory.
 */
@Entity
public class Module extends SyncedEntity {
}
