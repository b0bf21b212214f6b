/*
 * Holds one device's phone number, name, type flag, notes and IMEI, and converts the record to and
 * from a JSONObject using matching key names. Two devices are equal when their numbers match, and
 * hashCode uses only the number, so hash-based collections agree with equals.
 */
package com.fennetec.easylogsms;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSdevice {
    public String Number;       // Phone number of device.
    public String Name;         // Name given to device.
    public Boolean Type;        // Device type flag.
    public String Notes;        // Notes given to device.
    public String IMEI;         // IMEI of device.

    public SMSdevice()
    {
        Number = "";
        Name = "";
        Type = false;
        Notes = "";
        IMEI = "";
    }

    /**
     * The keys are read in order. If one is missing or has the wrong type, the exception is
     * printed and that field and every field after it stay null.
     */
    public SMSdevice(JSONObject sms)
    {
        try
        {
            Number = sms.getString("Number");
            Name = sms.getString("Name");
            Type = sms.getBoolean("Type");
            Notes = sms.getString("Notes");
            IMEI = sms.getString("IMEI");
        }
        catch(JSONException jse)
        {
            jse.printStackTrace();
        }
    }

    public JSONObject toJSON()
    {
        JSONObject sms = new JSONObject();
        try
        {
            sms.put("Number", Number);
            sms.put("Name", Name);
            sms.put("Type", Type);
            sms.put("Notes", Notes);
            sms.put("IMEI", IMEI);
        }
        catch(JSONException jse)
        {
            jse.printStackTrace();
        }
        return sms;
    }

    @Override // Devices are equal when their phone numbers match.
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SMSdevice other = (SMSdevice)obj;
        // A null number on either side makes the devices unequal, even when a device is compared
        // with itself.
        if (this.Number != null && other.Number != null && this.Number.equals(other.Number)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        int result = 21;
        result = result + this.Number.hashCode();     // Only the number, as in equals.

        return result;
    }
}
