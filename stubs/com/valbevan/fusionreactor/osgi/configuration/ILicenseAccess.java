// Stands in for the agent's interface through which it reads the license's edition and type.
package com.valbevan.fusionreactor.osgi.configuration;

import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;

public interface ILicenseAccess {
    boolean isCloudLicensed();

    IBundlePlatformTypes.EBundleEditions getEdition();

    IBundlePlatformTypes.EPlatformType getPlatformType();

    IBundlePlatformTypes.EInstanceType getInstanceType();
}
