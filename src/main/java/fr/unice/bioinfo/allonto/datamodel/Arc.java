/*
 * Holds one stored statement row. Resource builds arcs with the four-argument constructor and uses
 * matches to avoid duplicates and to find an arc before deleting it.
 */
package fr.unice.bioinfo.allonto.datamodel;

/**
 * One stored statement: source -property-> target, in an optional context (a quad).
 */
public class Arc {

  private Long id;
  private Resource source;
  private Resource property;
  private Entity target;
  private Resource context;

  Arc() {
  }

  Arc(Resource source, Resource property, Entity target, Resource context) {
    this.source = source;
    this.property = property;
    this.target = target;
    this.context = context;
  }

  /**
   * Uses == rather than Entity.equals, so a property or target read in another session never
   * matches, even with the same id; a null context matches only a null context.
   */
  boolean matches(Resource property, Entity target, Resource context) {
    return this.property == property && this.target == target && this.context == context;
  }

  Resource getProperty() {
    return property;
  }

  Entity getTarget() {
    return target;
  }
}
