// Stands in for the agent's names of editions, platform types and instance types.
package com.valbevan.fusionreactor.osgi.fwh.common;

public interface IBundlePlatformTypes {
    enum EBundleEditions {
        Cloud,
        Prem
    }

    enum EPlatformType {
        Ultimate,
        Enterprise,
        Standard,
        UnLicensed
    }

    enum EInstanceType {
        FRAM,
        INSTANCE
    }
}
