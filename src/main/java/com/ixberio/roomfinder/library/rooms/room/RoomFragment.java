/*
 * Shows one meeting room's booking state on a room-finder tile: the room name, a direction arrow,
 * the current meeting or first free slot, the next event, and free, busy or error indicators. The
 * fragment is given a CalendarProvider. Then onActivityCreated builds a calendar worker for the
 * provider's source, an EventsLoader and a RoomConnectionChecker, and observes them together with
 * the activity's clock. Each clock tick or fetcher signal goes through loadSync, which either asks
 * the loader for fresh events or prunes the cached list. Loader results arrive in update and are
 * drawn by setupEvents. Removing the room unregisters these observers and stops the worker, and
 * remove also deletes the room's stored settings.
 */
package com.ixberio.roomfinder.library.rooms.room;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarProvider;
import com.ixberio.roomdisplay.v4.library.calendar.EWSCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.GoogleCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarAction;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.Office365CalendarWorker;
import com.ixberio.roomdisplay.v4.library.demo.DemoWorker;
import com.ixberio.roomdisplay.v4.library.events.loader.EventsLoader;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.ixberio.roomfinder.library.utils.RFDBHelper;
import com.ixberio.roomfinder.library.utils.RoomConnectionChecker;
import com.ixberio.roomfinder.library.view.ArrowView;
import com.ixberio.roomfinder.library.view.RoomFinderAmenitiesFragment;
import com.ixberio.roomfinder.library.view.RoomFinderSeatsFragment;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observes up to four Observables and tells them apart by identity in update: the activity clock,
 * its own fetcher observable, the events loader and the connection checker. setCalendarProvider
 * must be called before the activity is created, because onActivityCreated only wires anything up
 * when a provider is present.
 */
public class RoomFragment extends Fragment implements Observer {
    public static final String TAG = "RoomFragment";

    private TextView _roomNameView;
    private TextView _roomLocationText;

    private TextView _eventNameView;
    private TextView _eventTitleView;
    private TextView _eventTimeView;
    private TextView _secondEventNameView;
    private TextView _secondEventTimeView;
    private TextView _secondEventTitleView;
    private TextView _eventStartLabel;

    /**
     * Clock time taken from the activity at the last tick or sync. Events ending at or before it
     * are pruned, and it decides whether the first event has started.
     */
    private Date _now;
    /**
     * Whether the next loadSync should fetch for a push worker; polled workers fetch on every sync
     * regardless. It is raised on the hourly tick, after load errors and by the Exchange event
     * callback.
     */
    private boolean _syncNow;
    /**
     * Stays false until the worker signals through _fetcherObservable; until then each clock tick
     * retries doFirstLoad instead of syncing.
     */
    private boolean _fetcherReady;
    private boolean _seatEnabled;
    private boolean _amenitiesEnabled;

    private ViewFlipper _eventView;
    private View _roomIsFreeView;
    private View _roomIsOccupiedView;
    private View _roomIsUpcomingView;
    private View _loadingView;
    private ArrowView _roomArrow;

    private CalendarProvider _calProvider;
    private ICalendarWorker _calendarFetcher;

    private GoGetActivity _main;
    private View _view;

    private String _nodeid;

    private boolean _showOrganiser;
    private boolean _showTitle;
    private boolean _defaultTranslation;

    private SharedPreferences _prefs;

    private boolean _hasError;
    /**
     * Set to 0 at setup and by hideWarning; showWarning compares it against -1 to decide whether
     * to show the error indicator.
     */
    private int _warningCount;
    private RoomConnectionChecker _roomConnectionChecker;

    private RFDBHelper _rfDBHelper;
    private Timer _startupTimer;
    /**
     * Set on the Timer thread 30 seconds after setup and read on clock ticks; connection checks
     * start only once it is true.
     */
    public boolean _startupTimerFinished;
    private boolean _titleFocus;

    private GenericObservable _fetcherObservable;
    private GenericObservable _clockObservable;

    private EventsLoader _eventsLoader;
    /**
     * Cached events in the order the loader returns them. Index 0 is treated as the current or
     * next meeting and index 1 as the one after.
     */
    private ArrayList<CalendarEvent> _events;
    private String _firstTitle;
    private String _firstOrganizer;
    private String _secondTitle;
    private String _secondOrganizer;

    private int viewFlipperMilli;

    /**
     * Caches the node id at assignment, so getNodeID and getPrefix keep this value while getNodeId
     * asks the provider each time.
     */
    public void setCalendarProvider(CalendarProvider cp) {
        _calProvider = cp;
        _nodeid = cp.getNodeId();
    }

