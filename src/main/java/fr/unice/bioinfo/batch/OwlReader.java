/*
 * Loads an OWL document into the Allonto store through a shared ResourceFactory and the current
 * Hibernate session. load first reads settings: ignored predicates, named variables and
 * statement-rewriting rules. It then either runs the Pellet reasoner or builds a plain Jena
 * ontology model, creates resources, properties and literal values in bulk, sets property inverses
 * and transitivity, and finally passes every RDF statement through processStatements and addQuad.
 * addQuad applies the rewriting rules, treats type and inverse predicates specially, and stores
 * everything else as a target with an optional context from reification or restrictions. Progress
 * messages go to registered OwlParsingListeners.
 */
package fr.unice.bioinfo.batch;

import aterm.ATermAppl;

import com.hp.hpl.jena.ontology.AllValuesFromRestriction;
import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.HasValueRestriction;
import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.Restriction;
import com.hp.hpl.jena.ontology.SomeValuesFromRestriction;
import com.hp.hpl.jena.ontology.SymmetricProperty;
import com.hp.hpl.jena.ontology.TransitiveProperty;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mindswap.pellet.KnowledgeBase;
import org.mindswap.pellet.Role;
import org.mindswap.pellet.jena.OWLReasoner;

/**
 * 
 * Class to read an OWL RDF OWL file into Allonto
 * All the statements are created into allonto. Entities missing to create the relation
 * are forced to be created
 * 
 * 
 */


public class OwlReader {


  private static Log log = LogFactory.getLog(OwlReader.class);

  /**
   * Static, so every OwlReader works through the same factory, and the cache set-up done in load
   * affects all of them.
   */
  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

  /**
   * Filled in load from the predicate.instanceof setting, with the accession INSTANCEOF as its
   * default.
   */
  private Resource instanceOfProperty = null;
  private Resource subPropertyProperty = null;
  
  private Resource subClassProperty = null;
  private Resource nameProperty = null;
  
  private Resource trueProperty = null;
  
  /**
   * Compared with equals in addQuad; a statement with this predicate sets the subject's inverse
   * instead of adding a target.
   */
  private Resource inverseProperty = null;
  
  /**
   * Compared by identity (==) in addQuad, so a statement is treated as a type assertion only when
   * the factory returns this same object for its predicate.
   */
  private Resource typeProperty = null;

  /**
   * Predicate of the extra quad that processRestriction writes from a restricted subject to the
   * restricted property.
   */
  private Resource staticDefProperty = null;

  /**
   * Used in processRestriction to link each property's "cntx" resource back to the property.
   */
  private Resource onProperty = null;

  /**
   * Predicate URIs from the ignored.predicate setting; processStatements drops any statement whose
   * predicate URI is in this list before looking at its subject or object.
   */
  private List ignoredPredicates;

  /**
   * Maps each configured variable name to its Resource; used both to resolve rule slots in load
   * and to resolve path tokens in retrieveResource.
   */
  private Map variables = new Hashtable();
  /**
   * Rule tables keyed by the first rule slot that resolved to a Resource, checking subject, then
   * predicate, then object; each value is the six-element tuple built in load, and a later rule
   * with the same key replaces an earlier one.
   */
  private Map mappingFromSubjects = new Hashtable();
  private Map mappingFromPredicates = new Hashtable();
  private Map mappingFromObjects = new Hashtable();

  /**
   * Holds listener class and instance pairs in the way Swing's EventListenerList does;
   * fireOwlParsingEvent walks them.
   */
  EventListenerList listenerList = new EventListenerList();

  // a placeholder to fire the events
  OwlParsingEvent owlParsingEvent=null;
  
  /**
   * Runs one load from system properties: OWL_FILE names the document, and USE_INFERENCE and
   * PROCESS_IMPORTS count as true only when their value is "true" in any letter case, so an absent
   * property means false.
   */
  public static void main (String[]args) throws AllontoException {
       // A HibernateException from creating the default session is swallowed, and the load goes
       // ahead anyway.
       try {
      // create the session used to perform the underlying Hibernate processing
      HibernateUtil.createDefaultSession();
    } 
    catch (HibernateException he) {} // this allows multiple Session instantiation

    String owlFile = System.getProperty("OWL_FILE") ;
    String inf = System.getProperty("USE_INFERENCE");
    boolean useInference = "true".equalsIgnoreCase(inf);
    String imports = System.getProperty("PROCESS_IMPORTS");
    boolean processImports = "true".equalsIgnoreCase(imports);
    new OwlReader().parse(owlFile, useInference, processImports);

    try{
      // Errors on closing are only printed, so main still returns normally; the "done" message is
      // logged only when the close succeeds.
      HibernateUtil.closeSession(); 
      log.info("done...");
    }
    catch(HibernateException he){
      he.printStackTrace()  ;
    }

  }
  
  /**
   * Falls back to an empty BaseConfiguration when none is configured, so the settings read in load
   * are simply absent rather than causing a failure here.
   */
  public void parse(String owlFile, boolean useInference, boolean processImports) throws AllontoException{
    // getting the defined parameters from the configuration file
    Configuration configuration = AllontoFactory.getConfig().getConfiguration();
    if (configuration==null) {
      configuration = new BaseConfiguration();
    }
    load(owlFile, configuration, useInference, processImports);
    
  }
  
