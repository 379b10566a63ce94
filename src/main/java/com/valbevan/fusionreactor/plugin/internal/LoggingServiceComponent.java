/*
 * Exposes a LogHandler's file logging as an OSGi declarative-services component and as the static
 * logger held by FusionLoggerServiceHook. On activate it builds the handler from the injected
 * configuration, registers it as an EventHandler for the loggingEvent topic, and installs itself
 * in the hook; deactivate undoes the registration and the hook. The log overloads all funnel into
 * one four-argument method, and most other methods delegate straight to the handler. It also
 * supplies helpers that render values for log lines by quoting them or replacing spaces.
 */
package com.valbevan.fusionreactor.plugin.internal;

import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * An immediate component is activated as soon as its mandatory reference is satisfied, not on
 * first use.
 */
@Component(immediate = true)
@Service
public class LoggingServiceComponent implements IFusionLoggerService {

  /** component context */
  private ComponentContext context;

  /**
   * Mandatory unary means activation waits until exactly one configuration is bound, so activate
   * can build the LogHandler from it.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;
  /**
   * Set only in activate, and dereferenced by every delegating method below.
   */
  private LogHandler logHandler;
  /** the handler's registration, withdrawn at deactivate */
  private ServiceRegistration<?> registration;

  /* Constants for escaping quotes */
  private static final String DOUBLE_QUOTE = "\"";
  private static final String ESCAPED_DOUBLE_QUOTE = "\"\"";

  protected void activate(ComponentContext context) {
    // The handler is built before registration so events never reach a missing handler, and the
    // hook is set last so callers get a ready instance.
    logHandler = new LogHandler(configuration);
    Dictionary<String, Object> props = new Hashtable<String, Object>();
    props.put(EventConstants.EVENT_TOPIC, "loggingEvent");
    props.put("Service Name", this.getClass().getName());
    // The topic property makes the event admin deliver loggingEvent events to
    // LogHandler.handleEvent, which re-reads the level and may reopen the log files.
    registration = context.getBundleContext().registerService(EventHandler.class.getName(), logHandler, props);
    this.context = context;
    FusionLoggerServiceHook.setLogger(this);
  }

  protected void deactivate(ComponentContext context) {
    registration.unregister();
    FusionLoggerServiceHook.setLogger(null);
  }



  @Override
  public void log(String logPrefix, Level level, String message, Throwable t) {
    // A null prefix falls back to the reactor log.
    logHandler.log(logPrefix == null ? "reactor": logPrefix, level, message, t);
  }

  public void log(Level level, String message, Throwable t) {
    log("reactor", level, message, t);
  }

  public void log(String logPrefix, Level level, String message) {
    log(logPrefix, level, message, null);
  }

  public void log(Level level, String message) {
    log("reactor", level, message, null);
  }

  public void log(String logPrefix, String message) {
    log(logPrefix, null, message, null);
  }

  public void log(String message) {
    log("reactor", null, message, null);
  }

  public void log(String logPrefix, Throwable t) {
    log(logPrefix, null, null, t);
  }

  public void log(Throwable t) {
    log("reactor", null, null, t);
  }

  public void log(Level level, Throwable t) {
    log("reactor", level, null, t);
  }


  public void setLevel(String logPrefix, Level level) {
    // When the global logging.level is DEBUG, the requested level is ignored and FINEST is set
    // instead.
    if (configuration.getStringValue("logging.level").equals("DEBUG")) {
      logHandler.setLevel(logPrefix, Level.FINEST);
    } else {
      logHandler.setLevel(logPrefix, level);
    }
  }

  public boolean isLoggable(String prefix, Level level) {
    return logHandler.isLoggable(prefix, level);
  }

  public Object getSystemMutex() {
    return logHandler.getMutex();
  }

  public void initLogging(boolean reopen) {
    logHandler.initLogging(reopen);
  }

  public boolean useNewLoggers() {
    return logHandler.useNewLoggers();
  }

  public void rotateLogPath() {

  }

  public void truncateLogFile(String fileName) {
    logHandler.truncateLogfile(fileName);
  }

  public void shutdown() {
    logHandler.shutdown();
  }

  public void getLogTail(String fileName, StringBuffer contents, boolean escapeHtml) {
    logHandler.getLogtail(fileName, contents, escapeHtml);
  }

  public boolean endsNumeric(File logPath) {
    return logHandler.endsNumeric(logPath);
  }

  public void logFromSource(String filename, String type, String text, String logSource) {
    logHandler.log(filename, type, text, logSource);
  }

  public File getLogfile(String key) {
    return logHandler.getLogfile(key);
  }

  public boolean deleteLog(String key) {
    return logHandler.deleteLog(key);
  }

  /**
   * Escaping quotes within a string for use in logs.
   * It surrounds the string with quotations.
   */
  public String toLogQuotedString(String string) {
    // Null and empty input both give two quote characters, the same text as quoting an empty
    // string.
    if (string == null || string.length() <= 0) {
      return ESCAPED_DOUBLE_QUOTE;
    }
    // Quotes inside are doubled, so a"b becomes "a""b".
    return DOUBLE_QUOTE + escapeQuotes(string) + DOUBLE_QUOTE;
  }

  public String toLogString(String string) {
    if (string == null || string.length() <= 0) {
      return ESCAPED_DOUBLE_QUOTE;
    }

    // does it have spaces in it?
    if (string.indexOf(" ") >= 0) {
      // Every space becomes a plus, so a b c becomes a+b+c.
      return string.replace(' ', '+');
    }

    return string;
  }

  public String toLogString(Integer val) {
    // A null value gives the two-quote empty marker; otherwise the decimal text is returned, e.g.
    // 42 stays 42.
    return val == null ? toLogString((String) null)
        : toLogString(String.valueOf(val));
  }

  public String toLogString(Long val) {
    return val == null ? toLogString((String) null)
        : toLogString(String.valueOf(val));
  }


  /**
   * Doubles every double-quote character. Input without quotes is returned as the same instance.
   */
  private static String escapeQuotes(String s) {

    if (s == null) {
      return null;
    }

    int sLength = s.length();
    StringBuffer sb = null;
    int c = 0;
    int i = 0;
    int x = 0;

    // Count matches of DOUBLE_QUOTE.
    while ((i = s.indexOf(DOUBLE_QUOTE, i)) > -1) {
      i += 1;
      // The first pass counts quotes, so the buffer can be sized exactly: each quote adds one
      // character.
      c += 1;
    }

    // If none found, return original string.
    if (c == 0) {
      return s;
    }

    // Allocate a long enough string buffer to get the job done
    sb = new StringBuffer(sLength + c);

    int j = 0;
    // Each pass copies the text up to the next quote, then writes two quotes, and j moves past
    // that quote. For x"y"z, c is 2, the capacity is 7, and the output is x""y""z.
    for (j = 0; (x = s.indexOf(DOUBLE_QUOTE, j)) > -1; j = x + 1) {
      sb.append(s.substring(j, x));
      sb.append(ESCAPED_DOUBLE_QUOTE);
    }
    // Appends whatever follows the last quote.
    sb.append(s.substring(j));

    return sb.toString();
  }


  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(IConfiguration configuration) {
    // Clears the field only when the departing service is the bound one, so unbinding some other
    // instance leaves the current binding intact.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }



}
