package com.cytatix.rpc.cbackinstallhelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the rpccentral persistence unit on the Derby server as the database user rpc.
 */
public class EntityManagerFactoryHelper {

    private static final Logger logger = LoggerFactory.getLogger(EntityManagerFactoryHelper.class);

    private static EntityManagerFactory entityManagerFactory;

    /**
     * Closes any factory left from an earlier call, so only one stays open; schemaAction is passed
     * on as hibernate.hbm2ddl.auto.
     */
    private static EntityManagerFactory open(String dbPassword, String schemaAction) {
        if (entityManagerFactory != null) {
            entityManagerFactory.close();
        }
        // Map.of throws NullPointerException on a null password, and the catches below take only
        // PersistenceException.
        entityManagerFactory = Persistence.createEntityManagerFactory("rpccentral",
                Map.of("jakarta.persistence.jdbc.password", dbPassword, "hibernate.hbm2ddl.auto", schemaAction));
        return entityManagerFactory;
    }

    /**
     * Brings the tables up to the entities.
     */
    public static void updateDatabase(String dbPassword) {
        try {
            // A failure is logged and swallowed, so callers get no exception from this method.
            open(dbPassword, "update");
        } catch (PersistenceException e) {
            logger.error("Could not update the database: {}", e.getMessage());
        }
    }

    /**
     * Returns an EntityManager connected to the database, or null where the database can't be reached.
     */
    public static EntityManager getEntityManager(String dbPassword) {
        try {
            // "none" leaves the tables as they are and only connects.
            return open(dbPassword, "none").createEntityManager();
        } catch (PersistenceException e) {
            logger.error("Could not connect to the database: {}", e.getMessage());
            return null;
        }
    }
}
