/*
 * Converts a tab-separated GO association file into OWL written as RDF/XML. Each run of
 * consecutive lines with the same GO accession becomes one owl:Class listing biowl:annotates links
 * to gene products, followed by one owl:Thing per association carrying its evidence code and
 * database cross references. File names and an optional gene filter come from system properties
 * read when the class is loaded. importFile streams the input once and buffers the owl:Thing text
 * until its class is closed. Once 10000 lines have been counted, it starts a new numbered part
 * file at the next GO accession boundary, and each part file gets its own header from getHeader.
 */
package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.Io;
import fr.unice.bioinfo.util.OwlUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;

public class Assoc2owl {

    private static Log log = LogFactory.getLog(Assoc2owl.class);

    private static ResourceFactory resourceFactory = AllontoFactory
            .getResourceFactory();

    /**
     * These static fields are read once when the class loads, so OUT, ASSOC_FILENAME and FILTER
     * must already be set by then, for example as -D options. OUT is also the base name of the
     * part files: OUT, then OUT-1, OUT-2 and so on.
     */
    static String outputFile = System.getProperty("OUT");

    static String inputFile = System.getProperty("ASSOC_FILENAME");

    /**
     * Path of an optional file holding one gene key per line; lines are trimmed and blank ones are
     * ignored.
     */
    static String filterFile = System.getProperty("FILTER");

    public Assoc2owl() {
    }

    public static void main(String[] args) {
        // log4j is configured before importFile runs, so its log calls use this configuration.
        PropertyConfigurator.configure(System.getProperty("log4j.configuration"));

        new Assoc2owl().importFile();
    }

