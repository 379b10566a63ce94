package com.valbevan.fusionreactor.plugin.internal;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Keeps one LoggerEntry per log prefix in a static map shared by all instances, guarded by
 * logHandlerMutex.
 */
public class LogHandler implements EventHandler {

  private static Map loggers = new HashMap();

  private static Object logHandlerMutex = new Object();
  private IConfiguration configuration;
  private boolean enabled = true;

  boolean currentUseNewLoggers = true;

  public LogHandler(IConfiguration configuration) {
    this.configuration = configuration;
    // Any logging.level other than OFF enables logging; the flag is refreshed on each event.
    this.enabled = !configuration.getStringValue("logging.level").equals("OFF");
    currentUseNewLoggers = configuration.getBooleanValue("loggers.new");
    initLogging(false);
  }

  private LoggerEntry configureOneLogger(Logger l, FileHandler loggerHandler,
                                         String prefix, String logLevel, boolean showLevel,
                                         boolean showDateTime) {
    return configureOneLogger(l, loggerHandler, prefix, logLevel, showLevel, showDateTime, null);
  }

  public boolean useNewLoggers() {
    return configuration.getBooleanValue("loggers.new");

  }

  private LoggerEntry configureOneLogger(Logger l, FileHandler loggerHandler,
                                         String prefix, String logLevel, boolean showLevel,
                                         boolean showDateTime, String logSource) {
    int size;
    int count;

    // if source is defined and not a pointer to the fr api system
    // we use this property name as the key...
    String keyString;
    // The frapi source and a null source both key size and count settings by prefix; any other
    // source names its own settings.
    if (logSource != null && logSource.equals("frapi")) {
      keyString = prefix;
    } else {
      if (logSource != null) {
        keyString = logSource;
      } else {
        keyString = prefix;
      }
    }
    // set size based on key or prefix or go with the default setting
    size = configuration.getIntValue(keyString + ".logfile.size",
        configuration.getIntValue("logfile.size")) * 1024;
    count = configuration.getIntValue(keyString + ".logfile.count",
        configuration.getIntValue("logfile.count"));

    if (l == null) {
      l = Logger.getLogger("com.valbevan.fusionreactor.logging." + prefix);
    }

    String logfile;
    // New loggers write one appending file per prefix; old loggers rotate through numbered files
    // where %g is the generation index, starting at 0.
    if (useNewLoggers()) {
      logfile = getLogfile(prefix, ".log");
    } else {
      logfile = getLogfile(prefix, "-%g.log");
    }

    // Any logLevel other than null, DEBUG or INFO leaves the logger OFF.
    Level level = Level.OFF;
    if (logLevel == null) {
      boolean activeFlag = configuration.getBooleanValue(prefix + ".logfile.active",
          configuration.getBooleanValue("logfile.active"));
      level = activeFlag ? Level.INFO : Level.OFF;
    } else if (logLevel.compareToIgnoreCase("DEBUG") == 0) {
      level = Level.FINEST;
    } else if (logLevel.compareToIgnoreCase("INFO") == 0) {
      level = Level.INFO;
    }

    synchronized (logHandlerMutex) {
      try {
        // A handler is only created when none is passed; the level is still applied and the entry
        // still registered either way.
        if (loggerHandler == null) {
          if (useNewLoggers()) {
            loggerHandler = new FileHandler(logfile, true);
          } else {
            loggerHandler = new FileHandler(logfile, size, count, true);
          }
          loggerHandler.setFormatter(new LogFormatter(showDateTime, showLevel));
          l.addHandler(loggerHandler);
          // Parent handlers are disabled so records go only to this file and not also to the root
          // console handler.
          l.setUseParentHandlers(false);
        } else {
          System.err.println("LogHandler is null?");
        }
        l.setLevel(level);

        LoggerEntry le = new LoggerEntry(loggerHandler, l, showLevel);
        // Replaces any earlier entry for the same prefix without closing its handler.
        loggers.put(prefix, le);
        return le;
      } catch (SecurityException sEx) {
        sEx.printStackTrace();
      } catch (IOException ioEx) {
        ioEx.printStackTrace();
      }
    }
    // Reached only when opening the file failed; callers treat null as "do not log".
    return null;
  }

