/*
 * Fills the shared preferences with a fixed demo configuration and a random set of fake rooms, so
 * the app can run without server data. setupPreferences writes the global flags, strings and
 * sizes, then calls createFakeRooms with a room count range chosen by orientation. createFakeRooms
 * calls createFakeRoom once per index, passing a name, a floor tag and a seven-character key, and
 * then records the indexes in "wf_room_nodes". Each fake room's settings go under the prefix
 * "wf_<index>_", the per-room key layout RFDrupalSettingsStorer also writes. The license key
 * "demomode" stored here makes RFDrupalActions.doPingUpdate skip its server call.
 */
package com.ixberio.roomfinder.library.demo;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomfinder.library.R;

import java.util.Random;

public class RFDemoMode
{
    private SharedPreferences   _prefs;
    private Context             _context;

    /**
     * Shared by the room count, seat capacity and amenity flag draws; getRandomString and
     * getRandomTag create their own Random on each call.
     */
    private Random rn = new Random();
    
    /**
     * Both arguments are kept as given; the context is used only to resolve preference key names
     * from string resources and to query the screen.
     */
    public RFDemoMode(Context context, SharedPreferences prefs)
    {
        _context = context;
        _prefs = prefs;
    }

    /**
     * Overwrites the listed keys without clearing first, so any setting not named here keeps its
     * previous value. Each key is written through its own edit and apply, which queues the write
     * asynchronously.
     */
    public void setupPreferences()
    {
        //Enable demo mode.
        _prefs.edit().putBoolean(_context.getString(R.string.app_demo), true).apply();

        //Fake registration.
        _prefs.edit().putBoolean(_context.getString(R.string.app_registered), true).apply();

        //Turn off network checking.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_networkcheck_enabled), false).apply();

        //Turn on auto start.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_autostart_enabled), true).apply();

        //Turn on night screen.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_nightscreen_enabled), true).apply();

        //Fake a boot up.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_bootup_enabled), true).apply();

        //Fake the first update run.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_update_enabled), true).apply();

        //Turn off the hidden menu.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_hiddenmenu_enabled), false).apply();

        //Turn on title/organizer display.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_show_title), true).apply();
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_show_organizer), true).apply();

        //No menu button.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_hiddenmenu_enabled), false).apply();

        //No repair button.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_repair_enabled), false).apply();

        //Minimize logo.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v4_minimize_logo), true).apply();

        //Enable 'Seat: x' button.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_seat_enabled), true).apply();

        //Enable amenities.
        _prefs.edit().putBoolean(_context.getString(R.string.config_v5_amenities_enabled), true).apply();

        //Set fake registration key.
        _prefs.edit().putString(_context.getString(R.string.app_licensekey), "demomode").apply();

        //Set unit/room name.
        _prefs.edit().putString(_context.getString(R.string.config_v4_roomname), "Room Finder").apply();

        //Set config version.
        _prefs.edit().putInt(_context.getString(R.string.config_v4_settings_version), 1).apply();

        //Set number of rooms shown, depending on orientation.
        boolean isPortrait = ScreenUtils.getDeviceOrientation(_context) == 1;

        // Portrait, decided above by comparing the orientation result with 1, shows 8 rooms; any
        // other orientation shows 5. The text scale below is 1.0 on tablets and 0.6 otherwise.
        _prefs.edit().putInt(_context.getString(R.string.config_rf_number_of_rooms), isPortrait ? 8 : 5).apply();

        //Override display text size.
        _prefs.edit().putFloat(_context.getString(R.string.config_v4_textscale), ScreenUtils.isTablet(_context) ? 1.0f : 0.6f).apply();

        //Override night times.
        _prefs.edit().putLong(_context.getString(R.string.config_v4_nightscreen_start), 64800L).apply();
        _prefs.edit().putLong(_context.getString(R.string.config_v4_nightscreen_end), 21600L).apply();

        // Portrait creates 6 to 26 rooms through the default range; landscape creates 11 to 14,
        // because nextInt(4) adds 0 to 3 to the minimum of 11.
        if (isPortrait)
        {
            createFakeRooms();
        }
        else
        {
            createFakeRooms(11,4);
        }
    }

    //Creates up to 26 fake rooms.
    public void createFakeRooms()
    {
        // nextInt(21) yields 0 to 20, so adding 6 gives 6 to 26 rooms.
        createFakeRooms(6, 21);
    }

    /**
     * The room count is minRooms plus a value from 0 to randomRange minus 1; randomRange must be
     * positive, or Random.nextInt throws IllegalArgumentException. Indexes start at 0, and each
     * room's loop index is both its key prefix and its entry in the node list.
     */
    public void createFakeRooms(int minRooms, int randomRange)
    {
        int     numRooms = minRooms + rn.nextInt(randomRange);
        String  nodeList = "";

        for (int i = 0; i < numRooms; i++)
        {
            // The index picks the name, so indexes 24 and above get "Auditorium" again from
            // getRoomName; each room gets a fresh random seven-character key.
            createFakeRoom(getRoomName(i), getRandomTag(), getRandomString(7), i);

            // Builds a semicolon-separated list with no trailing separator: for three rooms the
            // steps give "0", "0;1", "0;1;2".
            nodeList += (nodeList.length() > 0 ? ";" : "") + i;
        }

        // Replaces the whole node list, so rooms from an earlier run with higher indexes drop out
        // of the list, while their wf_<index>_ keys stay in the preferences.
        _prefs.edit().putString("wf_room_nodes", nodeList).apply();
    }

    //Creates one fake room.
    public void createFakeRoom(String roomName, String roomTag, String key, int index)
    {
        // Prefix for every key of this room: index 3 gives "wf_3_", followed by the resource key
        // name. The seat capacity written below is 6 plus twice nextInt(6), an even number from 6
        // to 16.
        String nodeString = "wf_" + index + "_";

        //Set fake registration key.
        _prefs.edit().putString(nodeString + _context.getString(R.string.app_licensekey), key).apply();

        //Set calendar source.
        _prefs.edit().putString(nodeString + _context.getString(R.string.config_v4_calendar_source), "demo").apply();

        //Set unit/room name.
        _prefs.edit().putString(nodeString + _context.getString(R.string.config_v4_roomname), roomName).apply();

        //Set unit/room tag.
        _prefs.edit().putString(nodeString + _context.getString(R.string.config_v6_room_tag), roomTag).apply();

        //Enable 'Seat: x' button.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_seat_enabled), true).apply();

        //Set seat capacity.
        _prefs.edit().putInt(nodeString + _context.getString(R.string.config_v5_amenities_seat_amount), 6 + 2* rn.nextInt(6)).apply();

        //Enable amenities.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_enabled), true).apply();

        //Set random amenities.
        boolean buttons[]={rn.nextBoolean(), rn.nextBoolean(), rn.nextBoolean(),
                rn.nextBoolean(), rn.nextBoolean(), rn.nextBoolean(),
                rn.nextBoolean()};

        //Make sure at least 3 amenities are always displayed.
        int count = 0;

        //Count enabled amenities.
        for (int i = 0; i < 7; i++)
        {
            // The seven independent coin flips can leave anywhere from 0 to 7 amenities enabled.
            if (buttons[i])
                count++;
        }

        // Tops up to exactly three enabled amenities when fewer were drawn. It only enables and
        // never disables, so a room that already had three or more keeps its draw. The loop always
        // ends, because seven slots are available and only three are needed.
        while (count < 3) //Need to get at least 3 amenities.
        {
            //Get random index.
            int chosenIx = rn.nextInt(7);

            // A draw that hits an already enabled slot is simply retried, so the count rises only
            // when a new slot is turned on.
            if (buttons[chosenIx] == false)
            {
                //Enable this amenity.
                buttons[chosenIx] = true;

                //Increment amenities count.
                count++;
            }
        }

        //Button 1.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_1), buttons[0]).apply();

        //Button 2.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_2), buttons[1]).apply();

        //Button 3.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_3), buttons[2]).apply();

        //Button 4.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_4), buttons[3]).apply();

        //Button 5.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_5), buttons[4]).apply();

        //Button 6.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_6), buttons[5]).apply();

        //Button 7.
        _prefs.edit().putBoolean(nodeString + _context.getString(R.string.config_v5_amenities_equipment_button_7), buttons[6]).apply();
    }

    /**
     * Draws each character uniformly from the 36 digits and lowercase letters; a size of 0 or less
     * returns an empty string because the loop never runs.
     */
    public static String getRandomString(int sizeOfRandomString)
    {
        Random         random = new Random();
        StringBuilder  sb = new StringBuilder();

        String characters = "0123456789qwertyuiopasdfghjklzxcvbnm";

        for(int i = 0; i < sizeOfRandomString; ++i)
            sb.append(characters.charAt(random.nextInt(characters.length())));

        return sb.toString();
    }

    /**
     * Returns "Floor 1", "Floor 2" or "Floor 3" with equal chance; nextInt(3) is always 0 to 2, so
     * the empty-string default is never reached.
     */
    public String getRandomTag()
    {
        String returnString;

        Random rndm = new Random();
        int randValue = rndm.nextInt(3);

        switch (randValue)
        {
            case 0: returnString="Floor 1"; break;
            case 1: returnString="Floor 2"; break;
            case 2: returnString="Floor 3"; break;
            default:returnString="";
        }

        return returnString;
    }

    /**
     * Maps indexes 0 to 23 to fixed names. An index above 23 is first reset to 0 and returns
     * "Auditorium", and only a negative index reaches the "Long Room" default.
     */
    private String getRoomName(int intValue)
    {
        if (intValue > 23)
            intValue = 0;

        String returnString;

        switch (intValue)
        {
            case 0:
            {
                returnString = "Auditorium";
            }break;

            case 1:
            {
                returnString = "Room Alpha";
            }
            break;

            case 2:
            {
                returnString = "Room Beta";
            }
            break;

            case 3:
            {
                returnString = "Room Gamma";
            }
            break;

            case 4:
            {
                returnString = "Room Delta";
            }
            break;

            case 5:
            {
                returnString = "Room Epsilon";
            }
            break;

            case 6:
            {
                returnString = "Room Zeta";
            }
            break;

            case 7:
            {
                returnString = "Room Eta";
            }
            break;

            case 8:
            {
                returnString = "Room Theta";
            }
            break;

            case 9:
            {
                returnString = "Room Iota";
            }
            break;

            case 10:
            {
                returnString = "Room Kappa";
            }
            break;

            case 11:
            {
                returnString = "Room Lambda";
            }
            break;

            case 12:
            {
                returnString = "Room Mu";
            }
            break;

            case 13:
            {
                returnString = "Room Nu";
            }
            break;

            case 14:
            {
                returnString = "Room Xi";
            }
            break;

            case 15:
            {
                returnString = "Room Omicron";
            }
            break;

            case 16:
            {
                returnString = "Room Pi";
            }
            break;

            case 17:
            {
                returnString = "Room Rho";
            }
            break;

            case 18:
            {
                returnString = "Room Sigma";
            }
            break;

            case 19:
            {
                returnString = "Room Tau";
            }
            break;

            case 20:
            {
                returnString = "Room Upsilon";
            }
            break;

            case 21:
            {
                returnString = "Room Phi";
            }
            break;

            case 22:
            {
                returnString = "Room Psi";
            }
            break;

            case 23:
            {
                returnString = "Room Omega";
            }
            break;

            default:
            {
                returnString = "Long Room";
            }
        }

        return returnString;
    }
}
