package fr.unice.bioinfo.util;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdql.Query;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

/**
 * A conjunction of triple patterns (subject, predicate, object and an optional context) evaluated
 * over the store. A term is a variable (?x), a quoted literal ("text", matching a string value by
 * its text) or an accession. A pattern on the type property matches the resources' types,
 * including the transitive subclasses of the type asked for.
 */
public class OwlQuery {

  /**
   * Shared with every other user of AllontoFactory, including its cache state.
   */
  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

  // each pattern is {subject, predicate, object, context}; the context may be null
  private List patterns = new ArrayList();
  /**
   * Bindings are keyed by variable names without '?', so these names must be given the same way.
   */
  private List resultVars = new ArrayList();
  private Set results = new HashSet();

  public void addQuery(String subject, String predicate, String object) {
    addQuery(subject, predicate, object, null);
  }

  public void addQuery(String subject, String predicate, String object, String context) {
    patterns.add(new String[] {subject, predicate, object, context});
  }

  /**
   * The names of the result variables, without '?', in the order of the result columns.
   */
  public void setResultVars(List vars) {
    resultVars = vars;
  }

  /**
   * Adds the triple patterns and the result variables of an RDQL query.
   */
  public void setRDQLQuery(String text) {
    Query query = new Query(text);
    Iterator it = query.getTriplePatterns().iterator();
    while (it.hasNext()) {
      Triple triple = (Triple) it.next();
      addQuery(triple.getSubject().toString(), triple.getPredicate().toString(),
          triple.getObject().toString());
    }
    setResultVars(query.getResultVars());
  }

  /**
   * Evaluates the patterns; the tuples are then given by getResults().
   */
  public void prepareQuery() throws AllontoException {
    // Reset on each call, so results never mix two evaluations.
    results = new HashSet();
    List bindings = new ArrayList();
    // One empty binding, so the first pattern keeps all its rows.
    bindings.add(new HashMap());
    Iterator it = patterns.iterator();
    // Once no binding is left, the remaining patterns are not evaluated.
    while (it.hasNext() && !bindings.isEmpty()) {
      bindings = join(bindings, (String[]) it.next());
    }
    Set tuples = new HashSet();
    it = bindings.iterator();
    while (it.hasNext()) {
      Map binding = (Map) it.next();
      List tuple = new ArrayList();
      for (int i = 0; i < resultVars.size(); i++) {
        // A result variable that no pattern binds gives a null column.
        tuple.add(binding.get(resultVars.get(i)));
      }
      // Tuples are compared as lists because arrays in a HashSet compare by identity; without
      // this, equal tuples would be returned twice.
      if (tuples.add(tuple)) {
        results.add(tuple.toArray(new Entity[tuple.size()]));
      }
    }
  }

  /**
   * The distinct tuples (Entity[], one column per result variable) of the last prepareQuery().
   */
  public Set getResults() {
    return results;
  }

  /**
   * Extends each binding with each matching row of the pattern that agrees with it.
   */
  private List join(List bindings, String[] pattern) throws AllontoException {
    List rows = match(pattern);
    // rows are indexed by the first variable of the pattern that the bindings already hold
    int key = -1;
    // Every binding holds the same variables, since bind rejects rows with a null in a variable
    // position, so the first binding stands for all of them.
    for (int i = 0; i < 4 && key < 0; i++) {
      if (isVariable(pattern[i]) && ((Map) bindings.get(0)).containsKey(pattern[i].substring(1))) {
        key = i;
      }
    }
    Map index = new HashMap();
    Iterator it = rows.iterator();
    while (it.hasNext()) {
      Entity[] row = (Entity[]) it.next();
      // With no shared variable, every row goes under the null key and each binding is joined with
      // all rows.
      Object k = key < 0 ? null : row[key];
      List sameKey = (List) index.get(k);
      if (sameKey == null) {
        sameKey = new ArrayList();
        index.put(k, sameKey);
      }
      sameKey.add(row);
    }
    List extended = new ArrayList();
    it = bindings.iterator();
    while (it.hasNext()) {
      Map binding = (Map) it.next();
      // The lookup goes through Entity.equals and hashCode, so values match by id.
      List candidates = (List) index.get(key < 0 ? null : binding.get(pattern[key].substring(1)));
      if (candidates == null) {
        continue;
      }
      Iterator rowIt = candidates.iterator();
      while (rowIt.hasNext()) {
        // bind still checks the shared variables other than the index key.
        Map next = bind(binding, pattern, (Entity[]) rowIt.next());
        if (next != null) {
          extended.add(next);
        }
      }
    }
    return extended;
  }

  private Map bind(Map binding, String[] pattern, Entity[] row) {
    Map next = new HashMap(binding);
    for (int i = 0; i < 4; i++) {
      if (!isVariable(pattern[i])) {
        continue;
      }
      String var = pattern[i].substring(1);
      Object bound = next.get(var);
      // A null in a variable position, such as a missing context, rejects the row. A variable used
      // twice, as in (?x, p, ?x), needs the same entity in both positions.
      if (row[i] == null || (bound != null && !bound.equals(row[i]))) {
        return null;
      }
      next.put(var, row[i]);
    }
    return next;
  }

