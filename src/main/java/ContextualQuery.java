/*
 * Reads a query script from standard input, builds an OwlQuery from it, then runs it against the
 * store and prints the result tuples. Every input line is echoed to standard error. Lines starting
 * with # are skipped, VAR= lines add a trimmed result variable and QUERY= lines add one pattern.
 * All input is parsed before the default Hibernate session is opened, and doQuery runs inside that
 * session.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContextualQuery {

  private static Log log = LogFactory.getLog(ContextualQuery.class);
  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
  /**
   * maximum number of result to be printed in stdout
   */
  static int maxResults = 10;

  public static void main(String[] args) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    StringBuffer query;
    query = new StringBuffer();
    OwlQuery oquery = new OwlQuery();
    List queryVars = new ArrayList();

    while ((line = in.readLine()) != null) {
      System.err.println(line);
      if (line.startsWith("#"))
        continue;// comment

      if (line.startsWith("VAR=")) {
        String var = line.substring(4);
        queryVars.add(var.trim());
      }
      if (line.startsWith("QUERY=")) {
        String subject, property, target, context;

        String query_val = line.substring(6);
        if (!(query_val.startsWith("(") && query_val.endsWith(")"))) {
          System.out.println("query must be enclosed with braces");
          System.exit(1);
        }
        // Strips the enclosing parentheses, then splits on spaces and commas: QUERY=(s, p, t)
        // yields the three tokens s, p and t with a null context, while a fourth token becomes the
        // context.
        query_val = query_val.substring(1, query_val.length() - 1);
        StringTokenizer st = new StringTokenizer(query_val, " ,");
        int nbtokens = st.countTokens();
        if (nbtokens < 3 || nbtokens > 4) {
          System.err.println("a query must be composed of 3 or four elements");
          System.exit(1);
        }

        subject = st.nextToken();
        property = st.nextToken();

        target = st.nextToken();
        context = null;

        if (st.hasMoreTokens())
          context = st.nextToken();
        oquery.addQuery(subject, property, target, context);

      }
    }

    oquery.setResultVars(queryVars);

    try {
      HibernateUtil.createDefaultSession();

      HibernateUtil.currentSession();
      ContextualQuery.doQuery(oquery);
      HibernateUtil.closeSession();

    } catch (HibernateException he) {
      he.printStackTrace();
    }
  }

  private static void doQuery(OwlQuery oquery) throws AllontoException {
    long t = System.currentTimeMillis();
    oquery.prepareQuery();
    Set results = oquery.getResults();
    // The elapsed time covers prepareQuery and getResults, not the printing below.
    int nbResults = results.size();

    t = System.currentTimeMillis() - t;
    System.out.println("#### " + nbResults + " results found in " + t + " ms");
    if (nbResults > maxResults)
      System.out.println("#### displaying first " + maxResults + " results");

    Iterator it = results.iterator();
    // The post-decrement compares the old value, so with maxResults at 10 at most ten tuples
    // print, and the static counter is left lowered afterwards.
    while (it.hasNext() && maxResults-- != 0) {
      Entity[] tuple = (Entity[]) it.next();
      for (int i = 0; i < tuple.length; i++) {
        String ident = null;
        // StringValue entries print their value and Resource entries their acc; any other entity
        // leaves ident null, which string concatenation prints as null, and columns are separated
        // by " | ".
        if (tuple[i] instanceof StringValue)
          ident = ((StringValue) tuple[i]).getValue();
        else if (tuple[i] instanceof Resource)
          ident = ((Resource) tuple[i]).getAcc();
        System.out.print(ident + " | ");
      }
      System.out.println("");
    }
  }
}
