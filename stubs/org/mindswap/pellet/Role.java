// Stand-in in stubs/ for Pellet 1.x (org.mindswap.pellet.Role), which no registry serves. It
// replaces Pellet's role (property) object: the characteristics are read from the Jena inferred
// model held by the KnowledgeBase stand-in.
package org.mindswap.pellet;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * A named property of a KnowledgeBase. toString() is its URI.
 */
public class Role {

  private KnowledgeBase kb;
  private String uri;

  Role(KnowledgeBase kb, String uri) {
    this.kb = kb;
    this.uri = uri;
  }

  /** True when an owl:inverseOf links this property to a named property. */
  public boolean hasNamedInverse() {
    return getInverse() != null;
  }

  /** The named inverse (from owl:inverseOf, either direction), or null if there is none. */
  public Role getInverse() {
    Model m = kb.getModel();
    Resource self = m.getResource(uri);
    for (NodeIterator it = m.listObjectsOfProperty(self, OWL.inverseOf); it.hasNext();) {
      RDFNode n = it.nextNode();
      if (n.isURIResource()) {
        it.close();
        return kb.getRole(((Resource) n).getURI());
      }
    }
    for (ResIterator it = m.listSubjectsWithProperty(OWL.inverseOf, self); it.hasNext();) {
      Resource r = it.nextResource();
      if (r.isURIResource()) {
        it.close();
        return kb.getRole(r.getURI());
      }
    }
    return null;
  }

  public boolean isSymmetric() {
    return hasType(OWL.SymmetricProperty);
  }

  public boolean isDatatypeRole() {
    return hasType(OWL.DatatypeProperty);
  }

  public boolean isTransitive() {
    return hasType(OWL.TransitiveProperty);
  }

  /** The property URI. */
  public String toString() {
    return uri;
  }

  private boolean hasType(Resource type) {
    Model m = kb.getModel();
    return m.contains(m.getResource(uri), RDF.type, type);
  }
}
