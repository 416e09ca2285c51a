/*
 * Stand-in for com.portsip.PortSipSdk of the PortSIP VoIP SDK (vendor SDK with native libraries,
 * not served): keeps the SIP engine state in memory.
 */
package com.portsip;

public class PortSipSdk {
}
