/*
 * Defines the storage operations a DAO backend must supply: loading one object by id, field or
 * criteria map, loading lists, counting rows, saving, updating, deleting, evicting, refreshing and
 * merging, plus access to the Hibernate session and transaction. The entity to query is passed as
 * an untyped object, and the Hibernate implementation accepts either a Class or an entity name.
 * Most list overloads are concrete and only fill the arguments they lack with null, or -1 for
 * offset and limit, before calling the seven-argument form. That form adds a null projection and
 * calls the abstract eight-argument form, so a subclass implements only that one.
 */
package com.peldedor.commons.dao;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;

/**
 * Description: general interface for all DAOs
 *
 */
public abstract class PersistentableDAOFactory {

    /**
     * Marker value for a restrictions map entry; the Hibernate implementation turns a value whose
     * string form equals it into an is-not-null restriction on that field instead of an equality
     * test.
     */
    public final static String NOTNULL = "$$$notnull$$$";

    public List getOMList( Object anObject )
		throws DAOException {
		return getOMList( anObject, null, null, null, null, -1, -1 );
    }

    public abstract Object getOM( Object anObject, Serializable anId )
		throws DAOException;

    public abstract Object getOM( Object anObject, HashMap aCriteria )
		throws DAOException;

    public abstract Object getOM( Object anObject, String aField, Object aValue )
		throws DAOException;

    public abstract List getOMList( Object anObject,
		Comparator comparator )
		throws DAOException;

    public List getOMList( Object anObject,
		Order order )
		throws DAOException {
		return getOMList( anObject, order, null, null, null, -1, -1 );
    }

    public List getOMList( Object anObject,
		Order order, List orders, HashMap restrictions,
		Criterion[] criterions, int offset, int limit )
		throws DAOException {
		return getOMList( anObject, order, orders, restrictions, criterions, offset, limit, null );
    }

    /**
     * The single list query that every concrete overload ends in: order and orders both add sort
     * orders, restrictions is a field-to-value map, criterions are added as given, offset and
     * limit page the result, and projection, when not null, replaces the selected rows.
     */
    public abstract List getOMList( Object anObject,
		Order order, List orders, HashMap restrictions,
		Criterion[] criterions, int offset, int limit,
		Projection projection )
		throws DAOException;

    public abstract List getOMList( Object anObject, HashMap restrictions )
		throws DAOException;

    public List getOMList( Object anObject, int offset, int limit )
		throws DAOException {
		return getOMList( anObject, null, null, null, null, offset, limit );
    }

    public List getOMList( Object anObject, int offset, int limit,
		Criterion[] criterions )
		throws DAOException {
		return getOMList( anObject, null, null, null, criterions, offset, limit );
    }

    public List getOMList( Object anObject, int offset, int limit,
		Criterion[] criterions, List orders )
		throws DAOException {
		return getOMList( anObject, null, orders, null, criterions, offset, limit );
    }

    public List getOMList( Object anObject, List orders )
		throws DAOException {
		return getOMList( anObject, null, orders, null, null, -1, -1 );
    }

    public List getOMList( Object anObject, HashMap restrictions , int offset, int limit )
		throws DAOException {
	return getOMList( anObject, null, null, restrictions, null, offset, limit );
    }

    public List getOMList( Object anObject, HashMap restrictions ,
		Criterion[] criterions, int offset, int limit )
		throws DAOException {
	return getOMList( anObject, null, null, restrictions, criterions, offset, limit );
    }

    public List getOMList( Object anObject, Order order, List orders,
		HashMap restrictions, Criterion[] criterions )
		throws DAOException {
	return getOMList( anObject, order, orders, restrictions, criterions, -1, -1 );
    }

    public abstract void clear()  throws DAOException ;
    
    public abstract void savePersistent( Object anObject )
		throws DAOException;

    public abstract void savePersistent( String anEntity, Object anObject )
		throws DAOException;

    public abstract void saveAsNew( String anEntity, Object anObject )
		throws DAOException;

    public abstract void update( String anEntity, Map anObject )
		throws DAOException;

    public abstract void delete( Object anObject )
		throws DAOException;
    public abstract  void evict(Object object) throws DAOException;

    public abstract void close();

    public abstract boolean ping()
		throws DAOException;

    public abstract int getOMListSize( String anObject )
		throws DAOException;

    public abstract int getOMListSize( String anObject, Criterion criterion )
		throws DAOException;

    public abstract int getOMListSize( Object anObject, HashMap restrictions )
		throws DAOException;

    public abstract Session getSession();

    public abstract Transaction getTransaction(Session session);

    public abstract void refresh(Object anObject)  throws DAOException;

    public abstract Object merge(Object anObject)  throws DAOException;

    /**
     * Converts the number to its decimal string, e.g. 42 becomes "42"; a String is Serializable,
     * so this calls the Serializable-id overload rather than recursing.
     */
    public Object getOM(Object anObject, int anId) throws DAOException {
		return getOM(anObject, Integer.toString(anId));
    }

}
