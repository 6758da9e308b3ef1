package com.dorvera.moblibexcomgateway.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * The class is used to represent a Pcm Application.
 * The class is used when a list of Applications is required.
 * 
 * @param pathName the pathName that represents the application.
 * @param idName the idName of the application.
 * @param installed the flag that indicates if the application is installed or not.
 * @param status the status of the application.
 * @param version the version of the application.
 * 
 * **/
public final class ECGPcmApplication {
    /**
     * All fields are final and are set once in the constructor, so an instance never changes after
     * it is built.
     */
    private final String pathName;
    private final String idName;
    private final boolean installed;
    /**
     * The constructor does not tie status to installed, so an installed application can still
     * carry unknown or notRunning.
     */
    private final ECGPcmApplicationStatus status;
    private final String version;

    /**
     * Each reference argument goes through k.b with its parameter name before any field is
     * assigned. installed is a primitive and is not passed to k.b.
     */
    public ECGPcmApplication(String pathName, String idName,
                             boolean installed, ECGPcmApplicationStatus status,
                             String version) {
        super();
        Intrinsics.checkNotNullParameter(pathName, "pathName");
        Intrinsics.checkNotNullParameter(idName, "idName");
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(version, "version");
        this.pathName = pathName;
        this.idName = idName;
        this.installed = installed;
        this.status = status;
        this.version = version;
    }



    /**
     * The enumeration that represents a Pcm Application's status.
     * */
    public enum ECGPcmApplicationStatus {
        /**
         * The status of the Pcm Application.
         * */
        unknown,
        /**
         * The status of the Pcm Application. The application was running when a status
         * request has been sent.
         * */
        running,
        /**
         * The status of the Pcm Application. The application was not running when a status
         * request has been sent.
         * */
        notRunning,
        /**
         * The status of the Pcm Application.
         * */
        shutdownPostpone,
        /**
         * The status of the Pcm Application.
         * */
        wakeupsConfiguration,
        /**
         * The status of the Pcm Application.
         * */
        verifingConsistency,
        /**
         * The status of the Pcm Application.
         * */
        shutdownStarting,
        /**
         * The status of the Pcm Application.
         * */
        shutdownAborted

    }



    /**
     * The getter of the field `idName`.
     *
     * @return the `idName` value.
     * */
    public final String getIdName() {
        return this.idName;
    }



    /**
     * The getter of the field `pathName`.
     *
     * @return the `pathName` value.
     * */
    public final String getPathName() {
        return this.pathName;
    }



    /**
     * The getter of the field `status`.
     *
     * @return the `status` value.
     * */
    public final ECGPcmApplicationStatus getStatus() {
        return this.status;
    }



    /**
     * The getter of the field `version`.
     *
     * @return the `version` value.
     * */
    public final String getVersion() {
        return this.version;
    }



    /**
     * The getter of the field `installed`.
     *
     * @return the `installed` value.
     * */
    public final boolean isInstalled() {
        return this.installed;
    }
}
