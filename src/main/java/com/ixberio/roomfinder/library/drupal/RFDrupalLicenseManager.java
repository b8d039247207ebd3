/*
 * Registers and removes this device's license with the Drupal server over XML-RPC. Each call is
 * signed with an MD5 of the license key and MAC, plus the app version for registration. Both
 * methods return "Error" by default whatever getErrorCodes says, and both swallow exceptions
 * without logging, so a network failure and an auth mismatch look the same to the caller.
 */
package com.ixberio.roomfinder.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalXMLRPC;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomfinder.library.R;

import java.util.Map;

public class RFDrupalLicenseManager
{
    /*
    * These methods will return strings based on the outcome of the request.
    *
    * On success:
    *   If [getErrorCodes] is true -> [code].
    *   If [getErrorCodes] is false -> [result].
    *
    * On failure:
    *   If [getErrorCodes] is true -> [code]
    *   If [getErrorCodes] is false -> [message]
    *
    * If the request fails or the validation does not match -> "Error"
    * */


    public static String doRegistration(SharedPreferences prefs, Context context, String licenseKey, boolean getErrorCodes)
    {
        String returnString = "Error";

        try
        {
            String macAddress   = NetworkUtils.getMAC(context);
            String versionName  = context.getString(R.string.app_version_number);
            String unhashed     = licenseKey + macAddress + versionName;

            Map<String, String> resultStruct = (Map<String, String>) DrupalXMLRPC.getDrupalXML(prefs, context).call("goget.wayfinder_create",
                    licenseKey, macAddress, versionName, MCrypt.md5(unhashed));

            // A reply without a "result" field throws inside the try and yields "Error".
            if (resultStruct.get("result").equals("success"))
            {
                //Check validation string.
                if (MCrypt.md5(unhashed).equals(resultStruct.get("auth")))
                {
                    returnString = (getErrorCodes ? resultStruct.get("code") : resultStruct.get("result"));
                }
            }
            else
            {
                returnString = (getErrorCodes ? resultStruct.get("code") : resultStruct.get("message"));
            }
        }
        catch (Exception ignored)
        {}

        return returnString;
    }

    /**
     * Unlike doRegistration, it builds the client from the given endPoint and casUsername instead
     * of the preferences, and it leaves the app version out of the hash.
     */
    public static String doRemoveRegistration(SharedPreferences prefs, Context context, String licenseKey, String endPoint, String casUsername, boolean getErrorCodes)
    {
        String returnString = "Error";

        try
        {
            String macAddress   = NetworkUtils.getMAC(context);
            String unhashed     = licenseKey + macAddress;

            Map<String, String> resultStruct =  (Map<String, String>)DrupalXMLRPC.getDrupalXML(context, endPoint, casUsername).call("goget.wayfinder_remove",
                    licenseKey, macAddress, MCrypt.md5(unhashed));

            if (resultStruct.get("result").equals("success"))
            {
                //Check validation string.
                if (MCrypt.md5(unhashed).equals(resultStruct.get("auth")))
                {
                    returnString = (getErrorCodes ? resultStruct.get("code") : resultStruct.get("result"));
                }
            }
            else
            {
                // Failure replies are passed through without an auth check.
                returnString = (getErrorCodes ? resultStruct.get("code") : resultStruct.get("message"));
            }
        }
        catch (Exception ignored)
        {}

        return returnString;
    }
}
