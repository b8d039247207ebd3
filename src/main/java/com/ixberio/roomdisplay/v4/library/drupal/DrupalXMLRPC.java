package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import de.timroes.axmlrpc.XMLRPCClient;

/**
 * SKELETON: the management server's XML-RPC client.
 */
public class DrupalXMLRPC {

	public static XMLRPCClient getDrupalXML(SharedPreferences prefs, Context context) {
		throw new UnsupportedOperationException();
	}

	public static XMLRPCClient getDrupalXML(Context context, String username, String password) {
		throw new UnsupportedOperationException();
	}
}
