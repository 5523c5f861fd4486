package fr.unice.bioinfo.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Line reading helpers for the batch converters. Callers do no error handling of their own: a
 * file that cannot be opened or read is logged as fatal and ends the process.
 */
public class Io {

    private static Log log = LogFactory.getLog(Io.class);

    /**
     * Opens the named file for reading; never returns null.
     */
    public static BufferedReader initReader(String fileName) {
        BufferedReader in = null;
        // The process ends rather than returning null, so callers never check the reader.
        if (fileName == null) {
            log.fatal("No file name given");
            System.exit(1);
        }
        try {
            in = new BufferedReader(new FileReader(fileName));
        } catch (IOException ioe) {
            log.fatal("Cannot read from file=" + fileName);
            System.exit(1);
        }
        // Not null here, because System.exit does not return.
        return in;
    }

    /**
     * Returns the next line of the reader, or null at the end of the file.
     */
    public static String readNextImportStmt(BufferedReader reader, String fileName) {
        String line = null;
        try {
            // readLine gives null at the end of the file.
            line = reader.readLine();
        } catch (IOException ioe) {
            log.fatal("Problem occured when reading a line of file=" + fileName);
            System.exit(1);
        }
        return line;
    }
}
