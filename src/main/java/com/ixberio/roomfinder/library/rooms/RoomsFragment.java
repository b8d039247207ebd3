/*
 * Builds a paged, auto-advancing display of room fragments and keeps it in step with changes
 * pushed from the hosting activity. onCreateView sets up the pager with a slowed scroller and a
 * first list page. onActivityCreated reads settings, builds one calendar provider per stored node
 * id, loads a RoomFragment for each and subscribes to the activity's clock and room observables.
 * Every change to the room list goes through sortRooms and updateListviews, which split the rooms
 * into pages of MAX_ROOMS. update() acts by source: clock ticks start fetchers once and reload
 * rooms that report errors, room notices remove, refresh or sync rooms, and settings updaters
 * rebuild one room.
 */
package com.ixberio.roomfinder.library.rooms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixberio.roomdisplay.v4.library.adapter.FragmentArrayAdapter;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarProvider;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.drupal.RFDrupalSettingsUpdater;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;
import com.viewpagerindicator.CirclePageIndicator;
import com.worxforus.android.ObscuredSharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the rooms as pages of up to MAX_ROOMS entries in a ViewPager that turns pages on a timer.
 * It observes three sources: the clock, the room update list and each room's settings updater.
 */
public class RoomsFragment extends Fragment implements Observer {

    private static final String TAG = "RoomsFragment";
    /**
     * Pages of the pager; the pager adapter holds this same list object, so adding or removing
     * entries here changes the pages once notifyDataSetChanged is called.
     */
    private List<RoomsListFragment> _listViews;
    private ViewPager _viewPager;
    /**
     * First page, created in onCreateView; onActivityCreated later gives it its adapter.
     */
    private RoomsListFragment _listView;
    /**
     * All loaded rooms, kept sorted by room name; each page receives a copy of a consecutive slice
     * of this list.
     */
    private List<RoomFragment> _roomsArray;
    private List<RoomFragment> _faultRoomsArray;

    /**
     * Counts clock ticks between error checks; see update().
     */
    private int updateCounter;
    private ArrayList<CalendarProvider> _cps;
    /**
     * Rooms per page, replaced from settings in loadSettings.
     */
    private int MAX_ROOMS = 6;
    /**
     * Seconds between automatic page turns, replaced from settings in loadSettings.
     */
    private int PAGE_TIMING = 10;
    private GenericObservable _clockObservable;
    private RFDrupalSettingsUpdater _settingsUpdater;
    /**
     * Set only once the initial rooms are loaded, so earlier clock ticks neither start fetchers
     * nor check rooms for errors.
     */
    private boolean _roomsLoaded;
    private SharedPreferences _prefs;
    private RFMainActivity _main;
    private CirclePageIndicator _dotIndicator;

