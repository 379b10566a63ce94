/*
 * Stores and looks up a license key across four sources, checked in a fixed priority order: a JVM
 * system property, the shared reactor configuration, a cloud.key file and a license.key file. Both
 * files sit in a license directory under the home directory. An in-memory copy is the last resort.
 * getLicenseKey and getLicenseKeyLocation walk the same order, so a source earlier in the list
 * shadows later ones. setLicenseKey picks where to persist using that same order and records the
 * outcome in the static persistFailLocation, and getInfo reports every source side by side. The
 * home directory is derived afresh from the configured instance location on each call.
 */
package com.valbevan.fusionreactor.plugin.odl.internal.impl;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.api.ODLLog;
import com.valbevan.fusionreactor.plugin.odl.internal.api.ILicenseStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
@Service( { ILicenseStorage.class, IODLInfo.class } )
public class LicenseKeyStorage implements ILicenseStorage, IODLInfo {
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected ODLLog log;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected IConfiguration reactorConf;

    // Name of the system property; when it is set, it overrides every other source and makes
    // setLicenseKey refuse.
    private static final String FR_LICENSE_PROPERTY_KEY = "frlicense";
    private static final String FILENAME_ON_PREM = "license.key";
    private static final String FILENAME_CLOUD = "cloud.key";

    // In-memory copy from the last accepted setLicenseKey; returned only when no stored source
    // holds a key, and null until then.
    private String licenseKey = null;

    // Where the last setLicenseKey stopped: the source it could not write, or NONE when the key
    // was persisted.
    protected enum PersistLicenseKeyFailLocation {
        SYSTEM_PROPERTY,
        REACTOR_CONF,
        LICENSE_DIR,
        NONE
    }

    // Static, so it is shared by every instance; null until the first setLicenseKey call, then
    // overwritten by each call.
    public static PersistLicenseKeyFailLocation persistFailLocation = null;

    @Activate
    protected void activate( ComponentContext context ) {
    }

    @Deactivate
    protected void deactivate( ComponentContext context ) {
    }

    @Override
    public boolean setLicenseKey( String licenseKey ) {
        // A key given as a system property cannot be overridden, so the call fails before even the
        // in-memory copy is replaced.
        if ( isSystemPropertySet() ) {
            persistFailLocation = PersistLicenseKeyFailLocation.SYSTEM_PROPERTY;
            return false;
        }
        // Held in memory before any write, so getLicenseKey can still return it if every
        // persistence step below fails and no other source has a key.
        this.licenseKey = licenseKey;

        // If the configuration already carries a key, it is updated in place; writing a file
        // instead would be shadowed, because getLicenseKey reads the configuration before either
        // file.
        String currentKeyFromConfig = getLicenseFromConfig();
        if ( currentKeyFromConfig != null ) {
            boolean licenseSet = reactorConf.setValue( "license.key", licenseKey );
            if ( !licenseSet ) {
                persistFailLocation = PersistLicenseKeyFailLocation.REACTOR_CONF;
            } else {
                persistFailLocation = PersistLicenseKeyFailLocation.NONE;
            }
            return licenseSet;
        }

        File home = getFusionReactorHome();
        if ( home == null ) {
            // if the home cannot be found, fall back to saving in reactor.conf
            boolean licenseSet = reactorConf.setValue( "license.key", licenseKey );
            if ( !licenseSet ) {
                persistFailLocation = PersistLicenseKeyFailLocation.REACTOR_CONF;
            } else {
                persistFailLocation = PersistLicenseKeyFailLocation.NONE;
            }
            return licenseSet;
        }

        // Resolved before the writes so that a successful license.key write can delete it;
        // getLicenseKeyFile may create the license directory as a side effect.
        File cloudFile = getLicenseKeyFile( FILENAME_CLOUD );

        // The prefix test ignores case, so "cloud-abc" and "CLOUD-ABC" both go to cloud.key, and a
        // null key skips this branch. If the cloud write fails, control falls through to the
        // license.key write.
        if ( licenseKey != null && licenseKey.regionMatches( true, 0, "CLOUD-", 0, 6 ) ) {
            if ( writeLicenseToLicenseFile( FILENAME_CLOUD, licenseKey ) ) {
                persistFailLocation = PersistLicenseKeyFailLocation.NONE;
                return true;
            }
        }

        File onPremFile = getLicenseKeyFile( FILENAME_ON_PREM );
        if ( onPremFile != null ) {
            if ( writeLicenseToLicenseFile( FILENAME_ON_PREM, licenseKey ) ) {
                // cloud.key is read before license.key, so a leftover cloud key would otherwise
                // hide the key just written.
                if ( cloudFile != null ) {
                    cloudFile.delete();
                }
                persistFailLocation = PersistLicenseKeyFailLocation.NONE;
                return true;
            }
        }
        // Reached when the license directory could not be found or created, or when the file write
        // failed.
        persistFailLocation = PersistLicenseKeyFailLocation.LICENSE_DIR;
        return false;
    }

