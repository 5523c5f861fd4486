package fr.unice.bioinfo.allonto.datamodel;

/**
 * Error raised by the Allonto store (a failed lookup, creation or query).
 */
public class AllontoException extends Exception {

  /**
   * Used for lookups that find nothing usable and for malformed query patterns.
   */
  public AllontoException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying error, such as a HibernateException, as the cause.
   */
  public AllontoException(String message, Throwable cause) {
    super(message, cause);
  }
}
