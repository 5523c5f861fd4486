package fr.unice.bioinfo.allonto.persistence;

import java.sql.SQLException;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

/**
 * Holds the SessionFactory, built from hibernate.properties and the mapping (system properties
 * override the file), and one open Session per thread, in autocommit mode.
 */
public class HibernateUtil {

  private static SessionFactory sessionFactory;
  private static final ThreadLocal session = new ThreadLocal();

  /**
   * Builds the SessionFactory when needed and opens the thread's session; calling it again keeps
   * the open session.
   */
  public static void createDefaultSession() throws HibernateException {
    currentSession();
  }

  /**
   * The thread's open session, opened on demand.
   */
  public static synchronized Session currentSession() throws HibernateException {
    Session s = (Session) session.get();
    // A session closed since it was handed out is replaced by a new one.
    if (s == null || !s.isOpen()) {
      if (sessionFactory == null) {
        // Built once, on the first call from any thread, with the mapping read from this class's
        // class loader.
        sessionFactory = new Configuration()
            .addResource("fr/unice/bioinfo/allonto/datamodel/Entity.hbm.xml",
                HibernateUtil.class.getClassLoader())
            .buildSessionFactory();
      }
      s = sessionFactory.openSession();
      try {
        // writes are durable without a Transaction: a flush is enough
        s.connection().setAutoCommit(true);
      } catch (SQLException se) {
        // Reported as a HibernateException, so callers handle one exception type.
        throw new HibernateException("cannot set the connection in autocommit mode", se);
      }
      session.set(s);
    }
    return s;
  }

  public static void closeSession() throws HibernateException {
    Session s = (Session) session.get();
    // Cleared before closing, so the next currentSession opens a new session even when close
    // fails.
    session.set(null);
    if (s != null && s.isOpen()) {
      s.close();
    }
  }
}
