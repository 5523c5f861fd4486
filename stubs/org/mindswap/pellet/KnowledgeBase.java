// Stand-in in stubs/ for Pellet 1.x (org.mindswap.pellet.KnowledgeBase), which no registry
// serves. It replaces Pellet's classified knowledge base: the subclass, subproperty and type
// closures come from the Jena OWL rule reasoner's inferred model (see OWLReasoner), and this
// class only groups them into Pellet-style answers, with terms made by aterm's SingletonFactory.
package org.mindswap.pellet;

import aterm.ATermAppl;
import aterm.ATermFactory;
import aterm.pure.SingletonFactory;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named classes, properties and individuals of an inferred model, with their hierarchies.
 * Terms are ATermAppl whose toString() is the URI. owl:Thing and owl:Nothing are not listed.
 */
public class KnowledgeBase {

  private static final ATermFactory FACTORY = SingletonFactory.getInstance();
  private static final String[] BUILTIN = {
    RDF.getURI(), RDFS.getURI(), OWL.getURI(), "http://www.w3.org/2001/XMLSchema#", "urn:x-hp"
  };
  private static final Resource[] PROPERTY_TYPES = {
    RDF.Property, OWL.ObjectProperty, OWL.DatatypeProperty, OWL.AnnotationProperty,
    OWL.TransitiveProperty, OWL.SymmetricProperty, OWL.FunctionalProperty,
    OWL.InverseFunctionalProperty
  };

  private Model model;
  private String source;
  private Set classUris = new HashSet();
  private Set propertyUris = new HashSet();
  private Set individualUris = new HashSet();
  private Map roles = new HashMap();
  private Map superCache = new HashMap();

  /** Builds the knowledge base over an inferred model read from source. */
  public KnowledgeBase(Model model, String source) {
    this.model = model;
    this.source = source;
    classUris.addAll(namedOfType(OWL.Class));
    classUris.addAll(namedOfType(RDFS.Class));
    for (int i = 0; i < PROPERTY_TYPES.length; i++) {
      propertyUris.addAll(namedOfType(PROPERTY_TYPES[i]));
    }
    List types = new ArrayList(classUris);
    types.add(OWL.Thing.getURI());
    for (Iterator it = types.iterator(); it.hasNext();) {
      individualUris.addAll(namedOfType(model.getResource((String) it.next())));
    }
    individualUris.removeAll(classUris);
    individualUris.removeAll(propertyUris);
  }

  /** The owl:Ontology URI, or the source the document was read from. */
  public Object getOntology() {
    Set onts = namedOfType(OWL.Ontology);
    return onts.isEmpty() ? source : onts.iterator().next();
  }

  public Set getProperties() {
    return terms(propertyUris);
  }

  public Set getClasses() {
    return terms(classUris);
  }

  public Set getIndividuals() {
    return terms(individualUris);
  }

  /**
   * Named subclasses of c (c itself and its equivalents excluded) as a Set of Sets of equivalent
   * classes; direct keeps only those with no named class strictly in between.
   */
  public Set getSubClasses(ATermAppl c, boolean direct) {
    return terms(below(c.getName(), classUris, RDFS.subClassOf, direct));
  }

  /**
   * Named types of ind as a Set of Sets of equivalent classes; direct keeps the most specific.
   * owl:Thing is given only when it is all there is (direct) or as the top type (not direct).
   */
  public Set getTypes(ATermAppl ind, boolean direct) {
    Set types = new HashSet();
    Resource r = model.getResource(ind.getName());
    for (NodeIterator it = model.listObjectsOfProperty(r, RDF.type); it.hasNext();) {
      RDFNode n = it.nextNode();
      if (n.isURIResource() && classUris.contains(((Resource) n).getURI())) {
        types.add(((Resource) n).getURI());
      }
    }
    Set groups = group(direct ? extreme(types, RDFS.subClassOf, false) : types, RDFS.subClassOf);
    if (!direct || groups.isEmpty()) {
      Set top = new HashSet();
      top.add(OWL.Thing.getURI());
      groups.add(top);
    }
    return terms(groups);
  }

  /** Named subproperties of p as a Set of Sets of equivalent Roles; direct as for classes. */
  public Set getSubProperties(ATermAppl p, boolean direct) {
    Set groups = below(p.getName(), propertyUris, RDFS.subPropertyOf, direct);
    Set result = new HashSet();
    for (Iterator it = groups.iterator(); it.hasNext();) {
      Set roleGroup = new HashSet();
      for (Iterator it2 = ((Set) it.next()).iterator(); it2.hasNext();) {
        roleGroup.add(getRole((String) it2.next()));
      }
      result.add(roleGroup);
    }
    return result;
  }

