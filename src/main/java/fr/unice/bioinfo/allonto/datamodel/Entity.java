package fr.unice.bioinfo.allonto.datamodel;

/**
 * Persistent base of every node of the store: a Resource or a StringValue.
 */
public class Entity {

  private Long id;

  public Long getId() {
    return id;
  }

  /**
   * Two stored entities are equal when they have the same id, even when they were read in two
   * sessions (the Swing thread of DisplayTree has its own).
   */
  public boolean equals(Object o) {
    // An entity not yet saved has no id and is equal only to itself.
    if (id == null || !(o instanceof Entity)) {
      return this == o;
    }
    return id.equals(((Entity) o).id);
  }

  public int hashCode() {
    // Follows equals, so the hash of an entity changes once its id is assigned.
    return id == null ? System.identityHashCode(this) : id.hashCode();
  }
}
