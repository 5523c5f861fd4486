/*
 * Runs a timed walk through the ontology store from the command line. It finds the resource whose
 * acc is a fixed accession, follows its IDENTIFIES link to the term, and logs the term and its
 * NAME. It then counts the genes the term reaches directly through GOANNOTATE. Next it counts
 * again after gathering GOANNOTATE targets from every term reached transitively along SUBSUMED_BY.
 * Each step resets startTime, so each log line reports only its own elapsed milliseconds, and one
 * default Hibernate session is opened first and closed at the end.
 */
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompareWithInstanceStore {

  private static Log log = LogFactory.getLog(CompareWithInstanceStore.class);
  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory(); 
  
  public static void main(String[] args) throws Exception {
      try {
          long startTime = System.currentTimeMillis();
          HibernateUtil.createDefaultSession();
          Session sess = HibernateUtil.currentSession();

          Resource subsumeProperty = resourceFactory.getResource("SUBSUME");
          Resource subsumedByProperty = resourceFactory.getResource("SUBSUMED_BY");
          Resource nameProperty = resourceFactory.getResource("NAME");
          Resource annotateProperty = resourceFactory.getResource("GOANNOTATE");
          Resource identifiesProperty = resourceFactory.getResource("IDENTIFIES");
          int ctr = 0;
     
          // look up the GO term by its accession
          Query q = sess.createQuery(
              "select res from Resource res where res.acc = :name");
          q.setString("name", "GO:0008150");
          Iterator it = q.iterate();
          // Takes the first match only; with no match, next() throws NoSuchElementException, which
          // is not caught here and leaves main.
          Resource oTerm = (Resource)it.next();
         
          oTerm = (Resource) oTerm.getTarget(identifiesProperty);
          log.error("retrieved term=" + oTerm + " in " + (System.currentTimeMillis()-startTime) + "ms");
          log.error("term=" + oTerm.getTarget(nameProperty));

          // retrieve the genes directly annotated by the term
          startTime = System.currentTimeMillis();
          Set assoc = oTerm.getTargets(annotateProperty);
          // A null set from getTargets is reported as zero genes.
          int size = 0; if (assoc != null) size = assoc.size();
          log.error("retrieved " + size + " genes in " + (System.currentTimeMillis()-startTime) + "ms");

          startTime = System.currentTimeMillis();
          // A fresh set, so genes annotated by several sub-terms are counted once: sub-terms with
          // genes {g1, g2} and {g2, g3} give a count of 3, not 4.
          assoc = new HashSet();
          Set subsumed = oTerm.getTargets(subsumedByProperty, Resource.TRANSITIVE_SEARCH);
          Iterator subIt = subsumed.iterator();
          while (subIt.hasNext()) {
              Resource subTerm = (Resource)subIt.next();
              Set targets = subTerm.getTargets(annotateProperty);
              if (targets != null)
                  assoc.addAll(targets);
          }
          log.error("retrieved " + assoc.size() + " genes in " + (System.currentTimeMillis()-startTime) + "ms");

          startTime = System.currentTimeMillis();
          Expression expr = Expression.eq(resourceFactory.getResource("EVIDENCE"), new StringValue("TAS"));
          
          HibernateUtil.closeSession();
          
      } catch (HibernateException he) {
          he.printStackTrace();
      }
  }
}
