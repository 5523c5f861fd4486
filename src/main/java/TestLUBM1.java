/*
 * Runs fourteen fixed RDQL queries over the univ-bench vocabulary against the Allonto store and
 * prints, for each one, the result count and the time taken. main opens one default Hibernate
 * session, then prints a label for each query and hands its text to testQuery. testQuery parses
 * the text with Jena's RDQL Query, copies each triple pattern and the SELECT variables into an
 * OwlQuery, runs it and reports the size of the result set. Every query string shares the same
 * USING clause binding rdf and lubm, so the strings differ only in their SELECT and WHERE parts.
 */
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdql.Query;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestLUBM1 {

	private static Log log = LogFactory.getLog(TestLUBM1.class);
	
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	
/**
 * Namespace of the univ-bench vocabulary; it is the same URI each query string binds to the lubm
 * prefix in its USING clause.
 */
private static String ns = "http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#";
		
public static void main(String[] args) throws Exception {
	
	try {
			// One session is opened for all queries and closed after the last one, or when a
			// query fails.
			HibernateUtil.createDefaultSession();


			String q = "";
			
			////////////////////   testNewQuery1

			System.out.println("testNewQuery1");
			
			// Patterns join on shared variables: ?x must match both the type pattern and the
			// takesCourse pattern, whose object is one fixed course URI.
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:GraduateStudent),      (?x, lubm:takesCourse, <http://www.Department0.University0.edu/GraduateCourse0>) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery2

			System.out.println("testNewQuery2");
			
			// The three variables form a triangle: the department ?z that ?x belongs to must be a
			// suborganization of the same university ?y that ?x holds an undergraduate degree
			// from.
			q = "SELECT ?x, ?y, ?z  WHERE (?x, rdf:type, lubm:GraduateStudent),      (?y, rdf:type, lubm:University),      (?z, rdf:type, lubm:Department),      (?x, lubm:memberOf, ?z),      (?z, lubm:subOrganizationOf, ?y),      (?x, lubm:undergraduateDegreeFrom, ?y) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery3

			System.out.println("testNewQuery3");
			
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Publication),      (?x, lubm:publicationAuthor, <http://www.Department0.University0.edu/AssistantProfessor0>) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery4

			System.out.println("testNewQuery4");
			
			q = "SELECT ?x, ?y1, ?y2, ?y3  WHERE (?x, rdf:type, lubm:Professor),      (?x, lubm:worksFor, <http://www.Department0.University0.edu>),      (?x, lubm:name, ?y1),      (?x, lubm:emailAddress, ?y2),      (?x, lubm:telephone, ?y3) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery5

			System.out.println("testNewQuery5");
			
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Person),      (?x, lubm:memberOf, <http://www.Department0.University0.edu>) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery6

			System.out.println("testNewQuery6");
			
			// A single type pattern with no join, so the reported count is the number of distinct
			// tuples OwlQuery returns for ?x.
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Student) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery7

			System.out.println("testNewQuery7");
			
			q = "SELECT ?x, ?y  WHERE (?x, rdf:type, lubm:Student),      (?y, rdf:type, lubm:Course),      (<http://www.Department0.University0.edu/AssociateProfessor0>, lubm:teacherOf, ?y),      (?x, lubm:takesCourse, ?y) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery8

			System.out.println("testNewQuery8");
			
			q = "SELECT ?x, ?y, ?z  WHERE (?x, rdf:type, lubm:Student),      (?y, rdf:type, lubm:Department),      (?x, lubm:memberOf, ?y),      (?y, lubm:subOrganizationOf, <http://www.University0.edu>),      (?x, lubm:emailAddress, ?z) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery9

			System.out.println("testNewQuery9");
			
			// Six patterns close a cycle over three variables: ?y must both advise ?x and teach a
			// course ?z that ?x takes.
			q = "SELECT ?x, ?y, ?z  WHERE (?x, rdf:type, lubm:Student),      (?y, rdf:type, lubm:Faculty),      (?z, rdf:type, lubm:Course),      (?x, lubm:advisor, ?y),      (?x, lubm:takesCourse, ?z),      (?y, lubm:teacherOf, ?z) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery10

			System.out.println("testNewQuery10");
			
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Student),      (?x, lubm:takesCourse, <http://www.Department0.University0.edu/GraduateCourse0>) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery11

			System.out.println("testNewQuery11");
			
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:ResearchGroup),      (?x, lubm:subOrganizationOf, <http://www.University0.edu>) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery12

			System.out.println("testNewQuery12");
			
			q = "SELECT ?x, ?y  WHERE (?x, rdf:type, lubm:Chair),      (?y, rdf:type, lubm:Department),      (?x, lubm:worksFor, ?y),      (?y, lubm:subOrganizationOf, <http://www.University0.edu>) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery13

			System.out.println("testNewQuery13");
			
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:Person),      (<http://www.University0.edu>, lubm:hasAlumnus, ?x) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
			
			////////////////////   testNewQuery14

			System.out.println("testNewQuery14");
			
			q = "SELECT ?x  WHERE (?x, rdf:type, lubm:UndergraduateStudent) USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>,      lubm FOR <http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";
			testQuery(q);
			
		
	} catch (HibernateException he) {
		// A HibernateException is only printed and main then returns normally. An AllontoException
		// from testQuery is not caught here; it leaves main through its throws clause and skips
		// the queries after it. The finally block runs in both cases.
		he.printStackTrace();
	} finally {
		HibernateUtil.closeSession();
	}
	
	
}		

	private static void testQuery(String q) throws AllontoException {
		Query query = new Query(q);
		// Each pattern in the WHERE clause becomes one addQuery call, so query 2, with six
		// patterns, gives six calls.
		List triples = query.getTriplePatterns();
		Iterator it = triples.iterator();
		OwlQuery oquery = new OwlQuery();
		while (it.hasNext()) {
			Triple triple = (Triple) it.next();
			Node subject = triple.getSubject();
			Node object = triple.getObject();
			Node predicate = triple.getPredicate();
			// Arguments go in subject, predicate, object order, even though the locals above are
			// read as subject, object, predicate.
			oquery.addQuery(subject.toString(),predicate.toString(),object.toString());
		}
		// The calls run in the order addQuery for every pattern, then setResultVars, then
		// prepareQuery, and getResults is read only after prepareQuery.
		oquery.setResultVars(query.getResultVars());
		// Timing starts after parsing and pattern building, so parse time is excluded; it stops
		// after the print loop, so any printing is included.
		long t = System.currentTimeMillis();
		oquery.prepareQuery();
		Set results = oquery.getResults();

		// nbVars is the length of the SELECT list, for example 3 for ?x, ?y, ?z in query 2; only
		// the first nbVars entries of each tuple are printed, separated by " | ".
		int nbVars = query.getResultVars().size();
		int ctrMax = 0;
		it = results.iterator();
		// ctrMax caps the printed tuples through the post-decrement test. A positive N lets N rows
		// through; 0 fails the first test, so nothing is printed. A negative value goes on until
		// the iterator runs out. Because hasNext is tested first, the counter only moves while
		// tuples remain.
		while (it.hasNext() && ctrMax-- != 0) {
			Entity[] tuple = (Entity[]) it.next();
			for (int i = 0; i < nbVars; i++) System.out.print(tuple[i] + " | ");
			System.out.println("");
		}
		t = System.currentTimeMillis()-t;
		// results.size() counts every tuple in the set, no matter how many the loop printed.
		System.out.println("#### "+results.size()+" results found in "+t+" ms");
		
	}
	

}