    public CalendarProvider getCalendarProvider() {
        return _calProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager attaches the returned view. Text and
        // visibility are set later by setupRoom and setupEvents.
        _view = inflater.inflate(
                R.layout.wf_rooms_room_fragment,
                container, false);
        try {
            _roomNameView = _view.findViewById(R.id.wf_room_text_roomname);
            _loadingView = _view.findViewById(R.id.wf_room_layout_loading);
            _eventView = _view.findViewById(R.id.wf_room_layout_event);
            _roomIsFreeView = _view.findViewById(R.id.wf_room_free);
            _roomIsOccupiedView = _view.findViewById(R.id.wf_room_occupied);
            _roomIsUpcomingView = _view.findViewById(R.id.wf_room_upcoming);
            _eventNameView = _view.findViewById(R.id.wf_room_text_event1_name);
            _eventTimeView = _view.findViewById(R.id.wf_room_text_event1_timespan);
            _eventTitleView = _view.findViewById(R.id.wf_room_text_org1_name);

            _secondEventNameView = _view.findViewById(R.id.wf_room_text_event2_name);
            _secondEventTimeView = _view.findViewById(R.id.wf_room_text_event2_timespan);
            _secondEventTitleView = _view.findViewById(R.id.wf_room_text_org2_name);

            _roomLocationText = _view.findViewById(R.id.wf_room_text_location);
            _roomArrow = _view.findViewById(R.id.wf_room_arrow);
            _eventStartLabel = _view.findViewById(R.id.wf_meeting_start_label);
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "onCreateView", ex);
        }

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Not retained across configuration changes, so a recreated fragment runs this whole setup
        // again.
        setRetainInstance(false);
        try {
            // The host must be a GoGetActivity that also implements IMainActivity, since both
            // casts are unchecked. A mismatch is caught by the outer handler and leaves setup
            // incomplete.
            _main = (GoGetActivity) getActivity();
            _main.addLog(TAG + ": onActivityCreated: start");

            // Wraps the default shared preferences; every per-room key read or removed in this
            // class goes through this wrapper.
            _prefs = new ObscuredSharedPreferences(_main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext()));
            _rfDBHelper = RFDBHelper.getInstance(getContext());

