package com.peldedor.commons.hibernate.exceptions;

/**
 * Unchecked exception for failures of the Hibernate infrastructure (session factory, sessions).
 */
public class InfrastructureException extends RuntimeException {
}
