package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;

/**
 * A named (or blank) node of the store: a class, a property or an individual. Its statements are
 * kept as Arcs; rdf:type statements are kept as its types.
 */
public class Resource extends Entity {

  /** getTargets flag: follow the property again from each resource found. */
  public static final int TRANSITIVE_SEARCH = 1;
  /** getTargets flag: also use every property that is, transitively, a subPropertyOf it. */
  public static final int USE_SUBPROPERTIES = 2;

  private String acc;
  /**
   * New resources are concrete, named and not transitive unless set otherwise.
   */
  private boolean concrete = true;
  private boolean namedProperty = true;
  private boolean transitive = false;
  private Resource inverse;
  private Set types = new HashSet();
  private Set outArcs = new HashSet();
  // mapped for the queries only (res.arcs[:property]); it keeps one target per property
  private Map arcs;

  Resource() {
  }

  Resource(String acc, boolean concrete) {
    this.acc = acc;
    this.concrete = concrete;
  }

  public String getAcc() {
    return acc;
  }

  /**
   * The value of the factory's name property, else the accession.
   */
  public String getName() {
    // Falls back to the accession when there is no label, when the label target is not a string
    // value, or when the lookup fails; the failure is only printed.
    try {
      Entity name = getTarget(AllontoFactory.getResourceFactory().getNameProperty());
      if (name instanceof StringValue) {
        return ((StringValue) name).getValue();
      }
    } catch (AllontoException ae) {
      ae.printStackTrace();
    }
    return acc;
  }

  public String getDisplayAcc() {
    // Text after the last '#', or the whole accession when it has none, since lastIndexOf gives
    // -1: "...biowl#gene02" gives "gene02". The accession must not be null.
    return acc.substring(acc.lastIndexOf('#') + 1);
  }

  public void addTarget(Resource prop, Entity target) throws AllontoException {
    addTarget(prop, target, null);
  }

  /**
   * Stores the arc once, and the inverse arc when the property has an inverse and the target is a
   * resource.
   */
  public void addTarget(Resource prop, Entity target, Resource context) throws AllontoException {
    addArc(prop, target, context);
    // The inverse arc gets the same context. Nothing is mirrored for a string value target.
    if (prop.inverse != null && target instanceof Resource) {
      ((Resource) target).addArc(prop.inverse, this, context);
    }
  }

  public void removeTarget(Resource prop, Entity target) throws AllontoException {
    // Only the arc stored without a context is removed, on both sides; arcs stored with a context
    // stay.
    removeArc(prop, target);
    if (prop.inverse != null && target instanceof Resource) {
      ((Resource) target).removeArc(prop.inverse, this);
    }
  }

  private void addArc(Resource prop, Entity target, Resource context) throws AllontoException {
    // Adding the same property, target and context twice stores one arc.
    if (findArc(prop, target, context) != null) {
      return;
    }
    Arc arc = new Arc(this, prop, target, context);
    outArcs.add(arc);
    try {
      HibernateUtil.currentSession().save(arc);
    } catch (HibernateException he) {
      throw new AllontoException("cannot store arc of " + acc, he);
    }
  }

  private void removeArc(Resource prop, Entity target) throws AllontoException {
    Arc arc = findArc(prop, target, null);
    if (arc == null) {
      return;
    }
    outArcs.remove(arc);
    try {
      HibernateUtil.currentSession().delete(arc);
    } catch (HibernateException he) {
      throw new AllontoException("cannot remove arc of " + acc, he);
    }
  }

  /**
   * Linear scan of the outgoing arcs, matched by identity through Arc.matches.
   */
  private Arc findArc(Resource prop, Entity target, Resource context) {
    Iterator it = outArcs.iterator();
    while (it.hasNext()) {
      Arc arc = (Arc) it.next();
      if (arc.matches(prop, target, context)) {
        return arc;
      }
    }
    return null;
  }

