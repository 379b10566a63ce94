/*
 * Holds the license state (edition, state, lease expiry, cloud and data-shipping flags) in memory
 * and keeps it in step with the license server and the persisted config. At activation the fields
 * are seeded from config, from a persisted manual response or from the AMI image check, and then a
 * scheduled task, or one call when the worker is disabled, runs updateLicense. updateLicense
 * decides whether a server call is due and passes a valid reply to updateStatus, which copies it
 * into the fields, persists them, tells the registered callbacks about changes and handles
 * shipping-config changes. The activate, apply, renew, manual-activation and deactivate entry
 * points reach the same state under the instance lock. Failures are kept in
 * lastControllerException for the diagnostic map that getInfo builds.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;
import com.valbevan.fusionreactor.osgi.SerializationException;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.plugin.api.ForcedOfflineException;
import com.valbevan.fusionreactor.plugin.api.IAwsAmiImageChecker;
import com.valbevan.fusionreactor.plugin.api.IManualLicensing;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.api.LicenseEmbargoException;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.api.LicenseIsManualException;
import com.valbevan.fusionreactor.plugin.api.LicenseNotFoundException;
import com.valbevan.fusionreactor.plugin.api.ODLLog;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.odl.internal.api.ILicenseStorage;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLConfig;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLConnection;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLDataCollection;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLMessageFactory;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLNofificationHandler;
import com.valbevan.fusionreactor.plugin.odl.internal.response.LicenseResponse;
import com.valbevan.fusionreactor.plugin.odl.internal.response.MetaResponse;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This class is bound as an IO controller for the On Demand Licensing platform. It runs on a timer to check for license
 * changes on the server.
 */
@Component(
		immediate = true,
		policy = ConfigurationPolicy.IGNORE
)
@Service({ IODLicenseService.class, ILicenseAccess.class, ILicense.class, IManualLicensing.class, IODLServerMeta.class, IODLInfo.class })
public class ODLController implements IODLicenseService, ILicenseAccess, ILicense, IManualLicensing, IODLServerMeta, IODLInfo {
	// Mandatory references are injected through the matching bind methods near the end of the
	// class, and activate runs only after all of them are set. The scheduler is used only by
	// activate to start the polling task.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IScheduler scheduler;
	// Sends the fruid and key to the license server and returns the parsed LicenseResponse; any
	// IO, HTTP, serialisation or not-found failure reaches the matching catch in updateLicense.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IODLConnection odlConnection;
	// May be nulled by unbindLog while the polling task still runs, which is why the task reads it
	// into a local before use.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ODLLog log;
	// Source of truth for the stored key; updateLicense writes a new key only after the server
	// answered for it, or when the server reported it as not found.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ILicenseStorage licenseStorage;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IConfiguration reactorConf;
	// Persisted license fields; activate reads them at start-up and updateStatus and deactivate
	// write them back.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IODLConfig odlConfig;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IODLMessageFactory messageFactory;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IODLDataCollection dataCollection;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IODLNofificationHandler notificationHandler;
	// Optional and dynamic, so callbacks come and go on other threads while fireEvent iterates;
	// the copy-on-write list lets each iteration work on a snapshot without locking.
	@Reference(referenceInterface = IFrameworkLicenseCallback.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, bind = "addLicenseCallback", unbind = "removeLicenseCallback")
	protected final List<IFrameworkLicenseCallback> licenseCallbacks = new CopyOnWriteArrayList<IFrameworkLicenseCallback>();
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IVersion iVersion;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected IAwsAmiImageChecker amiImageChecker;
	// Used only by handleShippingConfigChange to post the shipping-config event.
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected volatile EventAdmin eventAdmin;

	// Read once at class load; when true, activate runs a single license check instead of
	// scheduling the polling task.
	private static final boolean NO_WORKER = Boolean.parseBoolean(System.getProperty("fr.odl.no.worker", "false"));
	// When true, each due check raises ForcedOfflineException before any server call is made.
	private static final boolean OFFLINE = Boolean.parseBoolean(System.getProperty("frlicenseservice.offline", "false"));
	// Milliseconds; only a positive value takes effect. It then replaces both the polling delay
	// and the spacing computed by updateNextCheck.
	private static final long CUSTOM_UPDATE_INTERVAL = Long.parseLong(System.getProperty("fr.odl.update_interval", "-1"));
	// Long.getLong falls back to the default when the property is absent or is not a valid number,
	// and the same holds for the other getLong settings below.
	private static final long WORKER_TASK_DELAY = Long.getLong("fr.license.task.delay", 1000L * 10); //default is 10 seconds
	// Lease granted at activation on a fresh install that already has a stored key.
	private static final long STARTUP_LEASE = Long.getLong("fr.license.startup.lease", 1000L * 60 * 60 * 24); //default is 1 day
	// Lease granted at activation when the persisted state is ACTIVE, so a restart keeps working
	// before the first server reply.
	private static final long RESTARTUP_LEASE = Long.getLong("fr.license.restartup.lease", 1000L * 60 * 60 * 24); //default is 1 day
	// The connection-issue notification is raised when the consecutive IO or HTTP failure count
	// equals this value.
	private static final long NOTIFIY_AFTER_N_ERRORS = Long.getLong("fr.license.notify.after.n.errors", 5);
	// Upper bound, in milliseconds, on the delay that a server next_ping value can set for the
	// next check.
	private static final long MAX_NEXT_PING = Long.getLong("fr.license.max.next.ping", 1000L * 60 * 60 * 24); //default is 1 day

