package fr.unice.bioinfo.batch;

import com.hp.hpl.jena.rdf.arp.ALiteral;
import com.hp.hpl.jena.rdf.arp.ARP;
import com.hp.hpl.jena.rdf.arp.AResource;
import com.hp.hpl.jena.rdf.arp.ParseException;
import com.hp.hpl.jena.rdf.arp.StatementHandler;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * a simple RDF parser based on ARP.
 */
public class ImportRdf {

    private static Log log = LogFactory.getLog(ImportRdf.class);
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

    private static Resource instanceOfProperty = null;
    private static Resource subPropertyProperty = null;
    private static Resource subClassProperty = null;
    private static Resource nameProperty = null;
    private static Resource trueProperty = null;
    private static Resource annotatesProperty = null;
    private static Resource identifiesProperty = null;
    private static Resource inverseProperty = null;
    private static Resource typeProperty = null;
     // predicates accessions that do not have to be saved in the database
    private static List ignoredPredicates; 
   
    
    // these fields are used to remove quads containing description of statement
    // which means rdf:type: rdf:Statement.
    private static Resource currentStatement = null;
    /**
     * Together with currentStatement these collect the rdf:subject, rdf:predicate and rdf:object
     * of one reified statement; all four are reset to null only once the three parts are known.
     */
    private static Resource subjectOfReifiedStatement = null;
    private static Resource predicateOfReifiedStatement = null;
    private static Resource objectOfReifiedStatement = null;      
    
    /**
     * Never assigned in the code shown, so process() always falls back to the base URL built in
     * load().
     */
    private static String xmlBase = null;
    
    
    
    /**
     * main method
     */
    public static void main (String[] argv) throws AllontoException { 
        // A store that cannot be opened stops the import before the file is parsed.
        try { 
            	HibernateUtil.createDefaultSession();
          }
        catch (HibernateException e) {
            throw new AllontoException("cannot open the store", e);
        }

        String owlFile	= System.getProperty("OWL_FILE");
        String inference = System.getProperty("USE_INFERENCE");
        // USE_INFERENCE is treated as a flag: any value, even "false", turns inference on; only
        // its absence turns it off.
        new ImportRdf().parse(owlFile, (inference!=null)); 
        
    }
    
	private void parse(String fileUrl, boolean useInference) throws AllontoException {
	    Configuration config = AllontoFactory.getConfig().getConfiguration();
		if (config == null) {
			config = new BaseConfiguration();
		}
	 
	    load(fileUrl, config, useInference);
	}
 
