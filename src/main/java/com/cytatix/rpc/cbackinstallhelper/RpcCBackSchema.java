/*
 * Creates the local Derby database and its database user, then brings the schema and seed data up
 * to date. Each phase runs between the start and stop batch scripts under the install directory. A
 * successful create registers the user over a raw JDBC connection, stops the server and then calls
 * update, which starts the server again. update has EntityManagerFactoryHelper update the schema,
 * makes sure an admin role, the admin user and their link exist, and fills null timestamps through
 * four private helpers. Each helper runs two bulk updates, each in its own transaction, and
 * checked failures are rethrown unchecked.
 */
package com.cytatix.rpc.cbackinstallhelper;

import com.cytatix.rpc.central.authentication.Role;
import com.cytatix.rpc.central.authentication.User;
import com.cytatix.rpc.central.authentication.UserRole;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Class to create the RPC CBack Database Schema, this is done directly using Derby's Connection Protocol
 * and creates the database user rpc.
 */
public class RpcCBackSchema {

    private static final Logger logger = LoggerFactory.getLogger(RpcCBackSchema.class);

    public static void create(final String dbPassword) {
        try {
            logger.info("Staring database server to create schema ....");
            // The command goes through cmd /c, so it relies on the Windows shell. waitFor only
            // waits for the script to exit, and the fixed five-second pause gives the server time
            // before the first connection.
            String[] cmd = {"cmd", "/c", EnvVariables.getInstallDir() +"/bin/dbstart.bat"};
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            Thread.sleep(5000);

            logger.info("Connecting database server ....");
            Class.forName("org.apache.derby.jdbc.ClientDriver");
            // create=true makes Derby create the rpccentral database when it does not exist yet.
            // The connection is opened as user rpc with no password.
            String jdbcUrl = "jdbc:derby://localhost:1527/db/rpccentral;create=true;user=rpc";
            Connection conn = DriverManager.getConnection(jdbcUrl);
            logger.info("Connected to database server ....");

            // Registers user rpc with Derby's native credentials, using the password passed in, so
            // later connections can authenticate as that user.
            CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_CREATE_USER(?,?)");
            cs.setString(1, "rpc");
            cs.setString(2, dbPassword);
            cs.execute();
            cs.close();
            conn.close();
          
            logger.info("Stopping database server ....");
            String[] stop = {"cmd", "/c", EnvVariables.getInstallDir() +"/bin/dbstop.bat"};
            process = Runtime.getRuntime().exec(stop);
            process.waitFor();
            Thread.sleep(5000);
            // update runs its own start, work and stop cycle, so the server must already be
            // stopped at this point.
            update(dbPassword);

        } catch (ClassNotFoundException | SQLException | InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void update(String dbPassword) {
        logger.info("Starting database server ....");
        try {
            String[] cmd = {"cmd", "/c", EnvVariables.getInstallDir() +"/bin/dbstart.bat"};
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            Thread.sleep(5000);
            logger.info("Database found, updating RapidIdSchema...");
            // The password given to create is the same one passed on here, so the entity manager
            // connects with the credentials registered above.
            EntityManagerFactoryHelper.updateDatabase(dbPassword);

            // Performing some updates on existing tables to make sure everything looks good
            EntityManager entityManager = EntityManagerFactoryHelper.getEntityManager(dbPassword);
            // A null entity manager skips all seeding and backfilling, but the stop script below
            // still runs.
            if (entityManager != null) {
                Role role;
                try {
                    // getSingleResult throws NoResultException when no admin role exists, and that
                    // exception drives creation. If two roles share the name, the exception is not
                    // caught and escapes.
                    Query q = entityManager.createQuery("Select r from Role r where r.name = :admin");
                    q.setParameter("admin", "admin");
                    role = (Role) q.getSingleResult();
                } catch (NoResultException e) {
                    role = new Role();
                    role.setName("admin");
                    // Persisting in its own committed transaction gives the role an identity
                    // before the UserRole lookup below uses it.
                    entityManager.getTransaction().begin();
                    entityManager.persist(role);
                    entityManager.getTransaction().commit();
                }

                BCryptPasswordEncoder bCryptPasswordEncoder = new BCryptPasswordEncoder();
                User user;
                try {
                    // The email is matched exactly as AdminUser supplies it. Only a new user gets
                    // the lowercase copy set below.
                    Query q = entityManager.createQuery("Select u from com.cytatix.rpc.central.authentication.User u where u.email = :email");
                    q.setParameter("email", AdminUser.getUser().getEmail());
                    user = (User)q.getSingleResult();
                } catch (NoResultException e) {
                    // The admin object from AdminUser is completed with flags, a creation date and
                    // a random UUID before saving. Its plain password is replaced by a BCrypt hash
                    // with the encoder's default strength.
                    user = AdminUser.getUser();
                    user.setEnabled(true);
                    user.setDateCreated(new Date());
                    user.setExpired(false);
                    user.setLowerCaseEmail(user.getEmail().toLowerCase());
                    user.setLocked(false);
                    user.setUuid(UUID.randomUUID());
                    user.setPassword(bCryptPasswordEncoder.encode(AdminUser.getUser().getPassword()));
                    entityManager.getTransaction().begin();
                    entityManager.persist(user);
                    entityManager.getTransaction().commit();
                }

                try {
                    // The result is thrown away, because only whether a link exists matters. A
                    // missing link is added, so repeated runs do not add duplicates.
                    Query q = entityManager.createQuery("Select ur from UserRole ur where ur.role = :role and ur.user = :user");
                    q.setParameter("role", role);
                    q.setParameter("user", user);
                    q.getSingleResult();
                } catch(NoResultException e) {
                    UserRole userRole = new UserRole();
                    userRole.setRole(role);
                    userRole.setUser(user);
                    entityManager.getTransaction().begin();
                    entityManager.persist(userRole);
                    entityManager.getTransaction().commit();
                }


                logger.info("Updating changeTS");
                // Copies scanTS into changeTS only where changeTS is null, so rows that already
                // have a value are left alone.
                Query q = entityManager.createQuery("update Conn c set c.changeTS = c.scanTS where c.changeTS is null");
                entityManager.getTransaction().begin();
                q.executeUpdate();
                entityManager.getTransaction().commit();
                logger.info("Updating dateScan column for Site, Zone, Rack and Module");

                // Each helper commits its own updates. If one fails partway, the earlier helpers'
                // changes stay committed.
                updateSiteScanTS(entityManager);
                updateZoneScanTS(entityManager);
                updateRackScanTS(entityManager);
                updateModuleScanTS(entityManager);
            }
            if (entityManager != null) {
                entityManager.close();
            }

            logger.info("Stopping database server ....");
            String[] stop = {"cmd", "/c", EnvVariables.getInstallDir() +"/bin/dbstop.bat"};
            process = Runtime.getRuntime().exec(stop);
            process.waitFor();
            Thread.sleep(5000);

        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void updateSiteScanTS(EntityManager entityManager) {
        // A single GMT timestamp is taken for each helper, so every site filled here gets the same
        // dateSync. Later helpers take their own, slightly later time.
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery("update site s set s.dateSync = ?1 where s.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();

        // Rows with no dateModified take their dateCreated value. A second run finds nothing null
        // and changes nothing.
        q = entityManager.createQuery("update site s set s.dateModified = s.dateCreated where s.dateModified is null");
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }

    /**
     * Same two-step fill as for sites, applied to the zone entity: first dateSync with the current
     * GMT time, then dateModified from dateCreated.
     */
    private static void updateZoneScanTS(EntityManager entityManager) {
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery("update zone z set z.dateSync = ?1 where z.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();

        q = entityManager.createQuery("update zone z set z.dateModified = z.dateCreated where z.dateModified is null");
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }

    /**
     * Same two-step fill applied to Rack. Only null fields are written, so existing values
     * survive.
     */
    private static void updateRackScanTS(EntityManager entityManager) {
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery("update Rack r set r.dateSync = ?1 where r.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();

        q = entityManager.createQuery("update Rack r set r.dateModified = r.dateCreated where r.dateModified is null");
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }

    /**
     * Same two-step fill applied to Module. It is the last step before update closes the entity
     * manager and stops the server.
     */
    private static void updateModuleScanTS(EntityManager entityManager) {
        ZonedDateTime date = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
        Query q = entityManager.createQuery("update Module m set m.dateSync = ?1 where m.dateSync is null");
        q.setParameter(1, date);
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();

        q = entityManager.createQuery("update Module m set m.dateModified = m.dateCreated where m.dateModified is null");
        entityManager.getTransaction().begin();
        q.executeUpdate();
        entityManager.getTransaction().commit();
    }
}
