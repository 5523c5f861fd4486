package fr.unice.bioinfo.batch;

import java.util.EventObject;

/**
 * A progress message of an OwlReader load, sent to its OwlParsingListeners.
 */
public class OwlParsingEvent extends EventObject {

  private String message;

  /**
   * EventObject rejects a null source with an IllegalArgumentException.
   */
  public OwlParsingEvent(Object source, String message) {
    super(source);
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
