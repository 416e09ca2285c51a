/*
 * Carries no data; subscribers can tell this event only by its class.
 */
package com.norvilia.yungo.service;

public class RestartCallEventBus {
}
