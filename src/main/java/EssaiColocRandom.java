import cern.jet.stat.Probability;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import net.sf.hibernate.HibernateException;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ce programme recherche les termes GO (ou autre) et
 * les groupes de genes adjacents qui colocalisent significativement
 * (probabilite < 1.e-7), sur 10000 genomes melanges aleatoirement.
 *
 * Pour chaque melange, le programme travaille en 2 temps :
 * - tout d'abord memorisation de toutes les positions et frequences
 * de tous les termes GO,
 * - puis recherche des clusters ayant une probabilite < 1.e-7.
 */
public class EssaiColocRandom {

  public static void main(final String[] args) throws Exception {
    try {
      HibernateUtil.createDefaultSession();
      new EssaiColocRandom().process();
      HibernateUtil.closeSession();
    } catch (HibernateException he) {
      he.printStackTrace();
    } catch (fr.unice.bioinfo.allonto.datamodel.AllontoException ae) {
      ae.printStackTrace();
    }

  }

  private void process() throws AllontoException {
    // lancer une requete pour recuperer les positions des genes
    final Set results = doQuery();

    // Each of the 10000 iterations reshuffles the same tuples in place, so shuffle k starts from
    // the permutation left by shuffle k-1 rather than from the query order.
    for (shuffleNb = 0; shuffleNb < 10000; shuffleNb++) {
      System.out.println("processing shuffle=" + shuffleNb);
      // The per-shuffle maps and the term bag are rebuilt below because memorizeResults only adds
      // to them; reusing them would mix counts from earlier shuffles.
      shuffle(results);
      // initialisation a faire
      genesPositionByChrom = new HashMap();
      termsUse = new HashBag();
      termPositionsByChrom = new HashMap();
      totalNbGenes = 0;

      // remplir les maps qui permettent la recherche
      // des ces zones de colocalisation
      memorizeResults(results);
      // trouver les clusters fortement significatifs
      computePvalues();
    }

  }

  private Set doQuery() throws AllontoException {

    long t1 = System.currentTimeMillis();
    // pour récupérer les positons de tous les genes
    // (relation gene -(chromosome)-> chromosome
    // (relation gene -(startPos)-> startPos

    this.resourceFactory.setMemoryCached(false);
    subClassOfProperty = this.resourceFactory.getSubClassProperty();
    superClassOfProperty = this.resourceFactory.getSuperClassProperty();
    // relation gene -(is annotated by)-> term : inverse de annotates
    annotatesInvProperty = this.resourceFactory.getResource(
        "http://www.unice.fr/bioinfo/owl/biowl#annotates").getInverse();
    nameProperty = this.resourceFactory
        .getResource("http://www.w3.org/2000/01/rdf-schema#label");

    if ((subClassOfProperty == null) || (annotatesInvProperty == null)
        || (nameProperty == null)) {
      System.out.println("unable to retrieve property");
      System.out.println("subclassOf=" + subClassOfProperty);
      System.out.println("annotatesInv=" + annotatesInvProperty);
      System.out.println("nameProperty=" + nameProperty);
      System.exit(1);
    }

    final OwlQuery oquery = new OwlQuery();
    oquery.addQuery("?gene", "http://www.unice.fr/bioinfo/owl/biowl#chromosome",
        "?chrom");
    oquery.addQuery("?gene",
        "http://www.unice.fr/bioinfo/owl/biowl#startPos", "?startpos");
    // This pattern binds endpos to the same startPos property as startpos, so in every tuple
    // endpos equals startpos.
    oquery.addQuery("?gene",
        "http://www.unice.fr/bioinfo/owl/biowl#startPos", "?endpos");

    final List queryVars = new Vector();
    queryVars.add("gene");
    queryVars.add("chrom");
    queryVars.add("startpos");
    queryVars.add("endpos");
    oquery.setResultVars(queryVars);
    oquery.prepareQuery();
    final Set results = oquery.getResults();

    long t2 = System.currentTimeMillis();
    t2 -= t1;
    System.out.println("#### Query done in " + t2 + " ms");
    return results;
  }

