/*
 * Lists the stored alerts of one type that match a search text, read from the per-user SQLite
 * database. The list is re-queried on every onResume, so returning from another screen shows fresh
 * data. A non-empty result shows the list and reuses one adapter across refreshes, while an empty
 * result shows a no-results label and drops the adapter. Tapping an item's more button opens
 * AlertEventsActivity for that item's id. The database is opened lazily on first refresh and
 * closed in onDestroy.
 */
package pt.cytafen.gggeocarmobile.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pt.cytafen.gggeocarmobile.AlertEventsActivity;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.adapters.AlertsListAdapter;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class FragmentAlerts extends Fragment {

    private String _searchText = "";
    private String _type;

    /**
     * Type and search text live only in fields, so they must be set before the fragment resumes;
     * newInstance does this.
     */
    public void initParams(String type, String searchtext) {
        _type = type;
        _searchText = searchtext;
    }
    public static FragmentAlerts newInstance(String type, String searchtext) {
        FragmentAlerts instance =  new FragmentAlerts();
        instance.initParams(type, searchtext);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        _lv_alerts = (ListView) view.findViewById(R.id.lv_alerts);
        _tv_noresults = (TextView) view.findViewById(R.id.tv_noresults);
        //OptionMenu
        setHasOptionsMenu(false);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        rebuildList();
    }

    private AlertsListAdapter _listAdpater;
    private ListView _lv_alerts;
    private TextView _tv_noresults;
    private SQLiteUserDB _userdb;

    /**
     * Runs only after onCreateView, since it uses the list and label views found there.
     */
    private void rebuildList() {
        //Check if I have elements, update listview
        GeocarSession session = GeocarSharedPrefs.getSession(getActivity());
        // Opened once with the current session's user name and reused for later refreshes.
        if (_userdb == null)
            _userdb = new SQLiteUserDB(getActivity(), session.getUsername(), 1);
        Cursor c = _userdb.getAlertsForType(_type, _searchText);
        if (c.getCount() > 0) {
            _tv_noresults.setVisibility(View.GONE);
            _lv_alerts.setVisibility(View.VISIBLE);
            // The first non-empty result creates the adapter and binds it to the list; later ones
            // hand the new cursor to the same adapter.
            if (_listAdpater == null) {
                _listAdpater = new AlertsListAdapter(getActivity(), c,
                        new AlertsListAdapter.OnItemOtionClick() {
                            @Override
                            public void onClick(View v, int position, long simid) {
                                // Only the more button inside a row starts AlertEventsActivity,
                                // passing the row's id as "extra_id".
                                if (v.getId() == R.id.bt_more) {
                                    Intent intent = new Intent(getActivity(), AlertEventsActivity.class);
                                    intent.putExtra("extra_id", simid);
                                    startActivity(intent);
                                }
                            }
                        });
                _lv_alerts.setAdapter(_listAdpater);
            } else {
                _listAdpater.changeCursor(c);
                _listAdpater.notifyDataSetChanged();
            }
        } else {
            _tv_noresults.setVisibility(View.VISIBLE);
            _lv_alerts.setVisibility(View.GONE);
            // With no results the adapter is dropped, with its cursor. The next non-empty result
            // then builds a new adapter and attaches it to the list.
            c.close();
            if (_listAdpater != null)
                _listAdpater.changeCursor(null);
            _listAdpater = null;
        }
    }

    @Override
    public void onDestroy() {
        if (_userdb != null)
            _userdb.close();
        super.onDestroy();
    }

}
