package com.peldedor.commons.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * This interface implements the callback that is used by the SessionManager
 * class to get a hibernate action plugged into it.
 */
public interface DBAction {
    /**
     * Fill in when running action on given Hibernate Session.
     * @param session The Hibernate session to use for this transaction.
     * @throws HibernateException Any HibernateException thrown.
     */
    void run(Session session) throws HibernateException;
}
