/*
 * Runs ontology queries through OwlQuery against the store reached via HibernateUtil, printing at
 * most ten rows of each result set (a hundred in one helper) and the time taken. main opens a
 * session first, then sends RDQL strings to testQuery and calls the helpers that build queries
 * from triple patterns. Every helper follows the same order: create an OwlQuery, supply either
 * RDQL text or patterns plus result variables, call prepareQuery, then read getResults. The result
 * set holds Entity arrays, one per solution.
 */
import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestGO {
  /**
   * Shared logger; main uses it to echo query text at error level before running it.
   */
  private static Log log = LogFactory.getLog(TestGO.class);
  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
  private static String ns = "http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#";
  
  public static void main(String[] args)
   throws Exception {
     try {
      // A session is set up here, before any OwlQuery is created, because every query below runs
      // inside it; closeSession is called at the end of the try block.
      HibernateUtil.createDefaultSession();
      HibernateUtil.currentSession();

      // RDQL form: SELECT names the variables, WHERE lists triple patterns in parentheses, and
      // USING binds prefixes such as rdf, rdfs, go and biowl to namespace URIs so that names like
      // rdf:type or <go:GO_0007568> can be written.
      String qu = "SELECT  ?z  WHERE (?z, <biowl:chromosome>, '2L' ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";
      qu = "SELECT ?x  WHERE (?x, rdf:type, rdfs:Class) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ,     rdfs FOR <http://www.w3.org/2000/01/rdf-schema#> ,     owl FOR <http://www.w3.org/2002/07/owl#>";
      testQuery(qu);
      System.exit(1);
      qu = "SELECT ?y  WHERE (<go:GO_0007568>, <biowl:annotates>, ?y ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

      testQuery(qu);
      
String q = "SELECT ?y  WHERE (<go:GO_0005622>, <go:part_of>, ?y ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

q = "SELECT ?y  WHERE (<go:GO_0007066>, <rdfs:subClassOf>, ?y ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

 q = "SELECT ?y  WHERE (<go:GO_0007568>, <biowl:annotates>, ?y ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

// Logging the query text before running it puts the query next to its printed results.
log.error(q);
      testQuery(q);

q = "SELECT ?y, ?x  WHERE (<urn:lsid:ensembl.org:drosophila_gene:CG5390>, <biowl:identifies>, ?y )       (?y, <biowl:xref>, ?x ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

q = "SELECT ?y, ?z  WHERE (?z, <biowl:annotates>, ?y ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";


log.error(q);
      testQuery(q);

// The three pattern-based helpers run one after another in the same session, each building its own
// OwlQuery.
testContextualQuery();
testContextualQuerya();
testContextualQueryb();
System.exit(1);


q = "SELECT ?y, ?xref WHERE (<go:GO_0004622>, <biowl:annotates>, ?y )       (?y, <biowl:xref>, ?xref ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";
testQuery(q);
// Four patterns are joined through the shared variables ?y and ?xref; only ?go and ?a appear in
// SELECT, while ?y and ?xref only link the patterns.
q = "SELECT ?go, ?a  WHERE (?go, <biowl:annotates>, ?y )       (?y, <biowl:xref>, ?xref )       (?xref, <biowl:db>, <biowl:flybase_gene_id> )       (?xref, <biowl:acc>, ?a ) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>,      rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

 testQuery(q);
System.exit(1);
System.exit(1);
System.out.println("testNewQuery2");
q = "SELECT    ?x, ?y, ?def  WHERE (?x, rdf:type, biowl:Term),     (?x, biowl:definition, ?y),     (?y, biowl:value, ?def) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      go FOR <http://www.geneontology.org/owl#>,      biowl FOR <http://www.unice.fr/bioinfo/owl/biowl#>";
testQuery(q);

      
      HibernateUtil.closeSession();
    } catch (HibernateException he) {
      he.printStackTrace();
    }

  }
  
  /**
   * Builds a two-pattern query: the first addQuery takes a fourth argument, the variable ?c, which
   * the second pattern then uses as its subject, so both patterns are joined through ?c. Only x is
   * requested.
   */
  private static void testContextualQuery() throws AllontoException {
    OwlQuery oquery = new OwlQuery();
 
      oquery.addQuery("http://www.geneontology.org/owl#GO_0007568", "http://www.unice.fr/bioinfo/owl/biowl#annotates", "?x", "?c");
      oquery.addQuery("?c", "http://www.unice.fr/bioinfo/owl/biowl#hasEvidence", "http://www.unice.fr/bioinfo/owl/biowl#TAS");
      List queryVars = new Vector();
      // Result variable names are given without the leading question mark that the patterns use.
      queryVars.add("x");
      oquery.setResultVars(queryVars);

      // The timing covers prepareQuery, getResults and the printing loop, so output speed is part
      // of the reported milliseconds.
      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int nbVars = queryVars.size();
      int ctrMax = 10;
      Iterator it = results.iterator();
      // hasNext is tested first, so the counter is only decremented while rows remain; with the
      // post-decrement, ctrMax goes 10, 9, ..., 1 through the test, and the test fails when it
      // reaches 0, so ten rows at most are printed.
      while(it.hasNext() && (ctrMax--!=0)) {
        // Each element of the result set is cast to Entity[]; any other element type would throw
        // ClassCastException here.
        Entity [] tuple = (Entity[]) it.next();
        // Only the first nbVars columns are printed, one per requested variable, in queryVars
        // order.
        for(int i=0; i<nbVars; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      // results.size() is the full number of solutions, not the number of rows printed, which is
      // capped at ten.
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
      
  }
  
  /**
   * Fixes both ends of the annotates pattern and names its fourth argument ?c, then follows ?c
   * through xref to ?x and reads the acc and db of ?x. Columns are printed in the order db, acc.
   */
  private static void testContextualQuerya() throws AllontoException {
    OwlQuery oquery = new OwlQuery();
 
      oquery.addQuery("http://www.geneontology.org/owl#GO_0007568",  
                       "http://www.unice.fr/bioinfo/owl/biowl#annotates",  
                       "http://www.unice.fr/bioinfo/owl/biowl#CG5686", "?c");
      oquery.addQuery("?c", "http://www.unice.fr/bioinfo/owl/biowl#xref", "?x");
      oquery.addQuery("?x", "http://www.unice.fr/bioinfo/owl/biowl#acc", "?acc");
      oquery.addQuery("?x", "http://www.unice.fr/bioinfo/owl/biowl#db", "?db");
      
      
      List queryVars = new Vector();
      queryVars.add("db");
      queryVars.add("acc");
      oquery.setResultVars(queryVars);

      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int nbVars = queryVars.size();
      int ctrMax = 10;
      Iterator it = results.iterator();
      while(it.hasNext() && (ctrMax--!=0)) {
        Entity [] tuple = (Entity[]) it.next();
        for(int i=0; i<nbVars; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
      
  }
  /**
   * Leaves subject and object of annotates open as ?t and ?g, and restricts ?c through an xref ?x
   * whose acc and db are both fixed, returning the t and g pairs that match.
   */
  private static void testContextualQueryb() throws AllontoException {
    OwlQuery oquery = new OwlQuery();
 
      oquery.addQuery("?t",  
                      "http://www.unice.fr/bioinfo/owl/biowl#annotates",  
                      "?g", "?c");
      oquery.addQuery("?c",  
                      "http://www.unice.fr/bioinfo/owl/biowl#xref",  
                      "?x");
      // This object is passed wrapped in escaped double quotes, unlike the URI objects given in
      // the other patterns.
      oquery.addQuery("?x", "http://www.unice.fr/bioinfo/owl/biowl#acc", 
                      "\"FBrf0135946\"");
      oquery.addQuery("?x", "http://www.unice.fr/bioinfo/owl/biowl#db", 
                      "http://www.unice.fr/bioinfo/owl/biowl#Fb");
      
      
      List queryVars = new Vector();
      queryVars.add("t");


queryVars.add("g");
      oquery.setResultVars(queryVars);
      
      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int nbVars = queryVars.size();
      int ctrMax = 10;
      Iterator it = results.iterator();
      while(it.hasNext() && (ctrMax--!=0)) {
                 Entity [] tuple = (Entity[]) it.next();
        for(int i=0; i<nbVars; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
  }
    
    
 /**
  * Joins four patterns: the given identifier identifies ?g, ?t annotates ?g with fourth argument
  * ?c, ?c must have the TAS evidence, and ?t carries an rdfs label ?l. It prints up to a hundred t
  * and l rows instead of ten.
  */
 private static void testContextualQueryc() throws AllontoException {
  OwlQuery oquery = new OwlQuery();
 
     oquery.addQuery("urn:lsid:uniprot.org.lsid.biopathways.org:flybase:FBgn0000094",  
                      "http://www.unice.fr/bioinfo/owl/biowl#identifies",  
                      "?g");
      oquery.addQuery("?t",  
                      "http://www.unice.fr/bioinfo/owl/biowl#annotates",  
                      "?g", "?c");
      
     oquery.addQuery("?c",  
                     "http://www.unice.fr/bioinfo/owl/biowl#hasEvidence",  
                     "http://www.unice.fr/bioinfo/owl/biowl#TAS");
      
      oquery.addQuery("?t",  
                      "http://www.w3.org/2000/01/rdf-schema#label",  
                      "?l");
      
      
      List queryVars = new Vector();
      queryVars.add("t");
      queryVars.add("l");

      oquery.setResultVars(queryVars);
      
      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int nbVars = queryVars.size();
      // With a start of 100, the post-decrement loop test admits at most one hundred rows.
      int ctrMax = 100;
      Iterator it = results.iterator();
      while(it.hasNext() && (ctrMax--!=0)) {
                 Entity [] tuple = (Entity[]) it.next();
        for(int i=0; i<nbVars; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
  }
    
  
  /**
   * Same shape as testContextualQuerya, but the subject is the GO term, the object is the open
   * variable ?g, the evidence on ?c must be IMP, and three columns (g, a, db) are printed.
   */
  private static void testContextualQuery1a() throws AllontoException {
    OwlQuery oquery = new OwlQuery();
 
      oquery.addQuery("http://www.geneontology.org/owl#GO_0007568", "http://www.unice.fr/bioinfo/owl/biowl#annotates", "?g", "?c");
      oquery.addQuery("?c", "http://www.unice.fr/bioinfo/owl/biowl#hasEvidence", "http://www.unice.fr/bioinfo/owl/biowl#IMP");
      oquery.addQuery("?c", "http://www.unice.fr/bioinfo/owl/biowl#xref", "?x");
      oquery.addQuery("?x", "http://www.unice.fr/bioinfo/owl/biowl#acc", "?a");
      oquery.addQuery("?x", "http://www.unice.fr/bioinfo/owl/biowl#db", "?db");
      
      
      List queryVars = new Vector();
      queryVars.add("g");
      queryVars.add("a");
      queryVars.add("db");
      oquery.setResultVars(queryVars);

      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int nbVars = queryVars.size();
      int ctrMax = 10;
      Iterator it = results.iterator();
      while(it.hasNext() && (ctrMax--!=0)) {
                 Entity [] tuple = (Entity[]) it.next();
        for(int i=0; i<nbVars; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
      
  }
  
    /**
     * Both patterns are left open except the predicates, so every annotates statement whose ?c has
     * some hasEvidence value yields a t, x, e row; output is still capped at ten rows.
     */
    private static void testContextualQuery2() throws AllontoException {
      
    OwlQuery oquery = new OwlQuery();
 
      oquery.addQuery("?t", "http://www.unice.fr/bioinfo/owl/biowl#annotates", "?x", "?c");
      oquery.addQuery("?c", "http://www.unice.fr/bioinfo/owl/biowl#hasEvidence", "?e");

      List queryVars = new Vector();
queryVars.add("t");
queryVars.add("x");
      queryVars.add("e");
      oquery.setResultVars(queryVars);

      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int nbVars = queryVars.size();
      int ctrMax = 10;
      Iterator it = results.iterator();
      while(it.hasNext() && (ctrMax--!=0)) {
                 Entity [] tuple = (Entity[]) it.next();
        for(int i=0; i<nbVars; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
  }
  
  /**
   * Runs a query given as RDQL text instead of patterns; no result variable list is set here.
   */
  private static void testQuery(String q) throws AllontoException {
      OwlQuery oquery = new OwlQuery();
      oquery.setRDQLQuery(q);
      
      long t = System.currentTimeMillis();
      oquery.prepareQuery();
      Set results = oquery.getResults();
      int ctrMax = 10;
      Iterator it = results.iterator();
      while(it.hasNext() && (ctrMax--!=0)) {
                 Entity [] tuple = (Entity[]) it.next();
        // Without a variable list to size the row, all tuple.length columns are printed, so the
        // count follows whatever the query returns.
        for(int i=0; i<tuple.length; i++) {
          System.out.print(tuple[i] + " | ");
        }
        System.out.println("");
      }

      t = System.currentTimeMillis() - t;
      // As in the other helpers, the count reported is the whole result set, and the time includes
      // preparation and printing.
      System.out.println("#### " + results.size() + " results found in " + t + " ms");
      
  }
  

}
