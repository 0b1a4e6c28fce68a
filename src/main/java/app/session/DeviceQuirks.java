/*
 * Two static sets of device model strings, each filled once in the static initializer with one
 * entry.
 */
package app.session;

import java.util.HashSet;

public final class DeviceQuirks {
    public static final HashSet allowedModels;
    public static final HashSet blockedModels;

    static {
        HashSet blocked = new HashSet();
        blockedModels = blocked;
        HashSet allowed = new HashSet();
        allowedModels = allowed;
        blocked.add("SM-G93");
        allowed.add("Nexus 10");
    }
}
