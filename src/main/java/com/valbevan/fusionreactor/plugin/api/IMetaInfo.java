package com.valbevan.fusionreactor.plugin.api;

/**
 * A message from the license server about the license, with its severity.
 */
public interface IMetaInfo {
    String getTitle();

    String getMessage();

    /**
     * Severity is a plain string, and no fixed set of values is enforced here.
     */
    String getSeverity();
}
