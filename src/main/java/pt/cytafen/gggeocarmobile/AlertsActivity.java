package pt.cytafen.gggeocarmobile;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.tabs.TabLayout;

import pt.cytafen.core.ggstyles.NavDrawerButton;
import pt.cytafen.gggeocarmobile.adapters.FragStatePagerAlertsAdapter;
import pt.cytafen.gggeocarmobile.dto.MyViewPager;
import pt.cytafen.gggeocarmobile.fragments.DialogFragmentAlertsFilter;
import pt.cytafen.gggeocarmobile.server.SyncService;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

/**
 * Tabbed list of alerts, one page per entry of the ':'-separated filter kept in the user config,
 * narrowed by the search text.
 */
public class AlertsActivity extends GenericMainLeftMenuActivity {


  public static String EXTRA_OPEN_BY_NOTIFICATION = "extra_noty";
  public static String EXTRA_SEARCH_FOR_PLATE = "extra_splate";
  private MyViewPager _mViewPager;
  private FragStatePagerAlertsAdapter _mPageAdapter;
  private String _visibleAlerts;
  private String _searchText = "";

  @Override
  protected void initLayout() {
    // When opened from a notification, the screen restarts itself in a cleared task and finishes.
    // The code below still runs on this finishing instance.
    if (getIntent().getBooleanExtra(EXTRA_OPEN_BY_NOTIFICATION, false)) {
      //open with clear stack
      Intent i = new Intent(this, AlertsActivity.class);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
      finish();
    }
    setContentView(R.layout.activity_alerts);

    _visibleAlerts = localDB().getStringConf(SQLiteUserDB.COLUMN_USERCONFS_ALERTSVISIBLES);
    _mViewPager = (MyViewPager) findViewById(R.id.pager);
    // Give the TabLayout the ViewPager
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tl_tabs);
    tabLayout.setupWithViewPager(_mViewPager);

    //select correct menu
    NavDrawerButton listAlertsBtn = (NavDrawerButton) findViewById(R.id.menubtn_listalerts);
    // Highlights this screen's entry in the drawer.
    listAlertsBtn.setMenuSelected(true);

    //if there is the EXTRA_SEARCH_FOR_PLATE get the search text
    if (getIntent().hasExtra(EXTRA_SEARCH_FOR_PLATE)) {
      _searchText = getIntent().getStringExtra(EXTRA_SEARCH_FOR_PLATE);
    }
  }

  @Override
  protected void openActivityConfigs() {
    DialogFragmentAlertsFilter dialog = DialogFragmentAlertsFilter.newInstance(_visibleAlerts);
    dialog.setOnChangeListenner(new DialogFragmentAlertsFilter.OnChangeListenner() {
      @Override
      public void onChange(String selectedFilters) {
        _visibleAlerts = selectedFilters;
        //save the new alerts filters
        localDB().updateStringConf(SQLiteUserDB.COLUMN_USERCONFS_ALERTSVISIBLES, _visibleAlerts);
        buildLists(true);
      }
    });
    dialog.show(getSupportFragmentManager(), getClass().getName());
  }

  @Override
  protected void updateContentUI() {
    buildLists(false);
  }

  /**
   * method called to allow create a search view in menu abar and listen
   * to its events in order to update the search text to all fragments lists
   *
   * @param searchView
   */
  @Override
  protected void applySearchView(final SearchView searchView) {
    searchView.setQueryHint(getString(R.string.alerts_list_search));
    // A plate passed in through the intent is pre-filled, and the search view is expanded to show
    // it.
    if (!_searchText.equals("")) {
      searchView.setQuery(_searchText, false);
      searchView.setIconified(false);
    }
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Submitting only hides the keyboard. Filtering already happens on every text change.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Kept as typed: the query binds it as a parameter.
        _searchText = newText;
        _mPageAdapter.updateSearchText(_searchText);
        return true;
      }
    });
  }

  private void buildLists(boolean forcePageAdaperRebuild) {
    //make sure that all in app alerts will be readed
    localDB().readOnAPPAllAlerts();

    //remove alerts notification bar
    NotificationManagerCompat NM = NotificationManagerCompat.from(this);
    // Must match the id the alerts notification was posted with, or it will not be removed.
    NM.cancel(SyncService.NEW_ALERTS_NOTIFICATION_ID);

    // A new adapter is built only the first time or when the filters change the set of tabs.
    // Otherwise only the search text is pushed to the existing one.
    if (_mPageAdapter == null || forcePageAdaperRebuild) {
      // Create an adapter that knows which fragment should be shown on each page
      _mPageAdapter = new FragStatePagerAlertsAdapter(getSupportFragmentManager(), this, _visibleAlerts.split(":"), _searchText);
      // Set the adapter onto the view pager
      _mViewPager.setAdapter(_mPageAdapter);
    } else {
      _mPageAdapter.updateSearchText(_searchText);
    }
  }
}