    @Override
    public String getLicenseKey() {
        String key;

        // check system property
        key = getLicenseFromSystemProperty();
        if ( key != null ) {
            return key;
        }

        // Check reactor.conf
        key = getLicenseFromConfig();
        if ( key != null ) {
            return key;
        }

        // Check cloud license key file
        key = readLicenseFromLicenseFile( FILENAME_CLOUD );
        if ( key != null ) {
            return key;
        }

        // Check license key files
        key = readLicenseFromLicenseFile( FILENAME_ON_PREM );
        if ( key != null ) {
            return key;
        }

        // Only reached when none of the four stored sources returns a key; null if setLicenseKey
        // has never been accepted.
        return licenseKey; // probably null
    }

    protected boolean isSystemPropertySet() {
        return getLicenseFromSystemProperty() != null;
    }

    protected boolean isConfigValueSet() {
        return getLicenseFromConfig() != null;
    }

    protected String getLicenseFromSystemProperty() {
        return System.getProperty( FR_LICENSE_PROPERTY_KEY );
    }

    protected String getLicenseFromConfig() {
        return reactorConf.getStringValueOrDefault( "license.key", null );
    }

    // Returns a File under home/license whether or not that file exists, creating the directory
    // when it is missing. Returns null when the home is unknown or mkdir fails. mkdir creates only
    // the last level, which is enough because the home was already checked to exist.
    protected File getLicenseKeyFile( String licenseKeyFileName ) {
        File frHome = getFusionReactorHome();
        if ( frHome != null ) {
            File licenseDir = new File( frHome, "license" );
            if ( licenseDir.exists() ) {
                File licenseFile = new File( licenseDir, licenseKeyFileName );
                return licenseFile;
            } else if ( licenseDir.mkdir() ) {
                File licenseFile = new File( licenseDir, licenseKeyFileName );
                return licenseFile;
            }
        }
        return null;
    }

    // Accepts the instance location only if it is an existing directory whose parent is named
    // exactly "instance", and returns that parent's parent. For example, base/instance/node1
    // yields base. Any other layout, or any exception (logged at SEVERE), yields null.
    protected File getFusionReactorHome() {
        try {
            String instanceLocation = reactorConf.getStringValueOrDefault( "instance_location", null );
            if ( instanceLocation == null ) {
                return null;
            }
            File frJarDirectory = new File( instanceLocation );
            if ( !frJarDirectory.exists() || !frJarDirectory.isDirectory() ) {
                return null;
            }
            File instanceDir = frJarDirectory.getParentFile();
            if ( instanceDir == null ) {
                return null;
            }
            String instanceDirName = instanceDir.getName();
            if ( !instanceDirName.equals( "instance" ) || !instanceDir.exists() ) {
                return null;
            }
            File frDir = instanceDir.getParentFile();
            if ( frDir == null || !frDir.exists() || !frDir.isDirectory() ) {
                return null;
            }
            return frDir;
        } catch ( Exception e ) {
            log.log( Level.SEVERE, "Cannot find FusionReactor home", e );
            return null;
        }
    }

