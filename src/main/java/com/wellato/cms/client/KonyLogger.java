/*
 * Sends the library's messages to one shared java.util.logging logger; errors and exceptions go
 * out at SEVERE, exceptions with their stack trace.
 */
package com.wellato.cms.client;

import java.util.logging.Level;
import java.util.logging.Logger;

class KonyLogger
{
  private static final KonyLogger sharedInstance = new KonyLogger();

  private final Logger logger = Logger.getLogger("com.wellato.cms");

  static KonyLogger getSharedInstance()
  {
    return sharedInstance;
  }

  void logDebug(String message)
  {
    // FINE is below the default INFO level, so debug messages stay hidden unless the level is
    // lowered.
    logger.fine(message);
  }

  void logInfo(String message)
  {
    logger.info(message);
  }

  void logWarning(String message)
  {
    logger.warning(message);
  }

  void logError(String message)
  {
    logger.severe(message);
  }

  void logException(String message, Exception e)
  {
    logger.log(Level.SEVERE, message, e);
  }
}