  /**
   * The rows {subject, predicate, object, context} of the store that match the constant terms of
   * the pattern.
   */
  private List match(String[] pattern) throws AllontoException {
    String subject = pattern[0], predicate = pattern[1], object = pattern[2], context = pattern[3];
    // A literal may only be the object. A null context means the pattern has no context.
    if (subject == null || predicate == null || object == null || isLiteral(subject)
        || isLiteral(predicate) || isLiteral(context)) {
      throw new AllontoException("malformed pattern (" + subject + ", " + predicate + ", "
          + object + ", " + context + ")");
    }
    List rows = new ArrayList();
    Resource typeProperty = resourceFactory.getTypeProperty();
    try {
      Session sess = HibernateUtil.currentSession();
      Resource s = null, p = null, o = null, c = null;
      // A constant term that is not stored means no row can match, so no query is run. A literal
      // object is not looked up here.
      if ((!isVariable(subject) && (s = resourceFactory.getResource(subject)) == null)
          || (!isVariable(predicate) && (p = resourceFactory.getResource(predicate)) == null)
          || (!isVariable(object) && !isLiteral(object)
              && (o = resourceFactory.getResource(object)) == null)
          || (context != null && !isVariable(context)
              && (c = resourceFactory.getResource(context)) == null)) {
        return rows;
      }
      // Type statements are held as the resource's types, not as arcs, so they are read from
      // there.
      if (p == typeProperty) {
        Set types = new HashSet();
        if (o != null) {
          // One query runs for each class in the set: the asked type and its transitive
          // subclasses.
          types = subClassesOf(o);
        }
        String hql = "select res, type from Resource res join res.types type where 1 = 1"
            + (s != null ? " and res = :s" : "") + (o != null ? " and type = :o" : "");
        // Without a type, the loop runs once with no type filter.
        Iterator it = o != null ? types.iterator() : null;
        do {
          net.sf.hibernate.Query q = sess.createQuery(hql);
          if (s != null) {
            q.setEntity("s", s);
          }
          if (o != null) {
            q.setEntity("o", (Resource) it.next());
          }
          Iterator found = q.list().iterator();
          while (found.hasNext()) {
            Object[] tuple = (Object[]) found.next();
            // Type rows have no context, so a pattern with a context variable never matches them.
            rows.add(new Entity[] {(Entity) tuple[0], p, (Entity) tuple[1], null});
          }
        } while (it != null && it.hasNext());
        return rows;
      }
      StringBuffer hql = new StringBuffer(
          "select arc.source, arc.property, arc.target, context from Arc arc left join arc.context context");
      if (isLiteral(object)) {
        // A literal is matched by the text of the string value it points to.
        hql.append(", StringValue sv where arc.target = sv and sv.value = :literal");
      } else {
        hql.append(" where 1 = 1");
      }
      if (s != null) {
        hql.append(" and arc.source = :s");
      }
      if (p != null) {
        hql.append(" and arc.property = :p");
      }
      if (o != null) {
        hql.append(" and arc.target = :o");
      }
      if (c != null) {
        hql.append(" and arc.context = :c");
      } else if (context != null) {
        // A context variable requires that the arc has some context.
        hql.append(" and arc.context is not null");
      }
      net.sf.hibernate.Query q = sess.createQuery(hql.toString());
      if (isLiteral(object)) {
        // Text between the first quote and the last one: "\"abc\"@en" gives abc.
        q.setString("literal", object.substring(1, object.lastIndexOf('"')));
      }
      if (s != null) {
        q.setEntity("s", s);
      }
      if (p != null) {
        q.setEntity("p", p);
      }
      if (o != null) {
        q.setEntity("o", o);
      }
      if (c != null) {
        q.setEntity("c", c);
      }
      Iterator found = q.list().iterator();
      while (found.hasNext()) {
        Object[] tuple = (Object[]) found.next();
        rows.add(new Entity[] {(Entity) tuple[0], (Entity) tuple[1], (Entity) tuple[2],
            (Entity) tuple[3]});
      }
    } catch (HibernateException he) {
      throw new AllontoException("cannot evaluate pattern (" + subject + ", " + predicate + ", "
          + object + ", " + context + ")", he);
    }
    return rows;
  }

  /**
   * The class and its transitive subclasses, through the inverse of the subclass property that
   * the loaders store.
   */
  private Set subClassesOf(Resource clazz) throws AllontoException {
    Set classes = new HashSet();
    classes.add(clazz);
    Resource superClassProperty = resourceFactory.getSuperClassProperty();
    // Without an inverse of the subclass property, only the class itself is used.
    Set subClasses = superClassProperty == null ? null
        : clazz.getTargets(superClassProperty, Resource.TRANSITIVE_SEARCH);
    if (subClasses != null) {
      classes.addAll(subClasses);
    }
    return classes;
  }

  private static boolean isVariable(String term) {
    return term != null && term.startsWith("?");
  }

  private static boolean isLiteral(String term) {
    // A closing quote is required, so a lone '"' is taken as an accession.
    return term != null && term.startsWith("\"") && term.lastIndexOf('"') > 0;
  }
}
