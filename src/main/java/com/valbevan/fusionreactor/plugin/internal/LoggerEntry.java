/*
 * Pairs one log file's FileHandler with its Logger and records whether levels are shown.
 * LogHandler keys these entries by log prefix, and its close path sets both references to null.
 */
package com.valbevan.fusionreactor.plugin.internal;

import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class LoggerEntry {
  FileHandler logFileHandler;
  Logger logger;
  boolean showLevel;

  public LoggerEntry(FileHandler logFileHandler, Logger logger, boolean showLevel) {
    this.logFileHandler = logFileHandler;
    this.logger = logger;
    this.showLevel = showLevel;
  }

  public FileHandler getLogFileHandler() {
    return logFileHandler;
  }

  public void setLogFileHandler(FileHandler logFileHandler) {
    this.logFileHandler = logFileHandler;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public boolean getShowLevel() {
    return showLevel;
  }

}