  private void memorizeResults(final Set results) throws AllontoException {

    long t1 = System.currentTimeMillis();
    // N in the binomial test is the number of query tuples, so a gene returned on several rows is
    // counted several times.
    totalNbGenes = results.size();
    final Iterator it = results.iterator();
    while (it.hasNext()) {
      final Entity[] tuple = (Entity[]) it.next();

      final Resource gene = (Resource) tuple[0];
      final String chrom = ((StringValue) tuple[1]).getValue();
      final Integer startPos = Integer.valueOf(((StringValue) tuple[2])
          .getValue());
      final Integer endPos = Integer.valueOf(((StringValue) tuple[3])
          .getValue());

      // ***** MEMORISATION DE LA POSITION DES GENES **************
      SortedMap genesPosition = (SortedMap) genesPositionByChrom.get(chrom);
      if (genesPosition == null) {
        genesPosition = new TreeMap();
      }
      // Two genes at the same start on one chromosome collide here: the message is printed and the
      // later gene replaces the earlier one in the position map.
      if (genesPosition.get(startPos) != null) {
        System.out.println("conflict. in " + startPos + " on chrom=" + chrom
            + ": " + gene + " and " + genesPosition.get(startPos));
      }
      genesPosition.put(startPos, gene);
      genesPositionByChrom.put(chrom, genesPosition);

      // ***** MEMORISATION DE LA POSITION DES TERMES ********
      // gerer les termes + ancetres
      final Set allTerms = gene.getTargets(this.annotatesInvProperty);

      if (allTerms != null) {
        // recuperer les ancetres
        final Set allAncestorTerms = new HashSet();
        final Iterator allTerms_it = allTerms.iterator();
        while (allTerms_it.hasNext()) {
          final Resource term = (Resource) allTerms_it.next();
          final Set ancs = term.getTargets(this.subClassOfProperty,
              Resource.TRANSITIVE_SEARCH);
          if (ancs != null) {
            allAncestorTerms.addAll(ancs);
          }
        }
        // A gene counts once for each of its terms and each transitive ancestor, so q for a
        // general term is the number of genes annotated by it or by any descendant.
        allAncestorTerms.addAll(allTerms);

        // incrementation du compteur d'utilisation
        termsUse.addAll(allAncestorTerms);

        // memorisation des differents termes concernes ainsi que
        // les numeros de gene
        Map termPositions = (Map) termPositionsByChrom.get(chrom);
        if (termPositions == null) {
          termPositions = new HashMap();
        }

        final Iterator allAncestorTerms_it = allAncestorTerms.iterator();
        while (allAncestorTerms_it.hasNext()) {
          final Resource term = (Resource) allAncestorTerms_it.next();
          SortedSet positions = (SortedSet) termPositions.get(term);
          if (positions == null) {
            positions = new TreeSet();
          }
          // Positions are kept in a TreeSet, so the list built from it in computePvalues is in
          // ascending order and index i < j means startPos(i) < startPos(j).
          positions.add(startPos);
          termPositions.put(term, positions);
        }
        termPositionsByChrom.put(chrom, termPositions);
      }
    }

    long t2 = System.currentTimeMillis();
    t2 -= t1;
    System.out.println("#### Information collected in " + t2 + " ms");
  }

