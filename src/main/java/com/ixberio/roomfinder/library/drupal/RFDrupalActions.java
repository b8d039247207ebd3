/*
 * Wraps three XML-RPC calls to the Drupal server: push registration, ping and license key
 * retrieval. The first two sign their arguments with an MD5 of the concatenated values. They
 * accept a success reply only when the server echoes that same hash in "auth"; otherwise they
 * return "2" or "Error", depending on getErrorCodes, and log any exception. retrieveKeys instead
 * lets a failed call throw to its caller and only skips bad entries.
 */
package com.ixberio.roomfinder.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalXMLRPC;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomfinder.library.R;

import de.timroes.axmlrpc.XMLRPCException;

import java.util.HashMap;
import java.util.Map;

public class RFDrupalActions
{
    private static final String TAG = "RFDrupalActions";

    /**
     * The hash input is the license key, then the MAC, then the push id. The default is returned
     * on an exception, and also on a success reply whose auth does not match.
     */
    public static String doPushyRegister(SharedPreferences prefs, Context context, String licenseKey, String pushyId, boolean getErrorCodes)
    {
        String returnString = getErrorCodes ? "2" : "Error";

        try
        {
            String macAddress   = NetworkUtils.getMAC(context);
            String unhashed     = licenseKey + macAddress + pushyId;

            Map<String, String> resultStruct = (Map<String, String>) DrupalXMLRPC.getDrupalXML(prefs, context).call("goget.wayfinder_push_register", licenseKey, macAddress, pushyId, MCrypt.md5(unhashed));

            if (resultStruct.get("result").equals("success"))
            {
                //check validation string
                if (MCrypt.md5(unhashed).equals(resultStruct.get("auth")))
                {
                    returnString = (getErrorCodes ? resultStruct.get("code") : resultStruct.get("result"));
                }
            }
            else
            {
                // A non-success reply is returned as its code or message without an auth check.
                returnString = (getErrorCodes ? resultStruct.get("code") : resultStruct.get("message"));
            }
        }
        catch (Exception e)
        {
            //Log the error.
            InformationHandler.logException(context, TAG, "doPushyRegister", e);
        }

        return returnString;
    }


    /**
     * A license key of "demomode", as RFDemoMode stores, skips the server and returns the default.
     * licenseKey must be non-null, since the comparison runs outside the try block. The hash
     * appends the app version and androidId after the MAC.
     */
    public static String doPingUpdate(SharedPreferences prefs, Context context, String licenseKey, String androidId, boolean getErrorCodes)
    {
        String returnString = getErrorCodes ? "2" : "Error";

        if (!licenseKey.equals("demomode"))
        {
            //the drupal ping function will announce itself on the server
            try
            {
                String macAddress   = NetworkUtils.getMAC(context);
                String versionName  = context.getString(R.string.app_version_number);
                String unhashed     = licenseKey + macAddress + versionName + androidId;

                Map<String, String> resultStruct = (Map<String, String>) DrupalXMLRPC.getDrupalXML(prefs, context).call("goget.wayfinder_ping", licenseKey, macAddress, versionName, androidId, MCrypt.md5(unhashed));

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
            catch (Exception e)
            {
                //Log the error.
                InformationHandler.logException(context, TAG, "doPingUpdate", e);
            }
        }

        return returnString;
    }
    
    /**
     * Returns pairs of license key to room name; a repeated license key overwrites the earlier
     * room name, and an entry that fails to cast is logged and skipped.
     */
    public static Map<String, String> retrieveKeys(SharedPreferences prefs, Context context, boolean getErrorCodes) throws XMLRPCException
    {
        Map<String, String> resultMap = new HashMap<>();

        // An empty username is sent if none is stored. The prefix removal below strips every
        // occurrence of either marker, not only a leading one, so "staging:alice" becomes "alice".
        String username = prefs.getString(context.getString(R.string.pref_v4_remote_username), "");

        //Remove test/staging prefix from username if present.
        if (username.startsWith("rdctest:") || username.startsWith("staging:"))
            username = username.replace("rdctest:", "").replace("staging:", "");

        // Throws NumberFormatException if the app_major_number resource is not an integer; the
        // value is sent as the last call argument.
        int majorNumber = Integer.parseInt(context.getString(R.string.app_major_number));

        String macAddress   = NetworkUtils.getMAC(context);
        String unhashed     = username + macAddress;

        // Call and cast failures here are not caught; they propagate to the caller, unlike the
        // per-entry errors below.
        Object[] fetchedKeys = (Object[]) DrupalXMLRPC.getDrupalXML(prefs, context).call("goget.wayfinder_retrieve_keys", username, macAddress, MCrypt.md5(unhashed), majorNumber);

        for (int i = 0; i < fetchedKeys.length; i++)
        {
            try
            {
                Map<String, String> currentKey = (Map<String, String>) fetchedKeys[i];
                resultMap.put(currentKey.get("licensekey"), currentKey.get("roomname"));
            }
            catch (Exception e)
            {
                //Log the error.
                InformationHandler.logException(context, TAG, "retrieveKeys", e);
            }
        }

        return resultMap;
    }
}
