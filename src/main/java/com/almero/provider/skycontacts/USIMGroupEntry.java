/*
 * Abstract USIM group: an id fixed at construction, with only the name settable.
 */
package com.almero.provider.skycontacts;

public abstract class USIMGroupEntry {
    public abstract int getId();
    public abstract String getName();
    public abstract void setName(String name);
    public USIMGroupEntry(int id, String name) {
    }
}
