/*
 * Creates one ResourceFactory and one instance holding the parsed XML configuration when the class
 * loads, and hands both out through static getters. Readers of the configuration must check
 * getConfiguration() for null.
 */
package fr.unice.bioinfo.allonto.util;

import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;

import java.net.URL;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives the shared ResourceFactory and the configuration: allonto.xml from the classpath, or the
 * file named by the ALLONTO_CONFIG system property.
 */
public class AllontoFactory {

  private static Log log = LogFactory.getLog(AllontoFactory.class);

  private static final ResourceFactory resourceFactory = new ResourceFactory();
  /**
   * Declared after log because static fields initialise in order and the constructor may call
   * log.error; moved above log, it would meet a null log.
   */
  private static final AllontoFactory config = new AllontoFactory();

  private Configuration configuration;

  private AllontoFactory() {
    try {
      String fileName = System.getProperty("ALLONTO_CONFIG");
      URL url = AllontoFactory.class.getClassLoader().getResource("allonto.xml");
      // The ALLONTO_CONFIG file wins even when allonto.xml is also on the classpath; with neither,
      // configuration stays null.
      if (fileName != null) {
        configuration = new XMLConfiguration(fileName);
      } else if (url != null) {
        configuration = new XMLConfiguration(url);
      }
    } catch (ConfigurationException ce) {
      log.error("cannot read the configuration", ce);
    }
  }

  public static ResourceFactory getResourceFactory() {
    return resourceFactory;
  }

  public static AllontoFactory getConfig() {
    return config;
  }

  /**
   * The configuration, or null when there is none.
   */
  public Configuration getConfiguration() {
    return configuration;
  }
}
