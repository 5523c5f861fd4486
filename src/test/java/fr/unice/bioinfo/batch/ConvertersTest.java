/*
 * Runs the two converters, Assoc2owl and Ensembl2owl, each in a separate JVM, then reads the OWL
 * files they write back into Jena models and checks which triples they contain. The settings given
 * to Fixture.run become -D system properties of the child JVM, and every output file goes under
 * target/. No test here calls Fixture.loadExamples. The Ensembl run reads from the ensembl_example
 * database on localhost. The LSID test calls OwlUtil.getLSID directly and needs neither a child
 * JVM nor a database.
 */
package fr.unice.bioinfo.batch;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;

import fr.unice.bioinfo.Fixture;
import fr.unice.bioinfo.util.OwlUtil;

import java.io.File;

import junit.framework.TestCase;

/**
 * Assoc2owl and Ensembl2owl write OWL files from the examples.
 */
public class ConvertersTest extends TestCase {

  static final String BIOWL = "http://www.unice.fr/bioinfo/owl/biowl#";

  private Model read(String file) {
    return ModelFactory.createDefaultModel().read("file:" + file);
  }

  public void testAssoc2owlWritesAnnotations() throws Exception {
    Fixture.Result r = Fixture.run("fr.unice.bioinfo.batch.Assoc2owl", new String[] {
        "ASSOC_FILENAME=examples/gene_association.fb", "OUT=target/assoc.owl",
        "FILTER=examples/assoc-filter.txt"}, null, null);
    assertEquals(r.err, 0, r.exit);
    Model m = read("target/assoc.owl");
    Property annotates = m.getProperty(BIOWL + "annotates");
    assertTrue(m.contains(m.getResource("http://www.geneontology.org/owl#GO_0007568"), annotates,
        m.getResource(OwlUtil.getLSID("FB", "FBgn0000065"))));
    // the filter leaves FBgn0001225 out; the short line is reported and skipped
    assertFalse(m.contains(null, annotates, m.getResource(OwlUtil.getLSID("FB", "FBgn0001225"))));
    assertTrue(r.err.indexOf("problem of format") >= 0);
    // the last line has no GO id: reported, and the classes before it are written once
    assertTrue(r.err.indexOf("is not well formed") >= 0);
    // The TAS evidence arc is only checked to exist, with any subject.
    assertTrue(m.contains(null, m.getProperty(BIOWL + "hasEvidence"), m.getResource(BIOWL + "TAS")));
  }

  public void testAssoc2owlStopsOnAMissingFile() throws Exception {
    Fixture.Result r = Fixture.run("fr.unice.bioinfo.batch.Assoc2owl", new String[] {
        "ASSOC_FILENAME=examples/none.fb", "OUT=target/none.owl"}, null, null);
    // Only the exit status is checked: 1 when the association file does not exist.
    assertEquals(1, r.exit);
  }

  public void testEnsembl2owlSplitsAndFilters() throws Exception {
    Fixture.Result r = Fixture.run("fr.unice.bioinfo.batch.Ensembl2owl", new String[] {
        "SPECIE=7227", "ENSEMBLDB=ensembl_example", "ENSEMBLHOST=localhost", "OUT=target/split",
        "MAX_OBJECTS_PER_FILE=3", "FILTER=examples/ensembl-filter.txt"}, null, null);
    assertEquals(r.err, 0, r.exit);
    // With at most three objects per file, the output is split into numbered files next to the
    // unnumbered one.
    assertTrue(new File("target/split-gene-1.owl").exists());
    assertTrue(new File("target/split-translation-1.owl").exists());
    Model genes = read("target/split-gene.owl");
    // The unnumbered file and every numbered part, counted from 1 up to the first missing number,
    // are merged into one model before the checks.
    for (int i = 1; new File("target/split-gene-" + i + ".owl").exists(); i++) {
      genes.add(read("target/split-gene-" + i + ".owl"));
    }
    assertTrue(genes.contains(genes.getResource(BIOWL + "CG5390"),
        genes.getProperty(BIOWL + "chromosome")));
    // CG1225 is the subject of no triple in any part, since the filter file is expected to exclude
    // it.
    assertFalse(genes.contains(genes.getResource(BIOWL + "CG1225"), null));
  }

  public void testLsidOfKnownAndUnknownDatabases() {
    assertEquals("urn:lsid:ensembl.org:drosophila_gene:CG5390", OwlUtil.getLSID("drosophila_gene", "CG5390"));
    assertEquals("urn:lsid:uniprot.org.lsid.biopathways.org:flybase:FBgn0000094",
        OwlUtil.getLSID("FB", "FBgn0000094"));
    // A database prefix with no known mapping gives null rather than an LSID.
    assertNull(OwlUtil.getLSID("EMBL", "AE003590"));
  }
}
