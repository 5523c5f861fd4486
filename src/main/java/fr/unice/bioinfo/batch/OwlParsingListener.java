/*
 * Declares a listener callback that takes one OwlParsingEvent per notification.
 */
package fr.unice.bioinfo.batch;

import java.util.EventListener;

public interface OwlParsingListener extends EventListener {
    public void owlParsingEventReceived (OwlParsingEvent evt);
}