    // The file is loaded as java.util.Properties and the key is the value of its license.key
    // entry. A missing file, a missing entry or an I/O error (which is logged) all give null.
    protected String readLicenseFromLicenseFile( String licenseKeyFilename ) {
        File file = getLicenseKeyFile( licenseKeyFilename );
        if ( file != null && file.exists() && file.isFile() ) {
            try {
                Properties p = new Properties();
                FileInputStream fin = new FileInputStream( file );
                try {
                    p.load( fin );
                    return p.getProperty( "license.key" );
                } finally {
                    fin.close();
                }
            } catch ( IOException ioe ) {
                log.log( Level.SEVERE, "Cannot read license file " + licenseKeyFilename, ioe );
                return null;
            }
        } else {
            return null;
        }
    }

    // Replaces the whole file with a single properties line. Returns false when the license
    // directory is unavailable or the file cannot be opened.
    protected boolean writeLicenseToLicenseFile( String licenseKeyFilename, String licenseKey ) {
        File file = getLicenseKeyFile( licenseKeyFilename );
        if ( file == null ) {
            return false;
        }
        try {
            PrintWriter pw = new PrintWriter( file );
            try {
                pw.println( "license.key=" + licenseKey );
                return true;
            } finally {
                pw.close();
            }
        } catch ( IOException ioe ) {
            log.log( Level.SEVERE, "Cannot write license file " + licenseKeyFilename, ioe );
            return false;
        }
    }

    // Follows the same lookup order as getLicenseKey, but names the first source that holds a key
    // instead of returning the key.
    @Override
    public IODLicenseService.LicenseKeyLocation getLicenseKeyLocation() {
        String key;

        // check system property
        key = getLicenseFromSystemProperty();
        if ( key != null ) {
            return IODLicenseService.LicenseKeyLocation.SYSTEM_PROPERTY;
        }

        // Check reactor.conf
        key = getLicenseFromConfig();
        if ( key != null ) {
            return IODLicenseService.LicenseKeyLocation.REACTOR_CONF;
        }

        // Check cloud license key file
        key = readLicenseFromLicenseFile( FILENAME_CLOUD );
        if ( key != null ) {
            return IODLicenseService.LicenseKeyLocation.CLOUD_KEY;
        }

        // Check license key files
        key = readLicenseFromLicenseFile( FILENAME_ON_PREM );
        if ( key != null ) {
            return IODLicenseService.LicenseKeyLocation.LICENSE_KEY;
        }

        return IODLicenseService.LicenseKeyLocation.NONE;
    }

    @Override
    public String getTitle() {
        return "LicenseKeyStorage";
    }

    @Override
    public Map<String, Object> getInfo() {
        // TreeMap orders the entries by label. Values may be null, and building the map re-reads
        // both key files, which can also create the license directory.
        Map<String, Object> map = new TreeMap<String, Object>();
        map.put( "System Property", getLicenseFromSystemProperty() );
        map.put( "Reactor Config", getLicenseFromConfig() );
        map.put( "cloud.key file", readLicenseFromLicenseFile( FILENAME_CLOUD ) );
        map.put( "license.key file", readLicenseFromLicenseFile( FILENAME_ON_PREM ) );
        map.put( "In Memory", licenseKey );
        map.put( "License Key", getLicenseKey() );
        return map;
    }

    protected void bindLog( ODLLog log ) {
        this.log = log;
    }

    // Clears the field only when the departing service is the one held, so a replacement that was
    // bound first is kept.
    protected void unbindLog( ODLLog log ) {
        if ( this.log == log ) {
            this.log = null;
        }
    }

    protected void bindReactorConf( IConfiguration reactorConf ) {
        this.reactorConf = reactorConf;
    }

    protected void unbindReactorConf( IConfiguration configuration ) {
        if ( reactorConf == configuration ) {
            reactorConf = null;
        }
    }
}
