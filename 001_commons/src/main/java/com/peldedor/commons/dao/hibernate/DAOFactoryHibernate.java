/*
 * Implements the DAO operations on a Hibernate session, obtained either through HibernateUtil or
 * from the current session of a given SessionFactory. Every public operation first calls
 * getTransaction, which reuses the session's active transaction or begins one when
 * handleTransaction is set. The writing methods, clear and evict end in clean, which commits that
 * transaction; the other methods leave it open. Any caught HibernateException goes through
 * handleException, which closes the session before the exception is wrapped in a DAOException, so
 * the later clean finds the session closed and does not commit. Restriction maps become criteria
 * through createCriterions and addRestriction, which choose the restriction kind from each value's
 * type.
 */
package com.peldedor.commons.dao.hibernate;

import com.peldedor.commons.dao.DAOException;
import com.peldedor.commons.dao.PersistentableDAOFactory;
import com.peldedor.commons.hibernate.HibernateUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Description: DAO instance based on Hibernate
 */
public class DAOFactoryHibernate extends PersistentableDAOFactory {

	/**
	 * When false, getTransaction never begins a transaction and clean never commits, leaving both
	 * to the caller.
	 */
	private boolean handleTransaction = true;
	/**
	 * Set only by the no-argument constructor; makes getSession ask HibernateUtil instead of the
	 * session factory's current session.
	 */
	private boolean handleByHibernateUtil = false;
	
	public static Logger getLogger() {
		return logger;
    }

	private static Logger logger = Logger.getLogger( PersistentableDAOFactory.class );


	/**
	 * Static, so shared by all instances; built lazily by getConfigurationMap unless
	 * setConfigurationMap supplied one first.
	 */
	private static HashMap configurationMap;
	private SessionFactory sessionFactory;

	public DAOFactoryHibernate() {
		sessionFactory = HibernateUtil.getSessionFactory();
		handleByHibernateUtil = true;
	}

	public DAOFactoryHibernate(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Detaches all objects from the session, discarding unflushed changes, then commits through
	 * clean.
	 */
	public void clear() throws DAOException {
		Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			session.clear();
		}
		catch( HibernateException e ) {
			throw new DAOException( handleException(e,session) );
		}finally {
			clean(tx,session);
		}
	}

	public Session getSession() {
		if(handleByHibernateUtil)
			return HibernateUtil.getSession();
		else
			return getSessionFactory().getCurrentSession();
	}
	
	/**
	 * Returns the session's transaction unchanged if it is already active or if handleTransaction
	 * is false; otherwise begins a new one, so calls that get the same session while a transaction
	 * is active join it rather than starting another.
	 */
	public Transaction getTransaction(Session session) {
		Transaction tx = session.getTransaction();
		if(handleTransaction && (tx == null || !tx.isActive()))
			tx = session.beginTransaction();
		return tx;
	}
	
	/**
	 * Closes the session so it is not reused after the failure; an error while closing is only
	 * printed to standard error, so the original exception is still the one returned for wrapping.
	 */
	private Exception handleException(HibernateException ex,Session session) {
		try{
			session.close();
		}catch(Throwable t) {
			System.err.println(t.toString());
		}
		return ex;
		
	}
	
	public Object getOM(Object anObject, Serializable anId ) throws DAOException {
		Session session = null;
	    try {
			session = getSession();
			Transaction tx = getTransaction(session);
			Object entity;
			// A Class argument is looked up by type; anything else is looked up by its string
			// value as an entity name.
			if(anObject instanceof Class)
				entity = getSession().get((Class)anObject,anId);
			else
				entity = getSession().get(String.valueOf(anObject),anId);
			
			return entity;
	    }
	    catch( HibernateException e ) {
	    	throw new DAOException(handleException(e,session));
	    }
	}

