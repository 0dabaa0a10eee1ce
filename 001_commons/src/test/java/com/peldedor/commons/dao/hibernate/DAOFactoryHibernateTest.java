/*
 * Runs DAOFactoryHibernate against the database that HibernateUtil's session factory reaches,
 * using Item, Category and Tag, a map-based entity. setUp stores and commits the same three items
 * before each test, and tearDown closes the thread's session so every test starts with a new one.
 * The tests cover lookups by id, by property and by criteria map; listing with sorting, paging,
 * filters and projection; counting; the write and session calls; and a failed write closing the
 * session. The helpers turn result lists into strings of one-character ids so orders compare
 * directly.
 */
package com.peldedor.commons.dao.hibernate;

import static org.junit.Assert.*;

import com.peldedor.commons.dao.DAOException;
import com.peldedor.commons.dao.PersistentableDAO;
import com.peldedor.commons.dao.PersistentableDAOFactory;
import com.peldedor.commons.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DAOFactoryHibernateTest {

	/**
	 * Entity name for the overloads that take a name string instead of a Class.
	 */
	static final String ITEM = Item.class.getName();

	DAOFactoryHibernate dao;

	@Before
	public void setUp() {
		Session session = HibernateUtil.getSession();
		session.beginTransaction();
		// Items are deleted before categories because items refer to them; Tag is cleared so the
		// tag with id t can be inserted again.
		session.createQuery( "delete from Item" ).executeUpdate();
		session.createQuery( "delete from Category" ).executeUpdate();
		session.createQuery( "delete from Tag" ).executeUpdate();
		Category tools = new Category( "c", "tools" );
		session.save( tools );
		session.save( new Item( "1", "apple", new Integer( 3 ), java.sql.Date.valueOf( "2020-01-01" ), tools ) );
		// Item 2 has no date or category and item 3 no name; the null and not-null filter checks
		// depend on these gaps.
		session.save( new Item( "2", "pear", new Integer( 1 ), null, null ) );
		session.save( new Item( "3", null, new Integer( 2 ), java.sql.Date.valueOf( "2021-06-01" ), tools ) );
		// Commits and closes the session, so the seed rows are stored and the test body opens a
		// new session.
		HibernateUtil.commitTransaction();
		dao = new DAOFactoryHibernate();
		// Registers this factory as the one that PersistentableDAO entities such as Item use in
		// save and delete.
		PersistentableDAO.setDao( dao );
	}

	@After
	public void tearDown() {
		HibernateUtil.closeSession();
	}

	/** Ids of the listed items, in list order. */
	static String ids( List items ) {
		StringBuffer ids = new StringBuffer();
		for( Iterator i = items.iterator(); i.hasNext(); )
			ids.append( ((Item) i.next()).getId() );
		return ids.toString();
	}

	/**
	 * Sorting the id characters makes the result independent of query order: rows 3, 1, 2 give
	 * 123.
	 */
	static String sortedIds( List items ) {
		char[] ids = ids( items ).toCharArray();
		Arrays.sort( ids );
		return new String( ids );
	}

	static HashMap map( String key, Object value ) {
		HashMap map = new HashMap();
		map.put( key, value );
		return map;
	}

	@Test
	public void entitySavesAndDeletesItself() throws DAOException {
		Item item = new Item( "9", "plum", new Integer( 5 ), null, null );
		// Closing the session after each step makes the save, read and delete each run on a new
		// session, so the rename is checked against the stored row.
		item.save();
		HibernateUtil.closeSession();
		item.setName( "prune" );
		item.save();
		HibernateUtil.closeSession();
		assertEquals( "prune", ((Item) dao.getOM( Item.class, "9" )).getName() );
		HibernateUtil.closeSession();
		item.delete();
		HibernateUtil.closeSession();
		assertNull( dao.getOM( Item.class, "9" ) );
	}

	@Test
	public void getOMFindsOneOrNull() throws DAOException {
		assertEquals( "apple", ((Item) dao.getOM( Item.class, "1" )).getName() );
		// An entity name with an int id finds the same row as a Class with a string id.
		assertEquals( "apple", ((Item) dao.getOM( ITEM, 1 )).getName() );
		assertEquals( "2", ((Item) dao.getOM( ITEM, "name", "pear" )).getId() );
		assertNull( dao.getOM( Item.class, "name", "fig" ) );
		// The test expects the empty name to add no condition, so only qty 2 applies and item 3 is
		// found.
		HashMap criteria = map( "name", "" );
		criteria.put( "qty", new Integer( 2 ) );
		assertEquals( "3", ((Item) dao.getOM( Item.class, criteria )).getId() );
		// A null value is expected to mean name is null, which again is only item 3.
		criteria.put( "name", null );
		assertEquals( "3", ((Item) dao.getOM( ITEM, criteria )).getId() );
		assertNull( dao.getOM( Item.class, map( "name", "fig" ) ) );
	}

	@Test
	public void getOMListSortsAndPages() throws DAOException {
		assertEquals( "123", sortedIds( dao.getOMList( Item.class ) ) );
		// The Comparator sorts the result in memory; reversing the id comparison gives 321.
		assertEquals( "321", ids( dao.getOMList( ITEM, new Comparator() {
			public int compare( Object a, Object b ) {
				return ((Item) b).getId().compareTo( ((Item) a).getId() );
			}
		} ) ) );
		// qty is 3, 1, 2 for items 1, 2, 3, so descending gives 132 and ascending 231.
		assertEquals( "132", ids( dao.getOMList( Item.class, Order.desc( "qty" ) ) ) );
		List orders = Collections.singletonList( Order.asc( "qty" ) );
		assertEquals( "231", ids( dao.getOMList( Item.class, orders ) ) );
		// Skipping one row of the order 231 and taking one row leaves item 3.
		assertEquals( "3", ids( dao.getOMList( Item.class, 1, 1, null, orders ) ) );
		// The projection returns names in qty order instead of entities, with null for the unnamed
		// item 3.
		assertEquals( Arrays.asList( new Object[] { "pear", null, "apple" } ),
			dao.getOMList( Item.class, null, orders, null, null, -1, -1, Projections.property( "name" ) ) );
	}

	@Test
	public void getOMListFilters() throws DAOException {
		// A collection value matches any of its members.
		assertEquals( "12", sortedIds( dao.getOMList( Item.class, map( "name", Arrays.asList( new String[] { "apple", "pear" } ) ) ) ) );
		// A two-element Date array acts as a range; only item 1's date falls inside it.
		Date[] range = { java.sql.Date.valueOf( "2019-12-31" ), java.sql.Date.valueOf( "2020-12-31" ) };
		assertEquals( "1", ids( dao.getOMList( Item.class, map( "created", range ) ) ) );
		HashMap tools = map( "name", "tools" );
		// A nested map filters on the category's properties; items 1 and 3 are in tools.
		assertEquals( "13", sortedIds( dao.getOMList( Item.class, map( "category", tools ) ) ) );
		tools.put( "id", "c" );
		assertEquals( "13", sortedIds( dao.getOMList( Item.class, map( "category", tools ) ) ) );
		assertEquals( "13", sortedIds( dao.getOMList( Item.class, map( "created", PersistentableDAOFactory.NOTNULL ) ) ) );
		assertEquals( "123", sortedIds( dao.getOMList( Item.class, map( "name", "" ) ) ) );
		assertEquals( "3", ids( dao.getOMList( Item.class, map( "name", null ) ) ) );
		// Both paging arguments are -1, and the test expects every item with qty above 1.
		assertEquals( "13", sortedIds( dao.getOMList( Item.class, -1, -1, new Criterion[] { Restrictions.gt( "qty", new Integer( 1 ) ) } ) ) );
	}

	@Test
	public void getOMListSizeCounts() throws DAOException {
		assertEquals( 3, dao.getOMListSize( ITEM ) );
		assertEquals( 2, dao.getOMListSize( ITEM, Restrictions.gt( "qty", new Integer( 1 ) ) ) );
		// Counts accept the same nested-map criteria as lists.
		assertEquals( 2, dao.getOMListSize( Item.class, map( "category", map( "name", "tools" ) ) ) );
	}

	@Test
	public void otherWritesAndSessionCalls() throws DAOException {
		dao.savePersistent( ITEM, new Item( "4", "fig", null, null, null ) );
		dao.saveAsNew( ITEM, new Item( "5", "kiwi", null, null, null ) );
		// Tag is stored as a map holding its id and label, and getOM returns it as a HashMap.
		HashMap tag = map( "id", "t" );
		tag.put( "label", "red" );
		dao.saveAsNew( "Tag", tag );
		tag.put( "label", "blue" );
		dao.update( "Tag", tag );
		// Closing first makes the count and the label come from the database: three seeded items
		// plus 4 and 5.
		HibernateUtil.closeSession();
		assertEquals( 5, dao.getOMListSize( ITEM ) );
		assertEquals( "blue", ((HashMap) dao.getOM( "Tag", "t" )).get( "label" ) );

		Item apple = (Item) dao.getOM( Item.class, "1" );
		assertTrue( dao.getSession().contains( apple ) );
		// Once evicted, apple is detached, so merge must return a separate managed copy.
		dao.evict( apple );
		assertFalse( dao.getSession().contains( apple ) );
		apple.setName( "green apple" );
		Item managed = (Item) dao.merge( apple );
		assertNotSame( apple, managed );
		assertEquals( "green apple", managed.getName() );
		// refresh reloads the stored row, and the test expects the old name, so the merged change
		// was not written.
		dao.refresh( managed );
		assertEquals( "apple", managed.getName() );
		dao.clear();
		assertFalse( dao.getSession().contains( managed ) );
		apple.setName( "red apple" );
		dao.update( apple );
		assertTrue( dao.ping() );
		Session session = dao.getSession();
		// The next getOM opens a new session and reads red apple, so the update was committed.
		dao.close();
		assertFalse( session.isOpen() );
		assertEquals( "red apple", ((Item) dao.getOM( Item.class, "1" )).getName() );
	}

	@Test
	public void saveAsNewAlwaysInsertsAndFailureClosesSession() {
		// Kept so the test can check afterwards that this session was closed.
		Session session = dao.getSession();
		try {
			// Id 1 already exists, so the forced insert fails and the Hibernate error is the
			// DAOException's cause.
			dao.saveAsNew( ITEM, new Item( "1", "again", null, null, null ) );
			fail();
		}
		catch( DAOException e ) {
			assertTrue( e.getCause() instanceof org.hibernate.HibernateException );
		}
		assertFalse( session.isOpen() );
	}

	@Test
	public void currentSessionAndCallerOwnedTransaction() throws DAOException {
		dao = new DAOFactoryHibernate( HibernateUtil.getSessionFactory() );
		// With handling off, the caller begins and ends the transaction, so the save leaves it
		// active and the rollback drops item 6.
		dao.setHandleTransaction( false );
		Session session = dao.getSession();
		assertSame( session, HibernateUtil.getSessionFactory().getCurrentSession() );
		session.beginTransaction();
		dao.savePersistent( new Item( "6", "lime", null, null, null ) );
		assertTrue( session.getTransaction().isActive() );
		session.getTransaction().rollback();
		dao.setHandleTransaction( true );
		assertNull( dao.getOM( Item.class, "6" ) );
		try {
			// With handling back on, a query that orders by an unknown property is expected to
			// fail and replace the session.
			dao.getOMList( Item.class, Order.asc( "nothing" ) );
			fail();
		}
		catch( DAOException e ) {
			assertNotSame( session, dao.getSession() );
		}
	}
}
