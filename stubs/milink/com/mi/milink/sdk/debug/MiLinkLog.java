// Stand-in for the MiLink SDK: the service side's log, the same as the client's.
package com.mi.milink.sdk.debug;

import com.mi.milink.sdk.client.ClientLog;

public class MiLinkLog extends ClientLog {
}