	public Object getOM(Object anObject, String aField, Object aValue ) throws DAOException {
		Session session = null;
		Transaction tx = null;
		try{
			Object entity = null;
			session = getSession();
			tx = getTransaction(session);
			// list() runs the query; an empty result makes get(0) throw IndexOutOfBoundsException,
			// which becomes a null return, and with several matches only the first is returned.
			try {
				Criteria criteria = createCriteria(anObject, session);
				entity = criteria.add( Restrictions.eq( aField, aValue )).list().get(0);
			}
			catch(IndexOutOfBoundsException e) {
				entity = null;
			}
			return entity;
		}
		catch( HibernateException e ) {
			throw new DAOException(handleException(e,session));
		}
	}

	public Object getOM( Object anObject, HashMap aCriteria )
		throws DAOException {
		Session session = null;
		Transaction tx = null;
		try {
			Object entity = null;
			session = getSession();
			tx = getTransaction(session);
			try {
				Criteria criteria = createCriteria(anObject, session);
				Set criteriaSet = aCriteria.keySet();
				Iterator iterator = criteriaSet.iterator();
				while( iterator.hasNext() ) {
					String field = (String) iterator.next();
					// Unlike createCriterions, a value that is null or whose string form is empty
					// matches rows where the field is null or equals the empty string; e.g.
					// {"name": ""} finds rows with no name.
					if( aCriteria.get( field )==null || ( aCriteria.get( field ).toString().equals("") ) ) {
						criteria.add( Restrictions.or(  Restrictions.isNull( field ), Restrictions.eq( field, "" )));
					}
					else
					addRestriction( field, aCriteria.get( field ), criteria );
				}
				entity = criteria.list().get(0);
			}
			catch( IndexOutOfBoundsException e ) {
				entity = null;
			}
			return entity;
		}
		catch( HibernateException e ) {
			throw new DAOException( handleException(e,session));
		}
	}

	/**
	 * Commits only while the session is still open and the transaction active; after
	 * handleException has closed the session, nothing is committed.
	 */
	private void clean(Transaction tx,Session session) {
		if(handleTransaction && session!=null && session.isOpen() && tx != null && tx.isActive()){
			tx.commit();
		}
	}