	// Handle for the polling task; deactivate cancels it. It stays null when NO_WORKER is set.
	private IScheduledTask task;
	// Epoch milliseconds before which a poll makes no server call; -1 makes the next poll due at
	// once.
	protected long nextCheck = -1;
	private LicenseType type = null;
	// Epoch milliseconds; -1 means no lease and Long.MAX_VALUE is used on an AMI image. isLicensed
	// compares it with the current time.
	private long leaseExpiry = -1;
	// Null after activation when no key is stored, which makes deactivate a no-op.
	private LicenseState state = LicenseState.ACTIVE;
	private boolean cloud = false;
	private boolean trial = false;
	private boolean developer = false;
	// Key of the last server answer; null makes updateLicense treat the license as changed, and it
	// is also the old key passed to updateStatus.
	private String lastCheckedlicenseKey = null;
	private long lastCheckedTime = -1;
	// Null until the first valid response, an empty list after a not-found answer, and otherwise
	// the list the server returned.
	private List<IMetaInfo> meta;
	// Latest failure seen by any path; cleared when a server call starts and shown in getInfo.
	protected Throwable lastControllerException = null;
	private boolean hosting = false;
	// Identifies this instance in manual activation; it is embedded in the request string and
	// compared with manual_id in the response.
	private String manualId = null;
	// Consecutive IO or HTTP failures; reset by a valid response, by manual activation and by
	// deactivate.
	private int errors = 0;
	private boolean isOnAmiImage = false;
	private boolean shippingData = false;
	// Compared before and after each response in updateStatus to detect a shipping-config change.
	private String shippingConfigId = null;

