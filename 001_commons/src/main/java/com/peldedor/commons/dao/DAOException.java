package com.peldedor.commons.dao;

/**
 * Description: checked exception thrown by the DAO layer
 */
public class DAOException extends Exception {

	public DAOException( String message ) {
		super( message );
	}

	public DAOException( Throwable cause ) {
		super( cause );
	}

}
