// Stand-in in stubs/ for Pellet 1.x (org.mindswap.pellet.jena.OWLReasoner), which no registry
// serves. It replaces Pellet's tableau reasoner: reading is handed on to Jena's FileManager and the
// reasoning to Jena's own OWL "micro" rule reasoner (OntModelSpec.OWL_MEM_MICRO_RULE_INF).
// owl:imports are not followed.
package org.mindswap.pellet.jena;

import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.util.FileManager;

import org.mindswap.pellet.KnowledgeBase;

/**
 * Loads an OWL document and gives its inferred model and a KnowledgeBase over it.
 */
public class OWLReasoner {

  private OntModel model;
  private KnowledgeBase kb;

  public OWLReasoner() {
  }

  /**
   * Reads the document (a URL or a plain file path; syntax guessed from the extension, RDF/XML by
   * default) and builds the inferencing model. owl:imports are not processed.
   */
  public void load(String url) {
    Model base = ModelFactory.createDefaultModel();
    FileManager.get().readModel(base, url);
    OntModelSpec spec = new OntModelSpec(OntModelSpec.OWL_MEM_MICRO_RULE_INF);
    OntDocumentManager mgr = new OntDocumentManager();
    mgr.setProcessImports(false);
    spec.setDocumentManager(mgr);
    model = ModelFactory.createOntologyModel(spec, base);
    model.prepare();
    kb = new KnowledgeBase(model, url);
  }

  /** The knowledge base of the last loaded document, or null before load. */
  public KnowledgeBase getKB() {
    return kb;
  }

  /** The inferencing OntModel of the last loaded document, or null before load. */
  public Model getModel() {
    return model;
  }
}
