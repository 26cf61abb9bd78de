// Stand-in for the MiLink SDK: how MiLinkServiceHost.startService found the service.
package com.mi.milink.sdk.client;

public enum ServiceStartResult {
    /** The service was started by this call. */
    Success,
    /** The service was already running. */
    AlreadyStarted
}
