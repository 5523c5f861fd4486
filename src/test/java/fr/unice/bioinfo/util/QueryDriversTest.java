/*
 * Runs the query programs in separate JVMs on the shared store and checks the text they print.
 * Some of them read their query from a file under examples, given on standard input. The counts
 * expected in each "#### n results found" header depend on the exact contents of the example files
 * that Fixture.loadExamples loads.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.Fixture;

import junit.framework.TestCase;

/**
 * The query drivers run on the loaded examples.
 */
public class QueryDriversTest extends TestCase {

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  public void testRdqlQuery() throws Exception {
    Fixture.Result r = Fixture.run("RDQLQuery", new String[0], "examples/query.rdql", null);
    assertTrue(r.out, r.out.startsWith("#### 8 results found"));
    assertTrue(r.out.indexOf("http://www.unice.fr/bioinfo/owl/biowl#CG5686 | ") >= 0);
  }

  public void testContextualQueryAndItsMalformedLine() throws Exception {
    Fixture.Result r = Fixture.run("ContextualQuery", new String[0], "examples/contextual.txt", null);
    assertTrue(r.out, r.out.startsWith("#### 2 results found"));
    assertTrue(r.out.indexOf("http://www.geneontology.org/owl#GO_0006915 | http://www.unice.fr/bioinfo/owl/biowl#CG5390 | ") >= 0);
    r = Fixture.run("ContextualQuery", new String[0], "examples/contextual-bad.txt", null);
    assertEquals(1, r.exit);
    // A query line without braces makes ContextualQuery print only this message and exit with
    // status 1.
    assertEquals("query must be enclosed with braces\n", r.out);
  }

  public void testGoDriverListsTheClasses() throws Exception {
    Fixture.Result r = Fixture.run("TestGO", new String[0], null, null);
    // This driver is expected to exit with status 1 while still printing its five results.
    assertEquals(1, r.exit);
    assertTrue(r.out, r.out.indexOf("#### 5 results found") >= 0);
    assertTrue(r.out.indexOf("http://www.unice.fr/bioinfo/owl/biowl#Gene | ") >= 0);
  }

  public void testLubmDrivers() throws Exception {
    Fixture.Result r = Fixture.run("TestLUBM1", new String[0], null, null);
    assertEquals(r.err, 0, r.exit);
    String[] counts = {"2", "3", "2", "3", "6", "8", "4", "7", "5", "3", "2", "2", "4", "4"};
    int from = 0;
    for (int i = 0; i < counts.length; i++) {
      // Each search starts at the position of the previous match, so the fourteen headers must
      // appear in order from 1 to 14, each with its own count.
      from = r.out.indexOf("testNewQuery" + (i + 1) + "\n#### " + counts[i] + " results found", from);
      assertTrue(r.out, from >= 0);
    }
    // NB_TESTS=2 runs each benchmark twice, as the "(2 times)" line checked below shows.
    r = Fixture.run("unit.src.LUBMTest", new String[] {"NB_TESTS=2"}, null, null);
    assertTrue(r.out, r.out.indexOf("OK (15 tests)") >= 0);
    assertTrue(r.out.indexOf("benchmark for testLUBM13 (2 times)\n4 result(s)") >= 0);
  }
}
