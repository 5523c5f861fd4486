package fr.unice.bioinfo.allonto.datamodel;

/**
 * A literal of the store. The factory keeps one row per distinct value.
 */
public class StringValue extends Entity {

  private String value;

  /**
   * Hibernate builds the values it reads through this no-argument constructor.
   */
  StringValue() {
  }

  /**
   * A value built here is not stored; getStringValue stores values and keeps one row per text.
   */
  public StringValue(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return value;
  }
}
