/*
 * Shows one pager page: a list view of room fragments through a FragmentArrayAdapter built over
 * this fragment's own list. RoomsFragment refills that list with update() and then calls
 * notifyDataChanged to refresh the adapter on the view's thread.
 */
package com.ixberio.roomfinder.library.rooms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.adapter.FragmentArrayAdapter;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoomsListFragment extends Fragment {

    /**
     * Returned by getAdapterList itself, not a copy, so adapters built over it see every change.
     */
    private List<Fragment> _roomArray;
    private FragmentArrayAdapter _adapter;
    private ListView _listView;
    private View _view;


    public RoomsListFragment() {
        _roomArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.wf_rooms_list_fragment, container, false);

        _listView = _view.findViewById(R.id.wf_rooms_list_rooms);

        // An adapter set before the view existed is attached here.
        if (_adapter != null){
            _listView.setAdapter(_adapter);
        }

        return _view;
    }

    public void addRoom(Fragment room)
    {
        _roomArray.add(room);
    }

    public void removeRoom(Fragment room)
    {
        _roomArray.remove(room);
    }

    public void clear() {
        _roomArray.clear();
    }

    public int size() {
        return _roomArray.size();
    }

    public void update(Collection<RoomFragment> roomFragments) {
        // Replaces the contents in place, so adapters keep the same list reference.
        _roomArray.clear();
        _roomArray.addAll(roomFragments);
    }

    /**
     * May be called before onCreateView; the adapter is kept and attached once the list view
     * exists.
     */
    public void setAdapter(FragmentArrayAdapter adapter) {
        if (_listView != null){
            _listView.setAdapter(adapter);
        }
        _adapter = adapter;
    }

    public FragmentArrayAdapter getAdapter() {
        return (FragmentArrayAdapter) _listView.getAdapter();
    }

    /**
     * Does nothing until both an adapter and the view exist; posting runs the refresh on the
     * view's thread.
     */
    public void notifyDataChanged() {
        if (_adapter != null && _view != null) {
            _view.post(new Runnable() {
                public void run() {
                    _adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public List<Fragment> getAdapterList() {
        return _roomArray;
    }
}
