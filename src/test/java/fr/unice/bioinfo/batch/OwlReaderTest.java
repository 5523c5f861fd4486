package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.Fixture;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * OwlReader loads the examples (plain and with inference) and tells its listeners.
 */
public class OwlReaderTest extends TestCase {

  static final String BIOWL = "http://www.unice.fr/bioinfo/owl/biowl#";
  static final String GO = "http://www.geneontology.org/owl#";
  private ResourceFactory factory = AllontoFactory.getResourceFactory();

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  private Resource res(String acc) throws Exception {
    // Without the create flag a missing accession can give null, which the rdfs:comment check
    // allows for.
    return factory.getResource(acc);
  }

  public void testLoadStoresArcsInversesQuadsAndRestriction() throws Exception {
    Resource gene = res(BIOWL + "CG5390");
    Resource dbxref = res("urn:lsid:ensembl.org:drosophila_gene:CG5390");
    // owl:inverseOf: the xref arc is stored with its inverse
    assertTrue(gene.getTargets(res(BIOWL + "xref")).contains(dbxref));
    assertTrue(dbxref.getTargets(res(BIOWL + "identifies")).contains(gene));
    // the reified annotation is a quad whose context carries the reifier's evidence
    Resource a1 = res(BIOWL + "A1");
    assertEquals(res(BIOWL + "TAS"), a1.getTarget(res(BIOWL + "hasEvidence")));
    // the restriction: the static definition and the arc in the restriction's context
    assertEquals(res(GO + "part_of"), res(GO + "GO_0005737").getTarget(factory.getStaticDefProperty()));
    // rdfs:comment is an ignored predicate
    Resource comment = res("http://www.w3.org/2000/01/rdf-schema#comment");
    // Passes whether rdfs:comment was never stored or is stored but has no targets from the term.
    assertTrue(comment == null || res(GO + "GO_0008150").getTargets(comment) == null);
    // the configured mapping: the gene symbol of the later Ensembl load became a label
    assertTrue(gene.getTargets(factory.getNameProperty()).contains(factory.getStringValue("ex94", false)));
  }

  public void testInferenceStoresTheInferredHierarchy() throws Exception {
    // A separate database, so the inferred arcs do not change what the other tests count in the
    // shared store. DB_URL must contain allonto_test.
    String url = Fixture.DB_URL.replaceFirst("allonto_test", "allonto_test_inference");
    Fixture.createDatabase(url);
    Fixture.Result r = Fixture.run("fr.unice.bioinfo.batch.OwlReader", new String[] {
        "OWL_FILE=examples/go.owl", "USE_INFERENCE=true", "hibernate.connection.url=" + url}, null, null);
    assertEquals(r.err, 0, r.exit);
    File query = File.createTempFile("ancestors", ".txt");
    FileWriter w = new FileWriter(query);
    // The query file gives a VAR line, then a QUERY line with the pattern in parentheses.
    w.write("VAR=a\nQUERY=(" + GO + "GO_0005739, http://www.w3.org/2000/01/rdf-schema#subClassOf, ?a)\n");
    w.close();
    Fixture.Result q = Fixture.run("ContextualQuery", new String[] {"hibernate.connection.url=" + url},
        query.getPath(), null);
    // go.owl states mitochondrion subClassOf cytoplasm; the reasoner adds cellular_component
    assertTrue(q.out, q.out.indexOf(GO + "GO_0005575 |") >= 0);
  }

  public void testListenerReceivesEachMessage() throws Exception {
    final List events = new ArrayList();
    OwlReader reader = new OwlReader();
    reader.addOwlParsingListener(new OwlParsingListener() {
      public void owlParsingEventReceived(OwlParsingEvent evt) {
        events.add(evt);
      }
    });
    reader.parse("file:examples/go.owl", false, false);
    // Parsing in this JVM leaves a session and cache behind; they are dropped here as after the
    // Fixture loads.
    Fixture.newSession();
    assertEquals("processing owl file=file:examples/go.owl",
        ((OwlParsingEvent) events.get(0)).getMessage());
    // The last message ends with the statement count.
    assertTrue(((OwlParsingEvent) events.get(events.size() - 1)).getMessage().endsWith(" statements"));
    // Each message comes in a new event object.
    assertNotSame(events.get(0), events.get(1));
    assertSame(reader, ((OwlParsingEvent) events.get(0)).getSource());
  }
}