  /**
   * Order matters: the settings and rule tables are built first, then properties, other resources
   * and literal values are created and flushed, and statements are walked last. After that the
   * factory cache is emptied, the session is flushed and table statistics are refreshed. Only a
   * failure of that final flush becomes an AllontoException; earlier flush errors are printed and
   * the load continues.
   */
  public void load(String owlFile, Configuration configuration, boolean useInference, boolean processImports) throws AllontoException {
    log.info("processing owl file=" + owlFile);
    fireOwlParsingEvent("processing owl file=" + owlFile);

    // empty the cache used to speed up the retrieval of entities
    resourceFactory.emptyCache(); // empty the cache to remove all the temporary Entities
    resourceFactory.setMemoryCached(true); // this will prevent the flushes during the processing of the entities

    // get the values of some interesting properties from the configuration file
    ignoredPredicates = configuration.getList("ignored.predicate");
    instanceOfProperty = resourceFactory.getResource(configuration.getString("predicate.instanceof","INSTANCEOF"),true);
    
    onProperty = resourceFactory.getResource("http://www.w3.org/2002/07/owl#onProperty", true);
    inverseProperty = resourceFactory.getInverseProperty();
    subPropertyProperty = resourceFactory.getSubPropertyProperty();
    subClassProperty = resourceFactory.getSubClassProperty();
    nameProperty = resourceFactory.getNameProperty();
    trueProperty = resourceFactory.getTrueProperty();
    typeProperty = resourceFactory.getTypeProperty();
    staticDefProperty = resourceFactory.getStaticDefProperty();
    

    // Variables: the number of defvar name entries fixes how many indexed defvar(i) nodes are
    // read. The ident is looked up without the creation flag, and a variable whose ident gives no
    // Resource is left out, so rules that name it keep the plain name as a string.
    Object entries = configuration.getList("statementsCreation.defvar[@name]");
    if (entries instanceof Collection){
      List al = new ArrayList((Collection) entries);
      for(int counter = 0;counter<al.size();counter++){
        String varName = configuration.getString("statementsCreation.defvar("
            + counter + ")[@name]");
        String varIdent = configuration.getString("statementsCreation.defvar("
            + counter + ")[@ident]");
        
        Resource varResource = resourceFactory.getResource(varIdent);
        if (varResource!=null) {
          variables.put(varName, varResource);
        }
      }
    }

    // Rules: each map(i) node holds a whenFound triple and a thenCreates triple. Each whenFound
    // slot becomes the variable's Resource when its ident names a variable, or stays the raw
    // string otherwise; raw strings later act as wildcards in addQuad and as token names in
    // retrieveResource.
    entries = configuration.getList("statementsCreation.map.whenFound.subject[@ident]");
    if (entries instanceof Collection){
      List al = new ArrayList((Collection) entries);
      for(int counter = 0;counter<al.size();counter++){
        String matchingSubjectId = configuration.getString("statementsCreation.map("
            + counter + ").whenFound.subject[@ident]");
        String matchingPredicateId = configuration.getString("statementsCreation.map("
            + counter + ").whenFound.predicate[@ident]");
        String matchingObjectId = configuration.getString("statementsCreation.map("
            + counter + ").whenFound.object[@ident]");
        
        String createdSubjectId = configuration.getString("statementsCreation.map("
            + counter + ").thenCreates.subject[@ident]");
        String createdPredicateId = configuration.getString("statementsCreation.map("
            + counter + ").thenCreates.predicate[@ident]");
        String createdObjectId = configuration.getString("statementsCreation.map("
            + counter + ").thenCreates.object[@ident]");

        Object matchingSubject = variables.get(matchingSubjectId);
        if (matchingSubject == null)
          matchingSubject = matchingSubjectId;
        Object matchingPredicate = variables.get(matchingPredicateId);
        if (matchingPredicate == null)
          matchingPredicate = matchingPredicateId;
        Object matchingObject = variables.get(matchingObjectId);
        if (matchingObject == null)
          matchingObject = matchingObjectId;
        
        Object createdSubject = variables.get(createdSubjectId);
        if (createdSubject == null)
          createdSubject = createdSubjectId;
        Object createdPredicate = variables.get(createdPredicateId);
        if (createdPredicate == null)
          createdPredicate = createdPredicateId;
        Object createdObject = variables.get(createdObjectId);
        if (createdObject == null)
          createdObject = createdObjectId;
        
        // Tuple layout: slots 0 to 2 hold the resolved whenFound subject, predicate and object,
        // and slots 3 to 5 hold the thenCreates idents as strings, which retrieveResource reads as
        // dot-separated paths.
        Object[] mappingTuple = {matchingSubject, matchingPredicate, matchingObject, 
            createdSubjectId, createdPredicateId, createdObjectId};
        
        // A rule is indexed only under its first Resource slot. Example: a whenFound subject x
        // that names no variable, together with a predicate variable bound to P, is filed in
        // mappingFromPredicates under P. A rule with no Resource slot goes into no table and never
        // fires.
        if (matchingSubject instanceof Resource) {
          mappingFromSubjects.put(matchingSubject, mappingTuple);
        }
        else if (matchingPredicate instanceof Resource) {
          mappingFromPredicates.put(matchingPredicate, mappingTuple);
        }
        else if (matchingObject instanceof Resource) {
          mappingFromObjects.put(matchingObject, mappingTuple);
        }

      }
    }
    // Inference path: Pellet's reasoner loads the document itself, and the properties, classes and
    // individuals in its knowledge base are created before the subjects of the reasoner's model.
    if(useInference){

      OWLReasoner reasoner = new OWLReasoner();
      
      reasoner.load(owlFile);
      KnowledgeBase kb = reasoner.getKB();
      log.info("Ontology = " + kb.getOntology());
      createResources(kb.getProperties(),true);
      createResources(kb.getClasses(),true);
      createResources(kb.getIndividuals(),true);
      Set concreteResourcesToCreate = new HashSet();
      Set blankResourcesToCreate = new HashSet();
      
      // Anonymous restrictions and list nodes are not created here; processStatements sends
      // restriction objects to processRestriction and skips list subjects. Other blank nodes are
      // keyed by their toString text and created with concrete set to false.
      ResIterator rit = reasoner.getModel().listSubjects();
      while(rit.hasNext()){
        com.hp.hpl.jena.rdf.model.Resource subject = rit.nextResource();
        String subjectAcc = null ;
        if (subject.isAnon()) {
          if (subject.canAs(Restriction.class)) {
            log.info("RestrictionClassDescription. No need to process it");
          }
          else if (subject.canAs(RDFList.class)) {
            log.info("List Description. No need to process it");
          }
          else {
            blankResourcesToCreate.add(subject.toString());
          }
        }
        else {
          concreteResourcesToCreate.add(subject.getURI()); 
        }
      }
      
      createResources(concreteResourcesToCreate,true);
      createResources(blankResourcesToCreate,false);

      // Properties, classes and individuals are processed before the statements, so inverses from
      // the knowledge base are already set when addQuad checks getInverse.
      processProperties(kb);
      processClasses(kb);
      processIndividuals(kb);
      processStatements(reasoner.getModel());
      
    }
    else {
  
      // create the ontology
      OntDocumentManager mgr = new OntDocumentManager();
      mgr.setProcessImports(processImports);
      OntModelSpec s = new OntModelSpec( OntModelSpec.OWL_MEM );
      s.setDocumentManager( mgr );
      OntModel model = ModelFactory.createOntologyModel( s, null );
      
      // read the ontology
      model.read(owlFile);
      
      
      // collecting all the resource to create
      Set concreteResourcesToCreate = new HashSet();
      // Sets are used so that a property returned by several of the list calls below, such as one
      // that is both an object property and transitive, is created and processed only once.
      Set blankResourcesToCreate = new HashSet();
      Set propertiesToCreate = new HashSet();
      Set stringValuesToCreate = new HashSet();
      Set allProperties = new HashSet();
      Set objectProperties = new HashSet();
      Set datatypeProperties = new HashSet();
      log.info("collecting resources to create");
      // Named classes are collected first; the subjects and objects found later are added to the
      // same set.
      ExtendedIterator cit = model.listNamedClasses();
      while(cit.hasNext()) { 
        concreteResourcesToCreate.add(((com.hp.hpl.jena.rdf.model.Resource) cit.next()).getURI());
      }
      cit.close();
      // Each property kind is listed separately: the URIs feed the bulk creation, and the Property
      // objects feed processProperties.
      ExtendedIterator pit = model.listAnnotationProperties();
      while(pit.hasNext()) { 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listDatatypeProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listFunctionalProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listInverseFunctionalProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listObjectProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listOntProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listSymmetricProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      pit = model.listTransitiveProperties();
      while(pit.hasNext()){ 
        Property prop = (Property)pit.next();
        propertiesToCreate.add(prop.getURI());
        allProperties.add(prop);
      }
      pit.close();
      log.info("starting creating properties");
      // Properties are created and given inverses before any subject or object resources are
      // created, so processStatements meets properties whose declared inverses are already in
      // place.
      createResources(propertiesToCreate,true);
      log.info("properties created");
      processProperties(allProperties);
      // Subjects are filtered as in the inference path: restrictions and lists are skipped, other
      // blank nodes go in by their toString text, and named ones go in by URI.
      ResIterator rit = model.listSubjects();
      while(rit.hasNext()){
        com.hp.hpl.jena.rdf.model.Resource subject = rit.nextResource();
        if (subject.isAnon()) {
          if (subject.canAs(Restriction.class)) {
            log.info("RestrictionClassDescription. No need to process it");
          }
          else if (subject.canAs(RDFList.class)) {
            log.info("List Description. No need to process it");
          }
          else {
            blankResourcesToCreate.add(subject.toString());
          }
        }
        else {
          concreteResourcesToCreate.add(subject.getURI()); 
        }
      }
      
      // Objects: a literal adds its lexical form for bulk string-value creation, and a named
      // resource joins the concrete set. Anonymous lists are only logged item by item and are not
      // created.
      NodeIterator oit = model.listObjects();
      while(oit.hasNext()) {
        RDFNode object = oit.nextNode();
        if (object.canAs(Literal.class)) {
          stringValuesToCreate.add(((Literal) object.as(Literal.class)).getLexicalForm());
        }
        else if (object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
          com.hp.hpl.jena.rdf.model.Resource res = (com.hp.hpl.jena.rdf.model.Resource) object.as(com.hp.hpl.jena.rdf.model.Resource.class);
          if (res.isAnon()) {
            if (res.canAs(Restriction.class)) {
              log.info("RestrictionClassDescription. No need to process it");
            }
            else if (res.canAs(RDFList.class)) {
              log.info("List Description. No need to process it");
              
              RDFList rdflist = (RDFList) res.as(RDFList.class);
              for (Iterator list_it = rdflist.iterator();list_it.hasNext();) {
                log.info("listItem=" + list_it.next()); 
              }
            }
            else {
              blankResourcesToCreate.add(res.toString());
            }
          }
          else {
            concreteResourcesToCreate.add(res.getURI()); 
          }
        }
        
      }
      
      // Concrete resources, blank resources and string values all exist in bulk before the
      // statement walk starts.
      createResources(concreteResourcesToCreate,true);
      createResources(blankResourcesToCreate,false);
      createStringValues(stringValuesToCreate);
      
      processStatements(model);
    }
    // The cache is emptied before the final flush; a flush error fails the load before the
    // table analysis.
    resourceFactory.emptyCache();
    try{
      Session sess = HibernateUtil.currentSession();
      sess.flush();
      log.info("done...");
    }
    catch(HibernateException he){
      he.printStackTrace()  ;
      throw new AllontoException("cannot store the statements of " + owlFile, he);
    }

    // now make a call to optimise tables to ensure maximum access speed
    try{
      // Refreshes table statistics over the session's JDBC connection. SQL or Hibernate failures
      // here are only printed, so load still returns normally.
      Session sess = HibernateUtil.currentSession();
      Connection con = sess.connection();
      Statement stmt = con.createStatement();
      stmt.executeUpdate("ANALYZE TABLE arc,connector,connector2entity,context,contextswitch,cs2c,entity,property,resource,resourcetype,stringvalue;");
      stmt.close();
    }
    catch(HibernateException he){
      he.printStackTrace()  ;
    }
    catch(SQLException se){
      se.printStackTrace()  ;
    }


    
  }
  
  /**
   * Hands the whole set to the factory together with the concrete flag and then flushes. The set
   * holds URIs and blank-node text in the plain path and knowledge-base terms in the inference
   * path. A flush failure is printed and the load carries on.
   */
  public void createResources(Set resourcesSet, boolean concrete) throws AllontoException {
    log.info("about to create " + resourcesSet.size() + " resources");
    fireOwlParsingEvent("creating " + resourcesSet.size() + " resources");
    resourceFactory.createResourcesIfNeeded(resourcesSet,concrete);
    try{
      Session sess = HibernateUtil.currentSession();
      sess.flush();
     }
    catch(HibernateException he){
      he.printStackTrace();
    }
    log.info("done.");
  }

  /**
   * Same pattern for literal lexical forms: a bulk call to the factory, then a flush whose failure
   * is only printed.
   */
  public void createStringValues(Set literalsSet) throws AllontoException {
    log.info("about to create " + literalsSet.size() + " literals");
    fireOwlParsingEvent("creating " + literalsSet.size() + " literals");
    resourceFactory.createStringValuesIfNeeded(literalsSet);
    try{
      Session sess = HibernateUtil.currentSession();
      sess.flush();
    }
    catch(HibernateException he){
      he.printStackTrace();
    }
    log.info("done.");
  }

  /**
   * For each class, adds a subClass target from each direct subclass to the class.
   * getSubClasses(clazz, true) is walked as a set of sets, each inner set holding equivalent
   * subclasses, and every member gets the link. Terms printed as not(_TOP_) are skipped both as
   * parent and as child.
   */
  public void processClasses(KnowledgeBase kb) throws AllontoException {

    log.info("Processing classes");
    
    Set classes = kb.getClasses();
    Iterator cit = classes.iterator();
    while(cit.hasNext()){
      ATermAppl clazz = (ATermAppl) cit.next();
      if(clazz.toString().equals("not(_TOP_)")){
        continue;
      }
      Resource res = resourceFactory.getResource(clazz.toString(),true);
      Set subClasses = kb.getSubClasses(clazz,true);
      if(subClasses != null){
        Iterator it = subClasses.iterator();
        while(it.hasNext()){
          Set eqSubClasses = (Set) it.next();
          Iterator it2 = eqSubClasses.iterator();
          while(it2.hasNext()){
            ATermAppl subClass = (ATermAppl) it2.next();
            if(subClass.toString().equals("not(_TOP_)")){
              continue;
            }
            Resource subRes = resourceFactory.getResource(subClass.toString(),true);
            subRes.addTarget(subClassProperty,res);
          }
        }
      }
    }
  }
  
  /**
   * Links direct sub-properties to each property the same way processClasses links subclasses. It
   * then picks an inverse in priority order: a named inverse; the property itself when symmetric;
   * otherwise, for a non-datatype property still without one, a synthetic inverse whose accession
   * is the role text plus INT (partOf gives partOfINT), flagged as not a named property.
   * Transitive roles are marked transitive.
   */
  public void processProperties(KnowledgeBase kb) throws AllontoException {

    log.info("Processing properties");

    Set properties = kb.getProperties();
    Iterator pit = properties.iterator();
    while(pit.hasNext()){
      ATermAppl prop = (ATermAppl)pit.next();
      // This lookup passes no creation flag, unlike the others here; the property resources were
      // already created from kb.getProperties earlier in load.
      Resource res = resourceFactory.getResource(prop.toString());
      Set subProperties = kb.getSubProperties(prop,true);
      if(subProperties != null){
        Iterator it = subProperties.iterator();
        while(it.hasNext()){
          Set eqSubProperties = (Set) it.next();
          Iterator it2 = eqSubProperties.iterator();
          while(it2.hasNext()){
            Role subProperty = (Role) it2.next();
            Resource subRes = resourceFactory.getResource(subProperty.toString(),true);
            subRes.addTarget(subPropertyProperty,res);
          }
        }
      }
      Role role = kb.getProperty(prop);
      if(role.hasNamedInverse()){
        Resource inverseProp = resourceFactory.getResource(role.getInverse().toString(),true);
        res.setInverse(inverseProp);
      }
      else if(role.isSymmetric()){
        res.setInverse(res);
      }
      else if(! res.hasInverse() && ! role.isDatatypeRole()){
        Resource inverseRes = resourceFactory.getResource(role.toString() + "INT",true);
        inverseRes.setNamedProperty(false); // this is an inferred property
        res.setInverse(inverseRes);
      }
      if(role.isTransitive()){
        res.setTransitive(true);
      }
    }
  }
  
  /**
   * Jena counterpart of the knowledge-base version. For an OntProperty, the declared inverse is
   * read with getInverse, falling back to getInverseOf, and a symmetric property becomes its own
   * inverse; transitivity is copied as well.
   */
  public void processProperties(Set properties) throws AllontoException {

    log.info("Processing properties");

    
    Iterator pit = properties.iterator();
    while(pit.hasNext()){
      Property prop = (Property)pit.next();
      Resource res = resourceFactory.getResource(prop.getURI());
      if (prop.canAs(OntProperty.class)) {
        OntProperty ontProp = (OntProperty) prop.as(OntProperty.class);
        if(ontProp.hasInverse()) {
          OntProperty inverse = ontProp.getInverse(); 
          if (inverse==null) {
            inverse = ontProp.getInverseOf();
          }
          Resource inverseProp = resourceFactory.getResource(inverse.getURI(),true);
          res.setInverse(inverseProp);
        }
        else if(ontProp.canAs(SymmetricProperty.class)){
          res.setInverse(res);
        }
        if(ontProp.canAs(TransitiveProperty.class)){
          res.setTransitive(true);
        }
      }
      // Runs after the checks above, so only non-datatype properties still without an inverse get
      // the synthetic one: a URI ending in #hasPart gets an inverse accession ending in
      // #hasPartINT.
      if(! prop.canAs(DatatypeProperty.class) && ! res.hasInverse()) {
        Resource inverseRes = resourceFactory.getResource(prop.getURI() + "INT",true);
        inverseRes.setNamedProperty(false); // this is an inferred property
        res.setInverse(inverseRes);
      }
    }
  }
  
  /**
   * Adds every direct type of each individual as a resource type; getTypes(ind, true) is walked as
   * sets of equivalent classes, and each member of each set is added.
   */
  public void processIndividuals(KnowledgeBase kb) throws AllontoException {

    log.info("Processing individuals");

    Set individuals = kb.getIndividuals();
    Iterator iit = individuals.iterator();
    while(iit.hasNext()){
      ATermAppl ind = (ATermAppl)iit.next();
      Resource indRes = resourceFactory.getResource(ind.toString(),true);
      Set types = kb.getTypes(ind,true);
      if(types != null){
        Iterator it = types.iterator();
        while(it.hasNext()){
          Set eqTypes = (Set) it.next();
          Iterator it2 = eqTypes.iterator();
          while(it2.hasNext()){
            ATermAppl type = (ATermAppl) it2.next();
            Resource typeRes = resourceFactory.getResource(type.toString(),true);
            indRes.addResourceType(typeRes);
          }
        }
      }
    }
  }
  
  /**
   * Turns each model statement into one or more quads. The predicate must have a URI, ignored
   * predicates are dropped, anonymous restriction and list subjects are skipped, and other blank
   * subjects are keyed by their toString text. Literal objects become string values, named objects
   * become resources, anonymous restriction objects go to processRestriction, and other blank
   * objects become resources keyed by their toString text. A missing URI, or an object of none of
   * these kinds, stops the JVM with exit code 1.
   */
  public void processStatements(Model model) throws AllontoException {
    log.info("Processing statements");
    log.info(model.size() + " statements to be processed");
    fireOwlParsingEvent("creating " + model.size() + " statements");
    StmtIterator it = model.listStatements();
    int nbBatches = 0;
    // ctr counts every statement taken from the iterator, including ones later dropped by the
    // continue branches, so the flush interval is measured in statements read rather than
    // statements stored.
    int ctr = 0;
    while(it.hasNext()){
      // Every 10000 statements the session is flushed so pending Hibernate work does not build up
      // for the whole model. nbBatches counts completed batches, so after the third batch the log
      // reports 30000.
      if (++ctr==10000) {
        ctr=0;
        nbBatches++;
        log.info("statements processed=" + nbBatches*10000);
        try{
          Session sess = HibernateUtil.currentSession();
          sess.flush();
         }
        catch(HibernateException he){
          he.printStackTrace();
        }
        log.info("done.");
      }
      com.hp.hpl.jena.rdf.model.Statement statement = it.nextStatement();
      Property predicate = statement.getPredicate();
      String predicateAcc = predicate.getURI() ;
      if (predicateAcc == null) {
        log.fatal("the following predicate is not an URI: " + predicate);
        System.exit(1);
      }
      
      // Checked before the subject is examined, so an ignored statement never touches its subject
      // or object.
      if (ignoredPredicates.contains(predicateAcc)) continue;
      
      com.hp.hpl.jena.rdf.model.Resource subject = statement.getSubject() ;
      String subjectAcc = null ;
      if (subject.isAnon()) {
        if (subject.canAs(Restriction.class)) {
          // there is no real identifier. But this is unique amongst them
          subjectAcc = subject.toString();
          continue;
        }
        else if (subject.canAs(RDFList.class)) {
          // what to do about the lists?
          continue;
        }
        else {
          // probably put a specific accession #
          subjectAcc = subject.toString();
        }
      }
      else {
        subjectAcc = subject.getURI() ;
        if (subjectAcc == null) {
          log.fatal("the following subject has no URI: " + subject);
          System.exit(1);
        }
      }
      
      RDFNode object = statement.getObject() ;
      Entity objectNode = null;
      
      // what if the Object is another Anonymous object, e.g. a Restriction. What should the operation
      // be called?
      if (object.canAs(Literal.class)) {
        objectNode = resourceFactory.getStringValue(((Literal) object.as(Literal.class)).getLexicalForm(),true);
      }
      else if (object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
        com.hp.hpl.jena.rdf.model.Resource res = (com.hp.hpl.jena.rdf.model.Resource) object.as(com.hp.hpl.jena.rdf.model.Resource.class);
        if (! res.isAnon()) {
          String resAcc = res.getURI();
          if (resAcc==null) {
            log.fatal("the following resource has no URI: " + res);
            System.exit(1);
          }
          objectNode = getResourceOrProperty(res);
          
        }
        else {
          // what should be done here???
          if (res.canAs(Restriction.class)) {
            // an anonymous restriction is stored by processRestriction
            processRestriction((Restriction) res.as(Restriction.class), subjectAcc, predicateAcc);
            // The result of processRestriction is not examined: whether or not the restriction was
            // stored, the statement is never also added as a plain quad.
            continue;
          }
          else {
            // must be something else
            objectNode = resourceFactory.getResource(res.toString(),true);
            log.info("created Anonymous object=" + res.getId().toString());
            log.info("subject=" + subjectAcc);
            log.info("predicate=" + predicateAcc);

            
          }
        }
      }
      else {
        log.fatal("the following object is not an URI, a blank node nor a Literal: " + object);
        System.exit(1);
      }
      // Keeps addQuad from receiving a null object when the factory returns nothing for it.
      if(objectNode == null) continue;
      // A reified statement is added once per reification, each time with its own context
      // resource. Every property on the reifying resource other than rdf:subject, rdf:predicate,
      // rdf:object and rdf:type becomes a target of that context, which is keyed by the
      // reification's blank-node id or URI. If no other property is present, contextResource stays
      // null and the quad is added without a context.
      if(statement.isReified()){
        RSIterator rsI = statement.listReifiedStatements();
        while(rsI.hasNext()){
          ReifiedStatement rs = rsI.nextRS();
          log.info("statementReified=" + rs.getStatement().asTriple());
          log.info("ReifiedBy=" + rs);
          Resource contextResource = null ;
          StmtIterator si = model.listStatements(rs,null,(RDFNode) null); 
          while(si.hasNext()) {
            com.hp.hpl.jena.rdf.model.Statement st = si.nextStatement();
            com.hp.hpl.jena.rdf.model.Resource pred = st.getPredicate();
            String predAcc = pred.getURI();
            if (predAcc==null) {
              log.warn("the following predicate is not an URI: " + predicate);
              continue;
            }
            if(predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject")
                || predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate")
                || predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#object")
                || predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
              continue;
            }
            if (contextResource == null) {
              String contextAcc = null ;
              if (rs.isAnon()) {
                contextAcc = rs.getId().toString() ;
              }
              else {
                contextAcc = rs.getURI() ;
              }
              if (contextAcc == null) {
                log.fatal("Found a reified statement with no identifier");
                System.exit(1);
              }
              contextResource = resourceFactory.getResource(contextAcc,true);
            }
            // Each context property gets a synthetic INT inverse when it has none, in the same way
            // addQuad treats statement predicates.
            Resource contextProp = resourceFactory.getResource(predAcc, true);
            if(contextProp.getInverse()== null){
              Resource inverseRes = resourceFactory.getResource(predAcc + "INT",true);
              inverseRes.setNamedProperty(false); // this is an inferred property
              contextProp.setInverse(inverseRes);
            }
            RDFNode target = st.getObject();
            Entity contextTarget = null ;
            if (target.canAs(Literal.class)) {
              contextTarget = resourceFactory.getStringValue(((Literal) target.as(Literal.class)).getLexicalForm(),true);
            }
            else if (target.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
              com.hp.hpl.jena.rdf.model.Resource res = (com.hp.hpl.jena.rdf.model.Resource) target.as(com.hp.hpl.jena.rdf.model.Resource.class);
              if (!res.isAnon()) {
                String resAcc = res.getURI();
                if (resAcc == null) {
                  log.fatal("the following resource has no URI: " + res);
                  System.exit(1);
                }
                contextTarget = resourceFactory.getResource(res.getURI(),true);
              }
              else {
                // An anonymous restriction used as a context value stops the JVM with exit code 1.
                if (target.canAs(Restriction.class)) {
                  // this is a restriction and must be processed as such
                  // TODO
                  log.fatal("code needed to handle restriction used in reification");
                  System.exit(1);
                }
                else {
                  contextTarget = resourceFactory.getResource(res.toString(),true);
                }
              }
            }
            else {
              log.fatal("the following object is not an URI, a blank node nor a Literal: " + object);
              System.exit(1);
            }
            contextResource.addTarget(contextProp, contextTarget);
          }
          addQuad(subjectAcc, predicateAcc, objectNode, contextResource);
        }
      }
      else{
        // A statement that is not reified becomes a single quad without a context.
        addQuad(subjectAcc, predicateAcc, objectNode, null);
      }
    }
  }

  /**
   * Returns the factory's resource for the URI with the creation flag; every named object, whether
   * class, property or individual, goes through this one lookup.
   */
  private Entity getResourceOrProperty(com.hp.hpl.jena.rdf.model.Resource res) throws AllontoException {
    return resourceFactory.getResource(res.getURI(),true);
  }

  /**
   * Stores one subject-predicate-object fact with an optional context. A subject, or a resource
   * object, whose accession is not(_TOP_) is dropped. Rules are looked up by subject, then
   * predicate, then object, and the first tuple found is rechecked on all three slots because it
   * was indexed under only one; String slots match anything.
   */
  private void addQuad(String subjectAcc, String predicateAcc, Entity objectNode, Resource contextNode) throws AllontoException {
    if (subjectAcc.equals("not(_TOP_)")) return;
    if ((objectNode instanceof Resource) && ((Resource) objectNode).getAcc().equals("not(_TOP_)")) return;
    
    Resource subjectResource ;
    Resource predicateResource;
    subjectResource = resourceFactory.getResource(subjectAcc,true);
    predicateResource = resourceFactory.getResource(predicateAcc, true);
    
    
    Object[] mappingTuple = null;
    
    // Example: a rule indexed under predicate P whose object slot is a variable bound to O fires
    // only when the object is also O. If the recheck fails, the original statement is stored
    // unchanged.
    if (
        ((mappingTuple = (Object[]) mappingFromSubjects.get(subjectResource))!=null)
        || ((mappingTuple = (Object[]) mappingFromPredicates.get(predicateResource))!=null)
        || ((mappingTuple = (Object[]) mappingFromObjects.get(objectNode))!=null)
       ) {
      // a defined mapping for the statement has been encountered

      
      Object matchingSubject = mappingTuple[0];
      Object matchingPredicate = mappingTuple[1];
      Object matchingObject = mappingTuple[2];
      
      // recalculate the mapping to see if the case will effectively apply
      if (
          (
              !(matchingSubject instanceof Resource) 
              || matchingSubject.equals(subjectResource)
          ) 
          && (
              !(matchingPredicate instanceof Resource) 
              || matchingPredicate.equals(predicateResource)
          ) 
          && 
          (
              !(matchingObject instanceof Resource) 
              || matchingObject.equals(objectNode)
          )
      ) {
        // Each thenCreates path is resolved through retrieveResource against the matched
        // statement; if any of the three comes back null, nothing is stored at all.
        Resource newSubjectResource = (Resource) retrieveResource((String) mappingTuple[3], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
        Resource newPredicateResource = (Resource) retrieveResource((String) mappingTuple[4], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
        Entity newObjectNode = (Entity) retrieveResource((String) mappingTuple[5], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
        if (newObjectNode==null) System.err.println(objectNode);
        subjectResource = newSubjectResource;
        predicateResource = newPredicateResource;
        objectNode = newObjectNode;
        if ((subjectResource==null) || (predicateResource==null) || (objectNode==null)) {
          return;
        }
      }
    }
    
    // A type statement adds to the subject's resource types instead of adding a target, and any
    // context is ignored.
    if (predicateResource == typeProperty) {
      // change the type of an entity
      // FIXME May we not reinstall the same type here and there?
      subjectResource.addResourceType((Resource) objectNode) ;
      return;
    }
    else if (predicateResource.equals(inverseProperty)) {
      // specific case. A property is defined as being the inverse
      // of another one
      if (contextNode!=null) {
        log.error("Context specified for an inverse property");
        System.exit(1);
      }
      subjectResource.setInverse((Resource) objectNode) ;
      return;
    }
    
    
    // install an inferred inverse for a predicate that has none
    if (predicateResource.getInverse()==null) {
      Resource inverseRes = resourceFactory.getResource(predicateResource.getAcc() + "INT",true);
      inverseRes.setNamedProperty(false); // this is an inferred property
      predicateResource.setInverse(inverseRes);
    }
    
    // Only this path passes contextNode on; contexts from reifications and from restrictions both
    // end up here.
    subjectResource.addTarget(predicateResource, objectNode, contextNode);
  }
  
  /**
   * Resolves a dot-separated path such as X.p against the matched statement. Each token is first
   * looked up as a variable; failing that, a token equal to a String rule slot stands for the
   * statement's subject, predicate or object. The first non-null token starts the path, and each
   * later token must be a Resource used as a predicate through getTarget. Example: with X the
   * subject slot and p bound to P, X.p yields the subject's target under P.
   */
  private Object retrieveResource (String statement, Object matchingSubject, Object matchingPredicate, Object matchingObject, Resource subjectResource, Resource predicateResource, Entity objectNode) {
    log.info("retrieving resource for statement=" + statement);
    Object newResource = null;
    StringTokenizer st = new StringTokenizer(statement, ".");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      log.info("processing token=" + token);
      Object tokenResource = variables.get(token);
      if (tokenResource==null) {
        if (token.equals(matchingSubject)) {
          tokenResource = subjectResource;
        }
        else if (token.equals(matchingPredicate)) {
          tokenResource = predicateResource;
        }
        else if (token.equals(matchingObject)) {
          tokenResource = objectNode;
        }
      }
      log.info("associated resource=" + tokenResource);
      // A token that resolves to nothing while no start is set leaves newResource null, so the
      // next token can start the path instead.
      if (newResource==null) {
        newResource = tokenResource;
        continue;
      }
      // A later token that is not a Resource is logged and skipped, leaving the path at its
      // current step.
      if (tokenResource instanceof Resource) {
        newResource = ((Resource) newResource).getTarget((Resource) tokenResource);
      }
      else {
        log.error("tokenResource " + tokenResource + " cannot be utilised as a predicate");
        continue;
      }
    }
    if (newResource!=null) {
      log.info("corresponding resource=" + newResource + " of class " + newResource.getClass());
    }
    else {
      log.info("Failed to retrieve resource");
    }
    return newResource;
  }
 
  /**
   * Returns the text of value.toString() as it is; a null value throws NullPointerException.
   */
  public static String toString (Object value) {
    String ident = value.toString();
    ident.indexOf('#');
    return ident;
  }




  /**
   * Stores a restriction that appears as the object of subjectAcc and predicateAcc. It first reads
   * owl:onProperty, which must be a property with a URI, and adds a quad from the subject to that
   * property under staticDefProperty. Then, for allValuesFrom, hasValue and someValuesFrom, it
   * adds subject, predicateAcc and the value, with a context resource taken from the restriction.
   * Cardinality restrictions return false after the staticDef quad has already been written.
   */
  private boolean processRestriction(Restriction restriction, String subjectAcc, String predicateAcc) throws AllontoException {
    com.hp.hpl.jena.rdf.model.Statement stmt = restriction.getModel().getProperty(restriction,restriction.getModel().createProperty("http://www.w3.org/2002/07/owl#onProperty"));
    if( stmt == null ) {
      log.warn("OnProperty should be specified for restriction");
      return false;
    }
    
    RDFNode n = stmt.getObject();
    // A missing onProperty statement only makes the method return false, but a null or
    // non-property target stops the JVM.
    if(n == null){
      log.fatal("the target of a 'onProperty' is null");
      System.exit(1);
    }
    
    Property prop = null; 
    String propAcc = null;
    if(n.canAs(Property.class)){
      prop = (Property) n.as(Property.class); 
    }
    else{
      log.error("the target of a 'onProperty' is not a property");
      System.exit(1);
    }
    if(prop == null){
      log.fatal("Problem during the conversion of a RDFNode to a Property");
      System.exit(1);
    }
    
    propAcc = prop.getURI();
    if (propAcc==null) {
      log.error ("The OnProperty of a restriction must have a valid URI");
      return false;
    }

    // Written before the restriction kind is checked, so every restriction with a usable
    // onProperty leaves this quad, including the ones that later return false.
    Entity objectNode = resourceFactory.getResource(propAcc,true);
    addQuad(subjectAcc, staticDefProperty.getAcc(), objectNode,null);

    RDFNode target = null;
    RDFNode value = null;
    if(restriction.isAllValuesFromRestriction()){
      AllValuesFromRestriction avfr = restriction.asAllValuesFromRestriction();
      value = avfr.getAllValuesFrom();
    }
    else if(restriction.isHasValueRestriction()){
      HasValueRestriction hvr = restriction.asHasValueRestriction();
      value = hvr.getHasValue();
    }
    else if(restriction.isSomeValuesFromRestriction()){
      SomeValuesFromRestriction svfr = restriction.asSomeValuesFromRestriction();
      value = svfr.getSomeValuesFrom();
    }
    else if((restriction.isCardinalityRestriction()) || (restriction.isMaxCardinalityRestriction()) || (restriction.isMinCardinalityRestriction())){
      return false;
    }
    else {
      log.error ("type of restriction not expected=" + restriction);
      return false;
    }
    if(value == null){
      log.error("The value of a restriction is null");
      return false;
    }
    
    if(value.canAs(Literal.class)){
      objectNode = resourceFactory.getStringValue(((Literal)value.as(Literal.class)).getLexicalForm(),true);
    }
    else if(value.canAs(com.hp.hpl.jena.rdf.model.Resource.class)){
      com.hp.hpl.jena.rdf.model.Resource res = (com.hp.hpl.jena.rdf.model.Resource) value.as(com.hp.hpl.jena.rdf.model.Resource.class);
      // Anonymous class values, such as nested class expressions, are not stored; only literals
      // and named resources reach the final quad.
      if (res.isAnon()) {
        log.error ("Restriction on anonymous classes is not suported");
        log.error ("OWL inference should probably be used");
        return false;
      }
      String resAcc = res.getURI();
      if (resAcc == null) {
        log.fatal("the following target of restriction has no URI: " + res);
        return false;
      }
      objectNode= resourceFactory.getResource (resAcc,true);
    }
    // The resource propAcc plus "cntx" (partOf gives partOfcntx) is linked to the property through
    // onProperty; the context actually passed to addQuad is then the resource keyed by the
    // restriction's toString text.
    Resource contextNode = resourceFactory.getResource(propAcc + "cntx",true);
    Resource propertyNode = resourceFactory.getResource(propAcc,true);
    contextNode.addTarget(onProperty, propertyNode);
    contextNode = resourceFactory.getResource(restriction.toString(), true);
    
    addQuad(subjectAcc, predicateAcc, objectNode,contextNode);
    
    return true;
  }

  
  /** Adds an OwlParsingListener to the OwlReader.
   * 
   * @param l
   *          the OwlParsingListener to add
   */
  public void addOwlParsingListener(OwlParsingListener l) {
    listenerList.add(OwlParsingListener.class, l);
  }

  /** Removes an OwlParsingListener from the OwlReader.
   * 
   * @param l
   *          the OwlParsingListener to remove
   */
  public void removeOwlParsingListener(OwlParsingListener l) {
    listenerList.remove(OwlParsingListener.class, l);
  }

  /** Fire the owlParsingEventReceived method of all registered OwlParsingListeners
   */
  protected void fireOwlParsingEvent(String message) {
    // Walks the pair array from the end, so listeners are called in reverse order of registration.
    // One event is built lazily for the first matching listener and shared by all of them, so no
    // event is built when nobody is listening; it is reset afterwards so the next message gets a
    // fresh event.
    Object[] listeners = listenerList.getListenerList();
    // Each listener occupies two elements - the first is the listener class
    // and the second is the listener instance
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == OwlParsingListener.class) {
        if (owlParsingEvent == null)
        owlParsingEvent = new OwlParsingEvent(this, message);
        ((OwlParsingListener) listeners[i + 1]).owlParsingEventReceived(owlParsingEvent);
      }
    }
    owlParsingEvent = null;
  }


}
