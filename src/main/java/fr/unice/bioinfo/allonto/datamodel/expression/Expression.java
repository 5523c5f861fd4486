package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;

/**
 * A condition on a resource: its target under a property equals a value.
 */
public class Expression {

  private Resource property;
  private Entity value;

  /**
   * Instances come only from eq.
   */
  private Expression(Resource property, Entity value) {
    this.property = property;
    this.value = value;
  }

  /**
   * Neither argument is checked; a null is kept as given.
   */
  public static Expression eq(Resource property, Entity value) {
    return new Expression(property, value);
  }
}
