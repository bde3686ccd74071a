/*
 * Reads both values from Java system properties on every call, so a changed property takes effect
 * immediately.
 */
package com.raltatia.datacollection.decoder;

/**
 * Reads the client id and secret from the settings {@code datacollection.clientId} and
 * {@code datacollection.clientSecret} that the host sets; it holds no value of its own.
 */
public class ApiCredentialsProvider implements ApiCredentials {
    @Override
    public String getClientId() {
        // An unset property yields an empty string, never null.
        return System.getProperty("datacollection.clientId", "");
    }

    @Override
    public String getClientSecret() {
        return System.getProperty("datacollection.clientSecret", "");
    }
}
