/*
 * Keeps the plugin's license and activation settings in one Configuration Admin record and holds a
 * working copy of them in fields. activate reads the record once through load and fills the
 * fields. Each setter changes its field and then calls update, which reloads the whole record,
 * applies that one key, adds the manual activation id and writes the record back. load returns
 * empty properties when the record has none or cannot be read; in the unreadable case it also
 * deletes the backing file. All four references must be bound before activate runs, since activate
 * and load use them.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.capi.license.LicenseType;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.ODLLog;
import com.valbevan.fusionreactor.plugin.odl.internal.api.ILicenseStorage;
import com.valbevan.fusionreactor.plugin.odl.internal.api.IODLConfig;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * With the IGNORE policy, Configuration Admin does not hand this PID's properties to the
 * component, so activate fetches them itself through load.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service({IODLConfig.class, IODLInfo.class})
public class ODLConfig implements IODLConfig, IODLInfo {
    // load, update and the log message use the same path as a string literal rather than this
    // constant, so changing only this value does not move where the settings are stored.
    public static final String PID = "com/valbevan/fusionreactor/plugin/internal/ODLComponent";
    // Booleans are stored as the strings "true" or "false" and the state in lower case, while the
    // two version numbers are stored as Integer objects; activate casts each key back by this
    // convention.
    public static final String KEY_LICENSE_TYPE = "license.type";
    public static final String KEY_STATE = "state";
    public static final String KEY_MANUAL_ACTIVATION = "manual.activation";
    public static final String KEY_MANUAL_ACTIVATION_VERSION_MAJOR = "manual.activation.version.major";
    public static final String KEY_MANUAL_ACTIVATION_VERSION_MINOR = "manual.activation.version.minor";
    public static final String KEY_MANUAL_ACTIVATION_DOCUMENT = "manual.activation.document";
    public static final String KEY_MANUAL_ACTIVATION_ID = "manual.activation.id";
    public static final String KEY_CLOUD = "cloud";
    public static final String KEY_SHIPPING_ENABLED = "shipping.enabled";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration reactorConf;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ODLLog log;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ILicenseStorage licenseStorage;

    // These defaults stay in effect on a fresh install and for any key the record lacks.
    private boolean manualActivation = false;
    private LicenseType type = LicenseType.ULT;
    private LicenseState state = LicenseState.DISABLED;
    private String manualActivationResponse = null;
    private boolean isCloud = false;

    // Set only when activate finds an empty record; no other method changes it.
    private boolean isFreshInstall = false;
    private String manualActivationId = null;
    private Integer manualActivationVersionMajor = null;
    private Integer manualActivationVersionMinor = null;
    private boolean isShippingData = false;

    @Activate
    protected void activate(ComponentContext context) {
        Dictionary<String, Object> currentProps = load();
        // An empty record means nothing was ever saved. The generated id exists only in memory
        // until some setter triggers update, which always writes it.
        if (currentProps.isEmpty()) {
            isFreshInstall = true;
            manualActivationId = UUID.randomUUID().toString();

            return;
        }

        try {
            // The license key is read first because it decides the cloud flag when no explicit
            // cloud value is stored. An exception here skips every field below.
            String key = licenseStorage.getLicenseKey();

            // parseBoolean returns false for a missing key. A value that is not a String throws
            // ClassCastException, which the outer catch handles, and the later fields keep their
            // defaults.
            manualActivation = Boolean.parseBoolean((String) currentProps.get(KEY_MANUAL_ACTIVATION));
            String licenseType = (String) currentProps.get(ODLConfig.KEY_LICENSE_TYPE);
            if (licenseType != null) {
                try {
                    // An unknown name leaves the type at its current value, ULT by default.
                    type = LicenseType.valueOf(licenseType);
                } catch (IllegalArgumentException ignored) {
                    // not a valid type constant
                }
            }

            String strState = (String) currentProps.get(ODLConfig.KEY_STATE);
            if (strState != null) {
                // setState stores lower case, so "disabled" becomes DISABLED here. An unknown name
                // is not caught locally: it ends the whole read at the outer catch.
                state = LicenseState.valueOf(strState.toUpperCase());
            }
            manualActivationResponse = (String) currentProps.get(ODLConfig.KEY_MANUAL_ACTIVATION_DOCUMENT);
            // A stored cloud flag takes precedence. Without one, a license key that starts with
            // "CLOUD" sets cloud to true; any other key, or no key, leaves it false.
            if (currentProps.get(KEY_CLOUD) != null) {
                isCloud = Boolean.parseBoolean((String) currentProps.get(KEY_CLOUD));
            } else {
                if (key != null && key.startsWith("CLOUD")) {
                    isCloud = true;
                }
            }

            manualActivationId = (String) currentProps.get(ODLConfig.KEY_MANUAL_ACTIVATION_ID);
            if (manualActivationId == null) {
                // A record saved without an id gets a new one, which is persisted on the next
                // update.
                manualActivationId = UUID.randomUUID().toString();
            }

            // Both stay null when absent because the cast of null succeeds.
            manualActivationVersionMajor =
                    (Integer) currentProps.get(ODLConfig.KEY_MANUAL_ACTIVATION_VERSION_MAJOR);
            manualActivationVersionMinor =
                    (Integer) currentProps.get(ODLConfig.KEY_MANUAL_ACTIVATION_VERSION_MINOR);

            Object shippingEnabled = currentProps.get(KEY_SHIPPING_ENABLED);
            if (shippingEnabled != null) {
                isShippingData = Boolean.parseBoolean((String) shippingEnabled);
            }

        } catch (Exception e) {
            // The error is logged and not rethrown, so activation completes, and fields read
            // before the failure keep their loaded values.
            log.log(Level.SEVERE, "Cannot read config values", e);
        }
    }

    protected Dictionary<String, Object> load() {

        try {
            // With a null location, Configuration Admin returns the existing configuration or
            // creates a new one, and a new one has null properties until its first update.
            Configuration odlBundleConfiguration =
                    configurationAdmin.getConfiguration("com/valbevan/fusionreactor/plugin/internal/ODLComponent", null);
            Dictionary<String, Object> currentProps = odlBundleConfiguration.getProperties();
            if (currentProps == null) {
                currentProps = new Hashtable<>();
            }

            return currentProps;

        } catch (IOException ioe) {
            // On a read failure the stored file is removed so that later loads can start over;
            // activate then sees empty properties and treats the run as a fresh install.
            log.log(Level.SEVERE, "Cannot load com/valbevan/fusionreactor/plugin/internal/ODLComponent", ioe);

            // remove the unreadable config file and start from empty properties
            File cfg = getConfigFile("com/valbevan/fusionreactor/plugin/internal/ODLComponent");
            if (cfg != null) {
                if (cfg.delete()) {
                    log.log(Level.SEVERE, "Deleted config file " + cfg.getAbsolutePath());
                }
            }

            return new Hashtable<>();
        }

    }

    // Each call reads and rewrites the full record, so the other keys are kept. A null value
    // deletes the key.
    protected void update(String key, Object value) {
        if (key == null) {
            throw new NullPointerException("key is null");
        }

        // If load fell back to empty properties, the write below stores only this key and the id.
        Dictionary<String, Object> existing = load();
        try {
            Configuration odlBundleConfiguration =
                    configurationAdmin.getConfiguration("com/valbevan/fusionreactor/plugin/internal/ODLComponent", null);

            if (value == null) {
                existing.remove(key);
            } else {
                existing.put(key, value);
            }

            // Writing the id with every save makes the first save after a fresh install persist
            // the id generated in activate.
            existing.put(KEY_MANUAL_ACTIVATION_ID, manualActivationId);
            odlBundleConfiguration.update(existing);

        } catch (IOException ioe) {
            // The failure is only logged, so the calling setter returns normally with its field
            // already changed.
            log.log(Level.SEVERE, "Cannot save configuration values", ioe);
        }
    }

    // Builds <instance_location>/cmconfig/<pid>.config. Because the PID contains slashes, the file
    // sits in nested folders, for example cmconfig/com/valbevan/…/ODLComponent.config. Returns
    // null unless the path is an existing regular file.
    public File getConfigFile(String pid) {
        String instanceDir = reactorConf.getStringValue("instance_location");
        File existing = new File(instanceDir, "cmconfig/" + pid + ".config");
        if (existing.exists() && existing.isFile()) {
            return existing;
        } else {
            return null;
        }
    }

    public LicenseState getState() {
        return state;
    }

    public LicenseType getType() {
        return type;
    }

    public boolean isManualActivation() {
        return manualActivation;
    }

    public String getManualActivationMessage() {
        return manualActivationResponse;
    }

    public boolean isCloud() {
        return isCloud;
    }

    // Writes only on change and stores the lower-case name, for example ACTIVE becomes "active",
    // which activate upper-cases again.
    public void setState(LicenseState newState) {
        if (state != newState) {
            state = newState;
            update(ODLConfig.KEY_STATE, String.valueOf(state).toLowerCase());
        }
    }

    public void setType(LicenseType newType) {
        if (type != newType) {
            type = newType;
            update(ODLConfig.KEY_LICENSE_TYPE, String.valueOf(type));
        }
    }

    public void setManualActivated(boolean manual) {
        if (manualActivation != manual) {
            manualActivation = manual;
            update(ODLConfig.KEY_MANUAL_ACTIVATION, String.valueOf(manual));
        }
    }

    // Null-safe inequality test. Changing from a message to null passes a null value to update,
    // which removes the stored document.
    public void setManualActivationMessage(String activationMessage) {
        if ((manualActivationResponse != null && !manualActivationResponse.equals(activationMessage)) ||
                (manualActivationResponse == null && activationMessage != null)) {
            manualActivationResponse = activationMessage;
            update(ODLConfig.KEY_MANUAL_ACTIVATION_DOCUMENT, manualActivationResponse);
        }
    }

    public void setCloud(boolean isCloud) {
        if (this.isCloud != isCloud) {
            this.isCloud = isCloud;
            update(KEY_CLOUD, String.valueOf(isCloud));
        }
    }

    public boolean isFreshInstall() {
        return isFreshInstall;
    }

    public String getTitle() {
        return "Configuration";
    }

    // The TreeMap returns keys in sorted order, so "Fresh Install" comes first because upper-case
    // letters sort before lower-case ones. Values are the raw field objects and may be null.
    public Map<String, Object> getInfo() {
        Map<String, Object> map = new TreeMap<>();
        map.put(KEY_CLOUD, isCloud);
        map.put(KEY_SHIPPING_ENABLED, isShippingData);
        map.put(ODLConfig.KEY_LICENSE_TYPE, type);
        map.put(ODLConfig.KEY_MANUAL_ACTIVATION, manualActivation);
        map.put(ODLConfig.KEY_MANUAL_ACTIVATION_DOCUMENT, manualActivationResponse);
        map.put(ODLConfig.KEY_MANUAL_ACTIVATION_ID, manualActivationId);
        map.put(ODLConfig.KEY_STATE, state);
        map.put(ODLConfig.KEY_MANUAL_ACTIVATION_VERSION_MAJOR, manualActivationVersionMajor);
        map.put(ODLConfig.KEY_MANUAL_ACTIVATION_VERSION_MINOR, manualActivationVersionMinor);
        map.put("Fresh Install", isFreshInstall);
        return map;
    }

    public String getManualActivationId() {
        return manualActivationId;
    }

    public Integer getManualActivationVersionMajor() {
        return manualActivationVersionMajor;
    }

    public Integer getManualActivationVersionMinor() {
        return manualActivationVersionMinor;
    }

    // Unlike the other setters, this one writes on every call, even when the value is unchanged,
    // and a null removes the key.
    public void setManualActivationVersionMajor(Integer majorVersion) {
        manualActivationVersionMajor = majorVersion;
        update(KEY_MANUAL_ACTIVATION_VERSION_MAJOR, manualActivationVersionMajor);
    }

    // Same as the major setter: it writes unconditionally and stores the Integer object, not a
    // string.
    public void setManualActivationVersionMinor(Integer minorVersion) {
        manualActivationVersionMinor = minorVersion;
        update(KEY_MANUAL_ACTIVATION_VERSION_MINOR, this.manualActivationVersionMinor);
    }


    public boolean isShippingEnabled() {
        return isShippingData;
    }

    @Override
    public void setShippingEnabled(boolean enabled) {
        // Skips the read and write of the record when the flag would not change.
        if (enabled == this.isShippingData) {
            return; // no change
        }

        this.isShippingData = enabled;
        update(KEY_SHIPPING_ENABLED, String.valueOf(enabled));
    }

    // Bind and unbind methods for the SCR references. Each unbind clears its field only if it
    // still holds the instance being unbound, so a late unbind of an old service does not wipe a
    // newer binding.
    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin ) {
        this.configurationAdmin = configurationAdmin;
    }
    protected void unbindConfigurationAdmin( ConfigurationAdmin admin) {
        if ( this.configurationAdmin == admin ) {
            this.configurationAdmin = null;
        }
    }

    protected void bindReactorConf(IConfiguration reactorConf) {
        this.reactorConf = reactorConf;
    }
    protected void unbindReactorConf(IConfiguration configuration) {
        if (this.reactorConf == configuration) {
            this.reactorConf = null;
        }
    }

    protected void bindLog(ODLLog log) {
        this.log = log;
    }
    protected void unbindLog(ODLLog log) {
        if (this.log == log) {
            this.log = null;
        }
    }

    protected void bindLicenseStorage(ILicenseStorage licenseStorage) {
        this.licenseStorage = licenseStorage;
    }
    protected void unbindLicenseStorage(ILicenseStorage storage) {
        if (this.licenseStorage == storage) {
            this.licenseStorage = null;
        }
    }
}
