// Stand-in for the cloud scan SDK's obfuscated region type com.c.a.b.g (not available); the region is
// only stored by the scan client.
package com.c.a.b;

public enum g {
    INTL
}
