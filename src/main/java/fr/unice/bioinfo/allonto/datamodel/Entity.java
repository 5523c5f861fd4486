package fr.unice.bioinfo.allonto.datamodel;

/**
 * Persistent base of every node of the store: a Resource or a StringValue.
 */
public class Entity {

  private Long id;

  public Long getId() {
    return id;
  }
}
