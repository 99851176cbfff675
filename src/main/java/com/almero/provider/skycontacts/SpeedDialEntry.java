/*
 * Abstract holder of one speed-dial slot, matching the SpeedDial columns value, rawcontact_id,
 * data_id and number.
 */
package com.almero.provider.skycontacts;

public abstract class SpeedDialEntry {
    /**
     * The slot value; the SpeedDial table documents it as 1..99.
     */
    public abstract int getSpeedDialValue();
    public abstract void setSpeedDialValue(int value);
    public abstract long getRawContactId();
    public abstract void setRawContactId(long rawContactId);
    public abstract long getDataId();
    public abstract void setDataId(long dataId);
    public abstract String getNumber();
    public abstract void setNumber(String number);
    public SpeedDialEntry(int value, String number) {
    }
}
