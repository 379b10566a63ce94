/*
 * Passes log messages to the bound logger service under one base name; the shorter overloads
 * default to INFO and no throwable, and messages are dropped while no logger is bound.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.api.ODLLog;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class ODLLogImpl implements ODLLog {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionLoggerService iFusionLoggerService;

	/**
	 * Read once when the class loads, from a system property that falls back to "odl".
	 */
	public static final String LOG_BASENAME = System.getProperty("frlicenseservice.logBasename", "odl");

	@Override
	public void log(String message) {
		log(Level.INFO, message);
	}

	@Override
	public void log(Level level, String message) {
		log(level, message, null);
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		// The local copy makes the null check and the call use the same reference, even if unbind
		// runs in between.
		IFusionLoggerService log = iFusionLoggerService;
		if (log != null)
			log.log(LOG_BASENAME, level, message, t);
	}

	protected void bindIFusionLoggerService(IFusionLoggerService iFusionLoggerService) {
		this.iFusionLoggerService = iFusionLoggerService;
	}

	protected void unbindIFusionLoggerService(IFusionLoggerService service) {
		// Clears only when the leaving service is the one held, so a late unbind of an older
		// service keeps a newer binding.
		if (this.iFusionLoggerService == service) {
			this.iFusionLoggerService = null;
		}
	}
}
