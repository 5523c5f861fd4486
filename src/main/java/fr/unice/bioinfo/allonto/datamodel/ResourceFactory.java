package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

/**
 * Looks up and creates the resources and string values of the store, in the thread's session.
 * Nothing touches the database before the first lookup.
 */
public class ResourceFactory {

  /**
   * Off by default: every lookup goes to the database and each creation is flushed at once.
   */
  private boolean memoryCached = false;
  private Map resourceCache = new HashMap();
  private Map stringValueCache = new HashMap();

  public Resource getResource(String acc) throws AllontoException {
    return getResource(acc, false);
  }

  /**
   * The stored resource, created when absent and create is true; null otherwise.
   */
  public Resource getResource(String acc, boolean create) throws AllontoException {
    if (acc == null) {
      return null;
    }
    // Checked even while the cache is off, so entries put there earlier are returned until
    // emptyCache.
    Resource res = (Resource) resourceCache.get(acc);
    if (res == null) {
      // When several rows share the accession, the first one is used.
      res = (Resource) find("from Resource res where res.acc = :key", acc);
      if (res == null && create) {
        // Resources made here are concrete; createResourcesIfNeeded is the way to store blank
        // nodes.
        res = new Resource(acc, true);
        store(res);
      }
      // Only found or created objects are cached; a miss is asked of the database again next time.
      if (res != null && memoryCached) {
        resourceCache.put(acc, res);
      }
    }
    return res;
  }

  public StringValue getStringValue(String value, boolean create) throws AllontoException {
    StringValue sv = (StringValue) stringValueCache.get(value);
    if (sv == null) {
      sv = (StringValue) find("from StringValue sv where sv.value = :key", value);
      if (sv == null && create) {
        sv = new StringValue(value);
        store(sv);
      }
      if (sv != null && memoryCached) {
        stringValueCache.put(value, sv);
      }
    }
    return sv;
  }

  /**
   * Creates the resources of the set that are not stored yet, by the toString() of each element;
   * concrete is false for blank nodes.
   */
  public void createResourcesIfNeeded(Set accs, boolean concrete) throws AllontoException {
    Iterator it = accs.iterator();
    while (it.hasNext()) {
      // The accession comes from toString(), so the set may hold objects other than strings.
      String acc = it.next().toString();
      // Looked up without create, so the concrete flag below is the one that gets stored.
      if (getResource(acc) == null) {
        Resource res = new Resource(acc, concrete);
        store(res);
        if (memoryCached) {
          resourceCache.put(acc, res);
        }
      }
    }
  }

  public void createStringValuesIfNeeded(Set values) throws AllontoException {
    Iterator it = values.iterator();
    while (it.hasNext()) {
      getStringValue((String) it.next(), true);
    }
  }

  /**
   * While the cache is on, lookups return the cached objects and creations are not flushed one by
   * one.
   */
  public void setMemoryCached(boolean memoryCached) {
    this.memoryCached = memoryCached;
  }

  public void emptyCache() {
    resourceCache.clear();
    stringValueCache.clear();
  }

  public Resource getTypeProperty() throws AllontoException {
    // The property accessors create their resource on first use, so they never return null.
    return getResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", true);
  }

  public Resource getSubClassProperty() throws AllontoException {
    return getResource("http://www.w3.org/2000/01/rdf-schema#subClassOf", true);
  }

  /**
   * The inverse of the subclass property, null while it has none.
   */
  public Resource getSuperClassProperty() throws AllontoException {
    // getInverse only gives what setInverse put on the subclass property.
    return getSubClassProperty().getInverse();
  }

  public Resource getSubPropertyProperty() throws AllontoException {
    return getResource("http://www.w3.org/2000/01/rdf-schema#subPropertyOf", true);
  }

  public Resource getInverseProperty() throws AllontoException {
    return getResource("http://www.w3.org/2002/07/owl#inverseOf", true);
  }

  public Resource getNameProperty() throws AllontoException {
    return getResource("http://www.w3.org/2000/01/rdf-schema#label", true);
  }

  public Resource getTrueProperty() throws AllontoException {
    // These two accessions have no namespace; they are used exactly as written.
    return getResource("TRUE", true);
  }

  public Resource getStaticDefProperty() throws AllontoException {
    return getResource("STATICDEF", true);
  }

  private Object find(String hql, String key) throws AllontoException {
    try {
      Query q = HibernateUtil.currentSession().createQuery(hql);
      q.setString("key", key);
      List found = q.list();
      // The first match is kept when several rows match.
      return found.isEmpty() ? null : found.get(0);
    } catch (HibernateException he) {
      throw new AllontoException("cannot look up " + key, he);
    }
  }

  private void store(Entity entity) throws AllontoException {
    try {
      Session sess = HibernateUtil.currentSession();
      sess.save(entity);
      // While the cache is on, new rows are left in the session until a later flush.
      if (!memoryCached) {
        sess.flush();
      }
    } catch (HibernateException he) {
      throw new AllontoException("cannot store " + entity, he);
    }
  }
}
