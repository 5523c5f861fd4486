/*
 * Tests OwlQuery, which takes its patterns either as RDQL text or as terms added one at a time. A
 * fourth term matches the context of a quad. The calls follow a fixed order: add the patterns, set
 * the result variables, run prepareQuery, and then getResults gives rows of Entity arrays with one
 * cell per result variable. Terms starting with ? are variables, quoted terms are string literals,
 * and any other term is an accession in the shared store loaded by Fixture.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.Fixture;
import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The rules of the query engine: type patterns with subclasses, literals, contexts, errors.
 */
public class OwlQueryTest extends TestCase {

  static final String BIOWL = "http://www.unice.fr/bioinfo/owl/biowl#";
  static final String TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  /**
   * accs sets a single result variable, so each row's first cell is its value. The values go into
   * a set, which merges duplicate rows.
   */
  private Set accs(OwlQuery query, String var) throws Exception {
    query.setResultVars(Arrays.asList(new String[] {var}));
    query.prepareQuery();
    Set accs = new HashSet();
    for (Iterator it = query.getResults().iterator(); it.hasNext();) {
      accs.add(((Entity[]) it.next())[0].toString());
    }
    return accs;
  }

  public void testTypePatternIncludesTransitiveSubclasses() throws Exception {
    OwlQuery query = new OwlQuery();
    // The USING clause binds the rdf and lubm prefixes to their namespaces before the pattern is
    // matched.
    query.setRDQLQuery("SELECT ?x WHERE (?x, rdf:type, lubm:Person) USING rdf FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>");
    query.prepareQuery();
    Set persons = new HashSet();
    for (Iterator it = query.getResults().iterator(); it.hasNext();) {
      persons.add(((Entity[]) it.next())[0].toString());
    }
    // typed GraduateStudent, a subclass of Student, itself a subclass of Person
    assertTrue(persons.contains("http://www.Department0.University0.edu/GraduateStudent0"));
    // Only membership is checked, so the set may also hold other persons.
    assertTrue(persons.contains("http://www.Department0.University0.edu/AssistantProfessor0"));
  }

  public void testLiteralAndContextTerms() throws Exception {
    OwlQuery query = new OwlQuery();
    query.addQuery("?g", BIOWL + "symbol", "\"dmA\"");
    assertEquals(new HashSet(Arrays.asList(new String[] {BIOWL + "CG5686"})), accs(query, "g"));
    // with a context term only the reified annotations (quads) match
    query = new OwlQuery();
    query.addQuery("?t", BIOWL + "annotates", "?g", "?c");
    // Plain annotates triples have no context and drop out. Only A1, A2 and A3, the contexts of
    // the quads, come back.
    assertEquals(new HashSet(Arrays.asList(new String[] {BIOWL + "A1", BIOWL + "A2", BIOWL + "A3"})),
        accs(query, "c"));
    query = new OwlQuery();
    // A fixed accession in the context slot narrows the match to the quad under A3.
    query.addQuery("?t", BIOWL + "annotates", "?g", BIOWL + "A3");
    assertEquals(new HashSet(Arrays.asList(new String[] {BIOWL + "CG5390"})), accs(query, "g"));
    // an accession that is not stored matches nothing
    query = new OwlQuery();
    query.addQuery("?x", TYPE, BIOWL + "NoSuchClass");
    // An unknown class raises no error; the result is simply empty.
    assertTrue(accs(query, "x").isEmpty());
  }

  public void testMalformedPatternLeavesNoResults() throws Exception {
    OwlQuery query = new OwlQuery();
    // Before prepareQuery has run, getResults gives an empty collection, not null.
    assertTrue(query.getResults().isEmpty());
    query.addQuery("\"dmA\"", BIOWL + "symbol", "?g");
    try {
      query.prepareQuery();
      fail("a literal subject is refused");
    } catch (AllontoException ae) {
      // A failed prepare leaves the results empty, so a caller that catches the exception sees no
      // rows.
      assertTrue(query.getResults().isEmpty());
    }
  }
}
