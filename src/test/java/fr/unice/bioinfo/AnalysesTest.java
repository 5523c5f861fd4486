package fr.unice.bioinfo;

import java.io.File;

import junit.framework.TestCase;

/**
 * Jobs 16 and 17: the colocalisation shuffles and the check of predictions.
 */
public class AnalysesTest extends TestCase {

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  public void testEssaiColocRandom() throws Exception {
    File dir = new File("target/coloc");
    dir.mkdirs();
    Fixture.Result r = Fixture.run("EssaiColocRandom", new String[] {"specie=dm"}, null, dir);
    assertEquals(r.err, 0, r.exit);
    // the 50 genes of the example genome and the 5 of the Ensembl example
    assertTrue(r.out, r.out.indexOf("nb genes on genome=55, nb genes on chromosome=") >= 0);
    assertTrue(r.out.indexOf("processing shuffle=9999\n") >= 0);
  }

  public void testColocTestPredictions() throws Exception {
    Fixture.Result r = Fixture.run("ColocTestPredictions", new String[] {"specie=dm"}, null,
        new File("examples"));
    assertEquals(r.err, 0, r.exit);
    assertTrue(r.out, r.out.indexOf("E\tgene02\tGO_0006915\n") >= 0);
    assertTrue(r.out.indexOf("A\tgene20\tGO_0005739\n") >= 0);
    assertTrue(r.out.indexOf("D\tgene12\tGO_0007049\n") >= 0);
    assertEquals(3, r.out.split("\n").length);
  }
}
