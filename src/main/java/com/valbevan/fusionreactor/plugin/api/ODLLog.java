package com.valbevan.fusionreactor.plugin.api;

import java.util.logging.Level;

/**
 * This interface exposes logging capabilities from the FusionReactor Agent.
 *
 */
public interface ODLLog {
    void log(String s);

    void log(Level level, String s);

    /**
     * The data providers use this form to report caught failures.
     */
    void log(Level level, String message, Throwable t);
}
