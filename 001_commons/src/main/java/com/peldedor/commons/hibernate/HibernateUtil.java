package com.peldedor.commons.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Holds one SessionFactory, built from the application's hibernate.cfg.xml, and one session per
 * thread, that is per request.
 */
public class HibernateUtil {

    private static SessionFactory sessionFactory;

    private static final ThreadLocal threadSession = new ThreadLocal();

    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            sessionFactory = new Configuration().configure().buildSessionFactory();
        }
        return sessionFactory;
    }

    /**
     * The thread's open session; a new one when the thread has none or its session was closed.
     */
    public static Session getSession() {
        Session session = (Session) threadSession.get();
        if (session == null || !session.isOpen()) {
            session = getSessionFactory().openSession();
            threadSession.set(session);
        }
        return session;
    }

    /**
     * Commits the thread's active transaction, then closes its session.
     */
    public static void commitTransaction() {
        final Session session = (Session) threadSession.get();
        if (session != null && session.isOpen() && session.getTransaction().isActive()) {
            session.getTransaction().commit();
        }
        closeSession();
    }

    /**
     * Rolls back the thread's transaction when it is still active, then closes its session.
     */
    public static void closeSession() {
        final Session session = (Session) threadSession.get();
        threadSession.set(null);
        if (session != null && session.isOpen()) {
            try {
                if (session.getTransaction().isActive()) {
                    session.getTransaction().rollback();
                }
            } finally {
                session.close();
            }
        }
    }
}
