package com.valbevan.fusionreactor.plugin.api;

/**
 * A component to determine if this JVM is running on an AWS AMI approved Image.
 */
public interface IAwsAmiImageChecker {

    /**
     * Returns false when the check is disabled or could not be made.
     */
    boolean isRunningOnValidAWSAMIImage();

}
