/*
 * Checks that SessionManager and HibernateSessionFilter commit work that succeeds and roll back
 * work that fails. Each unit of work saves an Item and flushes before an optional failure, and a
 * separate session then shows whether the row was committed. tearDown closes the thread's session
 * and deletes all items through a new session, so no test sees another test's rows.
 */
package com.peldedor.commons.hibernate;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.peldedor.commons.dao.DAOException;
import com.peldedor.commons.dao.hibernate.Item;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Test;

public class SessionTest {

    /**
     * One factory from HibernateUtil serves the filter, the manager and the checks, so all of them
     * see one database.
     */
    private final SessionFactory sessionFactory = HibernateUtil.getSessionFactory();

    @After
    public void tearDown() {
        HibernateUtil.closeSession();
        final Session session = sessionFactory.openSession();
        session.createQuery("delete from Item").executeUpdate();
        session.close();
    }

    /**
     * Reads through its own session, so the check is not answered from the state of the session
     * under test.
     */
    private boolean stored(final String id) {
        final Session session = sessionFactory.openSession();
        try {
            return session.get(Item.class, id) != null;
        } finally {
            session.close();
        }
    }

    private static DBAction saving(final String id, final boolean fail) {
        return new DBAction() {
            public void run(final Session session) {
                session.save(new Item(id, null, null, null, null));
                // Flushing sends the insert before the failure, so a missing row afterwards shows
                // a rollback and not an insert that never ran.
                session.flush();
                if (fail) {
                    throw new HibernateException("failed");
                }
            }
        };
    }

    @Test
    public void runSessionCommitsOrRollsBack() throws DAOException {
        final SessionManager manager = new SessionManager(sessionFactory);
        manager.runSession(saving("a", false));
        assertTrue(stored("a"));
        try {
            manager.runSession(saving("b", true));
            fail();
        } catch (final DAOException e) {
            assertTrue(e.getCause() instanceof HibernateException);
        }
        assertFalse(stored("b"));
        // The manager did not open this session, and commitSession is expected to reject it and
        // leave it open.
        final Session foreign = sessionFactory.openSession();
        try {
            manager.commitSession(foreign);
            fail();
        } catch (final DAOException e) {
            assertTrue(foreign.isOpen());
        } finally {
            foreign.close();
        }
        // The mocked session fails in beginTransaction; the manager must still close that session
        // when it reports the error.
        final SessionFactory broken = mock(SessionFactory.class);
        final org.hibernate.classic.Session session = mock(org.hibernate.classic.Session.class);
        when(broken.openSession()).thenReturn(session);
        when(session.beginTransaction()).thenThrow(new HibernateException("no connection"));
        try {
            new SessionManager(broken).runSession(saving("e", false));
            fail();
        } catch (final DAOException e) {
            verify(session).close();
        }
    }

    private static FilterChain chain(final String id, final boolean fail) {
        return new FilterChain() {
            public void doFilter(final ServletRequest request, final ServletResponse response) throws IOException {
                // Works on HibernateUtil's thread session, which the filter must commit or roll
                // back after the chain returns.
                final Session session = HibernateUtil.getSession();
                session.beginTransaction();
                session.save(new Item(id, null, null, null, null));
                session.flush();
                if (fail) {
                    throw new IOException("failed");
                }
            }
        };
    }

    @Test
    public void filterCommitsRequestOrRollsBack() throws Exception {
        final HibernateSessionFilter filter = new HibernateSessionFilter();
        filter.doFilter(null, null, chain("c", false));
        assertTrue(stored("c"));
        // Fetched before the failing request so the test can check that the filter closed it.
        final Session session = HibernateUtil.getSession();
        try {
            filter.doFilter(null, null, chain("d", true));
            fail();
        } catch (final ServletException e) {
            // The filter is expected to wrap the chain's IOException in a ServletException.
            assertTrue(e.getRootCause() instanceof IOException);
        }
        assertFalse(session.isOpen());
        assertFalse(stored("d"));
    }
}