    /**
     * Resolves the configured predicates and the factory's built-in properties before parsing, so
     * they are in place when statements arrive. Unset keys fall back to the default accessions
     * "INSTANCEOF", "ANNOTATES" and "IDENTIFIES".
     */
    public void load(String owlFileName, Configuration conf, boolean useInference) throws AllontoException {
        // The ignored.predicate key may be absent from the configuration; isIgnoredPredicate
        // relies on this list not being null.
        ignoredPredicates = conf.getList("ignored.predicate");
        instanceOfProperty = resourceFactory.getResource(conf.getString("predicate.instanceof", "INSTANCEOF"), true) ;
        annotatesProperty = resourceFactory.getResource(conf.getString("predicate.annotates", "ANNOTATES"), true);
        identifiesProperty = resourceFactory.getResource(conf.getString("predicate.identifies", "IDENTIFIES"), true);
        inverseProperty = resourceFactory.getInverseProperty();
        subPropertyProperty =  resourceFactory.getSubPropertyProperty();
        subClassProperty = resourceFactory.getSubClassProperty();
        nameProperty = resourceFactory.getNameProperty();
        trueProperty = resourceFactory.getTrueProperty();
        typeProperty = resourceFactory.getTypeProperty();
		// Memory caching makes repeated getResource calls for the same accession return the same
		// object, which the identity comparisons in addQuad depend on.
		resourceFactory.setMemoryCached(true);
      
        arp = new ARP();
        arp.getHandlers().setStatementHandler(new SH());
         
       InputStream in = null;
       String baseURL;
		// First tries the argument as a local file path, then as a URL; if both fail, both errors
		// are printed and the method returns without touching the session.
		try {
			File ff = new File(owlFileName);
			in      = new FileInputStream (ff);
			URL u   = ff.toURL();
			baseURL = u.toExternalForm();
            if (baseURL.startsWith ("file:/") && !baseURL.startsWith ("file://"))
                 baseURL = "file://"+baseURL.substring(5);
		} 
		catch (Exception e1) {
			
			try {
				URL u   = new URL(owlFileName);
				in      = u.openStream();
				baseURL = u.toExternalForm(); 
			} 
			catch (Exception e2) {
				System.err.println ("ARP: Failed to open: "+owlFileName);
				System.err.println ("    "+ParseException.formatMessage(e1));
				System.err.println ("    "+ParseException.formatMessage(e2));
				return;
			}
		}
        
        process (in, baseURL, owlFileName);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // finish and close
        try {
    
        // Runs even when parsing reported errors, so whatever was added before the failure is
        // still flushed.
        Session sess = HibernateUtil.currentSession();         
 
          sess.flush();
 
 
             sess.close();
              log.error("done...");

         }
        catch (HibernateException he ) {
            he.printStackTrace();
        } finally {
            try {
                HibernateUtil.closeSession();
            } catch (HibernateException he) {
                he.printStackTrace();
            }
        }
    }
    
    
    /**
     * Parse errors are reported on stderr but never thrown, so load() goes on to flush the session
     * either way.
     */
    private void process(InputStream in, String baseUrl, String sourceUrl) {
    	String base = xmlBase == null ? baseUrl : xmlBase;
        try {
            arp.load(in, base);
        } catch (IOException e) {
            System.err.println ("Error: "+sourceUrl+": "+ParseException.formatMessage(e));
        } catch (SAXException sax) {
            System.err.println ("Error: "+sourceUrl+": "+ParseException.formatMessage(sax));
        }
    }
    
    private static ARP arp;

    
    /**
     * Receives every triple from ARP; resource objects go to the first method and literal objects
     * to the second. Each triple whose predicate is not ignored is handed to addQuad, blank nodes
     * by their anonymous id and literals as string values.
     */
    private static class SH implements StatementHandler {
        SH() { }

        public void statement(AResource subj, AResource pred, AResource obj) {
            try {
                if (isIgnoredPredicate(pred.getURI())) return;
                addQuad(ImportRdf.toString(subj), pred.getURI(), resourceFactory.getResource(ImportRdf.toString(obj), true), null);
            } catch (AllontoException ae) {
                log.error("cannot store "+subj+", "+pred+", "+obj, ae);
            }
        }

        public void statement(AResource subj, AResource pred, ALiteral lit) {
            try {
                if (isIgnoredPredicate(pred.getURI())) return;
                addQuad(ImportRdf.toString(subj), pred.getURI(), resourceFactory.getStringValue(ImportRdf.toString(lit), true), null);
            } catch (AllontoException ae) {
                log.error("cannot store "+subj+", "+pred+", "+lit, ae);
            }
        }
    }
    
