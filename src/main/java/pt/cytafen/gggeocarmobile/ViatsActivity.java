/*
 * Shows vehicles either as a list fragment or as a map fragment, with a filter panel that slides
 * in from the side for status, fleets, and list order or map clustering. updateContentUI loads the
 * status filter string and the hidden-fleets string once, from an intent extra or local config. It
 * then rebuilds the current fragment, or on its first call creates the list fragment.
 * openActivityConfigs fills the panel from those strings and config values, so it expects
 * updateContentUI to have run first. The save button writes everything back, closes the panel and
 * calls updateContentUI again. Search text and tab clicks are pushed to whichever fragment is
 * current.
 */
package pt.cytafen.gggeocarmobile;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.cytafen.gggeocarmobile.fragments.FragmentViatsGMap;
import pt.cytafen.gggeocarmobile.fragments.FragmentViatsGeneric;
import pt.cytafen.gggeocarmobile.fragments.FragmentViatsList;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class ViatsActivity extends GenericMainLeftMenuActivity {
    public static final String EXTRA_APPLY_FILTER = "extra_filter";
    private String _searchText = "";
    /**
     * The four status boxes in the order built in initLayout; box i is driven by character i of
     * _statusFilter.
     */
    private CheckBox[] _cbs_status;
    /**
     * One '1' or '0' per status box, e.g. "1101" leaves only the third box unchecked; null until
     * updateContentUI first loads it.
     */
    private String _statusFilter;
    /**
     * Comma-separated ids of unchecked fleets, e.g. "-1,4,9"; as written by the save button it
     * always starts with "-1"; null until updateContentUI loads it.
     */
    private String _hiddenFleets;
    private FragmentViatsGeneric _currentView;
    private Animation _toLeftSwipe;
    private Animation _toRightSwipe;
    private FrameLayout _filterLayout;
    private Switch _sw_mapclustering;
    private Spinner _sp_listsort;
    private LinearLayout _ll_frotas;
    private LinearLayout _ll_sort;

    /**
     * Id of the tab view currently disabled, or -1 before any fragment has been chosen.
     */
    private int selectedView = -1;


    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_viats);
        _toLeftSwipe = AnimationUtils.loadAnimation(this, R.anim.right_swipe_right2left);
        _toRightSwipe = AnimationUtils.loadAnimation(this, R.anim.right_swipe_left2right);
        _filterLayout = findViewById(R.id.fl_filterviats);
        _sw_mapclustering = (Switch) findViewById(R.id.sw_mapclustering);
        _sp_listsort = (Spinner) findViewById(R.id.sp_listsort);
        _ll_frotas = (LinearLayout) findViewById(R.id.ll_fleets);
        _ll_sort = (LinearLayout) findViewById(R.id.ll_sortfilter);

        // Temporary sessions get no fleet section, and both the open and save paths skip fleet
        // handling for them.
        if(userSession().isTemp())
            findViewById(R.id.hiddenfleetsconf).setVisibility(View.GONE);

        // Slide-out: the panel is marked invisible as the animation starts, and the animation is
        // cleared when it ends.
        _toRightSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _filterLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _filterLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Slide-in: making the panel visible here is what lets closeFiltersIfOpen later detect
        // that it is open.
        _toLeftSwipe.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                _filterLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _filterLayout.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.ib_saveandclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt from the boxes in array order, e.g. checked, checked, unchecked, checked
                // gives "1101".
                _statusFilter = "";
                for (CheckBox cb : _cbs_status) {
                    _statusFilter += cb.isChecked() ? "1" : "0";
                }
                // Starts at "-1" and appends ",id" for each unchecked fleet box, using the Long
                // tag set in openActivityConfigs; unchecking fleets 4 and 9 gives "-1,4,9".
                // Temporary sessions keep just "-1".
                _hiddenFleets = "-1";
                if(!userSession().isTemp()) {
                    for (int i = 0; i < _ll_frotas.getChildCount(); i++) {
                        View v_child = _ll_frotas.getChildAt(i);
                        if (v_child instanceof CheckBox) {
                            if (!((CheckBox) v_child).isChecked())
                                _hiddenFleets += "," + v_child.getTag();
                        }
                    }
                }
                localDB().updateStringConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_STATUSVISIBLES, _statusFilter);
                localDB().updateStringConf(SQLiteUserDB.COLUMN_USERCONFS_FLEETS_HIDDEN, _hiddenFleets);
                // Only the control visible for the current view is saved: the sort position for
                // the list, the clustering switch otherwise.
                if (_currentView instanceof FragmentViatsList) {
                    localDB().updateIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_ORDER, _sp_listsort.getSelectedItemPosition());
                } else {
                    localDB().updateBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_CLUSTERING, _sw_mapclustering.isChecked());
                }
                // The panel is closed before updateContentUI so the current fragment rebuilds with
                // the values just stored.
                closeFiltersIfOpen();
                updateContentUI();
            }
        });

        // This order must match the character order of _statusFilter in both the save and open
        // paths.
        _cbs_status = new CheckBox[]{(CheckBox) findViewById(R.id.cb_onmove), (CheckBox) findViewById(R.id.cb_ralenti), (CheckBox) findViewById(R.id.cb_stop), (CheckBox) findViewById(R.id.cb_nocomunic)};
        // Clustering changes reach the map fragment at once, before any save; for the list
        // fragment they do nothing.
        _sw_mapclustering.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (_currentView != null) {
                    if (_currentView instanceof FragmentViatsGMap) {
                        ((FragmentViatsGMap) _currentView).notifyClusterOptionSetChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void openActivityConfigs() {
        // Character i sets box i; a string shorter than four leaves the remaining boxes as they
        // were.
        for (int i = 0; i < _statusFilter.length(); i++) {
            _cbs_status[i].setChecked(_statusFilter.charAt(i) == '1');
        }
        if(!userSession().isTemp()) {
            // The fleet boxes are recreated on every open, so they always reflect the current
            // fleet rows and the hidden string.
            _ll_frotas.removeAllViews();

            Cursor frotas = localDB().getFrotas();
            while (frotas.moveToNext()) {
                AppCompatCheckBox cb_frota = new AppCompatCheckBox(this);
                cb_frota.setText(frotas.getString(1));
                // Column 0 is the fleet id and column 1 is its display text. A fleet is unchecked
                // when ",id," appears in the hidden string with a comma added at its end.
                if ((_hiddenFleets + ",").contains("," + frotas.getLong(0) + ","))
                    cb_frota.setChecked(false);
                else
                    cb_frota.setChecked(true);

                // The id tag is read back by the save button to build the hidden-fleets string.
                cb_frota.setTag(frotas.getLong(0));
                _ll_frotas.addView(cb_frota);
            }
            // The cursor is closed only after all rows have been turned into boxes.
            frotas.close();
        }

        // Both controls are reloaded from config on each open, which discards unsaved changes;
        // only one of them is shown for the current view.
        _sw_mapclustering.setChecked(localDB().geteBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_CLUSTERING));
        _sp_listsort.setSelection(localDB().getIntegerConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_ORDER));
        if (_currentView instanceof FragmentViatsList) {
            _ll_sort.setVisibility(View.VISIBLE);
            _sw_mapclustering.setVisibility(View.GONE);
        } else {
            _ll_sort.setVisibility(View.GONE);
            _sw_mapclustering.setVisibility(View.VISIBLE);
        }
        _filterLayout.startAnimation(_toLeftSwipe);
    }

    /**
     * Loads each filter string only while it is still null, then refreshes the content.
     */
    @Override
    protected void updateContentUI() {
        // The intent extra is read only on the first load, where it is stored as the status filter
        // the list reads. It is then removed so later rebuilds use the stored config.
        if (_statusFilter == null) {
            String newfilter = getIntent().getStringExtra(EXTRA_APPLY_FILTER);
            getIntent().removeExtra(EXTRA_APPLY_FILTER);

            if (newfilter != null) {
                _statusFilter = newfilter;
                // A filter passed in the extra also replaces the saved filter, not just the one
                // for this screen.
                localDB().updateStringConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_STATUSVISIBLES, newfilter);
            } else {
                _statusFilter = localDB().getStringConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_STATUSVISIBLES);
            }
        }
        if(_hiddenFleets == null){
            _hiddenFleets = localDB().getStringConf(SQLiteUserDB.COLUMN_USERCONFS_FLEETS_HIDDEN);
        }
        if (_currentView != null)
            _currentView.buildContent(false);
        else{
            // The first call always opens the list view, which also marks its tab as selected.
            changeFragment(R.id.tablist);
        }
    }

    @Override
    protected void applySearchView(final SearchView searchView) {
        searchView.setQueryHint(getString(R.string.viat_search));
        // Restores the previous query and expands the search view when it is recreated.
        if (!_searchText.equals("")) {
            searchView.setQuery(_searchText, false);
            searchView.setIconified(false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, because filtering already happens on each
                // text change.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Kept as typed: the query binds it as a parameter.
                _searchText = newText;
                // Each change pushes the text to the current fragment and rebuilds it immediately.
                _currentView.setSeacrhText(_searchText);
                _currentView.buildContent(false);
                return true;
            }
        });
    }


    /**
     * Builds a new fragment on every call: the list for R.id.tablist, and the map for any other
     * id.
     */
    private void changeFragment(int viewid){
        if (viewid == R.id.tablist) {
            FragmentViatsList fragmentViatsList = new FragmentViatsList();
            // The object returned by setSwipeRefresh becomes the current view. A pull to refresh
            // syncs data only while the list is current.
            _currentView = fragmentViatsList.setSwipeRefresh(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (_currentView instanceof FragmentViatsList)
                        syncData();
                }
            });
        } else
            _currentView = new FragmentViatsGMap();

        // A new fragment starts with the current search text, so switching tabs keeps the query.
        _currentView.setSeacrhText(_searchText);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fl_viats, _currentView);
        transaction.commit();


        // Re-enables the previous tab and disables the chosen one, so the active tab cannot be
        // clicked again.
        if(selectedView != -1)
            findViewById(selectedView).setEnabled(true);
        findViewById(viewid).setEnabled(false);
        selectedView = viewid;
    }

    public void bottomtabclick(View v) {
        changeFragment(v.getId());
    }


    private void closeFiltersIfOpen() {
        // The slide-out runs only when the panel is visible, so saving with the panel already
        // closed plays no animation.
        if (_filterLayout.getVisibility() == View.VISIBLE) {
            _filterLayout.startAnimation(_toRightSwipe);
        }
    }
}
