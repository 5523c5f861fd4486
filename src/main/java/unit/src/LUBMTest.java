/*
 * Runs fifteen fixed LUBM benchmark queries, written in RDQL, through OwlQuery against a store
 * that has already been loaded, and times each one. JUnit calls setUp before every test method.
 * setUp opens the default session, reads the repeat count and records a start time in the static
 * execTime. Each test builds its query string and passes it to bench. bench runs doQuery nbTests
 * times, turns execTime into elapsed milliseconds and closes the session. doQuery prepares one
 * query, fails the test if preparation fails, and prints the result count and that run's time.
 */
package unit.src;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.util.Set;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * we perform the LUBM test queries.  
 * The dataset must already be loaded in the database.
 */
public class LUBMTest extends TestCase {

	private static Log log = LogFactory.getLog(LUBMTest.class);
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	/**
	 * Sets how many times bench repeats each query. setUp resets it to 1 before every test unless
	 * the NB_TESTS system property gives another value.
	 */
	private static int nbTests;
		

	/**
	 * TestRunner finds the testLUBM methods by reflection and runs each one between its own setUp
	 * call and teardown.
	 */
	public static void main(String[] args) throws HibernateException {
		TestRunner.run(LUBMTest.class);
	}

	/**
	 * A new default session opens here for every test method; bench closes it again in its finally
	 * block, so each test starts with a fresh session.
	 */
	protected void setUp() throws HibernateException {
		HibernateUtil.createDefaultSession();

		// NB_TESTS must be a positive integer. A non-numeric value makes parseInt throw and fails
		// setUp; 0 skips the query loop, and the average computed in bench then divides by zero.
		nbTests = 1;
		String n = System.getProperty("NB_TESTS");
		if (n != null) {
			nbTests = Integer.parseInt(n);
		}
		
		// The start time is taken after the session opens, so the measured time leaves out opening
		// the session but includes every query preparation and result fetch.
		execTime = System.currentTimeMillis();
	}

