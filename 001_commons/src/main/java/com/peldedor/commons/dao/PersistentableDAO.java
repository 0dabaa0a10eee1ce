/*
 * Gives persistent objects save and delete methods that pass the object itself to one DAO factory,
 * which is shared by every instance through a static field.
 */
package com.peldedor.commons.dao;

public class PersistentableDAO {

	protected static PersistentableDAOFactory dao;

	
	public void save()
		throws DAOException {
		getDao().savePersistent( this );
	}

	public void delete()
		throws DAOException {
		getDao().delete( this );
	}


	public static void setDao( PersistentableDAOFactory aDao ) {
		dao = aDao;
	}

	public static PersistentableDAOFactory getDao() {
		return dao;
	}

}
