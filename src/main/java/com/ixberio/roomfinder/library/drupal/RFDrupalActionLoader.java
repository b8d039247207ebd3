/*
 * Plugs this app's ping into DrupalActionLoader by answering getPingResult with
 * RFDrupalActions.doPingUpdate, passing every argument through unchanged.
 */
package com.ixberio.roomfinder.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;

public class RFDrupalActionLoader extends DrupalActionLoader {

    @Override
    protected String getPingResult(SharedPreferences prefs, Context context, String licenseKey, String androidId, boolean getErrorCodes) {
        return RFDrupalActions.doPingUpdate(prefs, context, licenseKey, androidId, getErrorCodes);
    }
}
