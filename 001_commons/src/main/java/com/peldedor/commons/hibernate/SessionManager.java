package com.peldedor.commons.hibernate;

import com.peldedor.commons.dao.DAOException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/*
 * Factory pattern used to obtain a database session given a
 * database configuration.
 */
public class SessionManager {
    /**
     * logger.
     */
    private static final Logger logger = Logger.getRootLogger();

    private final SessionFactory sessionFactory;
    /**
     * Maps each session opened by newSession to its transaction; the entry is removed once the
     * session is committed or rolled back.
     */
    private Map transactions = new HashMap();

    /**
     * Default constructor.
     * @param sessionFactory SessionFactory for the database configuration
     */
    public SessionManager(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Runs the given action in a new session and commits it; rolls back if the session is still open afterwards.
     * @param dbAction The action to run.
     * @throws DAOException Any exception while running the action.
     */
    public void runSession(final DBAction dbAction) throws DAOException {
        Session session = null;
        try {
            session = newSession();
            dbAction.run(session);
            commitSession(session);
        } catch (final HibernateException hibernateException) {
            throw new DAOException(hibernateException);
        } finally {
            // After a successful commit the session is already closed, so this only rolls back
            // when the action or the commit failed before closing.
            rollbackSessionWhenOpen(session);
        }
    }

    /**
     * Commit the transaction on a session and close that session.
     * @param session The session for which to commit the transaction.
     * @throws DAOException Any exception while trying to commit the transaction.
     */
    public void commitSession(final Session session) throws DAOException {
        final Transaction tx = (Transaction) transactions.get(session);
        if (tx == null) {
            final String errorMsg = "Tried to commit a session that was not running a transaction.";
            // The session is left open here, so the finally in runSession still rolls it back and
            // closes it.
            throw new DAOException(errorMsg);
        }
        try {
            tx.commit();
        } catch (final Exception e) {
            try {
                // A failed rollback is only logged, so the commit failure is the exception that
                // propagates.
                tx.rollback();
            } catch (final Exception er) {
                logger.warn("no rollback possible after unsuccesfull commit", er);
            }
            throw new DAOException(e);
        } finally {
            try {
                session.close();
            } catch (final Exception e) {
                // Thrown from a finally block, a close failure replaces any commit exception
                // already in flight.
                throw new DAOException(e);
            } finally {
                // The entry is dropped even if closing failed, so a later rollback of that session
                // finds no transaction and only logs.
                transactions.remove(session);

                logger.debug("commited and closed current session.");
            }
        }
    }

    /**
     * Rollback the transaction for a specified session.
     * @param session The session to roll back the transaction for.
     * @throws DAOException Any exception during rollback
     */
    private void rollbackSession(final Session session) throws DAOException {
        final Transaction tx = (Transaction) transactions.get(session);
        if (tx == null) {
            // no transaction, nothing to roll back
            final String errorMsg = "Tried to rollback the session when there was no transaction started for this session.";
            logger.info(errorMsg);
            // The session stays open in this case.
            return;
        }
        try {
            tx.rollback();
        } catch (final Exception e) {
            throw new DAOException(e);
        } finally {
            try {
                session.close();
            } catch (final Exception e) {
                throw new DAOException(e);
            } finally {
                transactions.remove(session);

                logger.debug("rolled back and closed current session.");
            }
        }
    }

    /**
     * Opens a new session for executing database operations.
     * @return A newly opened hibernate session.
     * @throws DAOException Any exception while opening a new session.
     */
    public Session newSession() throws DAOException {
        if (sessionFactory == null || transactions == null) {
            logger.fatal("unable to create new session");
            throw new DAOException(
                    "Tried to open a session without having a SessionFactory.");
        }
        Session session = null;
        try {
            session = sessionFactory.openSession();
            final Transaction tx = session.beginTransaction();
            transactions.put(session, tx);
            logger.debug("started new session.");
            return session;
        } catch (final Exception e) {
            if (session != null) {
                session.close();
            }
            throw new DAOException(e);
        }
    }

    /**
     * Rollback the session when it is a valid session and still open.
     * @param session The session to rollback. A call to this method is ignored when session is <b>null</b>
     * @throws DAOException Any exception during rollback.
     */
    public void rollbackSessionWhenOpen(final Session session) throws DAOException {
        // Closed sessions are skipped, which lets callers invoke this unconditionally after
        // commitSession.
        if (session != null && session.isOpen()) {
            rollbackSession(session);
        }
    }
}
