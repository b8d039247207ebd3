/*
 * Downloads settings from the Drupal server and copies them into shared preferences; it also
 * offers a reset that wipes the preferences and app files. loadSettings fetches the global
 * settings and all units. It stores global entries under their own names and each unit's entries
 * under "wf_<nodeid>_", then rewrites "wf_room_nodes" as the semicolon-separated node ids.
 * loadRoomSettings fetches one unit and merges its id into the existing list. Both go through
 * doSingleSettingLoad, and only keys containing "config_" or "field_ut_text" are kept.
 */
package com.ixberio.roomfinder.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalXMLRPC;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.MCrypt;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class RFDrupalSettingsStorer
{
    /**
     * Hashes only the license key, not the MAC; any call or cast failure is printed and reported
     * as false.
     */
    public static boolean loadRoomSettings(Context context, SharedPreferences prefs, String licenseKey)
    {
        boolean success = false;

        try
        {
            Object[] resultArray = (Object[]) DrupalXMLRPC.getDrupalXML(prefs, context).call("goget.unit_wayfinder_retrieve",
                    licenseKey, MCrypt.md5(licenseKey));

            success = doRoomSettingsLoad(prefs, resultArray);
        }
        catch (Exception e)
        {
            //Print for debug.
            e.printStackTrace();
        }
        
        return success;
    }


    /**
     * Only the first element of the reply is used; an empty array throws and returns false.
     */
    private static boolean doRoomSettingsLoad(SharedPreferences prefs, Object[] resultArray)
    {
        try
        {
            Map<String, Object> unitSettings = (Map<String, Object>)(resultArray[0]);
            String nodeString = doSingleSettingLoad(prefs, unitSettings);

            String nodeList = PreferenceWrapper.getString(prefs, "wf_room_nodes", "");

            // Merges without duplicates: the list "3;5" with node 7 becomes "3;5;7", while node 5
            // leaves it unchanged.
            if (nodeList.equals(""))
                nodeList = nodeString;
            else if (!Arrays.asList(nodeList.split(";")).contains(nodeString))
                nodeList += ";" + nodeString;

            //Store the list of nodes (rooms) for this settings version.
            prefs.edit().putString("wf_room_nodes", nodeList).apply();

            return true;
        }
        catch (Exception e)
        {
            //Print for debug.
            e.printStackTrace();
        }

        return false;
    }

    //Loads settings and returns whether loading succeeded.
    public static boolean loadSettings(Context context, SharedPreferences prefs, String licenseKey)
    {
        boolean success = false;

        try
        {
            String macAddress = NetworkUtils.getMAC(context);
            String unhashed = licenseKey + macAddress;

            // The reply must be a map holding "settings" and "units" arrays, which doSettingsLoad
            // reads in that order.
            Map<String, Object> resultStruct = (Map<String, Object>) DrupalXMLRPC.getDrupalXML(prefs, context).call("goget.wayfinder_retrieve",
                    licenseKey, macAddress, MCrypt.md5(unhashed));

            //Load the settings.
            success = doSettingsLoad(prefs, resultStruct);
        }
        catch(Exception e)
        {
            //Print for debug.
            e.printStackTrace();
        }
        
        return success;
    }

    /**
     * Global settings are written first, and each bad entry among them is skipped. A failure while
     * loading a unit escapes the loop, though: the method then returns false with the global
     * values and earlier units already stored and the node list not yet rewritten.
     */
    private static boolean doSettingsLoad(SharedPreferences prefs, Map<String, Object> returnSettings)
    {
        try
        {
            Object[] globalSettings = (Object[]) returnSettings.get("settings");

            for (int i = 0; i < globalSettings.length; i++)
            {
                try
                {
                    Map<String, String> thisSetting = (Map<String, String>) globalSettings[i];

                    String mKey         = thisSetting.get("android");
                    String dataType     = thisSetting.get("datatype");
                    String mValue       = thisSetting.get("value");
                    // A missing encrypted flag parses as false, so the value is stored as sent.
                    Boolean isEncrypted = Boolean.parseBoolean(thisSetting.get("encrypted"));

                    //Ignore app_* settings and save only config_* and field_ut_text settings.
                    if (mKey.contains("config_") || mKey.contains("field_ut_text"))
                    {
                        //Decode the password if encrypted.
                        if (isEncrypted)
                        {
                            mValue = getPassword(mValue);
                        }

                        // A datatype other than the five listed is dropped silently; a value that
                        // fails to parse throws and is skipped by the catch.
                        if (dataType.equals("string"))
                            prefs.edit().putString(mKey, mValue).apply();
                        else if (dataType.equals("bool"))
                            prefs.edit().putBoolean(mKey, Boolean.parseBoolean(mValue)).apply();
                        else if (dataType.equals("int"))
                            prefs.edit().putInt(mKey, Integer.parseInt(mValue)).apply();
                        else if (dataType.equals("float"))
                            prefs.edit().putFloat(mKey, Float.parseFloat(mValue)).apply();
                        else if (dataType.equals("long"))
                            prefs.edit().putLong(mKey, Long.parseLong(mValue)).apply();
                    }
                }
                catch (Exception ignored) {}
            }

            Object[] unitSettings = (Object[]) returnSettings.get("units");

            String nodeList     = "";
            // Replaces the list instead of merging it: units 4 and 9 build "4;9;", and the
            // trailing semicolon is cut to give "4;9". With no units, the list is an empty string.
            int    listSize     = unitSettings.length;

            for (int i = 0; i < listSize; i++)
            {
                Map<String, Object> thisNode = (Map<String, Object>)(unitSettings[i]);

                String nodeId = doSingleSettingLoad(prefs, thisNode);

                nodeList += nodeId + ";";
            }

            //Remove last semicolon.
            if (listSize > 0)
                nodeList = nodeList.substring(0, nodeList.length() - 1);

            prefs.edit().putString("wf_room_nodes", nodeList).apply();

            return true;
        }
        catch (Exception e)
        {
            //Print for debug.
            e.printStackTrace();
        }

        return false;
    }

    //Loads a single settings node, returns the node id.
    private static String doSingleSettingLoad(SharedPreferences prefs, Map<String, Object> singleSettings)
    {
        // Nothing here is caught, so a missing or wrongly typed nodeid, licensekey or settings
        // field throws to the caller. Besides the per-node keys, "wf_<licensekey>" maps the
        // license key back to its node id.
        String nodeId = (String)singleSettings.get("nodeid");
        String licenseKey = (String)singleSettings.get("licensekey");

        // Node 12 stores a setting that the server names config_x under "wf_12_config_x"; the
        // prefix layout is the one RFDemoMode uses for fake rooms.
        String nodeStr = "wf_" + nodeId + "_";

        //Need to make sure 'app_licensekey' is stored.
        prefs.edit().putString(nodeStr + "app_licensekey", licenseKey).apply();

        //Store the room/node id for license key.
        prefs.edit().putString("wf_" + licenseKey, nodeId).apply();

        Object[] nodeSettings = (Object[]) singleSettings.get("settings");

        for (int i = 0; i < nodeSettings.length; i++)
        {
            try
            {
                Map<String, String> thisSetting = (Map<String, String>) nodeSettings[i];

                String mKey = thisSetting.get("android");
                String dataType = thisSetting.get("datatype");
                String mValue = thisSetting.get("value");
                Boolean isEncrypted = Boolean.parseBoolean(thisSetting.get("encrypted"));

                // Prefixing happens before the filter, so the test below checks the prefixed key.
                mKey = nodeStr + mKey;

                //Ignore app_* settings and save only config_* and field_ut_text settings.
                if (mKey.contains("config_") || mKey.contains("field_ut_text"))
                {
                    //Decode the password if encrypted.
                    if (isEncrypted)
                    {
                        mValue = getPassword(mValue);
                    }

                    if (dataType.equals("string"))
                        prefs.edit().putString(mKey, mValue).apply();
                    else if (dataType.equals("bool"))
                        prefs.edit().putBoolean(mKey, Boolean.parseBoolean(mValue)).apply();
                    else if (dataType.equals("int"))
                        prefs.edit().putInt(mKey, Integer.parseInt(mValue)).apply();
                    else if (dataType.equals("float"))
                        prefs.edit().putFloat(mKey, Float.parseFloat(mValue)).apply();
                    else if (dataType.equals("long"))
                        prefs.edit().putLong(mKey, Long.parseLong(mValue)).apply();
                }
            }
            catch (Exception ignored) {}
        }

        return nodeId;
    }


    /**
     * Decrypts with MCrypt and trims surrounding whitespace; if decryption throws, the value is
     * returned as received.
     */
    private static String getPassword(String mValue)
    {
        String returnString = mValue;

        try
        {
            MCrypt cryptInstance = new MCrypt();

            returnString = new String(cryptInstance.decrypt(mValue)).trim();
        }
        catch (Exception ignored) {}

        return returnString;
    }

    /**
     * Clears every preference, then deletes each entry in the parent of the cache directory except
     * "lib". Deletion results are not checked, so a partly failed delete goes unreported.
     */
    public static void clearApplicationData(Context context, SharedPreferences prefs)
    {
        //Delete shared preferences.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.clear();
        prefsEditor.apply();

        //Delete everything in the app data directory except 'lib'.
        File cacheDirectory = context.getCacheDir();
        // The cache directory's parent is taken as the app data directory.
        File appDirectory = new File( cacheDirectory.getParent() );

        if (appDirectory.exists())
        {
            String[] fileList = appDirectory.list();

            for (String file : fileList)
            {
                if (!file.equals( "lib" ))
                {
                    deleteDir(new File(appDirectory, file));
                }
            }
        }
    }

    /**
     * Deletes depth first, because File.delete only removes empty directories. It stops and
     * returns false at the first child that cannot be deleted, which leaves the later siblings in
     * place. A plain file is deleted directly.
     */
    private static boolean deleteDir(File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        if (dir != null)
            return dir.delete();
        else
            return false;
    }
}