  public void log(String filename, String text) {
    log(filename, null, text);
  }

  public void log(String filename, String type, String text, String logSource) {
    // A null type logs at the default INFO; unrecognised types are dropped without logging.
    if (type == null) {
      log(filename, (Level) null, text, logSource);
    } else if (type.equalsIgnoreCase("INFORMATION") || type.equalsIgnoreCase("INFO")) {
      log(filename, Level.INFO, text, logSource);
    } else if (type.equalsIgnoreCase("WARNING") || type.equalsIgnoreCase("WARN")) {
      log(filename, Level.WARNING, text, logSource);
    } else if (type.equalsIgnoreCase("ERROR") || type.equalsIgnoreCase("SEVERE")) {
      log(filename, Level.SEVERE, text, logSource);
    }
  }

  public void closeLogfile(LoggerEntry logEntry) {

    if (logEntry == null)
      return;

    // Detaches the handler before closing it so the logger does not keep writing to a closed file.
    if (logEntry.getLogFileHandler() != null) {
      logEntry.getLogger().removeHandler(logEntry.getLogFileHandler());

      logEntry.getLogFileHandler().close();
      logEntry.setLogFileHandler(null);
      logEntry.setLogger(null);
    }
  }

  public void initLogging(boolean reopenLogfiles) {

    synchronized (logHandlerMutex) {
      File logarea = new File(configuration.getStringValue("logpath"));
      // On a fresh start the configuration time stamp is set or cleared before logpath is read
      // again, since the path may depend on it.
      if (!reopenLogfiles) {

        if (!useNewLoggers()) {

          // unset the time stamp
          configuration.setTimeStamp("");

          logarea = new File(configuration.getStringValue("logpath"));

        } else {

          // set the time stamp
          configuration.setTimeStamp(sdf.format(new Date()));
          logarea = new File(configuration.getStringValue("logpath"));
        }
      }

      // See if the directory exists
      if (!logarea.exists()) {
        logarea.mkdirs();
      }

      // now loop thru all of the loggers and close out any file handels
      Map oldLoggers = loggers;
      loggers = new HashMap();

      for (Iterator iter = oldLoggers.entrySet().iterator(); iter.hasNext(); ) {
        // get the entry
        Map.Entry entry = (Map.Entry) iter.next();
        LoggerEntry le = (LoggerEntry) entry.getValue();
        closeLogfile(le);
      }

      oldLoggers.clear();

      // set the level
      if (Boolean.getBoolean("DEBUGLOG")
          || configuration.getStringValue("logging.level").equals("DEBUG")) {
        // This call recreates the reactor logger, since the map was just emptied, so setLevel
        // below has an entry to adjust.
        log("reactor", "Setting log level FINEST");

        setLevel("reactor", Level.FINEST);

      } else {

        log("reactor", "Setting log level INFO");

        setLevel("reactor", Level.INFO);
      }

    }
  }

  private String getLogfile(String name, String sfx) {
    // check if we have something specific defined in the config file
    String logfile = configuration.getStringValue(name);
    // A config value under the bare key overrides the default file name; both are placed under
    // logpath.
    if (logfile == null) {
      return configuration.getStringValue("logpath") + "/" + name + sfx;
    } else {
      return configuration.getStringValue("logpath") + "/" + logfile;
    }
  }

