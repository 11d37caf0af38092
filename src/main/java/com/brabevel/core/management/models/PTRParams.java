/*
 * Immutable holder of startup options: all fields are final, set once by the constructor and
 * returned by getters without checks. The streams are stored as given and are neither read nor
 * closed here.
 */
package com.brabevel.core.management.models;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.InputStream;

/**
 * What an app hands to Pointr.with: the log level, the environment and its licence key, and
 * optionally the content zip and the certificate as streams. Without a stream, the file of the same
 * name is taken from the app's assets.
 */
public class PTRParams {
    private final Plog.LogLevel logLevel;
    private final PointrEnvironment environment;
    private final String licenseKey;
    private final InputStream contentInputStream;
    private final InputStream certificateInputStream;

    /**
     * No argument is validated, so a null licence key or environment is stored as given.
     */
    public PTRParams(Plog.LogLevel logLevel, PointrEnvironment environment, String licenseKey,
                     InputStream contentInputStream, InputStream certificateInputStream) {
        this.logLevel = logLevel;
        this.environment = environment;
        this.licenseKey = licenseKey;
        this.contentInputStream = contentInputStream;
        this.certificateInputStream = certificateInputStream;
    }

    public Plog.LogLevel getLogLevel() {
        return logLevel;
    }

    public PointrEnvironment getEnvironment() {
        return environment;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return the content zip, or null to take it from the assets
     */
    public InputStream getContentInputStream() {
        return contentInputStream;
    }

    /**
     * @return the certificate, or null to take it from the assets
     */
    public InputStream getCertificateInputStream() {
        return certificateInputStream;
    }
}