  /**
   * One target under the property, or null.
   */
  public Entity getTarget(Resource prop) {
    Set targets = getTargets(prop);
    // getTargets returns null rather than an empty set, so next() always has an element. When
    // there are several targets, the HashSet decides which one comes back.
    return targets == null ? null : (Entity) targets.iterator().next();
  }

  /**
   * The targets under the property, or null when there is none.
   */
  public Set getTargets(Resource prop) {
    Set props = new HashSet();
    props.add(prop);
    return getTargets(props);
  }

  /**
   * The targets under any of the properties, or null when there is none.
   */
  public Set getTargets(Set props) {
    Set targets = new HashSet();
    Iterator it = outArcs.iterator();
    while (it.hasNext()) {
      Arc arc = (Arc) it.next();
      // Membership goes through Entity.equals, so a property equal by id matches here even though
      // Arc.matches would reject it.
      if (props.contains(arc.getProperty())) {
        targets.add(arc.getTarget());
      }
    }
    return targets.isEmpty() ? null : targets;
  }

  /**
   * The targets under the property with TRANSITIVE_SEARCH and USE_SUBPROPERTIES flags, or null
   * when there is none.
   */
  public Set getTargets(Resource prop, int flags) throws AllontoException {
    Set props = new HashSet();
    props.add(prop);
    if ((flags & USE_SUBPROPERTIES) != 0) {
      // The set from subPropertiesOf also holds prop itself.
      props = subPropertiesOf(prop);
    }
    if ((flags & TRANSITIVE_SEARCH) == 0) {
      return getTargets(props);
    }
    Set found = new HashSet();
    List toVisit = new LinkedList();
    toVisit.add(this);
    // Breadth-first walk; found.add refuses a target already seen, so cycles end.
    while (!toVisit.isEmpty()) {
      Set targets = ((Resource) toVisit.remove(0)).getTargets(props);
      if (targets == null) {
        continue;
      }
      Iterator it = targets.iterator();
      while (it.hasNext()) {
        Object target = it.next();
        // String values are returned but never followed, since they have no arcs.
        if (found.add(target) && target instanceof Resource) {
          toVisit.add(target);
        }
      }
    }
    // With a cycle such as A -p-> B -p-> A, the start would be among its own targets; it is taken
    // out.
    found.remove(this);
    return found.isEmpty() ? null : found;
  }

  /**
   * The property and every property that is, transitively, a subPropertyOf it.
   */
  private static Set subPropertiesOf(Resource prop) throws AllontoException {
    Resource subPropertyProperty = AllontoFactory.getResourceFactory().getSubPropertyProperty();
    Set props = new HashSet();
    List toVisit = new LinkedList();
    toVisit.add(prop);
    try {
      // One query, reused with new parameters for each property visited.
      Query q = HibernateUtil.currentSession().createQuery(
          "select a.source from Arc a where a.property = :sub and a.target = :prop");
      while (!toVisit.isEmpty()) {
        Resource p = (Resource) toVisit.remove(0);
        // A property already collected is not queried again, which ends subPropertyOf cycles.
        if (props.add(p)) {
          q.setEntity("sub", subPropertyProperty);
          q.setEntity("prop", p);
          // Adds the sources of arcs "x subPropertyOf p", that is, the direct sub-properties of p.
          toVisit.addAll(q.list());
        }
      }
    } catch (HibernateException he) {
      throw new AllontoException("cannot read the sub-properties of " + prop, he);
    }
    return props;
  }

  /**
   * Keeps a type statement as one of the resource's types.
   */
  public void addResourceType(Resource type) {
    types.add(type);
  }

  /**
   * Links both sides; res must not be null.
   */
  public void setInverse(Resource res) {
    inverse = res;
    res.inverse = this;
  }

  public Resource getInverse() {
    return inverse;
  }

  public boolean hasInverse() {
    return inverse != null;
  }

  public void setNamedProperty(boolean namedProperty) {
    this.namedProperty = namedProperty;
  }

  public void setTransitive(boolean transitive) {
    this.transitive = transitive;
  }

  public String toString() {
    return acc;
  }
}
