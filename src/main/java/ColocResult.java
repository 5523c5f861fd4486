import fr.unice.bioinfo.allonto.datamodel.Resource;

import java.util.Collection;

/**
 * Container object to store and retrieve colocalisation results : p-value,
 * annotated genes contained in a region, etc.
 */
public class ColocResult {

  // / root of the ontology used for this run (bio_process, cell_comp, etc.)
  private Resource ontologyRoot = null;
  // / GeneOntology term
  private Resource term = null;
  // / list of annotated genes contained in the region tested
  private Collection genes = null;
  // / chromosome involved in this test
  private String chromosome = null;
  // / starting point of the region tested
  private int startZone = 0;
   // / end position of the region tested
  private int endZone = 0;
 // / strand number
  private int strand = 0;
   /**
 * nb of genes annotated by this terms in the whole genome (and covered by SWISSPROT genes)
 */  
  private double nbAnnotatedGenesInGenome = 0;
   /**
 * nb of genes covered by this type of SWISSPROT gene in the genome
 */
  private double nbGenesInGenome = 0.0;
   /**
 * nb of annotated genes contained in this zone
 */
  private double nbAnnotatedGenesInZone = 0.0;
   /**
 * nb of genes contained in this zone
 */
  private double nbGeneInZone = 0.0;
   /**
 * hypergeom value
 */
  private double pValue = 0.0;
  // //////////////////////////////////////////////////
 // NON ANNOTATED GENES
   /**
 * nb of genes not annotated by the same aspect of ontology
 */
  private int nbNotAnnotatedGenesinZone = 0;

  /**
   * Holds the result of one colocalisation test; the counts are kept as doubles so a p-value can
   * be computed from them without casts, and every field stays at null or zero until its setter is
   * called.
   */
  public ColocResult() {
  }

  public String getChromosome() {
    return chromosome;
  }

  public void setChromosome(String chromosome) {
    this.chromosome = chromosome;
  }

  public int getEndZone() {
    return endZone;
  }

  public void setEndZone(int endZone) {
    this.endZone = endZone;
  }

  /**
   * Returns the stored collection itself, so changes made by the caller are seen by this result.
   */
  public Collection getGenes() {
    return genes;
  }

  /**
   * Keeps the reference as given; the collection is not copied.
   */
  public void setGenes(Collection genes) {
    this.genes = genes;
  }

  /**
   * Genes of the genome annotated by the term; with the three other counts it forms the inputs of
   * a hypergeometric test.
   */
  public double getNbAnnotatedGenesInGenome() {
    return nbAnnotatedGenesInGenome;
  }

  public void setNbAnnotatedGenesInGenome(double nbAnnotatedGenesInGenome) {
    this.nbAnnotatedGenesInGenome = nbAnnotatedGenesInGenome;
  }

  public double getNbAnnotatedGenesInZone() {
    return nbAnnotatedGenesInZone;
  }

  public void setNbAnnotatedGenesInZone(double nbAnnotatedGenesInZone) {
    this.nbAnnotatedGenesInZone = nbAnnotatedGenesInZone;
  }

  public double getNbGeneInZone() {
    return nbGeneInZone;
  }

  public void setNbGeneInZone(double nbGeneInZone) {
    this.nbGeneInZone = nbGeneInZone;
  }

  public double getNbGenesInGenome() {
    return nbGenesInGenome;
  }

  public void setNbGenesInGenome(double nbGenesInGenome) {
    this.nbGenesInGenome = nbGenesInGenome;
  }

  /**
   * Unlike the other counts this one is an int.
   */
  public int getNbNotAnnotatedGenesinZone() {
    return nbNotAnnotatedGenesinZone;
  }

  public void setNbNotAnnotatedGenesinZone(int nbNotAnnotatedGenesinZone) {
    this.nbNotAnnotatedGenesinZone = nbNotAnnotatedGenesinZone;
  }

  public Resource getOntologyRoot() {
    return ontologyRoot;
  }

  public void setOntologyRoot(Resource ontologyRoot) {
    this.ontologyRoot = ontologyRoot;
  }

  /**
   * Stays at 0.0 until set, so a result that was never tested cannot be told apart from a zero
   * p-value.
   */
  public double getPValue() {
    return pValue;
  }

  public void setPValue(double value) {
    pValue = value;
  }

  /**
   * The shown code sets no rule that start is less than or equal to end.
   */
  public int getStartZone() {
    return startZone;
  }

  public void setStartZone(int startZone) {
    this.startZone = startZone;
  }

  public int getStrand() {
    return strand;
  }

  public void setStrand(int strand) {
    this.strand = strand;
  }

  public Resource getTerm() {
    return term;
  }

  public void setTerm(Resource term) {
    this.term = term;
  }

}
