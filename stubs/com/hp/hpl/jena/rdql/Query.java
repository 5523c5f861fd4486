// Stand-in in stubs/ for Jena's old RDQL API (com.hp.hpl.jena.rdql.Query), which was removed
// from Jena. It only parses: the parsing is handed on to ARQ (QueryFactory with Syntax.syntaxRDQL)
// and the triple patterns and result variables are read back from the ARQ query.
package com.hp.hpl.jena.rdql;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;
import com.hp.hpl.jena.sparql.syntax.ElementWalker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed RDQL query. Syntax errors surface as ARQ's unchecked QueryParseException.
 */
public class Query {

  private com.hp.hpl.jena.query.Query query;

  /** Parses the RDQL text. */
  public Query(String text) {
    query = QueryFactory.create(text, Syntax.syntaxRDQL);
  }

  /** The WHERE-clause patterns, as com.hp.hpl.jena.graph.Triple, in query order. */
  public List getTriplePatterns() {
    final List triples = new ArrayList();
    if (query.getQueryPattern() == null) return triples;
    // ARQ 2.8.7 gives RDQL patterns as one ElementTriplesBlock in an ElementGroup; a path block
    // is handled too in case a pattern comes back that way.
    ElementWalker.walk(query.getQueryPattern(), new ElementVisitorBase() {
      public void visit(ElementTriplesBlock el) {
        triples.addAll(el.getPattern().getList());
      }
      public void visit(ElementPathBlock el) {
        for (Iterator it = el.getPattern().iterator(); it.hasNext();) {
          TriplePath tp = (TriplePath) it.next();
          if (tp.isTriple()) triples.add(tp.asTriple());
        }
      }
    });
    return triples;
  }

  /** The selected variable names, without the leading '?'. */
  public List getResultVars() {
    return query.getResultVars();
  }
}
