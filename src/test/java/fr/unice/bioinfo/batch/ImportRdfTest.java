package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.Fixture;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * ImportRdf stores the triples of legacy.rdf, redirects ANNOTATES and keeps the reified
 * triple as a quad.
 */
public class ImportRdfTest extends TestCase {

  private ResourceFactory factory = AllontoFactory.getResourceFactory();

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  public void testTriplesRedirectsAndQuad() throws Exception {
    // The legacy predicates are stored under their bare names (IDENTIFIES, NAME, ANNOTATES), as
    // these lookups show.
    Resource term = (Resource) factory.getResource("GO:0008150").getTarget(factory.getResource("IDENTIFIES"));
    assertEquals("biological_process", term.getTarget(factory.getResource("NAME")).toString());
    // '_:annotation1 ANNOTATES _:xref' with '_:xref IDENTIFIES gene' is stored towards the gene
    Resource annotation = factory.getResource("_:Uannotation1");
    assertEquals(factory.getResource("_:Ugene_FBgn0000048"),
        annotation.getTarget(factory.getResource("ANNOTATES")));
    // the reified triple is moved under the rdf:Statement node as its context
    OwlQuery query = new OwlQuery();
    // The fourth term binds the context. Only the reified triple is a quad, hence one result.
    query.addQuery("_:Ucellular_process", "GOANNOTATE", "_:Ugene_FBgn0001225", "?c");
    query.setResultVars(Arrays.asList(new String[] {"c"}));
    query.prepareQuery();
    assertEquals(1, query.getResults().size());
    // Each result is an array in the order of setResultVars.
    Resource statement = (Resource) ((Object[]) query.getResults().iterator().next())[0];
    assertEquals("urn:allonto:example:legacy#annotation_FBgn0001225", statement.getAcc());
    assertEquals("TAS", statement.getTarget(factory.getResource("EVIDENCE")).toString());
  }
}
