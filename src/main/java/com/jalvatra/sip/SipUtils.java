/*
 * Declares SipUtils as an empty public class with no fields or methods.
 */
package com.jalvatra.sip;

public class SipUtils {
}