    private void importFile() {

        // An empty FILTER value is treated the same as an absent one.
        if (filterFile != null && filterFile.length() == 0)
            filterFile = null;
        Set geneFilter = null;
        if (filterFile != null) {
            geneFilter = new HashSet();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(filterFile));
            } catch (IOException ioe) {
                log.fatal("Cannot read from filter file=" + filterFile);
                System.exit(1);
            }
            String line = null;
            try {
                while ((line = in.readLine()) != null) {
                    String geneName = line.trim();
                    if (geneName.length() > 0)
                        geneFilter.add(geneName);
                }
                in.close();
            } catch (IOException ioe) {
                log.fatal("Problem occured when reading a line."
                        + " Last read line=" + line);
                System.exit(1);
            }
            // An empty or whitespace-only filter file also turns filtering off, so every line is
            // kept rather than none.
            if (geneFilter.isEmpty())
                geneFilter = null;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile,
                    false)));
        } catch (IOException ioe) {
            log.fatal("Cannot create outputFile=" + outputFile);
            System.exit(1);
        }

        out.println(getHeader());
        // nbPart numbers the part files; nbLines counts input lines since the current part began.
        int nbPart = 0;
        int nbLines = 0;

        BufferedReader in = Io.initReader(inputFile);

        String importStmt = null;
        // memoGoId holds the accession of the owl:Class currently open in the output, or null when
        // none is open. assocDef holds that class's owl:Thing elements until the class is closed.
        String memoGoId = null;
        int assocNb = 0;
        StringBuffer assocDef = null;
        do {
            importStmt = Io.readNextImportStmt(in, inputFile);

            if (importStmt == null)
                break;
            importStmt = importStmt.trim();
            // A line that is empty after trimming ends the import just as end of input does, so
            // nothing after a blank line is read.
            if (importStmt.length() == 0) {
                break;
            }
            if (importStmt.startsWith("!")) {
                System.err.println(importStmt);
                continue;
            }
            // Every line that reaches here is counted, including lines later dropped for format,
            // NOT or the filter.
            nbLines++;

            // pad empty columns so that the tokenizer does not skip them
            while (importStmt.indexOf("\t\t") != -1) {
                // replaceAll replaces non-overlapping pairs, hence the loop: "a\t\t\tb" becomes
                // "a\t \t\tb" on the first pass and "a\t \t \tb" on the second. The inserted space
                // trims to "".
                importStmt = importStmt.replaceAll("\t\t", "\t \t");
            }
            String assoc_dbname = null;
            String assoc_dbkey = null;
            String assoc_symbol = null;
            String assoc_not = null;
            String assoc_goId = null;
            String assoc_dbRefs = null;
            String assoc_evidence = null;
            String assoc_with = null;
            String assoc_aspect = null;
            String assoc_geneName = null;
            String assoc_synonyms = null;
            String assoc_type = null;
            String assoc_taxon = null;
            String assoc_date = null;
            String assoc_assignedBy = null;

            String current_dbname = null;
            String current_dbkey = null;
            // Exactly 15 columns are read; extra tokens are ignored. Fewer tokens throw and the
            // line is skipped. Only empty columns between tabs are padded, so a line whose last
            // column is empty yields 14 tokens and is skipped.
            StringTokenizer st = new StringTokenizer(importStmt, "\t");
            try {
                assoc_dbname = st.nextToken().trim();
                assoc_dbkey = st.nextToken().trim();
                assoc_symbol = st.nextToken().trim();
                assoc_not = st.nextToken().trim();
                assoc_goId = st.nextToken().trim();                        
                assoc_dbRefs = st.nextToken().trim();
                assoc_evidence = st.nextToken().trim();
                assoc_with = st.nextToken().trim();
                assoc_aspect = st.nextToken().trim();
                assoc_geneName = st.nextToken().trim();
                assoc_geneName = assoc_geneName.replaceAll("\"","'");
                assoc_synonyms = st.nextToken().trim();
                assoc_synonyms = assoc_synonyms.replaceAll("\"","'");
                assoc_type = st.nextToken().trim();
                assoc_taxon = st.nextToken().trim();
                assoc_date = st.nextToken().trim();
                assoc_assignedBy = st.nextToken().trim();
            } catch (NoSuchElementException e) {
                //problems of format
                log.warn("problem of format in line '" + importStmt + "'");
                continue;
            }

            // Lines with the NOT qualifier, in any case, are dropped entirely.
            if (assoc_not.equalsIgnoreCase("NOT"))
                continue;
            if (geneFilter != null) {
                // The filter is matched exactly against the second column, not against the symbol.
                if (!geneFilter.contains(assoc_dbkey))
                    continue;
            }

            String specieId = "0";
            //Variations on taxon values not processed yet
            if (assoc_taxon!=null && assoc_taxon.startsWith("taxon:")) {
                specieId = assoc_taxon.substring(6);

            }
            // Grouping depends on consecutive lines. If an accession reappears after another one,
            // a second owl:Class with the same rdf:about is written. The buffered owl:Thing
            // elements are printed after the closing tag, outside the class.
            if (!assoc_goId.equals(memoGoId)) {
                if (memoGoId != null) {
                    out.println(" </owl:Class>");
                    out.println(assocDef);
                    assocDef = null;
                }        
                // Splitting happens only at accession boundaries, so a part can exceed 10000 lines
                // but a class never spans two files. For example, with nbPart at 0, file OUT is
                // closed and the next part opened is OUT-1.
                if (nbLines >= 10000) {
                    nbLines = 0;
                    out.println(" </rdf:RDF>");
                    out.flush();
                    out.close();
                    out = null;
                    nbPart++;
                }

                // out is null only right after a split, because the first file is opened before
                // the loop.
                if (out == null) {
                    String fileName = outputFile;
                    if (nbPart != 0)
                        fileName = fileName + "-" + nbPart;
                    try {
                        out = new PrintWriter(new BufferedWriter(
                                new FileWriter(fileName, false)));
                    } catch (IOException ioe) {
                        log.fatal("Cannot create outputFile=" + fileName);
                        System.exit(1);
                    }
                    out.println(getHeader());
                }

                // A malformed accession ends the whole import instead of skipping the line; the
                // previous class is already closed.
                if (!assoc_goId.startsWith("GO:")) {
                    log.error("Go accession key '" + assoc_goId + " ' is not well formed");
                    // Clearing memoGoId keeps the block after the loop from closing the class a
                    // second time; the file still ends with </rdf:RDF>.
                    memoGoId = null;
                    break;
                }
                // For example, GO:0001234 becomes GO_0001234 and is written as
                // rdf:about="&go;GO_0001234", which the header's go entity expands.
                String goId = assoc_goId.substring(3);

                goId = "GO_" + goId;
                out.println(" <owl:Class rdf:about=\"&go;" + goId + "\">");
                memoGoId = assoc_goId;
            }

            // assocNb keeps counting across part files, so A1, A2 and so on are unique over the
            // whole run. rdf:ID="A7" resolves against xml:base to the same resource as
            // rdf:about="#A7" in its owl:Thing.
            assocNb++;
            String assocId = "A" + assocNb;
            out.println("   <biowl:annotates rdf:ID=\"" + assocId + "\" rdf:resource=\"" + OwlUtil.getLSID(assoc_dbname,assoc_dbkey) + "\"/>");

            StringTokenizer synonym_st = new StringTokenizer(assoc_synonyms,"|");
            while (synonym_st.hasMoreTokens()) {
                String synonym = synonym_st.nextToken().trim();
                // Synonyms containing <, > or & are never written. Only synonyms starting with CG
                // add a link; all others produce no output.
                if (synonym.indexOf('<')!=-1 || synonym.indexOf('>')!=-1 || synonym.indexOf('&')!=-1) continue;
                if (synonym.startsWith("CG")) out.println("   <biowl:annotates rdf:resource=\"" + OwlUtil.getLSID("drosophila_gene",synonym) + "\"/>");
            }

            // The buffer is created for the first association of a class, and later owl:Thing
            // elements are separated by a newline.
            if (assocDef == null)
                assocDef = new StringBuffer();
            else
                assocDef.append("\n");
            assocDef.append(" <owl:Thing rdf:about=\"#" + assocId + "\">\n");

            // The evidence code becomes a fragment of the biowl namespace; for example, IEA
            // becomes &biowl;IEA.
            assocDef.append("   <biowl:hasEvidence rdf:resource=\"&biowl;"
                    + assoc_evidence + "\"/>\n");

            // "PMID:123|DB:X" gives two xrefs. An entry without a colon, such as "PMID", is
            // skipped. "a:b:c" uses only a and b. A padded empty column trims to "" and gives
            // none.
            StringTokenizer st2 = new StringTokenizer(assoc_dbRefs, "|");
            while (st2.hasMoreTokens()) {
                String dbRef = st2.nextToken().trim();
                StringTokenizer st3 = new StringTokenizer(dbRef, ":");
                if (!st3.hasMoreTokens()) {
                    //statement ignored in rdf format in order to avoid problem of format in the dbRef structure
                    continue;
                }
                String dbName = st3.nextToken().trim();
                if (!st3.hasMoreTokens()) {
                    continue;
                }
                String dbKey = st3.nextToken().trim();
                String xrefsDesc = generateXrefsDesc(dbName, dbKey);
                if (xrefsDesc != null) {
                    assocDef.append(xrefsDesc);
                    assocDef.append("\n");
                }
            }
            assocDef.append(" </owl:Thing>");
        } while (importStmt != null);
        // Closes the last open class and writes its buffered owl:Thing elements; this is skipped
        // when the loop ended on a malformed accession.
        if (memoGoId != null) {
            out.println(" </owl:Class>");
            out.println(assocDef);
            assocDef = null;
        }

        // Only the file open at the end gets this closing tag here; earlier parts were closed at
        // their split.
        out.println("</rdf:RDF>");
        out.flush();
        out.close();
    }

    /**
     * Builds the biowl:xref description of one database cross reference.
     */
    private String generateXrefsDesc(String dbName, String dbKey) {
        String dbAcc = "http://www.unice.fr/bioinfo/owl/biowl#" + dbName;

        String desc = "   <biowl:xref>\n";
        desc += "     <biowl:Dbxref>\n";
        desc += "       <biowl:acc rdf:datatype=\"xsd:string\">"
                + dbKey + "</biowl:acc>\n";
        desc += "       <biowl:db rdf:resource=\"" + dbAcc + "\"/>\n";
        desc += "     </biowl:Dbxref>\n";
        desc += "   </biowl:xref>";
        return desc;
    }

    //********** Build header
    private String getHeader() {
        // The entities declared here, such as &go; and &biowl;, are the ones importFile uses
        // inside attribute values. xml:base is the base against which rdf:ID and "#A1" references
        // resolve. The header is written at the start of every part file.
        return "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE rdf:RDF [\n"
                + "<!ENTITY rdf     \"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" >\n"
                + "<!ENTITY rdfs    \"http://www.w3.org/2000/01/rdf-schema#\" >\n"
                + "<!ENTITY xsd     \"http://www.w3.org/2001/XMLSchema#\" >\n"
                + "<!ENTITY owl     \"http://www.w3.org/2002/07/owl#\" >\n"
                + "<!ENTITY go      \"http://www.geneontology.org/owl#\" >\n"
                + "<!ENTITY biowl   \"http://www.unice.fr/bioinfo/owl/biowl#\" >\n" + "]>\n"
                + "<rdf:RDF\n"
                + "xmlns        = \"&biowl;\"\n"
                + "xmlns:owl    = \"&owl;\"\n"
                + "xmlns:go     = \"&go;\"\n"
                + "xml:base     = \"http://www.unice.fr/bioinfo/owl/biowl\"\n"
                + "xmlns:biowl  = \"http://www.unice.fr/bioinfo/owl/biowl#\"\n"
                + "xmlns:rdf    = \"&rdf;\"\n"
                + "xmlns:rdfs= \"&rdfs;\"\n"
                + "xmlns:xsd    = \"&xsd;\"\n" + ">\n";
    }


}
