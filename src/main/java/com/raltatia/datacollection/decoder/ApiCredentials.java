/*
 * Source of the client id and secret; each implementation decides where they are read from.
 */
package com.raltatia.datacollection.decoder;

/**
 * The client id and secret the SDK presents to its servers.
 */
public interface ApiCredentials {
    String getClientId();

    String getClientSecret();
}
