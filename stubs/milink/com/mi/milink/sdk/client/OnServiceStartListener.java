// Stand-in for the MiLink SDK: told once MiLinkServiceHost.startService has the service.
package com.mi.milink.sdk.client;

public interface OnServiceStartListener {
    void onServiceStarted(ServiceStartResult startResult);
}
