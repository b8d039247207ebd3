/*
 * Describes eight room amenities and reads from preferences whether each one, and the amenities
 * feature as a whole, is switched on. Each constant carries a numeric value, a layout item id, a
 * display label and its own preference key. Keys are built by prefixing an optional setup string,
 * so one preference store can hold settings for several setups; an empty prefix gives the plain
 * keys. Missing keys read as false.
 */
package com.ixberio.roomfinder.library.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;

public class RoomFinderAmenitiesInfo {

    public enum AmenitiesEnum {
        PROJECTOR(0),
        PHONE(1),
        SCREEN(2),
        WHITEBOARD(3),
        WIFI(4),
        AC(5),
        PRINTER(6),
        VIDEO_CONFERENCE(7);

        /**
         * Follows the declaration order, from 0 for PROJECTOR up to 7 for VIDEO_CONFERENCE, so it
         * always equals ordinal().
         */
        private int value;

        AmenitiesEnum(int id){
            value = id;
        }

        /**
         * Maps each amenity to a fixed layout item in the same order, from PROJECTOR to item 1
         * through VIDEO_CONFERENCE to item 8. The value -1 is returned only for a constant that
         * has no case here.
         */
        public int getItemId() {
            switch (this) {
                case PROJECTOR: return R.id.rf_amenities_item_1;
                case PHONE: return R.id.rf_amenities_item_2;
                case SCREEN: return R.id.rf_amenities_item_3;
                case WHITEBOARD: return R.id.rf_amenities_item_4;
                case WIFI: return R.id.rf_amenities_item_5;
                case AC: return R.id.rf_amenities_item_6;
                case PRINTER: return R.id.rf_amenities_item_7;
                case VIDEO_CONFERENCE: return R.id.rf_amenities_item_8;
                default: return -1;
            }
        }

        /**
         * The labels are fixed English strings rather than resources, so they are not localized.
         */
        @Override
        public String toString() {
            switch (this) {
                case PROJECTOR: return "Projector";
                case PHONE: return "Conference phone";
                case SCREEN: return "TV/Monitor";
                case WHITEBOARD: return "Whiteboard";
                case WIFI: return "Wifi";
                case AC: return "Climate";
                case PRINTER: return "Printer";
                case VIDEO_CONFERENCE: return "Video Conference";
                default: return "Unknown";
            }
        }

        public int getValue(){
            return value;
        }

        /**
         * The key is setup followed by the amenity's resource string: with setup "" and PHONE it
         * is just the button_2 resource string. A constant with no case here stays false.
         */
        public boolean getEnabled(SharedPreferences prefs, Activity act, String setup) {
            boolean enabled = false;
            switch (this) {
                case PROJECTOR:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_1), false);
                    break;
                case PHONE:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_2), false);
                    break;
                case SCREEN:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_3), false);
                    break;
                case WHITEBOARD:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_4), false);
                    break;
                case WIFI:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_5), false);
                    break;
                case AC:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_6), false);
                    break;
                case PRINTER:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_7), false);
                    break;
                case VIDEO_CONFERENCE:
                    enabled = PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_equipment_button_8), false);
                    break;
            }

            return enabled;
        }
    }

    /**
     * Master switch for showing amenities. It uses the same prefix rule and defaults to false.
     */
    public static boolean getAmenitiesEnabled(SharedPreferences prefs, Activity act, String setup) {
        return PreferenceWrapper.getBoolean(prefs, setup + act.getString(R.string.config_v5_amenities_enabled), false);
    }

    /**
     * Reads the unprefixed key.
     */
    public static boolean getAmenitiesEnabled(SharedPreferences prefs, Activity act) {
        return getAmenitiesEnabled(prefs, act, "");
    }
}
