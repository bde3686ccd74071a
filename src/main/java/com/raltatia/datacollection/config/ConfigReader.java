/*
 * Package-private source of the raw config text, returned as one string.
 */
package com.raltatia.datacollection.config;

interface ConfigReader {
    String readConfig();
}