	/**
	 * Each USING clause binds the rdf and lubm prefixes, so lubm:GraduateStudent in the pattern
	 * stands for the univ-bench namespace followed by GraduateStudent. A bare <...> term is a
	 * fixed resource that the pattern must match exactly.
	 */
	public void testLUBM1() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:GraduateStudent), "+
		    "     (?x, lubm:takesCourse, <http://www.Department0.University0.edu/GraduateCourse0>) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM1");
	}

	public void testLUBM2() throws HibernateException {
		// Six patterns joined on three variables: the student's department must belong to the same
		// university that granted the student's undergraduate degree.
		String q = "SELECT ?x, ?y, ?z  WHERE (?x, rdf:type, lubm:GraduateStudent), "+ 
		    "     (?y, rdf:type, lubm:University), "+ 
		    "     (?z, rdf:type, lubm:Department), "+ 
		    "     (?x, lubm:memberOf, ?z), "+ 
		    "     (?z, lubm:subOrganizationOf, ?y), "+ 
		    "     (?x, lubm:undergraduateDegreeFrom, ?y) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM2");
	}

	public void testLUBM3() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Publication), "+ 
		    "     (?x, lubm:publicationAuthor, <http://www.Department0.University0.edu/AssistantProfessor0>) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM3");
	}


	public void testLUBM4() throws HibernateException {
		// The last three patterns bind literal values (name, email, telephone), so a professor is
		// returned only when all three are present.
		String q = "SELECT ?x, ?y1, ?y2, ?y3  WHERE (?x, rdf:type, lubm:Professor), "+ 
		    "     (?x, lubm:worksFor, <http://www.Department0.University0.edu>), "+ 
		    "     (?x, lubm:name, ?y1), "+ 
		    "     (?x, lubm:emailAddress, ?y2), "+ 
		    "     (?x, lubm:telephone, ?y3) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM4");
	}
	
	
	public void testLUBM5() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Person), "+ 
		    "     (?x, lubm:memberOf, <http://www.Department0.University0.edu>) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM5");
	}
	
	public void testLUBM6() throws HibernateException {
		// A single type pattern with no join.
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Student) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM6");
	}

	public void testLUBM7() throws HibernateException {
		String q = "SELECT ?x, ?y  WHERE (?x, rdf:type, lubm:Student), "+ 
		    "     (?y, rdf:type, lubm:Course), "+ 
		    "     (<http://www.Department0.University0.edu/AssociateProfessor0>, lubm:teacherOf, ?y), "+ 
		    "     (?x, lubm:takesCourse, ?y) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM7");
	}

	public void testLUBM8() throws HibernateException {
		String q = "SELECT ?x, ?y, ?z  WHERE (?x, rdf:type, lubm:Student), "+ 
		    "     (?y, rdf:type, lubm:Department), "+ 
		    "     (?x, lubm:memberOf, ?y), "+ 
		    "     (?y, lubm:subOrganizationOf, <http://www.University0.edu>), "+ 
		    "     (?x, lubm:emailAddress, ?z) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM8");
	}

	
	public void testLUBM9() throws HibernateException {
		String q = "SELECT ?x, ?y, ?z  WHERE (?x, rdf:type, lubm:Student), "+ 
		    "     (?y, rdf:type, lubm:Faculty), "+ 
		    "     (?z, rdf:type, lubm:Course), "+ 
		    "     (?x, lubm:advisor, ?y), "+ 
		    "     (?x, lubm:takesCourse, ?z), "+ 
		    "     (?y, lubm:teacherOf, ?z) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM9");
	}

	
	public void testLUBM10() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Student), "+ 
		    "     (?x, lubm:takesCourse, <http://www.Department0.University0.edu/GraduateCourse0>) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM10");
	}

	
	public void testLUBM11() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:ResearchGroup), "+ 
		    "     (?x, lubm:subOrganizationOf, <http://www.University0.edu>) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM11");
	}

	public void testLUBM12() throws HibernateException {
		// OWL query
		String q = "SELECT ?x, ?y  WHERE (?x, rdf:type, lubm:Chair), "+ 
		    "     (?y, rdf:type, lubm:Department), "+ 
		    "     (?x, lubm:worksFor, ?y), "+ 
		    "     (?y, lubm:subOrganizationOf, <http://www.University0.edu>) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM12");
	}


	public void testLUBM13() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Person), "+ 
		    "     (<http://www.University0.edu>, lubm:hasAlumnus, ?x) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM13");
	}



	public void testLUBM14() throws HibernateException {
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:UndergraduateStudent) USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM14");
	}

	public void testLUBM15() throws HibernateException {
		// The quoted 'UndergraduateStudent0' is a literal, so the name must equal that exact
		// string.
		String q = "SELECT ?x  WHERE (?x, rdf:type, lubm:UndergraduateStudent) , "+
		    "    (?x, lubm:name, 'UndergraduateStudent0') USING rdf "+
		    " FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "+
	        "     lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
		bench(q, "testLUBM15");
	}

	/**
	 * Holds the start timestamp from setUp until bench replaces it with the elapsed milliseconds.
	 * It is static so that the two methods share it.
	 */
	private static long execTime;
	
	/**
	 * Example: if setUp stores 1000 and the loop ends at 1600, execTime becomes 600. With nbTests
	 * = 3 the average prints 200, and integer division drops any remainder.
	 */
	private static void bench(String q, String mess) throws HibernateException {
	    System.out.println("benchmark for "+mess+" ("+nbTests+" times)");
	               		// The session is closed even when doQuery fails the test, because fail
	               		// throws out of the loop.
	               		try {
	               			for (int i = 0; i < nbTests; i++) {
					doQuery(q);
				    }
			        	
	                    execTime = System.currentTimeMillis() - execTime;
	               		} finally {
			   	// close transaction and session
			    HibernateUtil.closeSession();
	               		}
				
			    // This line runs only when every run finished. If a run fails, the exception
			    // passes through the finally block and skips this print.
			    System.out.println("totalTime="+execTime+"ms. average="+(execTime/nbTests)+"ms");
		}
		
		

	/**
	 * Builds a new OwlQuery for each call, so nothing prepared in an earlier run is reused.
	 */
	private static void doQuery(String q) {

		// This per-run timer is separate from execTime and covers preparation plus result
		// retrieval for this one query.
		long tt = System.currentTimeMillis();

		 OwlQuery oquery = new OwlQuery();
	        
	        // The query text has to be set before prepareQuery, which works on it.
	        oquery.setRDQLQuery(q);
		
		try {

		   // A preparation error is printed and fails the test.
		   oquery.prepareQuery();
		} catch (AllontoException ae) {
		   ae.printStackTrace();
		   // fail throws AssertionFailedError, so getResults is never reached after a failed
		   // preparation.
		   fail(ae.getMessage());
		}

		// The printed count is the Set's size, so elements that are equal to each other count only
		// once.
		Set results = oquery.getResults();

		/* get the results */
		System.out.println(results.size()
		   +" result(s) found in "+(System.currentTimeMillis() - tt)+"ms");   
	}

}
