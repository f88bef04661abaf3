/*
 * Holds one device list entry with child entries, and sorts entries by name without regard to
 * case.
 */
package com.bbpos.bbdevice;

import java.util.List;

final class DeviceEntry implements Comparable<DeviceEntry> {
    boolean selected;
    String address;
    String name;
    String displayName;

    List<DeviceEntry> children;

    @Override
    public int compareTo(DeviceEntry obj) {
        return this.name.compareToIgnoreCase(obj.name);
    }
}
