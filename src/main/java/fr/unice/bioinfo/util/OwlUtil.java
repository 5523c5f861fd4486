package fr.unice.bioinfo.util;

/**
 * Builds Life Science Identifiers (LSID) for database keys.
 */
public class OwlUtil {

    /**
     * Authority and namespace, per database name.
     */
    private static final String[][] LSID_PARTS = {
        {"drosophila_gene", "ensembl.org", "drosophila_gene"},
        {"drosophila_transcript", "ensembl.org", "drosophila_transcript"},
        {"drosophila_translation", "ensembl.org", "drosophila_translation"},
        // FlyBase gene ids: "FB" in GO association files, "flybase_gene_id" in Ensembl.
        {"FB", "uniprot.org.lsid.biopathways.org", "flybase"},
        {"flybase_gene_id", "uniprot.org.lsid.biopathways.org", "flybase"},
    };

    /**
     * Returns urn:lsid:authority:namespace:dbKey for a known database, null otherwise (or when
     * either argument is null).
     */
    public static String getLSID(String dbName, String dbKey) {
        if (dbName == null || dbKey == null)
            return null;
        // The first matching database name wins.
        for (int i = 0; i < LSID_PARTS.length; i++) {
            if (LSID_PARTS[i][0].equals(dbName))
                return "urn:lsid:" + LSID_PARTS[i][1] + ":" + LSID_PARTS[i][2] + ":" + dbKey;
        }
        return null;
    }
}
