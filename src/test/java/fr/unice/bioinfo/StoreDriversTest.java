/*
 * Checks the GO tree model and three command-line programs against the shared test store. Each
 * setUp calls Fixture.loadExamples, which fills the database only on its first call in the JVM, so
 * every later test reuses the same loaded data. The tree test works in-process on the current
 * thread's Hibernate session. The other tests start each program in a separate JVM through
 * Fixture.run and judge it by the text it writes to standard error, and in one case also by its
 * exit code.
 */
package fr.unice.bioinfo;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.lang.reflect.Constructor;

import javax.swing.tree.TreeModel;

import junit.framework.TestCase;

/**
 * The GO tree and the store lookups of the first programs.
 */
public class StoreDriversTest extends TestCase {

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  public void testGoTreeModel() throws Exception {
    // the root as DisplayTree finds it, and its tree model (DisplayableNode, default package)
    Resource root = (Resource) HibernateUtil.currentSession()
        .createQuery("select res from Resource res where res.acc = :name")
        .setString("name", "http://www.geneontology.org/owl#GO_0005575").iterate().next();
    // DisplayableNode is in the default package, which a class in a named package cannot import,
    // so it is loaded by name and built by reflection with the root Resource as its only argument.
    Constructor c = Class.forName("DisplayableNode").getConstructor(new Class[] {Resource.class});
    TreeModel tree = (TreeModel) c.newInstance(new Object[] {root});
    assertEquals("cellular_component", ((Resource) tree.getRoot()).getName());
    assertEquals(1, tree.getChildCount(root));
    Resource cell = (Resource) tree.getChild(root, 0);
    assertEquals("cell", cell.getName());
    // cell's children: intracellular, and cytoplasm through the restriction
    assertEquals(2, tree.getChildCount(cell));
    Resource mitochondrion = AllontoFactory.getResourceFactory().getResource(
        "http://www.geneontology.org/owl#GO_0005739");
    assertTrue(tree.isLeaf(mitochondrion));
  }

  public void testCompareWithInstanceStore() throws Exception {
    Fixture.Result r = Fixture.run("CompareWithInstanceStore", new String[0], null, null);
    // The error text is the failure message, so a nonzero exit shows what the program reported.
    assertEquals(r.err, 0, r.exit);
    assertTrue(r.err.indexOf("term=biological_process") >= 0);
    assertTrue(r.err.indexOf("retrieved 2 genes") >= 0);
    assertTrue(r.err.indexOf("retrieved 3 genes") >= 0);
  }

  public void testQueryDatabase() throws Exception {
    Fixture.Result r = Fixture.run("QueryDatabase", new String[] {"DBKEY=FBgn0000008"}, null, null);
    assertTrue(r.err, r.err.indexOf("querying database for FBgn0000008") >= 0);
    assertTrue(r.err.indexOf("list retrieved 5") >= 0);
    assertTrue(r.err.indexOf("#5 ") >= 0);
  }

  public void testEssaiBig() throws Exception {
    Fixture.Result r = Fixture.run("EssaiBig", new String[0], null, null);
    assertTrue(r.err, r.err.indexOf("retrieved=4") >= 0);
  }
}
