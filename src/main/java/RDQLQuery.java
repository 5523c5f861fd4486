/*
 * Reads query text from standard input, echoes every line to stderr, drops lines starting with "#"
 * and joins the rest with spaces. It then opens a Hibernate session, runs the text as an RDQL
 * query through OwlQuery, prints the result count and the time spent, and prints up to maxResults
 * rows. String values print as their text, resources by accession, and any other entity as "null".
 */
import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Permet de tester des requetes RDQL lues sur l'entree standard.
 */
public class RDQLQuery {

  public static void main(final String[] args) throws Exception {
    final BufferedReader in = new BufferedReader(
        new InputStreamReader(System.in));
    String line;
    final StringBuffer sb = new StringBuffer();
    while ((line = in.readLine()) != null) {
      System.err.println(line);
      if (line.startsWith("#")) {
        // Comment lines are still echoed above but never reach the query text.
        continue;
      }
      sb.append(line);
      // The trailing space keeps consecutive lines from fusing: "SELECT ?x" then "WHERE" become
      // "SELECT ?x WHERE ".
      sb.append(" ");
    }
    // An empty input is reported and nothing is run.
    if (sb.length() == 0) {
      System.err.println(
          "RDQLQuery: " + "an input stream must be specified");
      System.exit(1);
    }
    try {
      HibernateUtil.createDefaultSession();
      HibernateUtil.currentSession();

      doQuery(sb.toString());
      HibernateUtil.closeSession();
    } catch (final HibernateException he) {
      he.printStackTrace();
    }

  }

  private static void doQuery(final String q) throws AllontoException {

    final OwlQuery oquery = new OwlQuery();
    oquery.setRDQLQuery(q);
    // The timer starts after setRDQLQuery, so only preparation and fetching are timed.
    final long t1 = System.currentTimeMillis();
    oquery.prepareQuery();
    final Set results = oquery.getResults();
    final int nbResults = results.size();
    final long t2 = System.currentTimeMillis();
    System.out.println("#### " + nbResults + " results found in "
        + (t2 - t1) + " ms");
    // With the default cap of 10 and 25 results, this prints "displaying first 10".
    if (nbResults > maxResults) {
      System.out.println(
          "#### displaying first " + maxResults + " results");
    }
    final Iterator it = results.iterator();
    // The post-decrement lets rows through while the counter goes from 10 down to 1, so at most 10
    // rows print, and the static field itself is used up.
    while (it.hasNext() && (maxResults-- != 0)) {
      final Entity[] tuple = (Entity[]) it.next();
      for (int i = 0; i < tuple.length; i++) {
        String ident = null;
        if (tuple[i] instanceof StringValue) {
          ident = ((StringValue) tuple[i]).getValue();
        } else if (tuple[i] instanceof Resource) {
          ident = ((Resource) tuple[i]).getAcc();
        }
        System.out.print(ident + " | ");
      }
      System.out.println("");
    }
  }

  // STATIC VARIABLES**************************

  private static ResourceFactory resourceFactory;

  /**
   * Cap on printed rows, set to 10 in the static block.
   */
  static int maxResults;

  // *****************************************
  private static Log log;

  static {
    log = LogFactory.getLog(RDQLQuery.class);
    resourceFactory = AllontoFactory.getResourceFactory();
    maxResults = 10;
  }

}
