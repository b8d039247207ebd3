/*
 * The contract the library's fragments reach by casting their activity to it. The settings menu
 * calls only its update, sync, night-screen, menu and back-button methods.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.ComponentName;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;

import java.util.ArrayList;
import java.util.Observable;

/**
 * What the library's fragments ask of the main screen activity.
 */
public interface IMainActivity {

	void forceUpdateCheck();

	int getMainContentView();

	void triggerWarningObservable(String code, boolean isActive);

	void hideAllbuttons();

	void showPin();

	void showPin(String pin);

	void showPin(String tag, int nContent);

	void hidePin();

	void hidePin(int nContent);

	void flagDeletedMeeting(CalendarEvent event);

	void flagCanceledMeeting(CalendarEvent event);

	void flagExtendedMeeting(CalendarEvent event);

	void setSyncNow(Boolean syncNow);

	boolean isInDemo();

	/**
	 * The settings menu passes false both from its close button and from its auto-close timer.
	 */
	void hideMenu(boolean force);

	PinFragment getPinFragment();

	void reloadCalenderView();

	void setEventDeleted(CalendarEvent event);

	void showBook();

	ArrayList<User> getRfidUsers();

	Fragment getLoadedBookFragment();

	Observable getEventObservable();

	void triggerEventObservable();

	Fragment getRfidConfirmationFragment();

	void startSettingsUpdate();

	void quickStartNightScreen();

	Observable getClockObservable();

	void triggerClockObservable(String from);

	ArrayList<String> getWarnings();

	Observable getWarningObservable();

	Observable getMenuButtonObservable();

	Observable getStateObservable();

	Boolean getState();

	ICalendarWorker getCalendarFetcher();

	ComponentName getDeviceAdminComponent();

	/**
	 * Levels count nesting: the settings menu shows level 1 for a sub-menu and calls
	 * hideBackButton(0) when its view goes.
	 */
	void showBackButton(int level, Fragment fragment);

	void showBackButton(int level, Fragment fragment, String title);

	void hideBackButton(int level);

	void restartFirstActivity(String calledFrom);
}