  public void getLogtail(String key, StringBuffer response, boolean escapeHtml) {
    String logfile;
    if (useNewLoggers()) {
      logfile = getLogfile(key, ".log");
    } else {
      // With old loggers the tail is read from generation 0, the file currently being written.
      logfile = getLogfile(key, "-0.log");
    }

    String bofMarker = "--- Beginning Of File ---";
    // How much of the file should we dump...
    int dumpsize;
    // Keys starting with reactor always use the global dumpsize setting.
    if (key.startsWith("reactor")) {
      dumpsize = configuration.getIntValue("logfile.dumpsize") * 1024;
    } else {
      dumpsize = configuration.getIntValue(key + ".logfile.dumpsize",
          configuration.getIntValue("logfile.dumpsize")) * 1024;
    }

    // A zero or negative dumpsize falls back to 128 KB.
    if (dumpsize <= 0) {
      dumpsize = 128 * 1024;
    }
    try {
      byte[] buffer = new byte[4096];
      RandomAccessFile raFile = new RandomAccessFile(logfile, "r");
      long seekPos = raFile.length() - dumpsize;
      // When the file is shorter than dumpsize, the whole file is read and the start is marked.
      if (seekPos < 0) {
        seekPos = 0;
        response.append(bofMarker);
        response.append(System.getProperty("line.separator"));
      }
      // where the tail starts; the caller's text before it is kept
      int tailStart = response.length();
      raFile.seek(seekPos);
      int c;
      while ((c = raFile.read(buffer)) > 0) {
        String content = new String(buffer, 0, c);
        response.append(escapeHtml ? htmlEscape(content) : content);
      }
      raFile.close();
      // A tail that starts mid-file begins with a partial line; text up to the first newline is
      // removed, after the trace marker when present.
      if (seekPos != 0) {
        String markerString = "<pre><span class='trace'>";

        // get the index of the marker,
        int searchFrom = response.indexOf(markerString);
        if (searchFrom != -1) {
          searchFrom += markerString.length();

          // this makes sure the searchFrom param is not outside the string testing
          // the stringbuffer directly has been buggy, but the substring approach seems
          // to be ok

          if (searchFrom <= response.length()) {
            // this will be an offset from the mark of where the new line is

            int firstNL = response.substring(searchFrom).indexOf('\n');
            if (firstNL != -1) {
              response = response.delete(searchFrom, searchFrom + firstNL + 1);
            }
          }
        } else {

          int firstNL = response.indexOf("\n", tailStart);
          if (firstNL != -1) {
            response = response.delete(tailStart, firstNL);
          }
        }
      }
    } catch (FileNotFoundException fnfEx) {
      response.append(System.getProperty("line.separator"));
      response.append("<i><font color='#888888'>Logfile is empty.</font></i>");
    } catch (IOException ioEx) {
      response.append(System.getProperty("line.separator"));
      response.append("IOException occurred while trying to dump the log: ");
      response.append(ioEx.getMessage());
    } catch (Exception ex) {
      response.append(System.getProperty("line.separator"));
      response.append(ex.getMessage());
      response.append(System.getProperty("line.separator"));

      StringWriter sw = new StringWriter();
      ex.printStackTrace(new PrintWriter(sw));
      response.append(sw.getBuffer());
    }

  }

  // ..methods to help getLogTail to do the html escaping
  private static final String[] ESCAPED_HTML = {"&amp;", "&lt;", "&quot;", "&gt;"};
  private static final String[] UN_ESCAPED_HTML = {"&", "<", "\"", ">"};

  /**
   * Converts HTML tags with the equivalent HTML &escaping; This is useful for making regular HTML
   * tags safe for printing to an HTML page.
   *
   * @param html html to escape
   * @return the escaped html
   */
  private String htmlEscape(String html) {
    if (html == null) {
      return null;
    }
    return replace(UN_ESCAPED_HTML, ESCAPED_HTML, html);
  }

  /**
   * replaces the first string array elements with the second
   *
   * @param search  tokens to use as search
   * @param replace tokens to use as replacement
   * @param value   the string to replace
   * @return the replace string
   */
  private static String replace(String[] search, String[] replace, String value) {
    String ret = value;
    for (int i = 0; i < search.length; i++) {
      // replaceAll treats the search strings as regular expressions; these four characters carry
      // no special meaning there.
      ret = ret.replaceAll(search[i], replace[i]);
    }
    return ret;
  }

