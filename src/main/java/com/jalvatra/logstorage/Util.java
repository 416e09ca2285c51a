/*
 * Declares an empty public class in the log storage package.
 */
package com.jalvatra.logstorage;

public class Util {
}