  /** The Role for a named property, or null if p is not a known property. */
  public Role getProperty(ATermAppl p) {
    return propertyUris.contains(p.getName()) ? getRole(p.getName()) : null;
  }

  Model getModel() {
    return model;
  }

  Role getRole(String uri) {
    Role role = (Role) roles.get(uri);
    if (role == null) {
      role = new Role(this, uri);
      roles.put(uri, role);
    }
    return role;
  }

  /** URIs strictly below top among candidates, grouped by equivalence. */
  private Set below(String top, Set candidates, Property rel, boolean direct) {
    Set pool = candidates;
    if (!top.equals(OWL.Thing.getURI())) {
      pool = new HashSet();
      ResIterator it = model.listSubjectsWithProperty(rel, model.getResource(top));
      while (it.hasNext()) {
        Resource r = it.nextResource();
        if (r.isURIResource() && candidates.contains(r.getURI())) pool.add(r.getURI());
      }
    }
    Set under = new HashSet();
    for (Iterator it = pool.iterator(); it.hasNext();) {
      String x = (String) it.next();
      if (leq(x, top, rel) && !leq(top, x, rel)) under.add(x);
    }
    return group(direct ? extreme(under, rel, true) : under, rel);
  }

  /** Members with nothing strictly above them (above true) or below them (false) in the set. */
  private Set extreme(Set uris, Property rel, boolean above) {
    Set result = new HashSet();
    for (Iterator it = uris.iterator(); it.hasNext();) {
      String x = (String) it.next();
      if (!hasStrict(uris, x, rel, above)) result.add(x);
    }
    return result;
  }

  private boolean hasStrict(Set uris, String x, Property rel, boolean above) {
    for (Iterator it = uris.iterator(); it.hasNext();) {
      String y = (String) it.next();
      String lo = above ? x : y;
      String hi = above ? y : x;
      if (leq(lo, hi, rel) && !leq(hi, lo, rel)) return true;
    }
    return false;
  }

  /** Splits uris into sets of mutually subsuming members. */
  private Set group(Set uris, Property rel) {
    Set groups = new HashSet();
    for (Iterator it = uris.iterator(); it.hasNext();) {
      String x = (String) it.next();
      Set eq = new HashSet();
      for (Iterator it2 = uris.iterator(); it2.hasNext();) {
        String y = (String) it2.next();
        if (leq(x, y, rel) && leq(y, x, rel)) eq.add(y);
      }
      groups.add(eq);
    }
    return groups;
  }

  private boolean leq(String x, String y, Property rel) {
    if (x.equals(y)) return true;
    if (rel.equals(RDFS.subClassOf) && y.equals(OWL.Thing.getURI())) return true;
    return supers(x, rel).contains(y);
  }

  /** Named superclasses or superproperties of uri in the inferred closure (cached). */
  private Set supers(String uri, Property rel) {
    String key = rel.getURI() + " " + uri;
    Set result = (Set) superCache.get(key);
    if (result == null) {
      result = new HashSet();
      NodeIterator it = model.listObjectsOfProperty(model.getResource(uri), rel);
      while (it.hasNext()) {
        RDFNode n = it.nextNode();
        if (n.isURIResource()) result.add(((Resource) n).getURI());
      }
      superCache.put(key, result);
    }
    return result;
  }

  private Set namedOfType(Resource type) {
    Set result = new HashSet();
    for (ResIterator it = model.listSubjectsWithProperty(RDF.type, type); it.hasNext();) {
      Resource r = it.nextResource();
      if (r.isURIResource() && !isBuiltin(r.getURI())) result.add(r.getURI());
    }
    return result;
  }

  private static boolean isBuiltin(String uri) {
    for (int i = 0; i < BUILTIN.length; i++) {
      if (uri.startsWith(BUILTIN[i])) return true;
    }
    return false;
  }

  /** URIs to ATermAppl, recursing into nested sets. */
  private static Set terms(Set uris) {
    Set result = new HashSet();
    for (Iterator it = uris.iterator(); it.hasNext();) {
      Object o = it.next();
      result.add(o instanceof Set ? (Object) terms((Set) o) : term((String) o));
    }
    return result;
  }

  private static ATermAppl term(String uri) {
    return FACTORY.makeAppl(FACTORY.makeAFun(uri, 0, false));
  }
}
