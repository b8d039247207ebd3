package com.ixberio.roomdisplay.v4.library;

/**
 * An RFID user; the room finder has none (IMainActivity.getRfidUsers).
 */
public class User {
}
