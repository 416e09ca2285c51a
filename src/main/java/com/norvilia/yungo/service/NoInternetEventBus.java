package com.norvilia.yungo.service;

/**
 *
 * @Event bus
 *
 * Notify when there is no internet
 *
 */
public class NoInternetEventBus {
}