	/**
	 * Called when the bundle is activated.
	 */
	@Activate
	protected void activate(ComponentContext context) {
		// Fetch the manualId
		manualId = odlConfig.getManualActivationId();
		// Read before the branch below, but it only overrides state in the automatic branch; a
		// manual activation ignores it.
		isOnAmiImage = amiImageChecker.isRunningOnValidAWSAMIImage();

		// A persisted manual response is replayed only on the same major and minor version. For
		// example, one recorded on 8.1 is replayed on 8.1.x, while on 8.2 the fields keep their
		// defaults (state ACTIVE, no type, lease -1), so isLicensed returns false and only a
		// message is logged.
		if (odlConfig.isManualActivation()) {
			Integer knownMajor = odlConfig.getManualActivationVersionMajor();
			Integer knownMinor = odlConfig.getManualActivationVersionMinor();
			if (knownMajor != null && iVersion.getMajor() == knownMajor && knownMinor != null && iVersion.getMinor() == knownMinor) {
				final String activationMessage = odlConfig.getManualActivationMessage();
				try {
					// A null key makes the manual path use the stored key, and it rewrites the
					// manual config with the current version.
					this.activate(null, activationMessage);
				} catch (Throwable t) {
					// Activation goes on, so the polling task still starts, but updateLicense
					// returns at once for polls while manual activation is set.
					this.lastControllerException = t;
					this.log.log(Level.SEVERE, "Failed to initalise manual activation from persisted response", t);
				}
			} else if (knownMajor != null && knownMinor != null) {
				this.log.log("FusionReactor has been deactivated as a result of upgrading a manual activation. Previouis version : " + knownMajor + "."
						+ knownMinor + ".x. Current version: " + iVersion.getVersion());
			} else {
				this.log.log("FusionReactor has been deactivated as a result of upgrading a manual activation. Previouis version : unknown Current version: "
						+ iVersion.getVersion());
			}
		} else {
			// Seeds the fields from the last persisted values so the previous license is reported
			// before the first server reply.
			this.type = odlConfig.getType();
			this.state = odlConfig.getState();
			this.cloud = odlConfig.isCloud();
			this.shippingData = odlConfig.isShippingEnabled();
			this.shippingConfigId = reactorConf.getStringValueOrDefault("observability.sdk.shipping.config.id", null);
			if (this.state == LicenseState.ACTIVE) {
				// For example, with the default value the lease ends 86,400,000 ms after this
				// activation, however old the persisted lease was.
				this.leaseExpiry = System.currentTimeMillis() + RESTARTUP_LEASE;
			}
			String key = this.licenseStorage.getLicenseKey();

			// on a fresh install with a stored key, grant the startup lease
			if (key != null && odlConfig.isFreshInstall()) {
				// Forces ACTIVE even when config held DISABLED or EXPIRED.
				this.state = LicenseState.ACTIVE;
				this.leaseExpiry = System.currentTimeMillis() + STARTUP_LEASE;
			}

			// licensed previously but no key present so change state to ULT with no expiry
			if (key == null && state != null) {
				// The config is not rewritten here, so the same persisted state is read again and
				// reset on the next start.
				this.type = LicenseType.ULT;
				this.state = null;
				this.leaseExpiry = -1;
				this.cloud = false;
				this.shippingData = false;
			}

			if (isOnAmiImage) {
				// Runs last, so it overrides every earlier choice in this branch. With no stored
				// key updateLicense returns before any server call and these values stay; with a
				// key, a valid server reply replaces them.
				this.leaseExpiry = Long.MAX_VALUE;
				this.state = LicenseState.ACTIVE;
				this.type = LicenseType.ULT;
				this.cloud = false;
				this.shippingData = false;
				this.log.log("FusionReactor has been activated as its running on a valid AMI product code");
			}
		}

		// Display the initial state of the license
		this.log.log(Level.INFO, "Initial state active=" + this.state + " type=" + this.type + (this.shippingData ? " shipping=true" : "") + (this.cloud ? " cloud=true lease="
				: " lease=") + (this.leaseExpiry > 0 ? new java.util.Date(this.leaseExpiry) : "null"));

		// With the default values the task wakes every 10 s, but updateLicense only calls the
		// server once nextCheck has passed (60 s, or the server's next_ping), so most runs return
		// without a request.
		if (!NO_WORKER) {
			long pollDelay = WORKER_TASK_DELAY;
			// A positive custom interval replaces the default delay. The task is scheduled with an
			// initial delay of 0 and pollDelay between runs.
			if (CUSTOM_UPDATE_INTERVAL > 0)
				pollDelay = CUSTOM_UPDATE_INTERVAL;
			this.log.log(Level.INFO, "Starting scheduled task at " + pollDelay);
			this.task = this.scheduler.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					// regular update with no key specified
					try {
						updateLicense(null, false);
					} catch (LicenseEmbargoException lee) {
						// Copied to a local because unbindLog can null the field on another
						// thread; a failure is recorded only while a logger is still bound.
						ODLLog l = log;
						if (l != null) {
							lastControllerException = lee;
							// An embargo is logged by its message alone, without a stack trace.
							l.log(Level.SEVERE, lee.getMessage());
						}
					} catch (Throwable t) {
						ODLLog l = log;
						if (l != null) {
							lastControllerException = t;
							l.log(Level.SEVERE, "Failed to check license", t);
						}
					}
				}
			}, 0, pollDelay);
		} else {
			// perform single update
			try {
				// Same call the task would make; the failure is recorded and logged, and
				// activation still completes.
				updateLicense(null, false);
			} catch (Throwable t) {
				this.lastControllerException = t;
				this.log.log(Level.SEVERE, "Failed to check license", t);
			}
		}

	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
		if (this.task != null) {
			// Stops further polls; nulling the handle makes a repeated deactivate a no-op.
			this.task.cancel();
			this.task = null;
		}
	}

	protected void addLicenseCallback(IFrameworkLicenseCallback licenseCallBack) {
		// Called by the component runtime for the dynamic reference, possibly while fireEvent is
		// iterating.
		this.licenseCallbacks.add(licenseCallBack);
	}

	protected void removeLicenseCallback(IFrameworkLicenseCallback licenseCallBack) {
		this.licenseCallbacks.remove(licenseCallBack);
	}

	/**
	 * Update the active status for the license
	 *
	 * @param response
	 *            a {@link LicenseResponse} containing status information
	 */
	protected void updateStatus(LicenseResponse response, String oldLicense, String newLicense) {
		// Previous values are captured first so the change test and the old License given to
		// callbacks describe the state before this response.
		boolean previousCloudState = this.cloud;
		boolean previousDataShippingState = this.shippingData;
		String previousShippingConfigId = this.shippingConfigId;
		LicenseState previousActiveState = this.state;
		LicenseType previousLicenseTypeState = this.type;

		// Enum.valueOf throws for an edition name that is not a LicenseType constant, and it does
		// so before any field has been changed.
		this.type = LicenseType.valueOf(response.edition);
		this.cloud = response.cloud;
		// Optional Boolean fields map null to false, and a missing shipping_config maps to a null
		// id.
		this.shippingData = response.shipping == null ? false : response.shipping;
		this.shippingConfigId = response.shipping_config == null ? null : response.shipping_config.id;
		this.state = response.active ? LicenseState.ACTIVE : LicenseState.DISABLED;
		this.leaseExpiry = response.lease;

		// Setting the last checked key stops updateLicense from treating this key as changed on
		// the next poll.
		this.lastCheckedTime = System.currentTimeMillis();
		this.lastCheckedlicenseKey = newLicense;
		this.trial = response.trial != null && response.trial;
		this.developer = response.developer != null && response.developer;

		// A response without hosting clears the earlier value rather than keeping it.
		if (response.hosting != null) {
			this.hosting = response.hosting;
		} else {
			this.hosting = false;
		}

		// only report if something has changed
		if (!newLicense.equals(oldLicense) || cloud != previousCloudState || state != previousActiveState || type != previousLicenseTypeState
				|| shippingData != previousDataShippingState) {
			// An old License is built only when the key, state and type before this response are
			// all known. Otherwise callbacks get null as the old value, as on the first successful
			// check after each start, when lastCheckedlicenseKey is still null.
			if (oldLicense != null && previousActiveState != null && previousLicenseTypeState != null) {
				fireEvent(new License(previousActiveState, previousLicenseTypeState, previousCloudState, previousDataShippingState, oldLicense),
						new License(this.state, this.type, this.cloud, this.shippingData, newLicense));
			} else {
				fireEvent(null, new License(this.state, this.type, this.cloud, this.shippingData, newLicense));
			}
		}

		// Objects.equals treats two nulls as equal, so a response without shipping config triggers
		// a removal only when an id was held before.
		if (!Objects.equals(previousShippingConfigId, this.shippingConfigId)) {
			log.log(Level.FINEST, String.format("Change in data shipping config - sending event. shipping=%b, shipping_config.id=%s", shippingData,
					shippingConfigId));
			handleShippingConfigChange(shippingConfigId, response.shipping_config);
		}

		// Persisting lets activate seed the same values on the next start. An active response
		// whose lease is already past is stored as EXPIRED, while the in-memory state stays ACTIVE
		// and isLicensed still returns false.
		this.odlConfig.setCloud(this.cloud);
		this.odlConfig.setShippingEnabled(this.shippingData);
		this.odlConfig.setType(this.type);
		if (this.state == LicenseState.ACTIVE) {
			if (System.currentTimeMillis() < this.leaseExpiry) {
				this.odlConfig.setState(LicenseState.ACTIVE);
			} else {
				this.odlConfig.setState(LicenseState.EXPIRED);
			}
		} else {
			this.odlConfig.setState(LicenseState.DISABLED);
		}
		// Unchecked cast of the response's meta list; the list is stored by reference and returned
		// as is by getMeta.
		this.meta = (List) response.meta;

		// update the fruid
		String fruidFromServer = response.uid;
		String currentFruid = this.reactorConf.getStringValueOrDefault("fruid", null);

		// The fruid is written only when the server sends a non-null value that differs from the
		// configured one.
		if (fruidFromServer != null && !fruidFromServer.equals(currentFruid)) {
			if (reactorConf.setValue("fruid", fruidFromServer)) {
				log.log(Level.INFO, "Changed FRUID from '" + currentFruid + "' to '" + fruidFromServer + "'");
			} else {
				log.log(Level.SEVERE, "Cannot update FRUID in reactor.conf");
			}
		}

		// update collection
		if (response.config != null) {
			// Collection settings change only when the response carries config, whereas
			// notifications are passed on even when null.
			this.dataCollection.update(response.config.collection);
		}

		// update notifications
		this.notificationHandler.update(response.notifications);

	}

	/**
	 * Run an update on the license status
	 *
	 * @param newLicenseKey
	 * @param setActive
	 * @throws LicenseException
	 * @throws HttpException
	 */
	protected synchronized void updateLicense(String newLicenseKey, boolean setActive) throws LicenseException, HttpException {
		// Synchronized like manual activate and deactivate, so polls and UI actions never change
		// the license fields at the same time.
		try {
			// While manual activation is set, polls stop here, but explicit actions (setActive
			// true) still contact the server.
			if (odlConfig.isManualActivation()) {
				if (!setActive) {
					return;
				}
			}

			boolean licenseChanged = false;
			String currentLicense = this.licenseStorage.getLicenseKey();

			if (currentLicense == null && newLicenseKey == null) {
				// With no stored key and none supplied, state stays as activate left it.
				return; // abort further checks because we have no data
			}

			// if the state of the license is deactivated then we should only argue the difference if 'setActive' is specified
			if (odlConfig.getState() == LicenseState.DEACTIVATED && !setActive) {
				return; //abort further checks because the license is deactivated
			}

			if (newLicenseKey != null && !newLicenseKey.equals(currentLicense)) {
				// 1st check if we have specified a new license e.g. a call to
				// setLicense(key)
				licenseChanged = true;
			} else if (this.lastCheckedlicenseKey == null) {
				// 2nd check if the cached license is different
				licenseChanged = true;
			} else if (!this.lastCheckedlicenseKey.equals(currentLicense)) {
				// 3rd check the stored license differs from the one last checked
				licenseChanged = true;
			}

			// For example, with nextCheck a minute ahead, an unchanged key and setActive false,
			// nothing further happens and no request is sent.
			if (this.nextCheck < System.currentTimeMillis() || licenseChanged || setActive) {
				// 4th check we are past the next call time or licenseKey !=
				// current key or someone has called the activate method

				// use current if we have renewed or err
				String licenseToCheck = currentLicense;

				// but select new license if one was specified
				if (newLicenseKey != null) {
					licenseToCheck = newLicenseKey;
				}
				try {
					// Cleared before the attempt so a successful check leaves no old error showing
					// in getInfo.
					this.lastControllerException = null;
					if (OFFLINE) {
						throw new ForcedOfflineException();
					}
					// May be null on first contact; updateStatus stores any fruid the server
					// returns.
					String fruid = this.reactorConf.getStringValueOrDefault("fruid", null);
					LicenseResponse response = this.odlConnection.send(fruid, licenseToCheck);
					// An invalid response is only logged. nextCheck is not moved, so the next poll
					// tries again.
					if (response.isValid()) {
						log.log(Level.FINE, "Parsed=" + response);

						// store the next time we check for updates
						updateNextCheck(response.next_ping);
						updateStatus(response, lastCheckedlicenseKey, licenseToCheck);
						// A valid response ends a failure streak, so the notification threshold
						// counts only consecutive failures.
						errors = 0;
						this.notificationHandler.clearConnectionIssueNotification();

						if (newLicenseKey != null) {
							// A supplied key is persisted only after the server answered for it;
							// the not-found branch below is the one other path that stores a key.
							if (!this.licenseStorage.setLicenseKey(newLicenseKey)) {
								this.log.log(Level.SEVERE, "Cannot persist license key " + newLicenseKey);
								this.notificationHandler.raiseCannotPersistLicenseNotification();
							} else {
								this.notificationHandler.clearCannotPersistLicenseNotification();
							}
						}

						// These checks run after the response and key have been stored, so a
						// no-seats or past-lease answer leaves the new state in place and still
						// reports an exception to the caller.
						if (response.meta != null && licenseHasNoSeats(response.meta)) {
							throw new LicenseException("No seats available for license: " + licenseToCheck);
						} else if (response.lease != null) {
							if (licenseHasExpired(response.lease)) {
								throw new LicenseException("Lease has expired for license: " + licenseToCheck);
							}
						}
					} else {
						this.log.log(Level.SEVERE, "Invalid response from the license server");
					}

				} catch (SerializationException ex) {
					// Each failure moves the next check one minute ahead (or by the custom
					// interval), which spaces out the retries.
					updateNextCheck(null);
					throw new LicenseException("Cannot serialise data: " + ex.getMessage(), ex);
				} catch (IOException ex) {
					updateNextCheck(null);

					// This is probably a network connectivity issue
					errors++;

					// The equality test raises the notification once per failure streak: with the
					// default of 5 it fires on the fifth consecutive failure and not again until
					// errors has been reset.
					if (errors == this.NOTIFIY_AFTER_N_ERRORS) {
						this.notificationHandler.raiseConnectionIssueNotification(leaseExpiry);
					}
					throw new LicenseException("IO Error: " + ex.getMessage(), ex);
				} catch (HttpException ex) {
					updateNextCheck(null);
					// rethrow any http exceptions here and allow the caller to
					// check the status code and error response if required
					errors++;

					if (errors == this.NOTIFIY_AFTER_N_ERRORS) {
						this.notificationHandler.raiseConnectionIssueNotification(leaseExpiry);
					}
					// Rethrown unchanged so callers can read the status and body.
					throw ex;
				} catch (LicenseNotFoundException lnfe) {
					updateNextCheck(null);

					// we need to mark the license as NOTFOUND and persist
					// whats passed across but leave it for future tasks to
					// remove it if its wrong. We are however going to keep
					// trying.

					License oldLicense = null;
					// The old License comes from the last checked key, else the stored key; if
					// neither exists, callbacks receive null as the old value.
					if (lastCheckedlicenseKey != null) {
						oldLicense = new License(this.state, this.type, this.cloud, this.shippingData, lastCheckedlicenseKey);
					} else {
						if (currentLicense != null) {
							oldLicense = new License(this.state, this.type, this.cloud, this.shippingData, currentLicense);
						}
					}

					// NOTFOUND together with a lease of -1 makes isLicensed return false until a
					// later check succeeds.
					this.state = LicenseState.NOTFOUND;
					this.leaseExpiry = -1;

					License newLicense = new License(this.state, this.type, this.cloud, this.shippingData, licenseToCheck);

					this.meta = new ArrayList<IMetaInfo>(); // us an empty array so the code does not fail elsewhere
					this.licenseStorage.setLicenseKey(licenseToCheck);
					// Recording the key as checked means later polls wait for nextCheck instead of
					// treating it as changed every time.
					this.lastCheckedlicenseKey = licenseToCheck;
					this.lastCheckedTime = System.currentTimeMillis();
					this.fireEvent(oldLicense, newLicense);

					throw lnfe; // do want some code to see this please hence the throw
				}
			}
		} catch (LicenseException le) {
			// Every LicenseException leaving this method, including the seat and lease checks, is
			// recorded here before it is rethrown.
			this.lastControllerException = le;
			throw le;
		} catch (HttpException he) {
			this.lastControllerException = he;
			throw he;
		}
	}

	public void updateNextCheck(Long nextPingFromResponse) {
		// use the custom interval if set, otherwise one minute or the server's next_ping (capped)
		if (CUSTOM_UPDATE_INTERVAL > 0) {
			nextCheck = System.currentTimeMillis() + CUSTOM_UPDATE_INTERVAL;
		} else {
			nextCheck = System.currentTimeMillis() + (1000L * 60);
			// Null or non-positive next_ping values keep the one-minute default.
			if (nextPingFromResponse != null && nextPingFromResponse > 0) {
				// next_ping is in seconds. For example, 300 becomes 300,000 ms, and 172,800
				// becomes 172,800,000 ms, which is capped to the default 86,400,000 and logged as
				// a warning.
				long nextPingFromResponseMs = nextPingFromResponse * 1000;
				// Dropping a product that is not positive after multiplication ignores values that
				// wrapped around, keeping the one-minute default.
				if (nextPingFromResponseMs > 0) {
					long limited = Math.min(MAX_NEXT_PING, nextPingFromResponseMs);
					if (limited != nextPingFromResponseMs) {
						this.log.log(Level.WARNING, "next_ping value " + nextPingFromResponseMs + " is over the allowed limit of " + MAX_NEXT_PING);
					}
					nextCheck = System.currentTimeMillis() + limited;
				}
			}
		}
	}

	/**
	 * Handle a change in the shipping config by updating the reactor.conf and posting a change event.
	 *
	 * @param configId
	 *            the id of the shipping config
	 * @param config
	 *            the configuration for shipping
	 */
	private void handleShippingConfigChange(String configId, SdkConfigResponse config) {
		// if there is a new config then update reactor.conf
		if (configId != null && config != null) {
			// The id and the serialized JSON are written together through one applyChanges call.
			HashMap<String, String> changes = new HashMap<>(2);
			changes.put("observability.sdk.shipping.config.id", configId);
			try {
				// If serialization fails, only the id is written, and the event below is still
				// posted.
				changes.put("observability.sdk.shipping.config.json", messageFactory.serialize(config));
			} catch (SerializationException e) {
				log.log(Level.SEVERE, "Failed to serialize shipping config in response", e);
			}

			if (!reactorConf.applyChanges(changes)) {
				log.log(Level.WARNING, "Failed to persist shipping config in config.");
			}
		} else {
			// the server has removed the config so ensure we delete all traces of it
			HashMap<String, String> changes = new HashMap<>(2);
			changes.put("observability.sdk.shipping.config.id", "__DELETE__");
			changes.put("observability.sdk.shipping.config.json", "__DELETE__");

			if (!reactorConf.applyChanges(changes)) {
				log.log(Level.WARNING, "Failed to delete shipping config in config.");
			}
		}

		// post a change event
		HashMap<String, Object> eventProps = new HashMap<>(1);
		// The event is posted in both branches; in the delete case the property is null, so
		// listeners must handle a missing config. postEvent delivers asynchronously.
		eventProps.put("observability.api.config.SdkConfigResponse", config);
		eventAdmin.postEvent(
				new Event("com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkConfigEvent", eventProps));
	}

	/**
	 * Return whether the license is valid or not
	 *
	 * @return true if this is a active license and the lease has not expired
	 */
	public boolean isLicensed() {
		// Both parts must hold: NOTFOUND, DEACTIVATED or a lease of -1 give false, while the
		// Long.MAX_VALUE lease set on an AMI image gives true for as long as the state stays
		// ACTIVE.
		return state == LicenseState.ACTIVE && (System.currentTimeMillis() < leaseExpiry);
	}

	/**
	 * Return true if this license is enterprise
	 *
	 * @return true if ENT edition
	 */
	public boolean isEnterprise() {
		// A null type gives false here and in isUltimate.
		return type == LicenseType.ENT;
	}

	/**
	 * Return true if this license is ultimate
	 *
	 * @return true if ULT edition
	 */
	public boolean isUltimate() {
		return type == LicenseType.ULT;
	}

	/**
	 * Trigger the activation of this license. Called when the activate button is hit in the UI.
	 *
	 * @throws LicenseException
	 * @throws HttpException
	 */
	@Override
	public void activate() throws LicenseException, HttpException {
		try {
			// setActive true forces a server call even before nextCheck is reached, while
			// DEACTIVATED, and while manual activation is set.
			this.updateLicense(null, true);
		} catch (LicenseException le) {
			this.lastControllerException = le;
			this.log.log(Level.SEVERE, "Failed to activate license", le);
			throw le;
		} catch (HttpException he) {
			this.lastControllerException = he;
			this.log.log(Level.SEVERE, "Failed to activate license", he);
			throw he;
		}
	}

	/**
	 * Activate this license with a manual response
	 *
	 * @param activationResponse
	 * @throws LicenseException
	 */
	@Override
	public synchronized void activate(String newLicenseKey, String activationResponse) throws LicenseException {
		try {
			// Surrounding whitespace from pasted text is trimmed before decoding. Input that is
			// not valid base64 is reported through the IllegalArgumentException catch below.
			String base64Decoded = Base64Coder.decodeString((activationResponse.trim()));
			try {
				LicenseResponse response = this.messageFactory.parseResponse(base64Decoded);

				if (response.isValid()) {
					String currentLicenseKey = this.licenseStorage.getLicenseKey();
					String licenseKey = newLicenseKey;
					// With no supplied key the stored key is used; at least one must be non-null
					// because updateStatus needs the key.
					if (licenseKey == null) {
						licenseKey = currentLicenseKey;
					}

					// The response must carry this instance's manualId; a null on either side
					// never matches.
					if (response.manual_id == null || !response.manual_id.equals(this.manualId)) {
						throw new LicenseException(
								"The manual license activation response id is incorrect.  This response is for another instance.");
					}

					// Status is applied before the manual flags are persisted, so if it throws the
					// manual config stays as it was.
					this.updateStatus(response, currentLicenseKey, licenseKey);

					odlConfig.setManualActivated(true);
					// The untrimmed original text is stored; it is decoded again on the next
					// activation, where the version check decides whether it is used.
					odlConfig.setManualActivationMessage(activationResponse);
					odlConfig.setManualActivationVersionMajor(iVersion.getMajor());
					odlConfig.setManualActivationVersionMinor(iVersion.getMinor());

					this.licenseStorage.setLicenseKey(licenseKey);

					// reset error count in case we are moving from manual to manual
					errors = 0;
					this.notificationHandler.clearConnectionIssueNotification();
				} else {
					this.log.log(Level.SEVERE, "The following response is not valid.\n" + response + "\n" + activationResponse);
					throw new LicenseException("Invalid License Response " + response);
				}
			} catch (com.valbevan.fusionreactor.osgi.SerializationException ex) {
				this.log.log(Level.SEVERE, "The following response is not valid json\n" + base64Decoded + "\n" + activationResponse, ex);
				throw new LicenseException("Cannot deserialise json data.", ex);
			}
		} catch (IllegalArgumentException ise) {
			this.log.log(Level.SEVERE, "The following response is not valid base64 data.\n" + activationResponse, ise);
			LicenseException licenseException = new LicenseException("The activation message is not a valid base64 response.", ise);
			this.lastControllerException = licenseException;
			throw licenseException;
		} catch (LicenseException le) {
			this.log.log(Level.SEVERE, "Failed to activate from manual activation response", le);
			this.lastControllerException = le;
			throw le;
		}

	}

	/**
	 * Get the string (base 64 encoded) that needs to be placed into the manual activation form
	 *
	 * @param newLicenseKey the key to create the string from
	 */
	@Override
	public String getActivationInputString(String newLicenseKey) {
		try {
			String fruid = this.reactorConf.getStringValueOrDefault("fruid", null);
			String licenseKey = this.licenseStorage.getLicenseKey();
			// A supplied key wins over the stored one. With neither, the IllegalArgumentException
			// is not caught here and reaches the caller.
			if (newLicenseKey != null || licenseKey != null) {
				String request = this.messageFactory.createRequest(fruid, newLicenseKey != null ? newLicenseKey : licenseKey, null, manualId);

				return Base64Coder.encodeString(request);
			} else {
				throw new IllegalArgumentException("Cannot generate an activation string without a license");
			}
		} catch (com.valbevan.fusionreactor.osgi.SerializationException ex) {
			// On a serialization failure the caller gets the stack trace text in place of an
			// encoded request.
			this.lastControllerException = ex;
			this.log.log(Level.SEVERE, "The cannot generate manual activation message.", ex);
			StringWriter str = new StringWriter();
			ex.printStackTrace(new PrintWriter(str));
			return str.toString();
		}

	}

	/**
	 * Get the string (base 64 encoded) that needs to be placed into the manual deactivation form
	 */
	@Override
	public String getDeactivationInputString() {
		// The same request built for the stored key.
		return getActivationInputString(null);
	}

	/**
	 * Deactivate the active license. Called when the deactivate button is clicked.
	 */
	@Override
	public synchronized void deactivate() throws LicenseException, HttpException {
		// A no-op when no key was found at activation (state null) or when already deactivated.
		if (state != null && state != LicenseState.DEACTIVATED) {
			// Prefers the key the server last answered for, falling back to the stored key.
			String currentKey = this.lastCheckedlicenseKey;
			if (currentKey == null) {
				currentKey = this.licenseStorage.getLicenseKey();
			}
			License oldLicense = new License(state, type, cloud, shippingData, currentKey);
			state = LicenseState.DEACTIVATED;
			leaseExpiry = -1;
			// After this, polls stop at the DEACTIVATED check in updateLicense, and only setActive
			// calls reach the server again.
			nextCheck = -1;
			lastCheckedTime = -1;
			License newLicense = new License(state, type, cloud, shippingData, currentKey);
			// A null last key makes the next explicit check count as changed and give callbacks
			// null as the old value.
			lastCheckedlicenseKey = null;
			boolean wasManual = odlConfig.isManualActivation();
			odlConfig.setState(state);
			odlConfig.setManualActivated(false);
			odlConfig.setManualActivationMessage(null);
			odlConfig.setManualActivationVersionMajor(null);
			odlConfig.setManualActivationVersionMinor(null);
			this.fireEvent(oldLicense, newLicense);
			errors = 0;
			this.notificationHandler.clearConnectionIssueNotification();

			// Thrown only after every field, the config and the callbacks have been updated.
			if (wasManual) {
				throw new LicenseIsManualException();
			}
		}
	}

	/**
	 * Renew the license. Called when the renew button is hit. It refreshes the license data for the same key
	 *
	 * @throws LicenseException
	 * @throws HttpException
	 */
	@Override
	public void renew() throws LicenseException, HttpException {
		try {
			this.updateLicense(null, true);
			// The state check catches answers that do not throw, for example a response with
			// active false (DISABLED) or an invalid response that left a non-active state
			// unchanged.
			if (state != LicenseState.ACTIVE) {
				throw new LicenseException("Failed to activate license " + this.lastCheckedlicenseKey);
			}
		} catch (LicenseException le) {
			this.lastControllerException = le;
			this.log.log(Level.SEVERE, "Failed to renew license", le);
			throw le;
		} catch (HttpException he) {
			this.lastControllerException = he;
			this.log.log(Level.SEVERE, "Failed to renew license", he);
			throw he;
		}
	}

	/**
	 * Update the license key for this key. Called when the new license key is applied in the UI
	 *
	 * @param newLicenseKey
	 *            the new key to apply
	 * @throws LicenseException
	 * @throws HttpException
	 */
	@Override
	public void apply(String newLicenseKey) throws LicenseException, HttpException {
		try {
			// A key that differs from the stored one makes updateLicense treat the license as
			// changed; it is persisted only after the server answers for it.
			this.updateLicense(newLicenseKey, true);
			if (state != LicenseState.ACTIVE) {
				throw new LicenseException("Failed to activate license " + this.lastCheckedlicenseKey);
			}
		} catch (LicenseException le) {
			this.lastControllerException = le;
			this.log.log(Level.SEVERE, "Failed to apply license " + newLicenseKey, le);
			throw le;
		} catch (HttpException he) {
			this.lastControllerException = he;
			this.log.log(Level.SEVERE, "Failed to apply license " + newLicenseKey, he);
			throw he;
		}
	}

	/**
	 * Return true if this is the cloud edition
	 *
	 * @return true if cloud edition
	 */
	@Override
	public boolean isCloudLicensed() {
		return cloud;
	}

	/**
	 * Return the edition (cloud or on-premise without specifying ENT or ULT)
	 *
	 * @return the edition
	 */
	@Override
	public IBundlePlatformTypes.EBundleEditions getEdition() {
		// Based only on the cloud flag; a null type still gives Prem.
		if (cloud) {
			return IBundlePlatformTypes.EBundleEditions.Cloud;
		} else {
			return IBundlePlatformTypes.EBundleEditions.Prem;
		}
	}

	/**
	 * Return the platform type ULT, ENT or STD
	 *
	 * @return the platform type
	 */
	@Override
	public IBundlePlatformTypes.EPlatformType getPlatformType() {
		// A null type, as after activation without a stored key, gives UnLicensed.
		if (type != null) {
			switch (type) {
				case ULT:
					return IBundlePlatformTypes.EPlatformType.Ultimate;
				case ENT:
					return IBundlePlatformTypes.EPlatformType.Enterprise;
				case STD:
					return IBundlePlatformTypes.EPlatformType.Standard;
			}
		}
		return IBundlePlatformTypes.EPlatformType.UnLicensed;
	}

	/**
	 * Determine the instance type
	 *
	 * @return the correct type for this instance
	 */
	@Override
	public IBundlePlatformTypes.EInstanceType getInstanceType() {
		String instanceName = reactorConf.getStringValueOrDefault("name", null);
		// Exact, case-sensitive match on the configured name.
		if (instanceName != null && instanceName.equals("FRAM")) {
			return IBundlePlatformTypes.EInstanceType.FRAM;
		}
		return IBundlePlatformTypes.EInstanceType.INSTANCE;
	}

	// Resolved once per instance when it is constructed: fr.license.endpoint wins, else the cloud
	// endpoint property or its default with the licensing path appended.
	protected final String LICENSE_URL = System.getProperty("fr.license.endpoint",
			System.getProperty("fr.cloud.endpoint", "https://api.fusionreactor.io") + "/licensing-api/");

	@Override
	public String getUrl(boolean useHttp) {
		if (useHttp) {
			// Replaces every occurrence of the secure scheme prefix; an endpoint already using
			// plain HTTP is returned unchanged.
			return LICENSE_URL.replace("https://", "http://");
		} else {
			return LICENSE_URL;
		}
	}

	/**
	 * Gets whether this is a manually activated license
	 *
	 * @return true for manual license activation false for automatic activation
	 */
	public boolean isManualActivation() {
		return this.odlConfig.isManualActivation();
	}

	/**
	 * Gets the current license key
	 *
	 * @return The license key
	 */
	public String getLicenseKey() {
		return this.licenseStorage.getLicenseKey();
	}

	/**
	 * Notify the registered license callbacks of a license change.
	 */
	protected void fireEvent(License oldLicense, License newLicense) {
		// only fire if the data has actually changed
		if (newLicense.equals(oldLicense)) {
			return;
		}

		log.log(Level.FINE, "licenseChanged " + oldLicense + " > " + newLicense);
		for (IFrameworkLicenseCallback callback : this.licenseCallbacks) {
			// Each callback is isolated, so one that fails does not stop the others; the last
			// failure is kept in lastControllerException.
			try {
				callback.licenseChanged(oldLicense, newLicense);
			} catch (Throwable t) {
				this.lastControllerException = t;
				this.log.log(Level.SEVERE, "Error in event firing", t);
			}
		}
	}

	protected int _getPlatformTypeForLicenseCallback() {
		// The instance check comes before the type checks, so a FRAM instance gets 0 whatever its
		// edition, and a null or STD type gets 2.
		if (this.getInstanceType() == IBundlePlatformTypes.EInstanceType.FRAM) {
			return 0;
		} else if (this.isEnterprise()) {
			return 1;
		} else if (this.isUltimate()) {
			return 4;
		} else {
			return 2;
		}
	}

	public LicenseType getType() {
		return this.type;
	}

	public LicenseState getState() {
		return this.state;
	}

	public long getLastChecked() {
		return this.lastCheckedTime;
	}

	public boolean isCloud() {
		return this.cloud;
	}

	public boolean isShippingOtelData() {
		return this.shippingData;
	}

	public boolean isDeveloper() {
		return this.developer;
	}

	public boolean isTrial() {
		return this.trial;
	}

	public String getLicenseName() {
		// The name combines edition and cloud flag; a null type gives Unknown.
		if (this.type == null) {
			return "Unknown";
		} else {
			switch (this.type) {
				case ULT:
					if (this.cloud) {
						return "FusionReactor Cloud Ultimate Edition";
					} else {
						return "FusionReactor Ultimate Edition";
					}
				case ENT:
					if (this.cloud) {
						return "FusionReactor Cloud Enterprise Edition";
					} else {
						return "FusionReactor Enterprise Edition";
					}
				case STD:
					if (this.cloud) {
						return "FusionReactor Cloud Standard Edition";
					} else {
						return "FusionReactor Standard Edition";
					}
				default:
					return "Unknown";
			}
		}
	}

	public long getLeaseExpiry() {
		// Returns -1 once the lease has passed. For example, a lease that ended 1 ms ago gives -1,
		// and a Long.MAX_VALUE lease is returned unchanged.
		long left = (this.leaseExpiry - System.currentTimeMillis());
		if (left > 0) {
			return this.leaseExpiry;
		} else {
			return -1;
		}
	}

	@Override
	public List<IMetaInfo> getMeta() {
		// Null before the first valid response.
		return this.meta;
	}

	@Override
	public IODLicenseService.LicenseKeyLocation getLicenseKeyLocation() {
		return this.licenseStorage.getLicenseKeyLocation();
	}

	@Override
	public String getTitle() {
		return "Controller";
	}

	@Override
	public Map<String, Object> getInfo() {
		// TreeMap keeps the diagnostic entries in alphabetical key order.
		Map<String, Object> map = new TreeMap<String, Object>();

		// overall stuff
		map.put("License Name", this.getLicenseName());
		map.put("License Location", this.getLicenseKeyLocation());

		// license internals
		map.put("Cloud", this.cloud);
		map.put("Type", this.type);
		map.put("State", this.state);
		map.put("Shipping Data", this.shippingData);
		map.put("Shipping Config ID", this.shippingConfigId);
		// The -1 sentinels are shown as the number -1, otherwise as a Date.
		map.put("Last Checked", this.lastCheckedTime != -1 ? new Date(this.lastCheckedTime) : -1);
		map.put("Last Checked License Key", this.lastCheckedlicenseKey);
		map.put("Lease Expiry", this.leaseExpiry != -1 ? new Date(this.leaseExpiry) : -1);
		map.put("Next Check", this.nextCheck != -1 ? new Date(this.nextCheck) : -1);

		// internal status
		map.put("Last Exception", this.lastControllerException);

		// settings controlled by system properties
		map.put("Custom Interval ( -Dfr.odl.update_interval ) ", CUSTOM_UPDATE_INTERVAL);
		map.put("Disable Worker ( -Dfr.odl.no.worker ) ", NO_WORKER);
		map.put("Offline Mode ( -Dfrlicenseservice.offline ) ", OFFLINE);
		map.put("Worker Task Delay ( -Dfr.license.task.delay ) ", WORKER_TASK_DELAY);

		// Callback services
		StringBuilder listenersStr = new StringBuilder();
		for (IFrameworkLicenseCallback listener : licenseCallbacks) {
			// Entries are joined with an HTML line break for display.
			listenersStr.append(listener.getClass().getName()).append("</br>");
		}
		map.put("IFrameworkLicenseCallback", listenersStr.toString());
		if (this.meta != null) {
			StringBuilder metaStr = new StringBuilder();
			for (IMetaInfo mi : this.meta) {
				metaStr.append(mi.getTitle()).append(" : ").append(mi.getMessage()).append(" ").append(mi.getSeverity()).append("</br>");
			}
			map.put("Server Meta Data", metaStr.toString());
		} else {
			map.put("Server Meta Data", null);
		}

		map.put("FRUID", this.reactorConf.getStringValueOrDefault("fruid", null));

		if (isOnAmiImage) {
			map.put("Running on AMI Image", true);
		}

		return map;
	}

	public Throwable getLastControllerException() {
		return this.lastControllerException;
	}

	private boolean licenseHasNoSeats(List<com.valbevan.fusionreactor.plugin.odl.internal.response.MetaResponse> licenseMetaResponseList) {
		for (com.valbevan.fusionreactor.plugin.odl.internal.response.MetaResponse metaResponse : licenseMetaResponseList) {
			// Exact, case-sensitive match on the message text of any entry.
			if (metaResponse.getMessage().equals("No seats available")) {
				return true;
			}
		}
		return false;
	}

	private boolean licenseHasExpired(long licenseLease) {
		// A lease equal to the current time does not count as expired here.
		return (licenseLease - System.currentTimeMillis()) < 0;
	}

	public boolean isHosting() {
		return hosting;
	}

	/**
	 * Get the current shipping config id or null if not set
	 *
	 * @return the id
	 */
	protected String getShippingConfigId() {
		return shippingConfigId;
	}

	// BINDS
	// //////////////////////////////////////////////////////////////
	protected void bindScheduler(IScheduler os) {
		this.scheduler = os;
	}

	// Each unbind clears the field only if it still holds the instance being removed, so a
	// replacement bound before the old one is unbound is kept.
	protected void unbindScheduler(IScheduler os) {
		if (this.scheduler == os) {
			this.scheduler = null;
		}
	}

	protected void bindOdlConnection(IODLConnection service) {
		this.odlConnection = service;
	}

	protected void unbindOdlConnection(IODLConnection service) {
		if (this.odlConnection == service) {
			this.odlConnection = null;
		}
	}

	protected void bindLog(ODLLog service) {
		this.log = service;
	}

	protected void unbindLog(ODLLog service) {
		if (this.log == service) {
			this.log = null;
		}
	}

	protected void bindLicenseStorage(ILicenseStorage service) {
		this.licenseStorage = service;
	}

	protected void unbindLicenseStorage(ILicenseStorage service) {
		if (this.licenseStorage == service) {
			this.licenseStorage = null;
		}
	}

	protected void bindReactorConf(IConfiguration reactorConf) {
		this.reactorConf = reactorConf;
	}

	protected void unbindReactorConf(IConfiguration reactorConf) {
		if (this.reactorConf == reactorConf) {
			this.reactorConf = null;
		}
	}

	protected void bindOdlConfig(IODLConfig odlConfig) {
		this.odlConfig = odlConfig;
	}

	protected void unbindOdlConfig(IODLConfig odlConfig) {
		if (this.odlConfig == odlConfig) {
			this.odlConfig = null;
		}
	}

	protected void bindMessageFactory(IODLMessageFactory messageFactory) {
		this.messageFactory = messageFactory;
	}

	protected void unbindMessageFactory(IODLMessageFactory messageFactory) {
		if (this.messageFactory == messageFactory) {
			this.messageFactory = null;
		}
	}

	protected void bindDataCollection(IODLDataCollection dataCollection) {
		this.dataCollection = dataCollection;
	}

	protected void unbindDataCollection(IODLDataCollection dataCollection) {
		if (this.dataCollection == dataCollection) {
			this.dataCollection = null;
		}
	}

	protected void bindNotificationHandler(IODLNofificationHandler notificationHandler) {
		this.notificationHandler = notificationHandler;
	}

	protected void unbindNotificationHandler(IODLNofificationHandler notificationHandler) {
		if (this.notificationHandler == notificationHandler) {
			this.notificationHandler = null;
		}
	}

	protected void bindIVersion(IVersion iVersion) {
		this.iVersion = iVersion;
	}

	protected void unbindIVersion(IVersion iVersion) {
		if (this.iVersion == iVersion) {
			this.iVersion = null;
		}
	}

	protected void bindAmiImageChecker(IAwsAmiImageChecker amiImageChecker) {
		this.amiImageChecker = amiImageChecker;
	}

	protected void unbindAmiImageChecker(IAwsAmiImageChecker amiImageChecker) {
		if (this.amiImageChecker == amiImageChecker) {
			this.amiImageChecker = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

}