  private void computePvalues() throws AllontoException {
    long t1 = System.currentTimeMillis();

    // parcourir tous les chromosomes
    final Iterator chrom_it = genesPositionByChrom.keySet().iterator();
    while (chrom_it.hasNext()) {
      final String chrom = (String) chrom_it.next();
      System.out.println("nb genes on genome=" + totalNbGenes
          + ", nb genes on chromosome="
          + ((Map) genesPositionByChrom.get(chrom)).size());

      // Dans ce chromosome, chercher les clusters de colocalisation
      // pour tous les termes

      // one entry per term, in ascending order of the p-value of its first window; terms with the
      // same p-value are all kept
      final Map outLines = MultiValueMap.decorate(new TreeMap());
      final Map termPositions = (Map) termPositionsByChrom.get(chrom);
      if ((termPositions != null) && (!termPositions.isEmpty())) {
        final Iterator terms_it = termPositions.entrySet().iterator();
        while (terms_it.hasNext()) {
          final java.util.Map.Entry entry = (java.util.Map.Entry) terms_it
              .next();
          final Resource term = (Resource) entry.getKey();
          // recupérer le set de positions...convertir en array
          final List positions = new ArrayList((Set) entry.getValue());

          /*
           * Pour chaque terme, considerer l'ensemble de ses position
           * puis filtrer par clusters
           */
          boolean titleTermPrinted = false;
          StringBuffer outBuffer = new StringBuffer();
          int selectedClusterStart = 0;
          int selectedClusterEnd = 0;

          // The last two positions never start a window, so a term needs at least three annotated
          // genes on the chromosome to be tested; with 2 or fewer, nbPositions is 0 or negative
          // and the loop is skipped.
          final int nbPositions = positions.size() - 2;

          // The windows start at term position i and end at term position j, at most 20 indices
          // further. j goes down, so the widest window is tried first and the first significant
          // one is kept.
          for (int i = 0; i < nbPositions; i++) {
            // Les indices des positions de la fenetre
            for (int j = Math.min(positions.size() - 1, i + 20); j > Math
                .max(i, selectedClusterEnd); j--) {

              final Integer startPos = (Integer) positions.get(i);

              // subMap excludes its upper bound, so one is added to include the gene that starts
              // at position j.
              final Integer endPos = new Integer(((Integer) positions.get(j))
                  .intValue() + 1);
              final Map clusterMap = ((SortedMap) genesPositionByChrom
                  .get(chrom)).subMap(startPos, endPos);
              final int clusterNbGenes = clusterMap.size();
              // Windows spanning more than 20 genes of any annotation are skipped, whatever the
              // number of term positions they hold.
              if (clusterNbGenes <= 20) {

                final double N = totalNbGenes;
                final double q = termsUse.getCount(term);
                final double n = clusterNbGenes;
                // k is the number of term-annotated genes in the window. binomialComplemented(k-1,
                // n, p) is P(X >= k) for X ~ Binomial(n, q/N). For example, q=50, N=10000, n=10,
                // k=4 gives p=0.005 and a tail of about 2e-7.
                final double k = j - i + 1;
                final double pValue = Probability
                    .binomialComplemented((int) k - 1, (int) n, q / N);

                // Only windows below 1e-7 are reported; the term header is added to outBuffer
                // once, before the first reported window of that term.
                if (pValue < 1.e-7) {

                  if (!titleTermPrinted) {
                    // Only one root is used for the name: the first that the HashSet iterator
                    // returns.
                    final Set ontologyRoots = getRoots(term);
                    final StringValue ontologyNameSv = ((StringValue) ((Resource) ontologyRoots
                        .iterator().next()).getTarget(nameProperty));
                    String ontologyName = "";
                    if (ontologyNameSv != null) {
                      ontologyName = ontologyNameSv.getValue();
                    }
                    outBuffer.append("\nONTOLOGY=" + ontologyName);

                    final StringValue termNameSv = ((StringValue) term
                        .getTarget(nameProperty));
                    String termName = "";
                    if (termNameSv != null) {
                      termName = termNameSv.getValue();
                    }
                    final String termAcc = term.getDisplayAcc();
                    outBuffer.append("\nTERM=" + termName + " ACC=" + termAcc
                        + " GENOME_FREQUENCY=" + (int) q + "/" + (int) N);
                    titleTermPrinted = true;
                    // the term's windows are appended to outBuffer, which is written once
                    outLines.put(new Double(pValue), outBuffer);
                  }

                  final StringBuffer listGenes = new StringBuffer();
                  listGenes.append("\nGENES=");
                  int nbNotAnnotatedGenes = 0;
                  final Iterator clusterMap_it = clusterMap.values().iterator();
                  while (clusterMap_it.hasNext()) {
                    final Resource gene = (Resource) clusterMap_it.next();
                    listGenes.append(gene.getDisplayAcc());

                    final Set annots = gene
                        .getTargets(this.annotatesInvProperty);
                    if (annots == null) {
                      listGenes.append("(U) ");
                      nbNotAnnotatedGenes++;
                      continue;
                    }
                    // get all terms and parents
                    // exit if match
                    if (annots.contains(term)) {
                      // gene annote par ce term
                      listGenes.append("(=) ");
                      continue;
                    }
                    final Set allTerms = new HashSet();
                    final Iterator annots_it = annots.iterator();
                    while (annots_it.hasNext()) {
                      final Resource annot = (Resource) annots_it.next();
                      final Set ancs = annot.getTargets(
                          this.subClassOfProperty,
                          Resource.TRANSITIVE_SEARCH);
                      if (ancs != null) {
                        allTerms.addAll(ancs);
                      }
                    }
                    // This adds the annots set itself as one element, not its members; the direct
                    // annotations are already handled by the (=) test above.
                    allTerms.add(annots);
                    if (allTerms.contains(term)) {
                      listGenes.append("(<) ");
                      continue;
                    }
                    Set commonTerms = null;
                    if (annots != null) {
                      commonTerms = getMostSpecificCommonTerms(term, annots);
                    }
                    if (commonTerms == null) {
                      listGenes.append("(U )");
                      nbNotAnnotatedGenes++;
                      continue;
                    }
                    listGenes.append("(");
                    final Iterator commonTerms_it = commonTerms.iterator();
                    while (commonTerms_it.hasNext()) {
                      final Resource commTerm = (Resource) commonTerms_it
                          .next();
                      final StringValue termNameSv = ((StringValue) commTerm
                          .getTarget(nameProperty));
                      String termName = "";
                      if (termNameSv != null) {
                        termName = termNameSv.getValue();
                      }
                      listGenes.append(termName);
                      if (commonTerms_it.hasNext()) {
                        listGenes.append(", ");
                      } else {
                        listGenes.append(") ");
                      }

                    }
                  }

                  outBuffer.append("\nIN ZONE CHROM=" + chrom + " START="
                      + startPos + " END=" + endPos + " ZONE_FREQUENCY "
                      + (int) k + "/" + clusterNbGenes + "(UNK="
                      + nbNotAnnotatedGenes + ") PVALUE=" + pValue);
                  outBuffer.append(listGenes);

                  // on a trouve la plus large fenetre significative
                  // aller au prochain i
                  selectedClusterStart = i;
                  // Later starts only test ends beyond this j, so a window inside the chosen one
                  // is not reported again.
                  selectedClusterEnd = j;
                  break;
                }
              }

            }
          }
        }
      }

      // ecriture du fichier
      if (!outLines.isEmpty()) {
        PrintWriter out = null;
        // One file per chromosome and per shuffle, named specie_chrom.shuffleNb; an existing file
        // is overwritten.
        final String outputFile = this.specie + "_" + chrom + "." + shuffleNb;
        try {
          out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile,
              false)));
        } catch (final IOException ioe) {
          log.fatal("Cannot create outputFile=" + outputFile);
          System.exit(1);
        }
        out.println("**************************************************");
        out.println("Analysis of chromosome " + chrom + " of "
            + this.specie);
        out.println("nb genes on genome=" + totalNbGenes);
        out.println("nb genes on chromosome="
            + ((Map) genesPositionByChrom.get(chrom)).size());
        out.println("**************************************************");
        // The TreeMap writes the terms in ascending p-value order, most significant first.
        final Iterator out_it = outLines.values().iterator();
        while (out_it.hasNext()) {
          final String outLine = out_it.next().toString();
          out.println(outLine);
        }
        out.flush();
        out.close();
      }
    }
    long t2 = System.currentTimeMillis();
    t2 -= t1;
    System.out.println("#### Search done in " + t2 + " ms");
  }

  private void shuffle(final Set resultSet) {

    long t1 = System.currentTimeMillis();
    final List tupleArray = new ArrayList(resultSet);
    // This swaps only the gene of each row with the gene of a random row at or after it
    // (Fisher-Yates). Chromosome and positions stay in place, so genes are moved over the fixed
    // genome layout.
    for (int i = 0; i < tupleArray.size(); i++) {
      final Object[] currentTuple = (Object[]) tupleArray.get(i);
      final int randomRowIndex = i + (int) Math.floor(Math.random()
          * (tupleArray.size() - i));
      final Object[] randomTuple = (Object[]) tupleArray.get(randomRowIndex);
      // permutation des ID genes
      final Object memoGene = currentTuple[0];
      currentTuple[0] = randomTuple[0];
      randomTuple[0] = memoGene;
    }
    // maintenant le resultSet est melange
    resultSet.clear();
    resultSet.addAll(tupleArray);
    long t2 = System.currentTimeMillis();
    t2 -= t1;
    System.out.println("#### Genome shuffling done in " + t2 + " ms");

  }

  /**
   * Walks up the direct parents recursively; a term without parents is a root. A term reached by
   * several paths is visited once per path.
   */
  private Set getRoots(final Resource term) {
    final Set roots = new HashSet();
    final Set parents = term.getTargets(this.subClassOfProperty);
    if (parents != null) {
      final Iterator parents_it = parents.iterator();
      while (parents_it.hasNext()) {
        final Resource parent = (Resource) parents_it.next();
        roots.addAll(getRoots(parent));
      }
      return roots;
    }
    // pas de pere, c'est une racine
    roots.add(term);
    return roots;
  }

  private Set getRoots(final Set terms) {
    final Set roots = new HashSet();
    final Iterator terms_it = terms.iterator();
    while (terms_it.hasNext()) {
      roots.addAll(getRoots((Resource) terms_it.next()));
    }
    return roots;
  }

  private Set getMostSpecificCommonTerms(final Resource term1,
      final Set terms2) throws AllontoException {

    Set allAncestorTerms1 = term1.getTargets(this.subClassOfProperty,
        Resource.TRANSITIVE_SEARCH);
    if (allAncestorTerms1 == null) {
      allAncestorTerms1 = new HashSet();
    }
    // ajouter le terme lui même
    allAncestorTerms1.add(term1);

    final Set allAncestorTerms2 = new HashSet();
    final Iterator allTerms2_it = terms2.iterator();
    while (allTerms2_it.hasNext()) {
      final Resource term = (Resource) allTerms2_it.next();
      final Set ancs = term.getTargets(this.subClassOfProperty,
          Resource.TRANSITIVE_SEARCH);
      if (ancs != null) {
        allAncestorTerms2.addAll(ancs);
      }
    }
    allAncestorTerms2.addAll(terms2);

    // intersection
    final Set commonTerms = new HashSet(allAncestorTerms1);
    commonTerms.retainAll(allAncestorTerms2);
    // no common term: the gene counts as not annotated
    if (commonTerms.isEmpty()) {
      return null;
    }

    // nettoyage du set des communTerms : retirer tout
    // terme present dont ancestre est aussi present

    boolean setChanged = false;
    // Removes every common term that is an ancestor of another common term, leaving only the most
    // specific ones. The scan restarts after each change because the iterator is no longer valid
    // after removeAll.
    do {
      setChanged = false;
      final Iterator commonTerms_it = commonTerms.iterator();
      while ((!setChanged) && commonTerms_it.hasNext()) {
        final Resource commonTerm = (Resource) commonTerms_it.next();
        final Set ancestors = commonTerm.getTargets(this.subClassOfProperty,
            Resource.TRANSITIVE_SEARCH);
        if (ancestors != null) {
          setChanged = commonTerms.removeAll(ancestors);
        }
      }
    } while (setChanged);
    return commonTerms;
  }

  // STATIC VARIABLES**************************
  private static ResourceFactory resourceFactory;
  private static Resource subClassOfProperty;
  private static Resource superClassOfProperty;
  private static Resource annotatesInvProperty;
  private static Resource nameProperty;

  static String specie;
  static Bag termsUse;
  static Map termPositionsByChrom;

  // associe une liste de gene a chaque chromosome sous la forme d'un
  // SortedMap (position-objet gene)
  static Map genesPositionByChrom;

  // nombre total de genes dans le genome
  static int totalNbGenes;
  static int shuffleNb;

  // *****************************************
  private static Log log;

  static {
    log = LogFactory.getLog(EssaiColocRandom.class);


    resourceFactory = AllontoFactory.getResourceFactory();
    subClassOfProperty = null;
    superClassOfProperty = null;
    annotatesInvProperty = null;
    nameProperty = null;

    // specie comes from the -Dspecie system property and is used as the output file prefix; when
    // it is missing, the prefix is the text "null".
    specie = System.getProperty("specie");

    termsUse = new HashBag();

    // associe a chaque chromosome une Map (terme - SortedSet des
    // positions des genes annotes par ce terme)
    termPositionsByChrom = new HashMap();

    // associe une liste de gene a chaque chromosome sous la forme d'un
    // SortedMap (position-objet gene)
    genesPositionByChrom = new HashMap();

    // nombre total de genes dans le genome
    totalNbGenes = 0;
    shuffleNb = 0;

  }
}