	public List getOMList( Object anObject, Order anOrder, List sortList,
			HashMap aCriteria, Criterion[] criterions, int aOffset, int aLimit, Projection projection ) throws DAOException {

		Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			Criteria criteria = createCriteria(anObject, getSession());

			// Without a projection the list holds entities; with one it holds the projected
			// values, e.g. a row count.
			if(projection != null){
				criteria.setProjection(projection);
			}
			
			if( anOrder!=null ) {
				criteria.addOrder( anOrder );
			}
			if( sortList!=null ) {
				Iterator iterator = sortList.iterator();
				while( iterator.hasNext() ) {
					Order ord =  (Order)iterator.next();
					criteria.addOrder( ord );
				}
			}
			if( aCriteria!=null ) {
				criteria = createCriterions(aCriteria, criteria);
			}
			if( criterions!=null ) {
				for( int i=0; i<criterions.length; i++ ) {
					Criterion criterion = criterions[i];
					criteria.add( criterion );
				}
			}
			// -1 leaves the bound unset; offset is zero-based, so offset 20 with limit 10 returns
			// the 21st to 30th rows.
			if( aOffset>-1 ) {
				criteria.setFirstResult( aOffset );
			}
			if( aLimit>-1 ) {
				criteria.setMaxResults( aLimit );
			}
			return criteria.list();
		}
		catch( HibernateException e ) {
			throw new DAOException(handleException(e,session));
		}
    }

    private Criteria createCriteria(Object anObject, Session session) {
		Criteria criteria;
		if(anObject instanceof Class)
			criteria = session.createCriteria((Class)anObject);
		else
			criteria = session.createCriteria(String.valueOf(anObject));
		return criteria;
	}

    public List getOMList( Object anObject, HashMap aCriteria ) throws DAOException {
		return getOMList( anObject, null, null, aCriteria, null, -1, -1 );
    }

	/**
	 * Picks the restriction from the value's type: a Collection gives field in the collection, a
	 * Date[] gives between its first and second element and so needs at least two elements, a
	 * HashMap is handled recursively as below, the NOTNULL marker gives not-null, an empty string
	 * adds nothing, and any other value gives equality.
	 */
	private void addRestriction(String field, Object o, Criteria criteria) {
		if( o instanceof java.util.Collection )
			criteria.add( Restrictions.in( field, (Collection)o ));
		else if( o instanceof Date[] )
			criteria.add( Restrictions.between( field, ((Date[])o)[0], ((Date[])o)[1] ));
		else if( o instanceof java.util.HashMap ) {
			Set keys = ((HashMap)o).keySet();
			Iterator iterator = keys.iterator();
			// Nested keys are properties of the entity reached through field, e.g. {"address":
			// {"city": "X"}} filters on address.city. One sub-criteria serves all of them.
			Criteria subCriteria = criteria.createCriteria( field );
			while( iterator.hasNext() ) {
				Object key = iterator.next();
				addRestriction( key.toString(), ((HashMap)o).get( key ), subCriteria );
			}
		}
		else if( o.toString().equals(NOTNULL) )
			criteria.add( Restrictions.isNotNull( field ));
		else if(!o.toString().equals(""))
			criteria.add( Restrictions.eq( field, o ));
	}

    public int getOMListSize( String anObject ) throws DAOException {
		Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			// The row-count projection yields one row holding the count, read here as an Integer.
			return ((Integer) getSession().createCriteria( anObject ).setProjection( Projections.rowCount()).list().get(0) ).intValue();
		}
		catch( HibernateException e ) {
			throw new DAOException( handleException(e,session));
		}
    }

    public int getOMListSize( String anObject, Criterion criterion ) throws DAOException {
		Session session = getSession() ;
		getTransaction(session);
		// A HibernateException from this overload is not wrapped in DAOException, and the session
		// is not closed.
		Integer total = (Integer) session.createCriteria( anObject ).add( criterion ).setProjection( Projections.rowCount() ).list().get( 0 );
		return total.intValue();
    }

    public int getOMListSize( Object anObject, HashMap criteria ) throws DAOException{
		Session session = getSession() ;
	    	getTransaction(session);
	    Criteria criteriaH = createCriteria(anObject, session);
		// Uses the same map conventions as getOMList, so the count equals the size of an unpaged
		// list with the same map and no extra criterions.
		criteriaH = createCriterions(criteria, criteriaH);
	    	int total = ((Integer) criteriaH.setProjection( Projections.rowCount() ).list().get(0)).intValue();
	    	return total;
    }

    public List getOMList( Object anObject, Comparator comparator ) throws DAOException {
   		// Loads every row of the entity and sorts them in memory with the comparator.
   		List result = getOMList( anObject, null, null, null, null, -1, -1 );
    	Collections.sort( result, comparator );
    	return result;
    }

    public void savePersistent( Object anObject ) throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			// saveOrUpdate inserts or updates depending on whether Hibernate considers the object
			// new; flush writes the SQL before clean commits.
			session.saveOrUpdate( anObject );
    		session.flush();
    	}
	    catch( HibernateException e ) {
	    	throw new DAOException(handleException(e,session));
	    }finally {
	    	clean(tx,session);
	    }
    }

    public void savePersistent( String anEntity, Object anObject ) throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			session.saveOrUpdate( anEntity, anObject );
    		session.flush();
    	}
	    catch( HibernateException e ) {
	    	throw new DAOException(handleException(e,session));
	    }finally {
	    	clean(tx,session);
	    }
    }

    public void saveAsNew( String anEntity, Object anObject ) throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			// save always inserts, unlike saveOrUpdate in savePersistent.
			session.save( anEntity, anObject );
    		session.flush();
    	}
    	catch( HibernateException e ) {
	    	throw new DAOException(handleException(e,session));
	    }finally {
	    	clean(tx,session);
	    }
    }

    public void update( String anEntity, Map anObject )
            throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			// The Map is saved as an instance of the named entity.
			session.saveOrUpdate( anEntity, anObject );
    		session.flush();
    	}
    	catch( HibernateException e ) {
    		throw new DAOException(handleException(e,session));
    	}finally {
    		clean(tx,session);
    	}
    }

    public void delete( Object anObject )
		throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try{
			session = getSession();
			tx = getTransaction(session);
			session.delete( anObject );
    		session.flush();

		}catch(HibernateException e) {
			throw new DAOException(handleException(e,session));
		}finally {
			clean(tx,session);
		}
    }
    
    public  void evict(Object object) throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try{
			session = getSession();
			tx = getTransaction(session);
    		// Detaches the object, so later changes to it are not written by this session.
    		session.evict(object);
		}catch(HibernateException e) {
	    	throw new DAOException(handleException(e,session));
	    }finally {
	    	clean(tx,session);
	    }
    }

	/**
	 * Maps property keys under the database prefix to the matching Hibernate setting names, e.g.
	 * database.url to hibernate.connection.url; the map is created once and then returned
	 * unchanged.
	 */
	public static HashMap getConfigurationMap() {
		if(configurationMap==null) {
			configurationMap = new HashMap(5);
			configurationMap.put("database.url","hibernate.connection.url");
			configurationMap.put("database.driver", "hibernate.connection.driver_class");
			configurationMap.put("database.username","hibernate.connection.username");
			configurationMap.put("database.password","hibernate.connection.password");
			configurationMap.put("database.dialect","dialect");
		}
		return configurationMap;
	}

	public static void setConfigurationMap(HashMap configurationMap) {
		DAOFactoryHibernate.configurationMap = configurationMap;
	}

	/**
	 * Closes whatever session getSession returns at this moment.
	 */
	public void close() {
		getSession().close();
	}

    public boolean ping() throws DAOException {
		Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			return getSession().isConnected();
		}
		catch( HibernateException e ) {
			throw new DAOException( handleException(e,session) );
		}
    }

    public void update(Object anObject) throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
    		// update reattaches a detached object; no flush is done here, so the changes are
    		// written when the commit in clean flushes the session.
    		session.update(anObject);
    	}
    	catch( HibernateException e ) {
    		throw new DAOException( handleException(e,session) );
    	}
    	finally {
    		clean(tx,session);
    	}
		
    }

    public void refresh(Object anObject)  throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			// Reloads the object's state from the database, overwriting any unsaved changes.
			session.refresh(anObject);
		}
		catch( HibernateException e ) {
			throw new DAOException( handleException(e,session) );
		}
    }

    public Object merge(Object anObject)  throws DAOException {
    	Session session = null;
		Transaction tx = null;
		try {
			session = getSession();
			tx = getTransaction(session);
			// Returns the managed copy, not anObject, which stays detached; callers must use the
			// return value.
			return session.merge(anObject);
		}
		catch( HibernateException e ) {
			throw new DAOException( handleException(e,session) );
		}
    }
    
    /**
     * A null value becomes field null or equal to the empty string; every other value goes to
     * addRestriction, where an empty string adds no restriction at all.
     */
    private Criteria createCriterions( HashMap aCriteria, Criteria criteria ) {
		Set criteriaSet = aCriteria.keySet();
		Iterator iterator = criteriaSet.iterator();
		while( iterator.hasNext() ) {
			String field = (String) iterator.next();
			Object obj =  aCriteria.get( field );
			if( obj != null ) {
				addRestriction( field, obj, criteria );
			}
			else {
				criteria.add( Restrictions.or(  Restrictions.isNull( field ), Restrictions.eq( field, "" )));
			}
		}
		return criteria;
	}


	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public boolean isHandleTransaction() {
		return handleTransaction;
	}

	public void setHandleTransaction(boolean handleTransaction) {
		this.handleTransaction = handleTransaction;
	}
}
