/*
 * Exports one organism's genes, transcripts and translations from an Ensembl MySQL database into
 * RDF/OWL XML files, configured through system properties (SPECIE, ENSEMBLDB, OUT, FILTER,
 * ENSEMBLHOST, MAX_OBJECTS_PER_FILE). main reads the split size and sets up logging, then
 * importOrganism runs three passes over one connection in a fixed order: genes, then transcripts,
 * then translations. Each pass writes its own set of files, each opened with getHeader and closed
 * with the rdf:RDF end tag. Every cross-reference goes through generateXrefsDesc, which numbers it
 * from a counter shared by all passes and queues a reification statement in a shared buffer that
 * the pass prints after each closing element. When a gene filter is given, the transcript pass
 * adds transcript ids to it so the translation pass can filter on them.
 */
package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.util.OwlUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class Ensembl2owl {
	private static Log   log        = LogFactory.getLog(Ensembl2owl.class);
	/**
	 * Read once at class load; SPECIE feeds each transcript's specie reference, ENSEMBLDB names
	 * the database on the server, and OUT is the prefix of every output file name.
	 */
	static                String driverName = "com.mysql.jdbc.Driver", specieId = System.getProperty("SPECIE"), ensemblDBName = System.getProperty("ENSEMBLDB"), outputFile = System.getProperty("OUT");
	/**
	 * Number of rows after which output moves to a new file; -1, or any value not above zero,
	 * turns splitting off because every check requires maxInstances > 0.
	 */
	static                int    maxInstances = -1;
	/**
	 * Path of a file listing gene stable ids, one per line; unset or empty means every gene is
	 * exported.
	 */
	static                String filterFile = System.getProperty("FILTER");
	/** Host of the Ensembl MySQL server, from ENSEMBLHOST; the public Ensembl server by default. */
	static                String ensemblHost = System.getProperty("ENSEMBLHOST", "ensembldb.ensembl.org");
	/**
	 * Source of the xref ids X1, X2 and so on; it is only ever incremented, so ids stay unique
	 * across all three passes even though they land in different files.
	 */
	int			xrefNb = 0;
	
	/**
	 * Reification statements queued by generateXrefsDesc for the element currently open; each pass
	 * prints and replaces this buffer after a closing tag, so the statements sit at the top level
	 * of rdf:RDF rather than inside the element.
	 */
	StringBuffer reificationStatements = new StringBuffer();
	
	
	public static void main(String[] args) {
		
		// A missing or non-numeric MAX_OBJECTS_PER_FILE leaves maxInstances at -1, so nothing is
		// split.
		String strMaxObjects = System.getProperty("MAX_OBJECTS_PER_FILE");
		if(strMaxObjects != null) {
			try {
				maxInstances  = Integer.parseInt(strMaxObjects);
			} catch(NumberFormatException nfe) {
				maxInstances = -1;
			}
		}
	
		
		// Logging is configured from the file named by log4j.configuration before any work starts.
		PropertyConfigurator.configure(System.getProperty("log4j.configuration"));	
		new Ensembl2owl().importOrganism();
	}
	private void importOrganism() {
		// An empty FILTER property is treated the same as an unset one.
		if(filterFile != null && filterFile.length() == 0)
			filterFile = null;
		
		Set geneFilter = null;
		if(filterFile != null) {
			geneFilter = new HashSet();
			BufferedReader in=null;
			try {
				in = new BufferedReader(new FileReader(filterFile));
			} catch(IOException ioe) {
				log.fatal("Cannot read from filter file="+filterFile);
				System.exit(1);
			}
			String line=null;
			// Whitespace around each line is trimmed and blank lines are skipped.
			try {
				while((line = in.readLine()) != null) {
					String geneName = line.trim();
					if(geneName.length() > 0)
						geneFilter.add(geneName);
				}
				in.close();
			} catch(IOException ioe) {
				log.fatal("Problem occured when reading a line. Last read line="+line);
				System.exit(1);
			}
			// A filter file that yields no ids turns filtering off rather than excluding every
			// gene.
			if(geneFilter.isEmpty())
				geneFilter = null;
		}
		
		/* create gene file */
		PrintWriter out=null;
		try {
			// The first gene file is OUT-gene.owl; rollovers produce OUT-gene-1.owl,
			// OUT-gene-2.owl and so on. Passing false to FileWriter truncates any existing file.
			out = new PrintWriter( new BufferedWriter(new FileWriter(outputFile+"-gene.owl", false)));
		} catch(IOException ioe) {
			log.fatal("Cannot create outputFile="+outputFile);
			System.exit(1);
		}
		// nbInstances counts kept result rows, not genes, since a gene appears once per
		// cross-reference row; nbFiles numbers the rollover files.
		int nbInstances = 0;
		int nbFiles     = 0; 
		out.println(getHeader());
		Statement stmt;
		Connection conEnsembl = initEnsemblConnection();				
		
		/* import genes */
		log.info("retrieving genes");
		try {
			stmt = conEnsembl.createStatement();
			// The LEFT JOINs keep genes that lack a symbol, database or region, but the WHERE test
			// on object_xref drops genes with no gene-typed xref row. Ordering by stable id keeps
			// all rows of one gene adjacent, which the grouping below relies on.
			String query = "SELECT gene_stable_id.stable_id, gene.description, xref1.display_label, external_db.db_name, xref2.dbprimary_acc, seq_region.name, gene.seq_region_start, gene.seq_region_end, gene.seq_region_strand FROM gene INNER JOIN gene_stable_id USING (gene_id) LEFT JOIN xref AS xref1 on xref1.xref_id=gene.display_xref_id LEFT JOIN object_xref ON object_xref.ensembl_id=gene.gene_id LEFT JOIN xref AS xref2 on xref2.xref_id=object_xref.xref_id LEFT JOIN external_db USING (external_db_id) LEFT JOIN seq_region ON seq_region.seq_region_id=gene.seq_region_id where object_xref.ensembl_object_type='gene' ORDER BY gene_stable_id.stable_id";
			
			log.info("Query executed");

			
			// Stable id of the gene whose element is currently open; null until the first kept
			// row.
			String memoGeneStableId = null;
			ResultSet rs = stmt.executeQuery(query);
			int nbPart = 0;
			int nbLines = 0;
			while (rs.next()) {
				String geneStableId = rs.getString("gene_stable_id.stable_id");
				// Filtered rows are skipped before counting, so they never affect file splitting.
				if(geneFilter != null && !geneFilter.contains(geneStableId))
					continue;
				String fullName     = rs.getString("gene.description");
				String symbol       = rs.getString("xref1.display_label");
				String dbName       = rs.getString("external_db.db_name");	
				String dbKey        = rs.getString("xref2.dbprimary_acc");
				
				String chromosome   = rs.getString("seq_region.name");
				String startPos     = rs.getString("gene.seq_region_start");
				String endPos       = rs.getString("gene.seq_region_end");
				String strand       = rs.getString("gene.seq_region_strand");

				
				nbInstances++;
				
				if(!geneStableId.equals(memoGeneStableId)) {
					if(memoGeneStableId!=null) {
						out.println(" </biowl:Gene>");
						// The queued reifications of the gene just closed follow its end tag, then
						// the buffer is replaced for the next gene.
						out.println(reificationStatements.toString());
						reificationStatements = new StringBuffer();
						// A rollover happens only at a gene boundary, after the previous gene is
						// closed. With maxInstances 3: gene A's two rows bring the count to 2,
						// gene B's first row makes it 3, so A is closed, OUT-gene-1.owl is opened,
						// the count is reset to 0 and B is written to the new file without its
						// first row counted there.
						if(maxInstances > 0 && nbInstances >= maxInstances) {
							out.println("</rdf:RDF>");
							out.flush(); out.close();
							nbFiles++;
							try {
								out = new PrintWriter( new BufferedWriter(new FileWriter(outputFile+"-gene-"+nbFiles+".owl", false)));	
							} catch(IOException ioe) {
								log.fatal("Cannot create outputFile="+outputFile);
								System.exit(1);
							}
							out.println(getHeader());
							nbInstances = 0;
						}
					}
					if(fullName != null) {
						// Text from the first " [Source" onward is cut; for example "kinase
						// [Source:X]" becomes "kinase".
						int index = fullName.indexOf(" [Source");
						if(index != -1)
							fullName = fullName.substring(0, index);
					}
					out.println(" <biowl:Gene rdf:about=\"#"+geneStableId+"\">");
					if(symbol != null)
						out.println("   <biowl:symbol rdf:datatype=\"xsd:string\">"+encodeInXML(symbol)+"</biowl:symbol>");
					if(fullName != null)
						out.println("   <biowl:fullName rdf:datatype=\"xsd:string\">"+encodeInXML(fullName)+"</biowl:fullName>");
					if(chromosome != null) {
						// Chromosome, strand and positions are written as stored; only symbol and
						// fullName pass through encodeInXML.
						out.println("   <biowl:chromosome rdf:datatype=\"xsd:string\">"+chromosome+"</biowl:chromosome>");
					}
					if(strand != null)
						out.println("   <biowl:strand rdf:datatype=\"xsd:string\">"+strand+"</biowl:strand>");
					if(startPos != null)
						out.println("   <biowl:startPos rdf:datatype=\"xsd:string\">"+startPos+"</biowl:startPos>");
					if(endPos != null)
						out.println("   <biowl:endPos rdf:datatype=\"xsd:string\">"+endPos+"</biowl:endPos>");
					// The gene's own stable id is also written as an xref, under the database name
					// drosophila_gene, whatever the species.
					out.println(generateXrefsDesc("drosophila_gene", geneStableId, false));
					memoGeneStableId=geneStableId;
				}
				// Xrefs from these databases, or with no database, are dropped; "go" is compared
				// ignoring case, the others exactly.
				if(! (
						dbName == null ||
						"go".equalsIgnoreCase(dbName) || 
						"EMBL".equals(dbName) ||
						"protein_id".equals(dbName) ||
						"Ens_Hs_transcript".equals(dbName) ||
						"Ens_Hs_translation".equals(dbName)
					 )
					 ) {
					// Runs for every kept row, including the one that opened the gene, so each row
					// adds at most one xref inside the open element.
					out.println(generateXrefsDesc(dbName, dbKey, false));
				}
				
			}
			// After the last row the final gene is still open, so it is closed here together with
			// its queued reifications.
			if(memoGeneStableId!=null) {
				out.println(" </biowl:Gene>");
				out.println(reificationStatements.toString());
				reificationStatements = new StringBuffer();
			}
			rs.close(); stmt.close();
		} catch(SQLException e) {
			e.printStackTrace(); log.fatal("Error while the retrieving of ensembl genes"); System.exit(1);
		}
		out.println("</rdf:RDF>");
		out.flush(); out.close();
			
		/* import transcripts */
		log.info("retrieving transcripts");
		try {
			// The transcript pass starts its own file set and row count, using the same rollover
			// rule as the gene pass.
			out = new PrintWriter( new BufferedWriter(new FileWriter(outputFile+"-transcript.owl", false)));	
		} catch(IOException ioe) {
			log.fatal("Cannot create outputFile="+outputFile);
			System.exit(1);			
		}
		nbInstances = 0;
		nbFiles = 0;
		out.println(getHeader());
		try {
			stmt = conEnsembl.createStatement();
			// Unlike the gene query, external_db is INNER JOINed, so rows whose xref has no
			// external database are dropped here rather than tested later.
			String query = "SELECT transcript_stable_id.stable_id, gene_stable_id.stable_id, xref1.display_label, external_db.db_name, xref2.dbprimary_acc FROM transcript INNER JOIN transcript_stable_id USING (transcript_id) INNER JOIN gene_stable_id ON transcript.gene_id=gene_stable_id.gene_id LEFT JOIN xref AS xref1 ON xref1.xref_id=transcript.display_xref_id LEFT JOIN object_xref ON object_xref.ensembl_id=transcript.transcript_id LEFT JOIN xref AS xref2 on xref2.xref_id=object_xref.xref_id INNER JOIN external_db USING (external_db_id) where object_xref.ensembl_object_type='transcript' ORDER BY transcript_stable_id.stable_id";
			log.info("query executed");
			String memoTranscriptStableId = null;
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				String transcriptStableId = rs.getString("transcript_stable_id.stable_id");
				String geneStableId = rs.getString("gene_stable_id.stable_id");
				if(geneFilter != null && !geneFilter.contains(geneStableId))
					continue;
				// Each transcript of a kept gene joins the same set, which the translation pass
				// then checks transcript ids against; this is why transcripts must be exported
				// before translations.
				if(geneFilter != null)
					geneFilter.add(transcriptStableId);
				String symbol        = rs.getString("xref1.display_label");
				String dbName        = rs.getString("external_db.db_name");
				String dbKey         = rs.getString("xref2.dbprimary_acc");
				nbInstances++;
				
				if(!transcriptStableId.equals(memoTranscriptStableId)) {
					if(memoTranscriptStableId!=null) {
						out.println(" </biowl:Transcript>");
						out.println(reificationStatements.toString());
						reificationStatements = new StringBuffer();
						if(maxInstances > 0 && nbInstances >= maxInstances) {
							out.println("</rdf:RDF>");
							out.flush(); out.close();
							nbFiles++;
							try {
								out = new PrintWriter( new BufferedWriter(new FileWriter(outputFile+"-transcript-"+nbFiles+".owl", false)));	
							} catch(IOException ioe) {
								log.fatal("Cannot create outputFile="+outputFile);
								System.exit(1);
							}
							out.println(getHeader());
							nbInstances = 0;
						}
					}

					out.println(" <biowl:Transcript rdf:about=\"#"+transcriptStableId+"\">");
					// Only transcripts carry the specie reference; for example SPECIE=7227 gives
					// #specie7227.
					out.println("   <biowl:specie rdf:resource=\"#specie"+specieId+"\"/>");
					if(symbol != null)
						out.println("   <biowl:symbol rdf:datatype=\"xsd:string\">"+encodeInXML(symbol)+"</biowl:symbol>");
					// Links the transcript to its gene through the gene's stable id as a local
					// fragment, matching the rdf:about written in the gene files.
					out.println("   <biowl:transcribedFrom rdf:resource=\"#"+geneStableId+"\"/>");
					out.println(generateXrefsDesc("drosophila_transcript", transcriptStableId, false));
					memoTranscriptStableId=transcriptStableId;
				}
				if(! (
						"go".equalsIgnoreCase(dbName) || 
						"EMBL".equals(dbName) ||
						"protein_id".equals(dbName) ||
						"Ens_Hs_transcript".equals(dbName) ||
						"Ens_Hs_translation".equals(dbName)
					 )
					 ) {
					out.println(generateXrefsDesc(dbName, dbKey, false));
				}
				
			}
			if(memoTranscriptStableId!=null) {
				out.println(" </biowl:Transcript>");
				out.println(reificationStatements.toString());
				reificationStatements = new StringBuffer();
			}
			rs.close(); stmt.close();
		} catch(SQLException e) {
			// Any SQL failure here ends the process; files finished so far stay on disk.
			log.fatal("Error while retrieving Ensembl transcripts"); System.exit(1);
		}
		out.println("</rdf:RDF>");
		out.flush(); out.close();
	
		/* import translation */
		log.info("retrieving translation");
		try {
			out = new PrintWriter( new BufferedWriter(new FileWriter(outputFile+"-translation.owl", false)));	
		} catch(IOException ioe) {
			log.fatal("Cannot create outputFile="+outputFile);
			System.exit(1);			
		}
		nbInstances = 0;
		nbFiles = 0;
		out.println(getHeader());
		try {
			stmt = conEnsembl.createStatement();
			// Rows join through transcript_stable_id, so each translation carries its transcript
			// id for filtering and for the translatedFrom link.
			String query = "SELECT translation_stable_id.stable_id, transcript_stable_id.stable_id, external_db.db_name, xref.dbprimary_acc FROM translation INNER JOIN translation_stable_id USING (translation_id) INNER JOIN transcript_stable_id ON translation.transcript_id=transcript_stable_id.transcript_id  LEFT JOIN object_xref ON object_xref.ensembl_id=translation.translation_id LEFT JOIN xref on xref.xref_id=object_xref.xref_id INNER JOIN external_db USING (external_db_id) where object_xref.ensembl_object_type='translation' ORDER BY translation_stable_id.stable_id";
			log.info("query executed");
			String memoTranslationStableId = null;
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				String translationStableId = rs.getString("translation_stable_id.stable_id");				
				String transcriptStableId  = rs.getString("transcript_stable_id.stable_id");
				// A translation is kept only if its transcript id was added to the set during the
				// transcript pass.
				if(geneFilter != null && !geneFilter.contains(transcriptStableId))
					continue;
				String dbName = rs.getString("external_db.db_name");
				String dbKey = rs.getString("xref.dbprimary_acc");	
				nbInstances += 1;

				if(!translationStableId.equals(memoTranslationStableId)) {
					if(memoTranslationStableId!=null) {
						out.println(" </biowl:Translation>");
						out.println(reificationStatements.toString());
						reificationStatements = new StringBuffer();
						if(maxInstances > 0 && nbInstances >= maxInstances) {
							out.println("</rdf:RDF>");
							out.flush(); out.close();
							nbFiles++;
							try {
								out = new PrintWriter( new BufferedWriter(new FileWriter(outputFile+"-translation-"+nbFiles+".owl", false)));	
							} catch(IOException ioe) {
								log.fatal("Cannot create outputFile="+outputFile);
								System.exit(1);
							}
							out.println(getHeader());
							nbInstances = 0;
						}
					}

					out.println(" <biowl:Translation rdf:about=\"#"+translationStableId+"\">");
					out.println("   <biowl:translatedFrom rdf:resource=\"#"+transcriptStableId+"\"/>");
					out.println(generateXrefsDesc("drosophila_translation", translationStableId, false));
					memoTranslationStableId=translationStableId;
				}
				if(! (
						"go".equalsIgnoreCase(dbName) || 
						"EMBL".equals(dbName) ||
						"protein_id".equals(dbName) ||
						"Ens_Hs_transcript".equals(dbName) ||
						"Ens_Hs_translation".equals(dbName)
					 )
					 ) {
					out.println(generateXrefsDesc(dbName, dbKey, false));
				}
				
			}
			if(memoTranslationStableId!=null) {
				out.println(" </biowl:Translation>");
				out.println(reificationStatements.toString());
				reificationStatements = new StringBuffer();
			}
			rs.close(); stmt.close();
		} catch(SQLException e) {
			log.fatal("Error while the retrieving of ensembl translations"); System.exit(1);
		}
		out.println("</rdf:RDF>");
		out.flush(); out.close();
		try {
			// The connection is shared by all three passes and closed only after the last one; a
			// failure to close is just printed.
			conEnsembl.close();
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Instead of escaping, & and < become '-', so "A&B<1" turns into "A-B-1"; other characters,
	 * quotes included, pass through unchanged.
	 */
	private String encodeInXML(String text) {
		text = text.replace('&', '-');
		text = text.replace('<', '-');
		return text;
	}
	/**
	 * Builds one biowl:xref block and, as a side effect, increments xrefNb and appends the
	 * matching reification to reificationStatements, so callers must print that buffer after the
	 * enclosing element closes. A '/' in the database name becomes '_' so the database reference
	 * stays one fragment; "Uniprot/SWISSPROT" with key "P1" gives the fragment #Uniprot_SWISSPROT.
	 * When OwlUtil.getLSID returns null, the Dbxref is written without rdf:about.
	 */
	private String generateXrefsDesc(String dbName, String dbKey, boolean isObsolete) {
		dbName = dbName.replace('/', '_');
		dbKey = encodeInXML(dbKey);
		String dbAcc = "http://www.unice.fr/bioinfo/owl/biowl#"+dbName;
		String lsid = OwlUtil.getLSID(dbName, dbKey);
		// Pre-increment makes the first id X1.
		String xrefId = "X"+ (++xrefNb);
		String desc = "   <biowl:xref rdf:ID=\""+xrefId+"\">\n";
		desc += "     <biowl:Dbxref"+(lsid==null?">":" rdf:about=\""+lsid+"\">")+"\n";
		desc += "       <biowl:acc rdf:datatype=\"xsd:string\">"+dbKey+"</biowl:acc>\n";
		desc += "       <biowl:db rdf:resource=\""+dbAcc+"\"/>\n";		
		if(isObsolete)
			desc += "       <biowl:obsolete rdf:datatype=\"xsd:boolean\">true</biowl:acc>\n";
		desc += "     </biowl:Dbxref>\n";
		desc += "   </biowl:xref>";
		reificationStatements.append(generateXrefReification(xrefId, dbAcc));
		return desc;
	}
	/**
	 * Written outside the xref element, this statement refers back to it through #X<n> and ties it
	 * to its source database.
	 */
	private String generateXrefReification(String xrefId, String dbAcc) {
		String reif =   "<owl:Thing rdf:about=\"#"+xrefId+"\">\n"
			        +   "  <biowl:sourceDatabase rdf:resource=\""+dbAcc+"\"/>\n"
			        +   "</owl:Thing>\n";
		return reif;
	}
	/**
	 * Returns the XML prolog, the entity declarations and the opening rdf:RDF tag with biowl as
	 * the default namespace; the caller must write the end tag itself.
	 */
	private String getHeader() {
		return "<?xml version=\"1.0\"?>\n"
				+"<!DOCTYPE rdf:RDF [\n"
				+"<!ENTITY rdf     \"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" >\n"
				+"<!ENTITY rdfs    \"http://www.w3.org/2000/01/rdf-schema#\" >\n"  
				+"<!ENTITY xsd     \"http://www.w3.org/2001/XMLSchema#\" >\n"      
				+"<!ENTITY owl     \"http://www.w3.org/2002/07/owl#\" >\n"         
				+"<!ENTITY biowl   \"http://www.unice.fr/bioinfo/owl/biowl#\" >\n"
				+"]>\n"
				
				+"<rdf:RDF\n"
				+"xmlns     = \"&biowl;\"\n" 
				+"xmlns:owl = \"&owl;\"\n"
				+"xml:base  = \"http://www.unice.fr/bioinfo/owl/biowl\"\n"                                                                 
				+"xmlns:biowl=\"http://www.unice.fr/bioinfo/owl/biowl#\"\n"                                                                     
				+"xmlns:rdf = \"&rdf;\"\n"                                                                                            
				+"xmlns:rdfs= \"&rdfs;\"\n"                                                                                           
				+"xmlns:xsd = \"&xsd;\"\n"                                                                                            
				+">\n";
	}
	/**
	 * Loads the MySQL driver by class name and opens the connection; any failure ends the process,
	 * so callers never receive null.
	 */
	private Connection initEnsemblConnection() {
		try {
			Class.forName(driverName);
		} catch(ClassNotFoundException  e) { 
			log.fatal("Driver not found : "+driverName); System.exit(1);
		}
		Connection con;
		try {		
			// Connects to the Ensembl MySQL server on ensemblHost as the anonymous user with an
			// empty password.
			con = DriverManager.getConnection("jdbc:mysql://"+ensemblHost+"/"+ensemblDBName, "anonymous", "");		
		} catch (SQLException e) {
			log.fatal("Unable to establish a connection with Ensembl"); System.exit(1); return null;
		}
		return con;
	}

}
