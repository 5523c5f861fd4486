/*
 * Drives the colocalisation and prediction programs. Two tests run them through Fixture and check
 * their printed output. The middle test builds a small genome by hand, injects it into
 * EssaiColocRandom's static fields by reflection, and checks the file its p-value step writes.
 */
package fr.unice.bioinfo;

import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.bag.HashBag;

import junit.framework.TestCase;

/**
 * The colocalisation shuffles and the check of predictions.
 */
public class AnalysesTest extends TestCase {

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  public void testEssaiColocRandom() throws Exception {
    File dir = new File("target/coloc");
    dir.mkdirs();
    Fixture.Result r = Fixture.run("EssaiColocRandom", new String[] {"specie=dm"}, null, dir);
    // r.err is the failure message, so a nonzero exit shows what the program wrote there.
    assertEquals(r.err, 0, r.exit);
    // the 50 genes of the example genome and the 5 of the Ensembl example
    assertTrue(r.out, r.out.indexOf("nb genes on genome=55, nb genes on chromosome=") >= 0);
    assertTrue(r.out.indexOf("processing shuffle=9999\n") >= 0);
  }

  public void testColocFileHoldsEachWindowOnce() throws Exception {
    // two terms on the same 7 genes of a 10000-gene genome: a window of 3 and one of 4 genes,
    // 21 genes apart; both terms' first windows have the same p-value
    ResourceFactory factory = AllontoFactory.getResourceFactory();
    // Loaded by name because EssaiColocRandom sits in the unnamed package, which a named package
    // cannot import.
    Class c = Class.forName("EssaiColocRandom");
    Object coloc = c.newInstance();
    call(c, "doQuery", coloc);
    TreeMap genes = new TreeMap();
    for (int i = 1; i <= 28; i++) {
      // Positions: genes 1-3 at 100, 200 and 300; genes 4-24 at 304-324; genes 25-28 at 1000,
      // 1100, 1200 and 1300.
      genes.put(new Integer(i < 4 ? i * 100 : i < 25 ? 300 + i : 1000 + (i - 25) * 100),
          factory.getResource("http://www.unice.fr/bioinfo/owl/biowl#gene" + (i < 10 ? "0" : "") + i));
    }
    // headMap(301) keeps 100-300 and tailMap(1000) keeps 1000-1300, giving the 7 positions that
    // skip the 21 middle genes.
    TreeSet positions = new TreeSet(genes.headMap(new Integer(301)).keySet());
    positions.addAll(genes.tailMap(new Integer(1000)).keySet());
    String[] terms = {"GO_0005739", "GO_0006915"};
    HashBag termsUse = new HashBag();
    Map termPositions = new HashMap();
    for (int i = 0; i < terms.length; i++) {
      Object term = factory.getResource("http://www.geneontology.org/owl#" + terms[i]);
      // Each term's count of 7 equals its number of positions.
      termsUse.add(term, 7);
      termPositions.put(term, positions);
    }
    set(c, "genesPositionByChrom", singleton(genes));
    set(c, "termPositionsByChrom", singleton(termPositions));
    set(c, "termsUse", termsUse);
    set(c, "totalNbGenes", new Integer(10000));
    new File("target/coloc").mkdirs();
    set(c, "specie", "target/coloc/unit");
    call(c, "computePvalues", coloc);
    String out = new String(Files.readAllBytes(new File("target/coloc/unit_X.0").toPath()));
    for (int i = 0; i < terms.length; i++) {
      // When the text does not end with the separator, split yields one more piece than there are
      // occurrences, so this asks for exactly one ACC line per term.
      assertEquals(out, 1, out.split("ACC=" + terms[i]).length - 1);
    }
    // Two hits per window: one for each term.
    assertEquals(2, out.split("START=100 END=301 ").length - 1);
    assertEquals(2, out.split("START=1000 END=1301 ").length - 1);
  }

  private static Map singleton(Object value) {
    Map map = new HashMap();
    map.put("X", value);
    return map;
  }

  private static void set(Class c, String name, Object value) throws Exception {
    Field field = c.getDeclaredField(name);
    field.setAccessible(true);
    // A null target works only for static fields.
    field.set(null, value);
  }

  private static void call(Class c, String name, Object target) throws Exception {
    Method method = c.getDeclaredMethod(name, new Class[0]);
    method.setAccessible(true);
    method.invoke(target, new Object[0]);
  }

  public void testColocTestPredictions() throws Exception {
    Fixture.Result r = Fixture.run("ColocTestPredictions", new String[] {"specie=dm"}, null,
        new File("examples"));
    assertEquals(r.err, 0, r.exit);
    assertTrue(r.out, r.out.indexOf("E\tgene02\tGO_0006915\n") >= 0);
    assertTrue(r.out.indexOf("A\tgene20\tGO_0005739\n") >= 0);
    assertTrue(r.out.indexOf("D\tgene12\tGO_0007049\n") >= 0);
    // split drops trailing empty strings, so a final newline still counts as three lines.
    assertEquals(3, r.out.split("\n").length);
  }
}
