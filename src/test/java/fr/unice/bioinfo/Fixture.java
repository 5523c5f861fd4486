package fr.unice.bioinfo;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The test store: a fresh database loaded once per JVM with the examples, as the README loads
 * them; and the programs run in their own JVM on it.
 */
public class Fixture {

  /**
   * Read once at class load; the child JVMs started by run get this same URL unless a setting
   * overrides it.
   */
  public static final String DB_URL = System.getProperty("hibernate.connection.url");
  private static boolean loaded = false;

  /** Drops and makes again the database of the URL (a database named allonto_test...). */
  public static void createDatabase(String url) throws Exception {
    String name = url.substring(url.lastIndexOf('/') + 1, url.indexOf('?'));
    Class.forName("com.mysql.jdbc.Driver");
    // Connects without the database name, since the database may not exist yet. replaceFirst reads
    // its first argument as a regex.
    Connection con = DriverManager.getConnection(url.replaceFirst("/" + name, "/"), "allonto", "allonto");
    Statement st = con.createStatement();
    st.executeUpdate("DROP DATABASE IF EXISTS " + name);
    st.executeUpdate("CREATE DATABASE " + name + " CHARACTER SET utf8");
    con.close();
  }

  /** The examples in the test store: GO, genome, LUBM, Ensembl2owl's genes, the legacy RDF. */
  public static synchronized void loadExamples() throws Exception {
    // Synchronized with the static flag, so the store is loaded once per JVM for all test classes.
    // If a step throws, loaded stays false and the next setUp drops the database and starts again.
    if (loaded) {
      return;
    }
    createDatabase(DB_URL);
    // Must run before the loop, which loads the target/ens-gene.owl it writes.
    Result ensembl = run("fr.unice.bioinfo.batch.Ensembl2owl", new String[] {"SPECIE=7227",
        "ENSEMBLDB=ensembl_example", "ENSEMBLHOST=localhost", "OUT=target/ens"}, null, null);
    if (ensembl.exit != 0) {
      throw new IllegalStateException(ensembl.err);
    }
    String[] owlFiles = {"examples/go.owl", "examples/coloc-genome.owl",
        "examples/lubm/univ-bench.owl", "examples/lubm/University0.owl", "target/ens-gene.owl"};
    for (int i = 0; i < owlFiles.length; i++) {
      // The loaders take their input from the OWL_FILE system property, so it is set before each
      // main call. The legacy RDF below is given with no "file:" prefix.
      System.setProperty("OWL_FILE", "file:" + owlFiles[i]);
      fr.unice.bioinfo.batch.OwlReader.main(new String[0]);
    }
    System.setProperty("OWL_FILE", "examples/legacy.rdf");
    fr.unice.bioinfo.batch.ImportRdf.main(new String[0]);
    newSession();
    loaded = true;
  }

  /** Closes the thread's session and empties the factory's cache that a loader left on. */
  public static void newSession() throws Exception {
    HibernateUtil.closeSession();
    AllontoFactory.getResourceFactory().setMemoryCached(false);
    AllontoFactory.getResourceFactory().emptyCache();
  }

  public static class Result {
    public int exit;
    public String out;
    public String err;
  }

  /** Runs a main class in its own JVM on the test store, with -D settings and standard input. */
  public static Result run(String mainClass, String[] settings, String stdinFile, File dir)
      throws Exception {
    List cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    cmd.add("--add-opens");
    cmd.add("java.base/java.lang=ALL-UNNAMED");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    // The settings are added after this, so a hibernate.connection.url setting (OwlReaderTest
    // passes one) is the later -D of the two.
    cmd.add("-Dhibernate.connection.url=" + DB_URL);
    for (int i = 0; i < settings.length; i++) {
      cmd.add("-D" + settings[i]);
    }
    cmd.add(mainClass);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    if (dir != null) {
      pb.directory(dir);
    }
    if (stdinFile != null) {
      pb.redirectInput(new File(stdinFile));
    }
    Process p = pb.start();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // Both streams are drained on their own threads while the child runs. Reading one to its end
    // before the other could stall the child once the unread pipe fills.
    Thread errReader = copy(p.getErrorStream(), err);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(p.getInputStream(), out).join();
    errReader.join();
    Result r = new Result();
    // Taken after both readers have joined, so out and err hold everything the child wrote.
    r.exit = p.waitFor();
    r.out = out.toString();
    r.err = err.toString();
    return r;
  }

  private static Thread copy(final InputStream in, final OutputStream out) {
    Thread t = new Thread() {
      public void run() {
        try {
          byte[] buf = new byte[8192];
          for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
          }
        } catch (java.io.IOException ioe) {
          // Ends only the copy thread. join still returns, and the output stays partial.
          throw new RuntimeException(ioe);
        }
      }
    };
    t.start();
    return t;
  }
}
