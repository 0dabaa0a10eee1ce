package com.peldedor.commons.hibernate;

import com.peldedor.commons.hibernate.exceptions.InfrastructureException;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/* ====================================================================
 * HibernateSessionFactory interface to retrieve a new Hibernate
 * SessionFactory that will open Sessions to perform data manipulation
 * ====================================================================
 */
public interface HibernateSessionFactory {

     /**
     * Getter for property sessionFactory.
     *
     * @return Value of property sessionFactory.
     */
    public SessionFactory getSessionFactory();

    /**
     * Rebuild the session factory from a configuration.
     *
     * @param configuration New Hibernate configuration mapping.
     *
     * @throws InfrastructureException error while rebuilding session factory
     */
    void rebuildSessionFactory(final Configuration configuration) throws InfrastructureException;

    /**
     * Retrieve session.
     *
     * @return the session
     *
     * @throws InfrastructureException error while retrieving session
     */
    Session getSession() throws InfrastructureException;

    /**
     * Check if there is still a session open.
     *
     * @return <b>true</b> if session is open, otherwise <b>false</b> and a new one needs to be opened.
     */
    boolean isSession();

    /**
     * Close the session.
     *
     * @throws InfrastructureException error while closing session
     */
    void closeSession() throws InfrastructureException;

    /**
     * Reconnect session.
     *
     * @param session session, which have to reconnect
     *
     * @throws InfrastructureException error while reconnecting session
     */
    void reconnect(final Session session) throws InfrastructureException;

    /**
     * Disconnect a session.
     *
     * @return the disconnected session
     *
     * @throws InfrastructureException error while disconnecting session
     */
    Session disconnectSession() throws InfrastructureException;
}