    private FragmentArrayAdapter<Fragment> _adapter;
    private GenericObservable _roomObservable;
    /**
     * Period last passed to startPagerTimer, reused by resetPagerTimer.
     */
    private int _newPageTimer = 10;
    /**
     * True until the first clock tick after loading has started the fetchers.
     */
    private boolean _firstLoad;
    private View _view;
    /**
     * Remaining restart attempts, mirrored in the "restartAttempts" preference so the count
     * survives a restart.
     */
    private int _restartAttempts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.wf_rooms_fragment, container, false);
        try {
            _viewPager = _view.findViewById(R.id.wf_rooms_viewpager);

            // Replaces the ViewPager's private scroller through reflection so every page change
            // animates over ViewPagerScroller's fixed duration; if the field lookup throws, the
            // adapter, dots and timer setup below are all skipped.
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(_viewPager.getContext());
            mScroller.set(_viewPager, scroller);

            _listViews = new ArrayList<>();
            _listView = new RoomsListFragment();

            _listViews.add(_listView);

            // The adapter keeps a reference to _listViews itself, so later changes to that list
            // are what the pager shows.
            _viewPager.setAdapter(new RoomsFragmentPagerAdapter(getFragmentManager(), _listViews));

            _dotIndicator = _view.findViewById(R.id.wf_rooms_dots);
            _dotIndicator.setViewPager(_viewPager);

            // _roomsArray is still unset here, so updateListviews starts from an empty room list.
            updateListviews();

            _newPageTimer = PAGE_TIMING;
            startPagerTimer(PAGE_TIMING);
        } catch (Exception e) {
            InformationHandler.logException(_main, TAG, "onCreateView", e);
        }

        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);

        try {

            // Every later preference read and write in this class goes through _prefs, so it must
            // be set before loadSettings and createCalendarProviders run.
            _prefs = new ObscuredSharedPreferences(this.getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(this.getActivity().getApplicationContext()));
            _main = (RFMainActivity) getActivity();
            _main.addLog("RoomsFragment: onActivityCreated: start");
            _roomsLoaded = false;
            _firstLoad = true;
            _clockObservable = (GenericObservable) _main.getClockObservable();
            _clockObservable.addObserver(this);

            // Must exist before loadRooms adds to it; it replaces the empty list updateListviews
            // created in onCreateView.
            _roomsArray = new ArrayList<>();
            loadSettings();

            // Relies on _listView from onCreateView; the adapter wraps that page's own list, so
            // page updates show through it.
            _adapter = new FragmentArrayAdapter<Fragment>(this.getActivity().getBaseContext(), _listView.getId(), _listView.getAdapterList());
            _listView.setAdapter(_adapter);

            _cps = createCalendarProviders();
            loadRooms();
            _roomObservable = (GenericObservable) _main.getRoomObservable();
            _roomObservable.addObserver(this);

            // Set after loadRooms so clock ticks before this point neither start the fetchers nor
            // check rooms for errors.
            _roomsLoaded = true;
            _main.triggerClockObservable("RoomsFragment : onActivityCreated");

        } catch (Exception e) {
            InformationHandler.logException(_main, TAG, "onActivityCreated", e);
        }


        _main.addLog("RoomsFragment: onActivityCreated: done");
    }

    @Override
    public void onDestroy() {
        try {
            // The activity's observables and the page timer let go of this fragment.
            _clockObservable.deleteObserver(this);
            _roomObservable.deleteObserver(this);
            timer.cancel();
        } catch (Exception e) {
            InformationHandler.logException(_main, TAG, "onDestroy", e);
        }
        super.onDestroy();
    }

    /**
     * Reads page size, page tempo and restart attempts from preferences and restarts the page
     * timer with the stored tempo; must run after _prefs is set.
     */
    private void loadSettings() {
        try {
            MAX_ROOMS = PreferenceWrapper.getInt(_prefs, this.getString(R.string.config_rf_number_of_rooms), 6);
            PAGE_TIMING = PreferenceWrapper.getInt(_prefs, this.getString(R.string.config_rf_slider_tempo), 15);
            _newPageTimer = PAGE_TIMING;
            // A stored tempo of 0 or less makes Timer.scheduleAtFixedRate throw, landing in the
            // catch with updateCounter and _restartAttempts left unread.
            startPagerTimer(PAGE_TIMING);
            updateCounter = 0;
            _restartAttempts = _prefs.getInt("restartAttempts", 5);
        } catch (Exception e) {
            _main.addLog(e);
        }
    }

    /**
     * Orders rooms with String.compareTo on the room name, which is case-sensitive: "Zeta" sorts
     * before "alpha".
     */
    private void sortRooms() {
        Collections.sort(_roomsArray, new Comparator<RoomFragment>() {
            @Override
            public int compare(final RoomFragment cal1, final RoomFragment cal2) {
                return cal1.getRoomName().compareTo(cal2.getRoomName());
            }
        });
    }

    /**
     * Creates one room per provider, then sorts and repaginates once for the whole batch; the
     * crash counter preference is reset to 0 only after the loop, sort and repagination finish
     * without throwing.
     */
    private void loadRooms() {
        try {

            _main.addLog("RoomsFragment: loadRooms: start");
            for (CalendarProvider cp : _cps) {
                loadRoom(cp);
            }
            sortRooms();
            updateListviews();
            _main.addLog("RoomsFragment: loadRooms: done");

            _prefs.edit().putInt(getString(R.string.wf_application_crashes), 0).apply();
        } catch (Throwable e) {
            InformationHandler.logException(_main, TAG, "loadRoom", e);
        }
    }

    /**
     * Adds a headless RoomFragment tagged "Room" plus the node id, records it in _roomsArray and
     * starts its first load; it neither sorts nor repaginates, so callers must do both.
     */
    private void loadRoom(CalendarProvider cp) {
        try {
            FragmentTransaction ft = getCustomFragmentTransaction();
            if (cp == null) {
                createCalendarProviders();
            }
            RoomFragment rfr = new RoomFragment();
            rfr.setCalendarProvider(cp);
            ft.add(rfr, "Room" + cp.getNodeId());

            _main.addLog("RoomsFragment: loadRoom: " + cp.getRoomName());

            _roomsArray.add(rfr);
            // commit() schedules the add rather than performing it at once, so doFirstLoad runs
            // before the transaction has executed.
            ft.commit();

            rfr.doFirstLoad();

        } catch (Throwable e) {
            InformationHandler.logException(_main, TAG, "loadRoom", e);
        }
    }


    /**
     * Parses the ';'-separated "wf_room_nodes" preference into providers, skipping repeated ids:
     * "12;15;12" yields providers for 12 and 15. An empty or missing value yields an empty list.
     */
    private ArrayList<CalendarProvider> createCalendarProviders() {
        ArrayList<CalendarProvider> cps = new ArrayList<>();
        String nodes = PreferenceWrapper.getString(_prefs, "wf_room_nodes", "");
        if (!nodes.equals("")) {
            String nodeIDs[] = nodes.split(";");

            for (int t = 0; t < nodeIDs.length; t++) {

                String nodeID = nodeIDs[t];
                boolean alreadyLoaded = false;
                for (CalendarProvider cp : cps) {

                    if (nodeID.equals(cp.getNodeId())) {
                        alreadyLoaded = true;
                        break;
                    }
                }
                if (alreadyLoaded == false){
                    cps.add(new CalendarProvider(nodeID,  _main, _prefs));
                }
            }
        }
        return cps;
    }


    /**
     * Applies each entry of the activity's update map: the value picks the action ("remove",
     * "update" or "sync") and the key names the room; other values are ignored. Each entry has its
     * own try, so one failing entry does not stop the rest.
     */
    private void updateRoom(Map<String, String> map) {

        for (Map.Entry<String, String> entry : map.entrySet()) {

            try {
                if (entry.getValue().equals("remove")) {
                    _main.addLog("RoomsFragment: updateRoom: remove: " + entry.getKey());

                    removeRoom(entry.getKey());
                } else if (entry.getValue().equals("update")) {
                    _main.addLog("RoomsFragment: updateRoom: update: " + entry.getKey());

                    // Each update gets its own updater; update() handles the notice of each.
                    _settingsUpdater = new RFDrupalSettingsUpdater();
                    _settingsUpdater.addObserver(this);
                    _settingsUpdater.doRoomSettingsUpdate(entry.getKey(),_main, _prefs);

                    // Repaginates now; the room itself is rebuilt later, when the updater notifies
                    // update() with its last key.
                    updateListviews();
                } else if (entry.getValue().equals("sync")) {
                    _main.addLog("RoomsFragment: updateRoom: sync: " + entry.getKey());

                    // The key is matched against license keys, and only the first matching room is
                    // synced.
                    String devicecode = entry.getKey();
                    for (RoomFragment sl : _roomsArray) {
                        if (sl.getLicenseKey().equals(devicecode)) {
                            sl.setSyncNow(true);
                            sl.loadSync();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                InformationHandler.logException(_main, TAG, "updateRoom", e);
            }

        }
    }


    /**
     * Finds the first room whose license key equals the given key, removes its fragment, stops its
     * fetcher and drops it from _roomsArray, then repaginates. An unknown key changes nothing;
     * repagination still runs if removal threw partway.
     */
    private void removeRoom(final String updateRoom) {
        try {

        RoomFragment cal = null;
        for (RoomFragment sl : _roomsArray) {
            if (sl.getLicenseKey().equals(updateRoom)) {
                cal = sl;
                break;
            }
        }
        if (cal != null){
                try {
                    FragmentTransaction ft = getCustomFragmentTransaction();
                    ft.remove(cal).commit();

                    cal.stopFetcher();
                    cal.remove();

                    _roomsArray.remove(cal);

                } catch (Throwable e) {
                    InformationHandler.logException(_main, TAG, "removeRoom", e);
                }
            updateListviews();
        }
        } catch (Throwable e) {
            InformationHandler.logException(_main, TAG, "removeRoom", e);
        }

    }


    /**
     * Splits _roomsArray into pages of MAX_ROOMS: creates missing pages, refills each with its
     * slice, drops pages left empty, then resets the pager to the first page. Example: 13 rooms
     * with MAX_ROOMS 6 need ceil(13/6) = 3 pages holding rooms 0–5, 6–11 and 12.
     */
    private void updateListviews() {
        try {

            if (_roomsArray == null) {

                _roomsArray = new ArrayList<>();
            }
            int requiredPages = (int) Math.ceil((double) _roomsArray.size() / MAX_ROOMS);

            for (int page = 0; page < requiredPages; page++) {
                if (_listViews.size() <= page) {
                    RoomsListFragment pageList = new RoomsListFragment();
                    pageList.setAdapter(new FragmentArrayAdapter<Fragment>(this.getActivity().getBaseContext(), pageList.getId(), pageList.getAdapterList()));
                    _listViews.add(pageList);

                }
            }

            for (int page = 0; page < requiredPages || page < _listViews.size(); page++) {

                RoomsListFragment pageList = _listViews.get(page);
                // Page 2 of 13 rooms gets subList(12, min(18, 13)), which is room 12 alone;
                // update() copies the slice into the page's own list.
                pageList.update(_roomsArray.subList(page * MAX_ROOMS, Math.min(page * MAX_ROOMS + MAX_ROOMS, _roomsArray.size())));
                pageList.notifyDataChanged();

            }

            for (int page = 0; page < _listViews.size(); page++) {
                RoomsListFragment pageList = _listViews.get(page);
                if (pageList.size() == 0) {
                    // Both the adapter's list and the page's list are emptied before the page is
                    // dropped.
                    pageList.getAdapterList().clear();
                    _listViews.remove(page);
                    pageList.clear();
                    // The next page moved into this index.
                    page--;
                }
            }


            // getItemPosition returns POSITION_NONE, so the pager rebuilds every page on each
            // notify.
            _viewPager.getAdapter().notifyDataSetChanged();

            // Dots appear only with more than one page; INVISIBLE keeps their layout space.
            if (_viewPager.getAdapter().getCount() > 1) {
                _dotIndicator.setVisibility(View.VISIBLE);
            } else {
                _dotIndicator.setVisibility(View.INVISIBLE);
            }


            // Each repagination returns the display to the first page.
            _viewPager.setCurrentItem(0);

            // Hack to ensure the adapter is rebuilt and not re-used.
            PagerAdapter pagerAdapter = _viewPager.getAdapter();
            _viewPager.setAdapter(null);
            _viewPager.setAdapter(pagerAdapter);

            _viewPager.getAdapter().notifyDataSetChanged();

        } catch (Throwable e){
            InformationHandler.logException(_main, TAG, "updateListviews", e);
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        if (observable.equals(_clockObservable)) {
            try {

                // The first tick after rooms are loaded starts the fetchers, once.
                if (_roomsLoaded && _firstLoad) {

                    _firstLoad = false;
                    loadFetchers();
                }

                // Ticks while updateCounter is below 3 only increment it, so the check runs on
                // every fourth tick: 0, 1, 2, 3, then check. A clean check resets the counter and
                // restores 5 restart attempts; a faulty one leaves the counter at 3, so the check
                // repeats on the next tick.
                if (_roomsLoaded && updateCounter >= 3) {
                    if (checkForRoomErrors(_roomsArray)) {
                        reloadFaultyRooms(getFaultyRooms(_roomsArray));
                    } else {
                        _restartAttempts = 5;
                        _prefs.edit().putInt("restartAttempts", _restartAttempts).apply();
                        updateCounter = 0;
                    }
                } else {
                    updateCounter++;
                }

            } catch (Throwable e) {
                InformationHandler.logException(_main, TAG, "update", e);
            }
        } else if (observable.equals(_roomObservable)) {
            try {
                // The map is the activity's own object; post moves handling and clearing to the
                // view's thread, where fragment transactions and view changes are made.
                final Map<String, String> map = _main.getRoomUpdateList();
                if (map.size() > 0 && _view != null) {
                    _view.post(new Runnable() {
                        public void run() {
                            try {
                                updateRoom(map);
                                map.clear();
                            } catch (Throwable e) {
                                InformationHandler.logException(_main, TAG, "_roomObservable", e);
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                InformationHandler.logException(_main, TAG, "update", e);
            }
        } else if (observable instanceof RFDrupalSettingsUpdater) {

            try {
                // The updater's last key names a preference "wf_" + key holding the node id of the
                // room to rebuild; an empty value means nothing is done.
                final String key = ((RFDrupalSettingsUpdater) observable).getLastKey();
                if (key != null) {

                    String nodeID = PreferenceWrapper.getString(_prefs, "wf_" + key, "");

                    if (!nodeID.equals("")) {
                        Log.v("updateRoomsFragment", nodeID);
                        RoomFragment removeFrag = null;
                        // The loop does not stop at a match, so the last room with this node id is
                        // the one removed.
                        for (RoomFragment oldRoomFragment : _roomsArray) {
                            if (oldRoomFragment.getNodeID().equals(nodeID)) {
                                removeFrag = oldRoomFragment;
                            }
                        }

                        // The fragment transaction needs the activity, so removal is skipped while
                        // the fragment is detached.
                        if (removeFrag != null && this.getActivity() != null) {

                            try {
                                FragmentTransaction ft = getCustomFragmentTransaction();
                                ft.remove(removeFrag).commit();
                                _roomsArray.remove(removeFrag);

                                removeFrag.removeWithoutSettings();

                            } catch (Exception ex) {
                                InformationHandler.logException(_main, TAG, "update", ex);
                            }

                        }

                        try {

                            // A fresh provider for the node is added to _cps unless the list
                            // already holds an equal one; the new room is then loaded, sorted in
                            // and repaginated.
                            final CalendarProvider tempCp = new CalendarProvider(nodeID, _main, _prefs);
                            if (!_cps.contains(tempCp)) {
                                _cps.add(tempCp);
                            }
                            loadRoom(tempCp);
                            sortRooms();

                            updateListviews();

                            // Run the first load of the reloaded room after a delay.
                            _view.postDelayed(new Runnable() {
                                public void run() {
                                    // The search is by license key and stops at the first match.
                                    for (RoomFragment sl : _roomsArray) {

                                        if (sl.getLicenseKey().equals(tempCp.getLicenseKey())) {
                                            sl.doFirstLoad();
                                            break;
                                        }
                                    }
                                }
                            }, 1000);
                        } catch (Throwable e) {
                            InformationHandler.logException(_main, TAG, "update", e);
                        }
                    }
                }
            } catch (Throwable e) {
                InformationHandler.logException(_main, TAG, "update", e);
            }
        }
    }

    /**
     * Only one Timer runs page turns: startPagerTimer cancels the old one before making a new one,
     * and onDestroy cancels it.
     */
    Timer timer;

    /**
     * Runs on the Timer's thread and hands the page turn to the UI thread, where the ViewPager
     * must be changed. On the last page setCurrentItem clamps and leaves the item unchanged, which
     * the comparison detects to wrap to page 0.
     */
    class PagerTimer extends TimerTask {
        public void run() {
            _main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int previousItem = _viewPager.getCurrentItem();
                        _viewPager.setCurrentItem(_viewPager.getCurrentItem() + 1);
                        if (_viewPager.getCurrentItem() == previousItem) {
                            _viewPager.setCurrentItem(0);
                        }
                    } catch (Exception e) {
                        InformationHandler.logException(_main, TAG, "PagerTimer", e);
                    }
                }
            });
        }
    }

    /**
     * Delay and period are both newTime seconds: a tempo of 15 turns the first page 15 s after the
     * call and every 15 s after that.
     */
    public void startPagerTimer(int newTime) {
        _newPageTimer = newTime;

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        PagerTimer pagerTimer = new PagerTimer();
        timer.scheduleAtFixedRate(pagerTimer, newTime * 1000, newTime * 1000);
    }

    /**
     * Restarts the countdown with the last period, so the next turn comes a full period from now.
     */
    public void resetPagerTimer() {
        startPagerTimer(_newPageTimer);
    }


    /**
     * Starts each room's first load on a background thread, 1 s after start and 500 ms apart:
     * three rooms load at about 1.5, 2.0 and 2.5 s. Looper.prepare gives this thread a Looper so
     * code it calls can create Handlers.
     */
    private void loadFetchers() {
        Thread trd = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    InformationHandler.logException(_main, TAG, "loadFetchers", e);
                }

                // Iterates a copy, so additions or removals made to _roomsArray during the sleeps
                // do not disturb this loop.
                for (RoomFragment rf : new ArrayList<>(_roomsArray)) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        InformationHandler.logException(_main, TAG, "loadFetchers", e);
                    }

                    rf.doFirstLoad();
                }
            }
        });

        // Exceptions escaping the loop are logged here instead of reaching the default handler.
        trd.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                InformationHandler.logException(_main, TAG, "loadFetcher.trd crashed: ", e);
            }
        });

        trd.start();
    }

    /**
     * Uses the activity's fragment manager, not this fragment's child manager, so room fragments
     * live at activity level; while detached, getActivity() is null and this call throws.
     */
    FragmentTransaction getCustomFragmentTransaction() {
        return getActivity().getSupportFragmentManager().beginTransaction();

    }

    /**
     * Ignores any requested duration and animates every scroll over mDuration, 2000 ms, for timer
     * turns and swipes alike.
     */
    class ViewPagerScroller extends Scroller {


        private int mDuration = 2000;


        public ViewPagerScroller(Context context) {

            super(context);

        }


        public ViewPagerScroller(Context context, Interpolator interpolator) {

            super(context, interpolator);

        }


        public ViewPagerScroller(Context context, Interpolator interpolator, boolean flywheel) {

            super(context, interpolator, flywheel);

        }


        @Override

        public void startScroll(int startX, int startY, int dx, int dy, int duration) {

            super.startScroll(startX, startY, dx, dy, mDuration);

        }


        @Override

        public void startScroll(int startX, int startY, int dx, int dy) {

            super.startScroll(startX, startY, dx, dy, mDuration);

        }

    }


    /**
     * True if any room reports an error; an empty list gives false.
     */
    private boolean checkForRoomErrors(List<RoomFragment> roomsArray) {
        boolean hasError = false;

        for (int roomPos = 0; roomPos < roomsArray.size(); roomPos++) {

            if (roomsArray.get(roomPos).getHasError() == true) {
                hasError = true;
            }
        }
        return hasError;
    }

    /**
     * Collects the rooms with errors into a new list, also kept in _faultRoomsArray.
     */
    private List<RoomFragment> getFaultyRooms(List<RoomFragment> roomsArray) {
        _faultRoomsArray = new ArrayList<>();

        for (int roomPos = 0; roomPos < roomsArray.size(); roomPos++) {
            if (roomsArray.get(roomPos).getHasError() == true) {
                _faultRoomsArray.add(roomsArray.get(roomPos));
            }
        }
        return _faultRoomsArray;
    }

    /**
     * For each faulty room, removes its fragment and loads a new room from the same calendar
     * provider, then sorts and repaginates once. While the stored attempt count is 0 or more, it
     * shows a notice, decrements and stores _restartAttempts and asks the activity to start a
     * settings update.
     */
    private void reloadFaultyRooms(List<RoomFragment> roomsArray) {
        int restartAttempts;

        for (int roomPos = 0; roomPos < roomsArray.size(); roomPos++) {

            getCustomFragmentTransaction().remove(roomsArray.get(roomPos)).commit();
            _roomsArray.remove(roomsArray.get(roomPos));
            roomsArray.get(roomPos).removeWithoutSettings();
            removeRoom(roomsArray.get(roomPos).getLicenseKey());
            loadRoom(roomsArray.get(roomPos).getCalendarProvider());
        }
        sortRooms();
        updateListviews();
        restartAttempts = _prefs.getInt("restartAttempts", 5);

        if (restartAttempts >= 0) {
            Toast.makeText(_main, "Unable to load all rooms,  running diagnostic sequence. The application will restart. Max 5 attempts. Please wait.\n", Toast.LENGTH_SHORT).show();
            _main.addMessage("RoomsFragment => reloadFaultyRooms(). RestartAttempts: " + _restartAttempts);
            Log.d(TAG, "reloadFaultyRooms(). RestartAttempts: " + _restartAttempts);
            _restartAttempts--;
            _prefs.edit().putInt("restartAttempts", _restartAttempts).apply();

            _main.startSettingsUpdate();
        }
    }

    /**
     * Serves page fragments straight from the list it was given; FragmentStatePagerAdapter keeps
     * only saved state for pages off screen. POSITION_NONE makes every page count as changed on
     * each notify.
     */
    private class RoomsFragmentPagerAdapter extends FragmentStatePagerAdapter {


        List<RoomsListFragment> _rooms;

        public RoomsFragmentPagerAdapter(FragmentManager fm, List<RoomsListFragment> rooms) {
            super(fm);
            _rooms = rooms;
        }

        public RoomsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            _rooms = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int position) {

            return _rooms.get(position);

        }

        @Override
        public int getCount() {
            return _rooms.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