  /**
   * Allows the log to be emptied (though the logfile handler must be re-instantiated)
   *
   * @param key
   */
  public void truncateLogfile(String key) {
    if (key == null) {
      return;
    }
    synchronized (logHandlerMutex) {
      // attempt to close any handler and deallocate from the group
      LoggerEntry le = (LoggerEntry) loggers.get(key);
      if (le != null) {
        FileHandler logFileHandler = le.getLogFileHandler();
        if (logFileHandler != null) {
          logFileHandler.close();
        }
        // The entry is closed and removed before deleting so no handler keeps the file open.
        closeLogfile(le);
        loggers.remove(key);
      }

      File logFile;
      if (useNewLoggers()) {
        logFile = new File(getLogfile(key, ".log"));
      } else {
        logFile = new File(getLogfile(key, "-0.log"));
      }
      // The result of delete is ignored; deleteLog checks existence afterwards.
      logFile.delete();
    }
  }

  public void setLevel(String key, Level level) {
    synchronized (logHandlerMutex) {
      LoggerEntry le = (LoggerEntry) loggers.get(key);
      if (le != null) {
        le.logger.setLevel(level);
      }
    }
  }

  public void log(String filename, Level level, String text) {
    log(filename, level, text, (String) null);
  }

  /**
   * Primary logging method
   *
   * @param filename name of logfile
   * @param level    level of logging
   * @param text     text to log
   * @param logSource
   */
  public void log(String filename, Level level, String text, String logSource) {
    if (!enabled) {
      return;
    }

    try {
      if (filename == null || text == null) {
        return;
      }
      LoggerEntry le;

      // now we will synchronize at the highest level for loggers
      synchronized (logHandlerMutex) {
        le = (LoggerEntry) loggers.get(filename);
        // If the logger is no longer registered with the LogManager it is re-added before the
        // checks below.
        if (le != null) {
          if (LogManager.getLogManager().getLogger(
              "com.valbevan.fusionreactor.logging." + filename) == null) {
            LogManager.getLogManager().addLogger(le.getLogger());
          }
        }
        // The logger is rebuilt when it has no entry, is unregistered, or has lost all handlers,
        // for example after a handler was closed externally.
        if (le == null
            || LogManager.getLogManager().getLogger(
                "com.valbevan.fusionreactor.logging." + filename) == null
            || LogManager.getLogManager().getLogger(
                "com.valbevan.fusionreactor.logging." + filename).getHandlers() == null
            || LogManager.getLogManager().getLogger(
                "com.valbevan.fusionreactor.logging." + filename).getHandlers().length == 0) {

          if (le != null && le.getLogFileHandler() != null) {
            le.getLogFileHandler().close();
          }

          // showLevel is on only when the caller passed a level; a null level writes text without
          // a level prefix.
          le = configureOneLogger(null, null, filename, "INFO", level != null, true, logSource);

          if (le == null) {
            return;
          }

          String logLevel = configuration.getStringValue("logging.level", "INFO");

          if (logLevel.equals("DEBUG")) {
            le.getLogger().setLevel(Level.FINEST);
          }
        }
      }
      // A null level logs at INFO.
      if (level == null) {
        le.getLogger().log(Level.INFO, text);
      } else {
        le.getLogger().log(level, text);
      }
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  /**
   * Primary logging method
   *
   * @param filename  name of logfile
   * @param level     level of logging
   * @param text      text to log
   * @param throwable throwable for adding stack trace lines to the log
   */
  public void log(String filename, Level level, String text, Throwable throwable) {
    try {
      if (!enabled) {
        return;
      }
      if (filename == null || text == null) {
        return;
      }
      LoggerEntry le;
      synchronized (logHandlerMutex) {
        le = (LoggerEntry) loggers.get(filename);
        if (le == null) {
          String logLevel = configuration.getStringValue("logging.level").equals("DEBUG") ? "DEBUG"
              : "INFO";
          le = configureOneLogger(null, null, filename, logLevel, level != null, true);
          if (le == null) {
            return;
          }
        }
      }

      if (level == null) {
        le.getLogger().log(Level.INFO, text, throwable);
      } else {
        le.getLogger().log(level, text, throwable);
      }

      // this is in case our log formatter isn't output the stack trace correctly.
      if( throwable != null ) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));

        le.getLogger().log(level == null ? Level.INFO : level, sw.toString(), throwable);
      }
    } catch (Exception e) {
      System.err.println(e.toString());
    }
  }

  public Object getMutex() {
    return logHandlerMutex;
  }

  public boolean isLoggable(String filename, Level level) {
    if (filename == null || level == null) {
      return false;
    }

    LoggerEntry le;
    synchronized (logHandlerMutex) {
      le = (LoggerEntry) loggers.get(filename);
      if (le == null) {
        // Asking whether a prefix is loggable creates its logger and file if they do not exist
        // yet.
        le = configureOneLogger(null, null, filename, "INFO", level != null, true);
        if (le == null) {
          return false;
        }
      }
      return le.getLogger().isLoggable(level);
    }
  }

  private DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

  public boolean endsNumeric(File file) {
    return file.getName().matches("[0-9]*");
  }

  public void upgradeLogs() {

  }

  /**
   * Get the logfile based on the key
   *
   * @param key
   * @return
   */
  public File getLogfile(String key) {
    synchronized (logHandlerMutex) {
      String logfile;
      if (useNewLoggers()) {
        logfile = getLogfile(key, ".log");
      } else {
        logfile = getLogfile(key, "-0.log");
      }
      return new File(logfile);
    }
  }

  /**
   * Attempt to delete the logfile
   *
   * @param key
   * @return
   */
  public boolean deleteLog(String key) {
    this.truncateLogfile(key);
    return !getLogfile(key).exists();
  }

  /**
   * Make sure all of the log files are closed
   */
  public void shutdown() {
    // Each entry is assumed to have a handler; closed entries have a null handler here.
    synchronized (logHandlerMutex) {
      Iterator i = loggers.values().iterator();
      while (i.hasNext()) {
        LoggerEntry le = (LoggerEntry) i.next();
        le.getLogFileHandler().close();
        if (le.getLogger().getHandlers() != null) {
          for (int j = 0; j < le.getLogger().getHandlers().length; j++) {
            le.getLogger().getHandlers()[j].flush();
            le.getLogger().getHandlers()[j].close();
          }
        }
      }
      loggers.clear();
    }
    // Also flushes and closes handlers on every logger in the JVM, not only those created here.
    Enumeration<String> e = LogManager.getLogManager().getLoggerNames();
    while (e.hasMoreElements()) {
      String name = e.nextElement();
      Logger l = LogManager.getLogManager().getLogger(name);
      if (l != null && l.getHandlers() != null) {
        for (int j = 0; j < l.getHandlers().length; j++) {
          l.getHandlers()[j].flush();
          l.getHandlers()[j].close();

        }
      }
    }
  }

  @Override
  public void handleEvent(Event event) {
    enabled = !configuration.getStringValue("logging.level").equals("OFF");
    // Logging is reinitialised when the logger style changes or the event names a new log
    // directory.
    if (currentUseNewLoggers != configuration.getBooleanValue("loggers.new") || event.getProperty("logdir") != null) {
      initLogging(false);
    }

    if (isLoggable("reactor", Level.FINEST)) {
      Properties config = configuration.getAsProperties();

      for (Object o : config.keySet()) {
        String key = (String) o;
        // The key named secret is left out of the configuration dump.
        if (!key.equalsIgnoreCase("secret")) {
          log("reactor", Level.FINEST, "    " + key + " = " + config.getProperty(key));
        }
      }
    }
    // Recorded after the check so the next event compares against this configuration.
    currentUseNewLoggers = configuration.getBooleanValue("loggers.new");
  }

}
