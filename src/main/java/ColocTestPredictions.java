import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColocTestPredictions {

  private static Log log = LogFactory.getLog(ColocTestPredictions.class);

  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

  private static Resource subClassOfProperty = null;
  private static Resource superClassOfProperty = null;
  private static Resource annotatesInvProperty = null;
  private static Resource nameProperty = null;

  private static Resource hasEvidenceProperty = null;
  private static Resource evidence_IEA = null;

  private static Resource transcribedIn = null;
  private static Resource translatedIn = null;

  private static Resource xref = null;
  private static Resource sourceDatabase = null;
  private static Resource database_Uniprot = null;

  /**--------------------------------
   * Parameters
   */
  // specie
  static String specie = System.getProperty("specie");

  // / bag where all ontology used in this testing are contained
  static Bag termsUse = new HashBag();

  static Map termPositionsByChrom = new HashMap();

  static Map genesPositionByChrom = new HashMap();

  // / number of gene in the genome
  static int totalNbGenes = 0;

  // / to contain roots (bio_process, cell_comp, mol_function) of ontology
  // containing the terms to be tested
  static Bag bagOfOntologyRoots = new HashBag();
  static String prefix = "http://www.geneontology.org/owl#";

  /**
   * Properties are fetched before any session is opened; if either one is missing the problem is
   * printed and the program stops with exit status 1.
   */
  public static void main(String[] args) throws Exception {
    subClassOfProperty = resourceFactory.getSubClassProperty();
    superClassOfProperty = resourceFactory.getSuperClassProperty();
    
    if (subClassOfProperty == null || superClassOfProperty == null) {
      System.out.println("unable to retrieve property");
      System.out.println("subclassOf=" + subClassOfProperty);
      System.out.println("superclassOf=" + superClassOfProperty);
      System.exit(1);
    }


    try {

      // init mapping information
     HibernateUtil.createDefaultSession();

      // The session has to exist before process runs, because every term lookup in
      // readAssociationFile goes through the resource factory.
      new ColocTestPredictions().process();

      // close hibernate session
     HibernateUtil.closeSession();

    } catch (HibernateException he) {
      he.printStackTrace();
    } catch (AllontoException ae) {
      ae.printStackTrace();
    }
  }

  /**
   * Prints one tab-separated line for each predicted term that matches an annotation of the same
   * gene: E when the term is annotated itself, A when an ancestor is, D when a descendant is.
   * Genes that have no annotations are skipped.
   */
  private void process() throws AllontoException {

    String predictionFile = specie + "_prediction.txt";
    Map predictionsMap = readAssociationFile(predictionFile, null);

    String ensemblFile = specie + "_ensembl.txt";
    // Passing the prediction genes as the filter keeps the annotation map limited to genes that
    // can be compared.
    Map ensemblMap = readAssociationFile(ensemblFile, predictionsMap.keySet()); // we keep
                                                                                // only
                                                                                // genes
                                                                                // in
                                                                                // predictions

    Iterator predictions_it = predictionsMap.entrySet().iterator();
    while (predictions_it.hasNext()) {
      Map.Entry entry = (Map.Entry) predictions_it.next();

      String gene = (String) entry.getKey();

      Collection associatedTerms = (Collection) ensemblMap.get(gene);
      if (associatedTerms == null)
        continue;
      Iterator predictedTerms_it = ((Collection) entry.getValue()).iterator();
      while (predictedTerms_it.hasNext()) {
        Resource term = (Resource) predictedTerms_it.next();
        /**
         * term is prediction
         * 
         * There are several possibilities : 1° the same term is annotated 2° an
         * ancestor of term is annotated 3° a descendant of term is annotated
         */

        if (associatedTerms.contains(term)) { // 1
          System.out.println("E\t" + gene + "\t" + term.getDisplayAcc());
        } else { // 2
          Set ancestors = term.getTargets(subClassOfProperty,
              Resource.TRANSITIVE_SEARCH);
          if (ancestors != null) {
            Set tempSet = new HashSet(associatedTerms);
            // removeAll returns true when at least one annotated term is an ancestor; the copy
            // keeps the gene's annotation set unchanged.
            if (tempSet.removeAll(ancestors)) {
              System.out.println("A\t" + gene + "\t" + term.getDisplayAcc());
              // Once an ancestor matches, the descendant search is skipped, so each term yields at
              // most one line.
              continue;
            }
          }
          // 3
          Set descendants = term.getTargets(superClassOfProperty,
              Resource.TRANSITIVE_SEARCH);
          if (descendants != null) {
            Set tempSet = new HashSet(associatedTerms);
            if (tempSet.removeAll(descendants)) {
              System.out.println("D\t" + gene + "\t" + term.getDisplayAcc());
            }
          }
        }

      }

    }
  }

  /**
   * Reads lines of the form gene<TAB>term into a map from gene to a set of term resources;
   * duplicate lines collapse into the set. A null filter keeps every gene. A missing file or a term
   * that cannot be resolved stops the whole program with exit status 1.
   */
  private Map readAssociationFile(String fileName, Collection geneFilter)
      throws AllontoException {
    Map associationMap = new HashMap();
    BufferedReader predBuffer = null;
    try {
      predBuffer = new BufferedReader(new FileReader(new File(fileName)));
    } catch (FileNotFoundException e) {
      log.fatal("cannot read " + fileName);
      System.exit(1);
    }
    String line = null;

    try {
      line = predBuffer.readLine();
    } catch (IOException e) {
      e.printStackTrace();
    }
    while (line != null) {
      StringTokenizer tokenizer = new StringTokenizer(line, "\t");
      // A line with fewer than two tab-separated fields makes nextToken throw, and an empty line
      // does the same.
      String geneName = tokenizer.nextToken();
      String termName = tokenizer.nextToken();
      if (geneFilter == null || geneFilter.contains(geneName)) {

        // Accessions like GO:0008150 become GO_0008150 so that they fit the owl fragment form
        // after the prefix.
        termName = termName.replace(':', '_');
        Resource term = resourceFactory.getResource(prefix + termName, false);
        if (term == null) {
          log.fatal("term " + termName + " not found when reading "
              + fileName);
          System.exit(1);
        }
        Set associatedTerms = (Set) associationMap.get(geneName);
        if (associatedTerms == null)
          associatedTerms = new HashSet();
        associatedTerms.add(term);
        associationMap.put(geneName, associatedTerms);
      }
      try {
        line = predBuffer.readLine();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    try {
      predBuffer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return associationMap;
  }
}