    /**
     * 
     * @param predAcc predicate accession.
     * @return true if the predicate is ignored
     */
    private static boolean isIgnoredPredicate(String predAcc) {
        if (ignoredPredicates.contains(predAcc)) {
            log.info("The predicate " +predAcc+ " is ignored");
            return true;                
        }
        return false;
    }
    
    
     
    
    /**
     * adds a new quad to the database
     */
    private static void addQuad(String subjectAcc, String predicateAcc, Entity objectNode, Resource contextNode)
        throws AllontoException {
    	
     	Resource subjectResource =   resourceFactory.getResource(subjectAcc, true);
        Resource predicateResource = resourceFactory.getResource(predicateAcc, true);

    	// no need to save the quad if predicate is typeProperty.
        // We only add the type to the subject description.
        if (predicateResource == typeProperty) {
            subjectResource.addResourceType((Resource)objectNode);
            if(((Resource)objectNode).getAcc().equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement")) {
                // Only one reified statement is tracked at a time; if a new one starts before the
                // last is complete, the old one is logged and dropped.
                if (currentStatement != null) {
                    log.error("the previous statement has not been processed");
                    log.error("previous statement="+currentStatement);
                    log.error("current statement="+subjectResource);
                }
                currentStatement   = subjectResource;
       }
            return;
        }
        
    	// if the predicate is an annotates property node,
    	// then we do not want to store the relation, but a relation with
    	// a target of the node it identifies.
    	// For example '_:1 ANNOTATES _:2' and '_:2 IDENTIFIES MGI:001' will be
    	// stored as '_:1 [any-relation-that-may-be-found-between-MGI] MGI:001'
		if (predicateResource.equals(annotatesProperty)) {
    		// A literal as the target of ANNOTATES stops the JVM rather than storing a partial
    		// graph.
    		if (objectNode instanceof Resource ) {
				Set targets = ((Resource)objectNode).getTargets(identifiesProperty, Resource.USE_SUBPROPERTIES);
    			// we use objectNode as target of the selected relation
    			if (targets != null && targets.iterator().hasNext()) {
  
    				// When several IDENTIFIES targets exist, only the first returned by the set's
    				// iterator is used, so the choice may vary between runs.
    				objectNode = (Entity)targets.iterator().next();
    	 	    }
	    		else {
	    			log.error("problem creating quad=("
	    					+subjectResource+","
	    					+predicateResource+","
	    					+objectNode+","
        					+contextNode);
	    			log.error("The objectNode is not used to identify a resource");
	    			return;
	    		}
    		}// the target of an ANNOTATES property is not a resource
    		else {
    			log.error("the target of an annotates property is not a resource");
    			log.error("quad=("
    					+subjectResource+","
    					+predicateResource+","
    					+objectNode+","
    					+contextNode);
    			System.exit(1);
    		}
    	}
		
		// we store the inverse of an InverseProperty.
    	// The INVERSE relation must be handled as follow:
    	// we assume that the contextNode is null!
    	if (predicateResource.equals(inverseProperty)) {
    		// we assume that the contextNode is null!
    		if (contextNode != null) {
    			log.error("Context specified for an inverse property");
				System.exit(1);
    		}
    		subjectResource.setInverse((Resource)objectNode);
    		return;
    	}
		

        // we create the inverse of a property when necessary
        if (predicateResource.getInverse() == null) {
        	Resource inverseRes =  resourceFactory.getResource(predicateResource.getAcc()+"INT",true);
        	inverseRes.setNamedProperty(false);
        	predicateResource.setInverse(inverseRes);
        }
        
        subjectResource.addTarget(predicateResource, objectNode, contextNode);
        
        /*
         * we try to detect the value of those properties to eventually
         * (in some cases) remove the quad describing a statement (rdf:Statement)
         *    ex: <rdf:Statement>
         *        <rdf:type rdf:resource="http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement"/>
         *        <rdf:object rdf:resource="PATO_0001057"/>
         *        <rdf:predicate rdf:resource="http://purl.org/obo/owl/obo#inheres_in_part_of"/>
         *        <rdf:subject rdf:resource="PATO_0001875"/></rdf:Statement> 
         *   
        */
        if (currentStatement == subjectResource) {
            if (predicateAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject")) {
                subjectOfReifiedStatement = (Resource)objectNode;
            }
            if (predicateAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate")) {
                predicateOfReifiedStatement = (Resource)objectNode;
            }
            if (predicateAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#object")) {
                objectOfReifiedStatement = (Resource)objectNode;
            }
            
            if (   (subjectOfReifiedStatement != null)
                && (predicateOfReifiedStatement != null)
                && (objectOfReifiedStatement != null)) {
                 
                // Once all three parts are known, the plain triple is replaced by the same triple
                // with the statement node as its context, so the reification is kept as a quad
                // rather than as loose triples.
                subjectOfReifiedStatement.removeTarget(predicateOfReifiedStatement, objectOfReifiedStatement);
                subjectOfReifiedStatement.addTarget(predicateOfReifiedStatement, objectOfReifiedStatement, currentStatement);
                
                currentStatement = null;
                subjectOfReifiedStatement = null;
                predicateOfReifiedStatement = null;
                objectOfReifiedStatement = null;
           }
        }
    }

     
    public static  String toString(Object o) {
    	String ident = o.toString();
    	// The result of indexOf is discarded; the method returns o.toString() unchanged and throws
    	// on null.
    	ident.indexOf('#');
    	return ident;
    }

}
