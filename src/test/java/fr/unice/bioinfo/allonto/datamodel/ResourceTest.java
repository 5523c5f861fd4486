/*
 * Exercises the persistent Resource graph: inverse arcs, transitive and subproperty target
 * lookups, and lookups with and without the factory's memory cache. Every accession built by res
 * carries the prefix test: and the running method's name, so resources made by one test do not
 * collide with another test's or with the loaded examples in the shared store. Arc counts come
 * from a count query on the database, so they show what was stored rather than what an object
 * holds in memory.
 */
package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.Fixture;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import junit.framework.TestCase;

/**
 * The rules of the store that the loaders and analyses rest on.
 */
public class ResourceTest extends TestCase {

  private ResourceFactory factory = AllontoFactory.getResourceFactory();

  protected void setUp() throws Exception {
    Fixture.loadExamples();
  }

  private Resource res(String acc) throws Exception {
    return factory.getResource("test:" + getName() + ":" + acc, true);
  }

  private int arcsFrom(Resource source) throws Exception {
    return ((Number) HibernateUtil.currentSession()
        .createQuery("select count(*) from Arc arc where arc.source = :s")
        .setEntity("s", source).list().get(0)).intValue();
  }

  public void testInverseArcsOnceWithContextsAndRemoval() throws Exception {
    Resource p = res("p"), q = res("q"), a = res("a"), b = res("b"), context = res("c");
    p.setInverse(q);
    assertSame(p, q.getInverse());
    a.addTarget(p, b);
    // The repeated identical call adds no arc: the count below is 2, one for the triple and one
    // for the quad with a context.
    a.addTarget(p, b);
    a.addTarget(p, b, context);
    assertEquals(a, b.getTarget(q));
    // the triple and the quad, each once
    assertEquals(2, arcsFrom(a));
    // Each arc from a has its inverse from b through q, so b also counts 2.
    assertEquals(2, arcsFrom(b));
    a.removeTarget(p, b);
    assertEquals(1, arcsFrom(a));
    assertEquals(1, arcsFrom(b));
    // a string value gets no inverse arc
    a.addTarget(p, factory.getStringValue("test value", true));
    assertEquals(2, arcsFrom(a));
  }

  public void testTargetsNullTransitiveAndSubProperties() throws Exception {
    Resource sub = factory.getSubClassProperty();
    Resource a = res("a"), b = res("b"), c = res("c");
    a.addTarget(sub, b);
    b.addTarget(sub, c);
    assertNull(c.getTargets(sub));
    assertEquals(1, a.getTargets(sub).size());
    // With a sub b and b sub c, the transitive search gives b and c, hence 2. Because c has no
    // outgoing subclass arc, both searches on it return null rather than an empty collection.
    assertEquals(2, a.getTargets(sub, Resource.TRANSITIVE_SEARCH).size());
    assertNull(c.getTargets(sub, Resource.TRANSITIVE_SEARCH));
    Resource p = res("p"), p1 = res("p1"), p2 = res("p2"), d = res("d");
    p1.addTarget(factory.getSubPropertyProperty(), p);
    p2.addTarget(factory.getSubPropertyProperty(), p1);
    a.addTarget(p2, d);
    // The arc uses p2, and p2 is a subproperty of p1, which is a subproperty of p. A plain search
    // on p finds nothing, so only the subproperty search reaches d through this two-step chain.
    assertNull(a.getTargets(p));
    assertTrue(a.getTargets(p, Resource.USE_SUBPROPERTIES).contains(d));
  }

  public void testLookupsWithAndWithoutCacheAndSession() throws Exception {
    HibernateUtil.closeSession();
    assertNull(factory.getResource(null));
    Resource a = res("a");
    HibernateUtil.closeSession();
    // Without the memory cache, the lookup after a closed session returns a new object for the
    // same accession.
    assertNotSame(a, factory.getResource(a.getAcc()));
    factory.setMemoryCached(true);
    try {
      a = factory.getResource(a.getAcc());
      HibernateUtil.closeSession();
      assertSame(a, factory.getResource(a.getAcc()));
      assertSame(factory.getStringValue("test cached", true), factory.getStringValue("test cached", true));
    } finally {
      // newSession turns the cache off and empties it, so the cached objects do not carry over
      // into the following tests.
      Fixture.newSession();
    }
  }
}