            // Without a provider nothing is observed or fetched, and only a message is added.
            if (_calProvider != null) {
                _syncNow = true;
                _fetcherReady = false;
                _events = new ArrayList<>();
                // Registering on the clock first means ticks reach update right away; until the
                // worker is ready those ticks call doFirstLoad.
                _clockObservable = (GenericObservable) ((IMainActivity) _main).getClockObservable();
                _clockObservable.addObserver(this);

                _fetcherObservable = new GenericObservable();
                _fetcherObservable.addObserver(this);

                // Order matters here. Settings set the flip interval and display flags before
                // setupRoom fills views, and setUpFetcher must create the worker before the
                // EventsLoader below is handed it.
                loadSettings();
                setupRoom();
                setUpFetcher();

                try {
                    // The seat and amenity child fragments get this room's prefix so they read its
                    // own keys. A missing child throws here and is logged without stopping the
                    // rest of setup.
                    if (_seatEnabled)
                        ((RoomFinderSeatsFragment) getChildFragmentManager().findFragmentById(R.id.rf_seats_fragment)).setPrefix(getPrefix());
                } catch (Exception ex) {
                    InformationHandler.logException(_main, TAG, "onActivityCreate", ex);
                }

                try {
                    if (_amenitiesEnabled)
                        ((RoomFinderAmenitiesFragment) getChildFragmentManager().findFragmentById(R.id.rf_room_amenities_fragment)).setPrefix(getPrefix());
                } catch (Exception ex) {
                    InformationHandler.logException(_main, TAG, "onActivityCreate", ex);
                }

                _roomArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The lock flag is read per room through the prefix, for example
                            // "wf_12_" plus the arrows-locked string for node 12; while it is set,
                            // taps do nothing.
                            if (!_prefs.getBoolean(getPrefix() + getString(R.string.rf_arrowslocked), false)) {
                                ArrowView av = ((ArrowView) v);
                                av.incrementArrow();
                                // A result of 0 is taken to mean that no row exists yet for this
                                // node, so a row is inserted with the new arrow value. Each
                                // accepted tap then resets the activity's room timer through an
                                // RFMainActivity cast, and any failure is logged.
                                long result = _rfDBHelper.updateArrowPos(av.getCurrentArrow().getValue(), getNodeId());
                                if (result == 0)
                                    _rfDBHelper.insertArrow(getNodeId(), av.getCurrentArrow().getValue());
                                else
                                    _rfDBHelper.updateArrowPos(av.getCurrentArrow().getValue(), getNodeId());
                                ((RFMainActivity) _main).resetRoomTimer();
                            }
                        } catch (Exception ex) {
                            InformationHandler.logException(_main, TAG, "onActivityCreate", ex);
                        }
                    }
                });

                // The loader shares the worker built above and reports back through update when a
                // fetch completes.
                _eventsLoader = new EventsLoader(_main, _calendarFetcher);
                _eventsLoader.addObserver(this);
                _startupTimerFinished = false;
                _startupTimer = new Timer();
                // A single task fires after 30000 ms, that is 30 seconds, and enables connection
                // checks on later clock ticks.
                _startupTimer.schedule(new StartupTimer(), 30000);
                _warningCount = 0;
                // The checker gets this fragment and the preferences; its result comes back
                // through update as hideWarning or showWarning.
                _roomConnectionChecker = new RoomConnectionChecker(this, _prefs);
                _roomConnectionChecker.addObserver(this);

                if (_main instanceof RFMainActivity) {
                    ((RFMainActivity) _main).addRoomConnectionChecker(_roomConnectionChecker);
                }
            } else {
                _main.addMessage(String.format("%s Missing calendar provider", TAG));
            }
            if (_main != null) {
                _main.addLog(TAG + ": onActivityCreated: done");
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "onActivityCreated", ex);
        }

        _main.addLog(TAG + ": onActivityCreated: done");
    }

    /**
     * Reads the provider on every call and throws a NullPointerException if none was set, whereas
     * getNodeID returns the cached field, which is null in that case.
     */
    public String getNodeId() {
        return _calProvider.getNodeId();
    }

    public String getRoomName() {
        return _calProvider.getRoomName();
    }

    public String getNodeID() {
        return _nodeid;
    }

    public String getLicenseKey() {
        return _calProvider.getLicenseKey();
    }

    /**
     * Removes the room without deleting its stored settings.
     */
    public void removeWithoutSettings() {
        // Undoes the observer registrations from onActivityCreated and stops the worker, but keeps
        // the room's preference keys, unlike remove.
        _main.addLog(TAG + ": removeWithoutSettings: start");
        try {
            try {
                _main.addMessage(TAG + ": Removed room " + getRoomName());
            } catch (Throwable ex) {
                InformationHandler.logException(_main, TAG, "removeWithoutSettings", ex);
            }
            // Unregistered from both the activity and this fragment so it no longer reports into
            // update.
            if (_roomConnectionChecker != null) {
                if (_main instanceof RFMainActivity) {
                    ((RFMainActivity) _main).removeRoomConnectionChecker(_roomConnectionChecker);
                }
                _roomConnectionChecker.deleteObserver(this);
                _roomConnectionChecker = null;
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "removeWithoutSettings", ex);
        }
        try {
            // If setup never ran, these fields are null and the exception is logged; stopFetcher
            // then does not run, since it sits in the same try.
            _clockObservable.deleteObserver(this);
            _eventsLoader.deleteObserver(this);
            stopFetcher();
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "removeWithoutSettings", ex);
        }
        _main.addLog(TAG + ": removeWithoutSettings: done");
    }

    public void remove() {
        _main.addLog(TAG + ": remove: start");
        try {
            try {
                _main.addMessage(TAG + ": Removed room " + getRoomName());
            } catch (Throwable ex) {
                InformationHandler.logException(_main, TAG, "remove", ex);
            }
            try {
                if (_roomConnectionChecker != null) {
                    if (_main instanceof RFMainActivity) {
                        ((RFMainActivity) _main).removeRoomConnectionChecker(_roomConnectionChecker);
                    }
                    _roomConnectionChecker.deleteObserver(this);
                    _roomConnectionChecker = null;
                }
            } catch (Exception ex) {
                InformationHandler.logException(_main, TAG, "remove", ex);
            }
            _clockObservable.deleteObserver(this);
            _eventsLoader.deleteObserver(this);
            stopFetcher();
            // remove from nodes array
            String nodes = PreferenceWrapper.getString(_prefs, "wf_room_nodes", "");
            if (!nodes.equals("")) {
                // The node list is semicolon-separated. Example: "a;b;c" with _nodeid "b" builds
                // "", then "a", skips "b", then "a;c". A list holding only this node becomes "".
                String[] nodeSplit = nodes.split(";");
                String newNodes = "";
                for (String node : nodeSplit) {
                    if (!node.equals(_nodeid)) {
                        newNodes = newNodes + (newNodes.length() > 0 ? ";" : "") + node;
                    }
                }
                _prefs.edit().putString("wf_room_nodes", newNodes).apply();
            }
            // Deletes the per-room settings for every calendar source under this room's prefix.
            // apply writes asynchronously.
            _prefs
                    .edit()
                    .remove(getPrefix() + getString(R.string.app_licensekey))
                    .remove(getPrefix() + getString(R.string.config_v4_roomname))
                    .remove(getPrefix() + getString(R.string.config_v4_calendar_source))
                    .remove(getPrefix() + getString(R.string.config_v4_show_organizer))
                    .remove(getPrefix() + getString(R.string.config_v4_show_title))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_domain))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_url))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_username))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_password))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_resource_email))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_http))
                    .remove(getPrefix() + getString(R.string.config_v4_ews_2007))
                    .remove(getPrefix() + getString(R.string.config_v4_o365_resource))
                    .remove(getPrefix() + getString(R.string.config_v4_o365_token))
                    .remove(getPrefix() + getString(R.string.config_v4_o365_tenant))
                    .remove(getPrefix() + getString(R.string.config_v4_gcalapi_calendarid))
                    .remove(getPrefix() + getString(R.string.config_v4_gcalapi_token))
                    .apply();
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "remove", ex);
        }
        _main.addLog(TAG + ": remove: done");
    }

    private void loadSettings() {
        try {
            // Flip interval in milliseconds, stored as a string with a default of "8000" (8
            // seconds). A non-numeric value throws here, and because all settings share one try,
            // the flags below then keep their default false.
            int time = Integer.parseInt(PreferenceWrapper.getString(_prefs, getString(R.string.config_rf_switch_tempo), "8000"));
            viewFlipperMilli = time;
            setViewFlipperSettings(time);

            _showOrganiser = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_organizer), false);
            _showTitle = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_show_title), false);
            // Unlike the other flags, this one defaults to true and is passed to every translated
            // free label.
            _defaultTranslation = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_translation_default), true);
            _titleFocus = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.v4.library.R.string.config_v4_title_focus), false);
            // These two flags decide in onActivityCreated whether the seat and amenity child
            // fragments receive a prefix.
            _seatEnabled = PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_enabled), false);
            _amenitiesEnabled = PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_enabled), false);
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "loadSettings", ex);
        }
    }

    private void setupRoom() {
        try {
            _roomNameView.setText(_calProvider.getRoomName());
            // Restores this node's stored arrow direction from the database.
            _roomArrow.setArrowValue(_rfDBHelper.getArrowPos(getNodeId()));
            _roomLocationText.setText(_calProvider.getRfNavigationText());
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "setupRoom", ex);
        }
    }

    private void setUpFetcher() {
        try {
            // Same form as getPrefix, so node "12" gives "wf_12_". It is passed to the Office 365
            // and Google workers.
            String prefsPrefix = "wf_" + _calProvider.getNodeId() + "_";
            // The source string picks the worker. A source matching none of the four cases leaves
            // _calendarFetcher null, so the muteToast call below throws and is logged.
            switch (_calProvider.getCalendarSource()) {
                case "exchange":
                    _main.addLog(TAG + ": setUpFetcher: exchange");
                    // An Exchange event update only raises the sync flag; the next clock tick's
                    // loadSync then runs the fetch.
                    ICalendarAction calendarAction = new ICalendarAction() {
                        @Override
                        public void onEventUpdate() {
                            RoomFragment.this.setSyncNow(true);
                        }
                    };

                    _calendarFetcher = new EWSCalendarWorker(
                            _main,
                            _main.getApplicationContext(),
                            _prefs,
                            _fetcherObservable,
                            _calProvider.getEwsDomain(),
                            _calProvider.getEwsServerURL(),
                            _calProvider.getEwsServiceAccount(),
                            _calProvider.getEwsServiceAccountPassword(),
                            _calProvider.getEwsResourceEmail(),
                            _calProvider.isEwsUseHTTP(),
                            _calProvider.isEwsUse2007(),
                            _calProvider.isEwsImpEnabled(),
                            _calProvider.getEwsImpUser(),
                            calendarAction);
                    ((EWSCalendarWorker) _calendarFetcher).setShouldWatch(false);
                    break;
                case "o365":
                    _main.addLog(TAG + ": setUpFetcher: o365");
                    // The Office 365 worker, and the Google worker below, are also registered on
                    // the activity clock, so they receive ticks themselves as well as through this
                    // fragment.
                    _calendarFetcher = new Office365CalendarWorker(
                            _main,
                            _main.getApplicationContext(),
                            _prefs,
                            _fetcherObservable,
                            _calProvider.getO365resource(),
                            _calProvider.getO365token(),
                            _calProvider.getO365tenant(),
                            _calProvider.getLicenseKey(),
                            prefsPrefix);
                    ((IMainActivity) _main).getClockObservable().addObserver(((Office365CalendarWorker) _calendarFetcher));
                    break;
                case "gcalapi":
                    _main.addLog(TAG + ": setUpFetcher: gcalapi");
                    _calendarFetcher = new GoogleCalendarWorker(
                            _main,
                            _main.getApplicationContext(),
                            _prefs,
                            _fetcherObservable,
                            _calProvider.getCalendarId(),
                            _calProvider.getRefreshToken(),
                            _calProvider.getLicenseKey(),
                            prefsPrefix);
                    ((IMainActivity) _main).getClockObservable().addObserver(((GoogleCalendarWorker) _calendarFetcher));
                    break;
                case "demo":
                    _main.addLog(TAG + ": setUpFetcher: demo");
                    // The demo worker only receives the observable it signals readiness on.
                    _calendarFetcher = new DemoWorker(_fetcherObservable);
                    break;
            }

            // Toasts from the worker are muted for room tiles.
            _calendarFetcher.muteToast(true);

        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "setUpFetcher", ex);
        }
    }

    /**
     * Starts the worker's startup load. The worker later signals _fetcherObservable, and that sets
     * _fetcherReady in update; each clock tick calls this again until then.
     */
    public void doFirstLoad() {
        try {
            if (_calendarFetcher != null)
                _calendarFetcher.doStartupLoad();
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "doFirstLoad", ex);
        }
    }

    private void setupEvents() {
        _main.addLog(TAG + ": setupEvents: start");
        try {
            FragmentActivity ctx = RoomFragment.this.getActivity();
            // Skips drawing while the fragment is detached or has no activity.
            if (RoomFragment.this.isDetached() || ctx == null) {
                _main.addLog(TAG + ": handleMessage: end");
                return;
            }

            CalendarEvent currentEvent = null;
            CalendarEvent nextEvent = null;
            int eventItemsSize = 0;

            if (_events != null)
                eventItemsSize = _events.size();

            // Case selection example: with events [A, B] where A has begun, A is current and B is
            // next. If A has not begun, the room shows free, the first slot shows the free label
            // and A becomes the next entry.
            if (eventItemsSize > 0) {
                nextEvent = _events.get(0);
                boolean start = hasMeetingStarted(nextEvent);
                if (start) {
                    currentEvent = nextEvent;
                    if (eventItemsSize > 1) {
                        nextEvent = _events.get(1);
                        _eventView.startFlipping();
                    } else {
                        nextEvent = null;
                    }
                } else {
                    _roomIsFreeView.setVisibility(View.VISIBLE);
                    _roomIsOccupiedView.setVisibility(View.GONE);
                    setFirstAvailable();
                    _eventView.startFlipping();
                }
            } else {
                nextEvent = null;
            }

            // Display rules for the current event. With organizer only, the name view shows the
            // organizer. With title only, the name view shows the title. With both, the name view
            // shows the organizer and the title view shows the title, which is blanked when it
            // equals the organizer.
            if (currentEvent != null) {
                String timeSpan = parseTime(currentEvent);
                _eventTimeView.setText(timeSpan);

                _firstTitle = currentEvent.getTitle();
                _firstOrganizer = currentEvent.getOrganizer();


                if (_showOrganiser){
                    _eventNameView.setText(_firstOrganizer);
                }else{
                    _eventNameView.setText("");
                }
                if (_showTitle && !_showOrganiser){
                    _eventNameView.setText(_firstTitle);
                }else if (_showTitle){
                    if (_firstTitle.equals(_firstOrganizer))
                    {
                        _eventTitleView.setText("");
                        _firstTitle = "";
                    }else
                        _eventTitleView.setText(_firstTitle);
                }else{
                    _eventTitleView.setText("");
                }

                // Title focus switches it around
                if (_titleFocus && _showOrganiser && _showTitle){
                    String title = "" + _firstTitle;
                    _eventTitleView.setText(_firstOrganizer);
                    _eventNameView.setText(title);
                }

                if (_titleFocus && _showTitle && !_showOrganiser) {
                    String title = "" + _firstTitle;
                    _eventNameView.setText(title);
                }

                // With title focus and only the organizer shown, the organizer moves to the title
                // view and the name view is blanked.
                if (_titleFocus && _showOrganiser && !_showTitle) {
                    _eventTitleView.setText(_firstOrganizer);
                    _eventNameView.setText("");
                }


                // Chooses busy or free-upcoming depending on whether the event spans _now.
                updateStatus(currentEvent);
            } else {
                // With no current event, the first slot shows the free label and the second slot
                // is cleared. Flipping stops on the first child, so the tile does not rotate to an
                // empty page.
                setFirstAvailable();
                clearSecondView();
                setFree();
                if (_eventView.isFlipping()) {
                    _eventView.stopFlipping();
                    _eventView.setDisplayedChild(0);
                }
            }

            // The next event follows the same display rules on the second-slot views and makes
            // them visible. The flipper then alternates the two slots at the interval set in
            // loadSettings.
            if (nextEvent != null) {
                _secondOrganizer = nextEvent.getOrganizer();
                _secondTitle = nextEvent.getTitle();

                String timeSpan = parseTime(nextEvent);
                _secondEventTimeView.setText(timeSpan);

                if (_showOrganiser){
                    _secondEventNameView.setText(_secondOrganizer);
                }else{
                    _secondEventNameView.setText("");
                }
                if (_showTitle && !_showOrganiser){
                    _secondEventNameView.setText(_secondTitle);
                }else if (_showTitle){
                    if (_secondTitle.equals(_secondOrganizer))
                    {
                        _secondEventTitleView.setText("");
                        _secondTitle = "";
                    }else
                        _secondEventTitleView.setText(_secondTitle);
                }else{
                    _secondEventTitleView.setText("");
                }


                // Title focus switches it around
                if (_titleFocus && _showOrganiser && _showTitle){
                    String title = "" + _secondTitle;
                    _secondEventTitleView.setText(_secondOrganizer);
                    _secondEventNameView.setText(title);
                }

                if (_titleFocus && _showTitle && !_showOrganiser) {
                    String title = "" + _secondTitle;
                    _secondEventNameView.setText(title);
                }

                if (_titleFocus && _showOrganiser && !_showTitle) {
                    _secondEventTitleView.setText(_secondOrganizer);
                    _secondEventNameView.setText("");
                }

                _secondEventTimeView.setVisibility(View.VISIBLE);
                _secondEventNameView.setVisibility(View.VISIBLE);
                _secondEventTitleView.setVisibility(View.VISIBLE);

                _eventView.startFlipping();
            } else {
                // With no next event, the second slot's views are hidden; the free label set here
                // stays invisible.
                _secondEventTimeView.setText(TranslationUtils.getString(_prefs, "field_ut_text_45", getString(R.string.text_events_free), _defaultTranslation));
                _secondEventTimeView.setVisibility(View.INVISIBLE);
                _secondEventNameView.setText("");
                _secondEventTitleView.setText("");
                _secondEventNameView.setVisibility(View.INVISIBLE);
                _secondEventTitleView.setVisibility(View.INVISIBLE);

                if (_eventView.isFlipping()) {
                    _eventView.stopFlipping();
                    _eventView.setDisplayedChild(0);
                }
            }

        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "handleMessage", ex);
        }
        _main.addLog(TAG + ": handleMessage: end");
    }

    private void setFree() {
        try {
            // setFree and setFreeUpcoming set the same visibilities. Both hide the loading view
            // and show the event area.
            _roomIsFreeView.setVisibility(View.VISIBLE);
            _roomIsOccupiedView.setVisibility(View.INVISIBLE);
            _roomIsUpcomingView.setVisibility(View.INVISIBLE);
            _loadingView.setVisibility(View.GONE);
            _eventView.setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "setFree", ex);
        }
    }

    private void setFreeUpcoming() {
        try {
            _roomIsFreeView.setVisibility(View.VISIBLE);
            _roomIsOccupiedView.setVisibility(View.INVISIBLE);
            _roomIsUpcomingView.setVisibility(View.INVISIBLE);
            _loadingView.setVisibility(View.GONE);
            _eventView.setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "setFreeUpcoming", ex);
        }
    }

    private void setBusy() {
        try {
            _roomIsFreeView.setVisibility(View.INVISIBLE);
            _roomIsOccupiedView.setVisibility(View.VISIBLE);
            _roomIsUpcomingView.setVisibility(View.INVISIBLE);
            _loadingView.setVisibility(View.GONE);
            _eventView.setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "setBusy", ex);
        }
    }

    /**
     * Hides all three status views while keeping the event area visible.
     */
    private void setErrorState() {
        try {
            _roomIsFreeView.setVisibility(View.INVISIBLE);
            _roomIsUpcomingView.setVisibility(View.INVISIBLE);
            _roomIsOccupiedView.setVisibility(View.INVISIBLE);
            _loadingView.setVisibility(View.GONE);
            _eventView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "setErrorState", ex);
        }
    }

    /**
     * Removes, in place, every event whose end is before or equal to _now, and returns the same
     * list. Example: events ending 9:00, 10:00 and 11:00 with _now at 10:00 give indices 0 and 1,
     * reversed to 1 then 0, so only the 11:00 event remains. A null list or null _now throws, is
     * logged, and the argument is returned as is.
     */
    private ArrayList<CalendarEvent> cleanEventItems(ArrayList<CalendarEvent> items) {
        try {
            ArrayList<Integer> removeItems = new ArrayList<>();
            int idx = 0;

            for (CalendarEvent item : items) {
                if (item.getEnd().before(_now) || ClockUtil.isEqual(item.getEnd(), _now)) {
                    try {
                        removeItems.add(idx);
                    } catch (Exception ex) {
                        _main.addLog(ex);
                    }
                }
                idx++;
            }

            // Remove from the back so earlier removals don't shift later indices
            Collections.reverse(removeItems);
            for (Integer removeItem : removeItems) {
                try {
                    // intValue selects remove(int), which removes by position. Passing the Integer
                    // itself would call remove(Object) and search for an equal element instead.
                    items.remove(removeItem.intValue());
                } catch (Exception ex) {
                    _main.addLog(ex);
                }
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "cleanEventItems", ex);
        }
        return items;
    }

    public GoGetActivity getMain() {
        return _main;
    }

    public ICalendarWorker getCalendarWorker() {
        return _calendarFetcher;
    }

    public void setSyncNow(boolean syncNow) {
        _syncNow = syncNow;
    }

    /**
     * Called on every fetcher-ready signal and on each clock tick once the worker is ready.
     */
    public void loadSync() {
        _main.addLog(TAG + ": loadSync: start");
        try {
            _now = _main.getClock();

            boolean startFetch = false;
            // Fetches when a worker exists and it is either polled, or a push worker with the sync
            // flag raised; otherwise the cached events are reused.
            if (_calendarFetcher != null && ((_calendarFetcher.isPush() && _syncNow) || !_calendarFetcher.isPush())) {

                if (_calendarFetcher.isPush() && _syncNow) {
                    _main.addLog(TAG + ": loadSync: Push: Sync");
                }
                startFetch = true;
            } else {
                _main.addLog(TAG + ": loadSync: Push: No Sync");
            }

            if (startFetch) {
                // The loader fetches and answers through update, which replaces _events and
                // redraws.
                _eventsLoader.startFetchEvents(_now, 1);
            } else {
                _main.addLog(TAG + ": loadSync: No Sync");
                // Without a fetch, expired events are still pruned and the tile redrawn, so the
                // display advances as meetings end.
                _events = cleanEventItems(_events);
                setupEvents();
            }
        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "loadSync", ex);
        }
        _main.addLog(TAG + ": loadSync: end");
    }

    private void showWarning() {
        try {
            // Shows the error indicator and sets _hasError while _warningCount is above -1;
            // otherwise it only increments the count.
            if (_warningCount > -1) {
                _view.findViewById(R.id.wf_room_error_status).setVisibility(View.VISIBLE);
                _view.findViewById(R.id.wf_room_ok_status).setVisibility(View.GONE);
                _hasError = true;
            } else {
                _warningCount++;
            }
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "showWarning", ex);
        }
    }

    /**
     * Clears the error flag and count and shows the ok indicator; it is called after a successful
     * connection check or events load.
     */
    private void hideWarning() {
        try {
            _hasError = false;
            _warningCount = 0;
            _view.findViewById(R.id.wf_room_error_status).setVisibility(View.GONE);
            _view.findViewById(R.id.wf_room_ok_status).setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "hideWarning", ex);
        }
    }

    /**
     * Each step checks for null, so this also runs after partial setup. Removal from the
     * activity's registry assumes an RFMainActivity host, and a failed cast is logged.
     */
    public void stopFetcher() {
        if (_fetcherObservable != null) {
            _fetcherObservable.deleteObserver(this);
        }
        if (_calendarFetcher != null) {
            _calendarFetcher.stopLoad();
        }
        try {
            if (_calendarFetcher != null) {
                ((RFMainActivity) _main).removeFetcher(_calendarFetcher);
            }
        } catch (Throwable ex) {
            InformationHandler.logException(_main, TAG, "remove", ex);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            // Dispatches on which Observable notified; each branch matches one of the objects
            // registered in onActivityCreated.
            if (o.equals(_fetcherObservable)) {
                // Once the worker is ready, it is registered with the activity, marked ready, and
                // an immediate sync runs.
                if (_main instanceof RFMainActivity) {
                    ((RFMainActivity) _main).addFetcher(_calendarFetcher);
                }
                _fetcherReady = true;

                loadSync();
            } else if (o.equals(_clockObservable)) {
                _now = _main.getClock();
                // Date.getMinutes gives the minute within the hour, so minute 0 raises the sync
                // flag once an hour and push workers refetch then too.
                if (_now.getMinutes() == 0) {
                    setSyncNow(true);
                }
                if (_fetcherReady) {
                    _main.addLog(TAG + ": " + _calProvider.getRoomName() + " update: fetcher ready: true");
                    loadSync();
                } else {
                    _main.addLog(TAG + ": " + _calProvider.getRoomName() + " update: fetcher not ready");
                    // A room created after RoomsFragment's start-up pass (loadFetchers) is started here.
                    doFirstLoad();
                }
                // Connection checks begin only after the 30-second startup timer has fired.
                if (_startupTimerFinished) {
                    _roomConnectionChecker.checkConnection();
                }
            } else if (o.equals(_roomConnectionChecker)) {
                if (_roomConnectionChecker.hasConnection()) {
                    hideWarning();
                } else {
                    showWarning();
                }
            } else if (o.equals(_eventsLoader)) {
                // On success, push workers clear the sync flag because their changes arrive as
                // notifications, while polled workers keep it set. The loader's list then replaces
                // the cache.
                if (!_eventsLoader.hasErrors()) {
                    hideWarning();
                    if (!_calendarFetcher.isPush()) {
                        setSyncNow(true);
                    } else {
                        setSyncNow(false);
                    }
                    _events = _eventsLoader.getEvents();
                } else {
                    // On a load error, the room is marked busy, the cached events minus expired
                    // ones are kept, and the sync flag is raised so the next tick retries.
                    setSyncNow(true);
                    setBusy();
                    _events = cleanEventItems(_events);
                }
                setupEvents();
            }
        } catch (Throwable ex) {
            InformationHandler.logException(getMain(), TAG, "update", ex);
        }
    }

    /**
     * For example, node "12" gives "wf_12_"; this prefix scopes every per-room preference key in
     * this class.
     */
    public String getPrefix() {
        return "wf_" + _nodeid + "_";
    }

    public boolean isTitleFocused() {
        return PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_title_focus), false);
    }


    /**
     * Builds a one-line label. Without title focus the organizer comes first and the title second;
     * focus swaps them. Example: organizer "X" and title "Y", both shown, no focus, gives "X - Y".
     * Equal values give one of them, and nothing shown gives "". The show flags come from the
     * provider, not from the _showOrganiser and _showTitle fields used by setupEvents.
     */
    public String parseTitle(CalendarEvent ev) {

        try {
            String meetingname = "";
            String meetingperson = "";
            boolean meetingnameshow = false;
            boolean meetingpersonshow = false;
            boolean titleFocus = isTitleFocused();
            
            if (!titleFocus){
                meetingname = ev.getOrganizer();
            }else{
                meetingname = ev.getTitle();
            }
            
            if (!titleFocus){
                meetingnameshow = _calProvider.showOrganiser();
            }else{
                meetingnameshow = _calProvider.showTitle();
            }
            
            if (!titleFocus){
                meetingperson = ev.getTitle();
            }else{
                meetingperson = ev.getOrganizer();
            }
            
            if (!titleFocus){
                meetingpersonshow = _calProvider.showTitle();
            }else{
                meetingpersonshow = _calProvider.showOrganiser();
            }

            if (meetingnameshow && meetingpersonshow && !meetingname.equals(meetingperson)) {
                return String.format("%s - %s", meetingname, meetingperson);
            }

            if (meetingnameshow) {
                return meetingname;
            }

            if (meetingpersonshow) {
                return meetingperson;
            }

        } catch (Exception ex) {
            InformationHandler.logException(_main, TAG, "parseTitle", ex);
        }

        return "";
    }

    /**
     * Formats begin to end relative to the activity's current clock, with a translated all-day
     * label. The translation default is passed as true here rather than _defaultTranslation.
     */
    public String parseTime(CalendarEvent ev) {
        return ClockUtil.getPrettyTimeSpan(
                _main.getApplicationContext(),
                ev.getBegin(),
                ev.getEnd(),
                _main.getClock(),
                ev.getAllDay(),
                TranslationUtils.getString(_prefs, "field_ut_text_46", getString(R.string.text_event_allday), true),
                false);
    }

    public void updateStatus(CalendarEvent ev) {
        // A null event counts as not current and shows the free-upcoming state.
        if (ev != null && CalendarUtils.isCurrent(ev, _now)) {
            setBusy();
        } else {
            setFreeUpcoming();
        }
    }

    /**
     * Overloads equals(Object) rather than overriding it, so collections and Object-typed
     * comparisons do not use it. It matches on the cached node id and throws if the other fragment
     * or its id is null.
     */
    public boolean equals(RoomFragment frag) {
        if (frag.getNodeID().equals(_nodeid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the Timer's own thread and sets the flag that update reads on clock ticks. The
     * timer has no other task, so it is cancelled and its thread ends.
     */
    class StartupTimer extends TimerTask {
        @Override
        public void run() {
            _startupTimerFinished = true;
            _startupTimer.cancel();
        }
    }

    /**
     * A time left of 1 or less counts as started, in whatever unit ClockUtil.getTimeLeft returns.
     * So an event already begun, or within that margin of its start, is treated as current.
     */
    public boolean hasMeetingStarted(CalendarEvent event) {
        boolean meetingStarted = false;
        long timeLeft = ClockUtil.getTimeLeft(_now, event.getBegin());
        if (timeLeft <= 1) {
            meetingStarted = true;
        }
        return meetingStarted;
    }

    /**
     * Blanks the first slot's name and title and shows the translated free label in its time view.
     */
    private void setFirstAvailable() {
        _eventNameView.setText("");
        _eventTitleView.setText("");
        _eventTimeView.setText(TranslationUtils.getString(_prefs, "field_ut_text_45", getString(R.string.text_events_free), _defaultTranslation));
    }

    private void clearSecondView() {
        _secondEventTimeView.setText("");
        _secondEventNameView.setText("");
        _secondEventTitleView.setText("");
    }

    /**
     * Interval in milliseconds between flips; loadSettings calls this with the configured tempo.
     */
    public void setViewFlipperSettings(int time) {
        _eventView.setFlipInterval(time);
    }

    /**
     * Set by showWarning on a failed connection check and cleared by hideWarning.
     */
    public boolean getHasError() {
        return _hasError;
    }
}
