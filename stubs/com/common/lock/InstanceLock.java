// Stand-in for the shared SDK class com.common.lock.InstanceLock, which is not available here.
package com.common.lock;

/**
 * Its class object is the monitor singletons synchronize on while they are created.
 */
public final class InstanceLock {
    private InstanceLock() {
    }
}
