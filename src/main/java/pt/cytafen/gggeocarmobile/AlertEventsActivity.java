/*
 * Shows one alert: it reads the alert's rows from the per-user SQLite database, builds a summary
 * message from the first event, lists every event and, on selection, shows that event's street and
 * position on a map. Position details come from the server once per event id and are kept in a
 * JSON cache keyed by that id; the cache and the selected index are saved across recreation.
 * showAlertInfo and loadInfoFromServer call each other, because a cache miss starts a fetch whose
 * result is cached and then shown. Deleting an event asks the server and, on success, reloads the
 * list from the database, and the screen closes when no row remains.
 */
package pt.cytafen.gggeocarmobile;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.gggeocarmobile.adapters.AlertsEventsListAdapter;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class AlertEventsActivity extends AppCompatActivity {


  /**
   * The alert id travels as a long; when the extra is absent, -1 is passed to the database query
   * as is.
   */
  public static final String EXTRA_ALERT_ID = "extra_id";

  private TextView _tv_msg;
  private TextView _tv_address;
  private CardView _cv_info;
  private ListView _lv_events;
  private AlertsEventsListAdapter _adapter;
  private JSONArray _events;
  private SQLiteUserDB _userdb;
  private GeocarSession _user;
  /**
   * Vehicle id read from the first row; it is sent with every event-info request.
   */
  private long _idViat;
  private long _idAlerta;
  /**
   * Maps each event id, stored as a string key, to the server's result object holding rua, lat and
   * lon.
   */
  private JSONObject _cacheInfo;
  /**
   * A single vehicle object is reused for every event, and its position is overwritten before each
   * map update.
   */
  private GeocarViatura _viatToShow;

  private GGGoogMapFragment _mapFrg;
  private RelativeLayout _rl_mapcontent;
  private ImageButton _ib_resize_land;
  private ImageButton _ib_resize_port;
  /**
   * Exclusive lower bounds for dragging; the upper bounds are filled once, after the first layout.
   */
  private int _minInfoWidth = 0;
  private int _minInfoHeigth = 0;
  /**
   * Both stay 0 until the posted runnable runs, so a drag before then fails the size check and is
   * ignored.
   */
  private int _maxInfoHeigth;
  private int _maxInfoWidth;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme has to be set before super.onCreate and setContentView so that the inflated views
    // use it.
    if (GeocarSharedPrefs.isDarkTheme(this)) {
      setTheme(R.style.AppThemeDark);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alert_events);

    Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(myToolbar);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      //add padding to the toolbar if it is needed (the status bar is transparent and the top bar go under)
      myToolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
    }
    //enable back button
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    //get id alerta intent
    _idAlerta = getIntent().getLongExtra(EXTRA_ALERT_ID, -1);

    _tv_msg = (TextView) findViewById(R.id.tv_msg);
    _tv_address = (TextView) findViewById(R.id.tv_address);
    _cv_info = (CardView) findViewById(R.id.cv_address);
    _lv_events = (ListView) findViewById(R.id.lv_alerts);
    _ib_resize_land = (ImageButton) findViewById(R.id.ib_resize_land);
    _ib_resize_port = (ImageButton) findViewById(R.id.ib_resize_port);
    _rl_mapcontent = (RelativeLayout) findViewById(R.id.rl_mapcontent);

    _mapFrg = (GGGoogMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

    _user = GeocarSharedPrefs.getSession(this);

    // The first event is selected by default, and a restored value overrides this after
    // recreation.
    int selectedItem = 0;
    _cacheInfo = new JSONObject();
    if (savedInstanceState != null) {
      try {
        //recover from rotation
        String str = savedInstanceState.getString("cache");
        if (str != null) {
          _cacheInfo = new JSONObject(str);
        } else {
          _cacheInfo = new JSONObject();
        }
      } catch (JSONException e) {
        GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
      }
      selectedItem = savedInstanceState.getInt("selected", 0);
    }

    //build list ready
    rebuildList(selectedItem);

    _lv_events.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showAlertInfo(position);
      }
    });

    final LinearLayout rl_content = (LinearLayout) findViewById(R.id.rl_content);
    // post runs after the first layout pass, when the sizes are known; read earlier, they would be
    // 0.
    rl_content.post(new Runnable() {
      @Override
      public void run() {
        //compute the maximum size the map content can be resized to
        _maxInfoHeigth = rl_content.getHeight() - _ib_resize_port.getHeight() - rl_content.getPaddingBottom() - rl_content.getPaddingTop();
        // Example: content width 720, handle width 48 and padding 16 on each side give a maximum
        // of 720 - 48 - 16 - 16 = 640.
        _maxInfoWidth = rl_content.getWidth() - _ib_resize_land.getWidth() - rl_content.getPaddingRight() - rl_content.getPaddingLeft();
      }
    });

    //resize background for landscape
    _ib_resize_land.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // getX is measured from the handle's own left edge, and that offset is added to the
        // current width as the drag step; for example, width 400 and a touch at x=30 give 430,
        // which is applied only if it lies strictly between the bounds.
        int deltaX = (int) event.getX();
        int width = _rl_mapcontent.getLayoutParams().width + deltaX;
        if (((event.getAction() == MotionEvent.ACTION_MOVE) && (deltaX != 0)) && ((width < _maxInfoWidth) && (width > _minInfoWidth))) {
          _rl_mapcontent.getLayoutParams().width = width;
          _rl_mapcontent.requestLayout();
        }
        // Returning false lets the ImageButton handle the event as well; because it is clickable
        // it claims the down event, so the moves keep arriving.
        return false;
      }
    });

    //resize background for portrait
    _ib_resize_port.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Same rule vertically, with getY measured from the handle's top edge.
        int deltaY = (int) event.getY();
        int height = _rl_mapcontent.getLayoutParams().height + deltaY;
        if (((event.getAction() == MotionEvent.ACTION_MOVE) && (deltaY != 0)) && ((height < _maxInfoHeigth) && (height > _minInfoHeigth))) {
          _rl_mapcontent.getLayoutParams().height = height;
          _rl_mapcontent.requestLayout();
        }
        return false;
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The toolbar's up arrow is treated as a back press.
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    //save to recover from rotation
    if (_cacheInfo != null) {
      outState.putString("cache", _cacheInfo.toString());
    }
    // The adapter is null when no rows were found, and then no selection is saved.
    if (_adapter != null) {
      outState.putInt("selected", _adapter.getSelection());
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * An index outside _events, such as a saved selection after rows were deleted, makes
   * getJSONObject throw a JSONException, which is only logged.
   */
  private void showAlertInfo(int index) {
    try {
      JSONObject obj = _events.getJSONObject(index);
      long id = obj.getLong("id");
      long dh = obj.getLong("dh");

      // The key is the id as a string, the same form loadInfoFromServer stores.
      if (!_cacheInfo.has("" + id)) {
        loadInfoFromServer(id, dh, index);
      } else {
        JSONObject info = _cacheInfo.getJSONObject("" + id);
        _tv_address.setText(info.getString("rua"));
        // The shared vehicle takes the event's position, so the map marker sits where the event
        // happened.
        _viatToShow.setCurPosition(info.getDouble("lat"), info.getDouble("lon"));
        _cv_info.setVisibility(View.VISIBLE);
        _mapFrg.addGGPoint(_viatToShow, true, true, true);
        // The selection moves only once the info is on screen; while a fetch is pending the
        // previous row stays selected.
        _adapter.setSelection(index);
        _adapter.notifyDataSetChanged();
      }

    } catch (JSONException e) {
      GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
    }

  }

  /**
   * The request carries the vehicle id and the event time dh, not the event id; id and index only
   * key the cache and redisplay the row.
   */
  private void loadInfoFromServer(final long id, final long dh, final int index) {
    GGAsyncTaskListener taskListener = new GGAsyncTaskListener() {
      @Override
      public void updateMessage(String msg) {

      }

      @Override
      public void onFinishedTask(String result) {
        // A null result is reported as a network error, and nothing is cached or selected.
        if (result == null) {
          Snackbar.make(_tv_address, R.string.async_network_error, Snackbar.LENGTH_SHORT).show();
          return;
        }

        if (result.equals("ERROR")) {
          Snackbar.make(_tv_address, R.string.alerts_events_error, Snackbar.LENGTH_SHORT).show();
        } else {
          try {
            JSONObject object = new JSONObject(result);
            // isNull is true both when "result" is missing and when it holds JSON null; the row is
            // still marked selected although no info is shown.
            if (object.isNull("result")) {
              Snackbar.make(_tv_address, R.string.alerts_events_error, Snackbar.LENGTH_SHORT).show();
              _adapter.setSelection(index);
              _adapter.notifyDataSetChanged();
            } else {
              // Caching before calling showAlertInfo again makes that call take the cache branch
              // instead of fetching again.
              _cacheInfo.put("" + id, object.getJSONObject("result"));
              showAlertInfo(index);
            }
          } catch (JSONException e) {
            GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
          }
        }
      }
    };
    GeocarAsynckTask task = new GeocarAsynckTask(taskListener, this);
    task.execute(GeocarAsynckTask.ALERT_INFO, _user.getUsername(), _user.getPassw(), _idViat + "", dh + "");
  }

  /**
   * Reloads the alert's rows and refreshes the header, the list and the selection; it runs on
   * creation and after each successful delete, and the activity finishes when no row exists.
   */
  private void rebuildList(int initSelectedItem) {
    // The database helper is created once per activity, for the session's user.
    if (_userdb == null) {
      _userdb = new SQLiteUserDB(this, _user.getUsername(), 1);
    }

    Cursor cur = _userdb.getAlertEvents(_idAlerta);
    // Only the first row is read, by column position: 3 is the vehicle id, 4 matricula, 5 the
    // alert type, 6 type-specific text or JSON, and 7 the events JSON array.
    if (cur.moveToFirst()) {

      _idViat = cur.getLong(3);
      _viatToShow = _userdb.getViatInfo(_idViat);
      _viatToShow.setDirection(null); //to not show the right direction

      String msg = "";
      String alert = cur.getString(5);
      String matricula = cur.getString(4);
      try {
        _events = new JSONArray(cur.getString(7));

        if (_events.length() > 0) {
          JSONObject obj = _events.getJSONObject(0);
          String value = obj.getString("val");
          // val is a semicolon-separated list, and which field is used depends on the type: vel
          // takes the second field, while dist, rel and relcan take the first.
          String[] vals = value.split(";");
          // An alert type not listed here leaves msg empty, so the header shows no text.
          if (alert.equals("vel")) {
            msg = String.format(getString(R.string.alert_msg_str_vel), matricula, Float.parseFloat(vals[1]));
          } else if (alert.equals("dist")) {
            // The first field is divided by 1000, so "12500" becomes 12.5 as the format argument.
            msg = String.format(getString(R.string.alert_msg_str_dist), matricula, Float.parseFloat(vals[0]) / 1000);
          } else if (alert.equals("geof")) {
            msg = String.format(getString(R.string.alert_msg_str_geof), matricula, cur.getString(6));
          } else if (alert.equals("poi")) {
            JSONObject poi = new JSONObject(cur.getString(6));
            int distance = poi.getInt("d");
            String distancesr;
            // For example, 850 gives "850 m" and 2340 gives 2.34, shown as "2.3 km" with the
            // default locale's decimal separator.
            if (distance < 1000) {
              distancesr = String.format(Locale.getDefault(), "%d m", distance);
            } else {
              float dis = distance / 1000.0f;
              distancesr = String.format(Locale.getDefault(), "%.1f km", dis);
            }
            msg = String.format(getString(R.string.alert_msg_str_poi), matricula, distancesr, poi.getString("n"));
          } else if (alert.equals("bat")) {
            msg = String.format(getString(R.string.alert_msg_str_bat), matricula);
          } else if (alert.equals("comb")) {
            msg = String.format(getString(R.string.alert_msg_str_comb), matricula);
          } else if (alert.equals("pan")) {
            msg = String.format(getString(R.string.alert_msg_str_pan), matricula);
          } else if (alert.equals("ign")) {
            msg = String.format(getString(R.string.alert_msg_str_ign), matricula);
          } else if (alert.equals("rel")) {
            msg = String.format(getString(R.string.alert_msg_str_rel), matricula, vals[0]);
          } else if (alert.equals("relcan")) {
            msg = String.format(getString(R.string.alert_msg_str_relcan), matricula, vals[0]);
          }
        }
      } catch (JSONException e) {
        GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
      }

      // Both branches render the HTML markup in the message; the flagged overload exists only from
      // N on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        _tv_msg.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
      } else {
        _tv_msg.setText(Html.fromHtml(msg));
      }

      //create listAdapter
      if (_adapter == null) {
        // The adapter is created once; later rebuilds only swap in the new events array, so the
        // ListView keeps the same adapter.
        _adapter = new AlertsEventsListAdapter(this, alert, _events, new AlertsEventsListAdapter.OnDeleteItemOtionClick() {
          @Override
          public void onDelete(long id, int index) {
            // A row's delete option passes back the event id and its row index.
            removeAlertNotification(id, index);
          }
        });
        _lv_events.setAdapter(_adapter);
      } else {
        _adapter.setItens(_events);
        _adapter.notifyDataSetChanged();
      }
      // After a delete, the same position is shown again from the reloaded events.
      showAlertInfo(initSelectedItem);

    } else {
      //there are no more events to show
      finish();
    }
    // The cursor is closed on both paths, since finish() does not stop this method.
    cur.close();

  }

  /**
   * Asks the server to delete one event of this alert; the reply is mapped to a list rebuild or a
   * message.
   */
  private void removeAlertNotification(long idEvent, final int index) {

    GGAsyncTaskListener taskListener = new GGAsyncTaskListener() {
      @Override
      public void updateMessage(String msg) {

      }

      @Override
      public void onFinishedTask(String result) {
        // Only the exact reply "SUCESS" triggers the rebuild, and any reply other than CON_ERROR
        // shows the generic error.
        if (result.equals("SUCESS")) {
          //rebuild all listview
          rebuildList(index);
        } else if (result.equals("CON_ERROR")) {
          Snackbar.make(_tv_address, R.string.async_network_error, Snackbar.LENGTH_SHORT).show();
        } else {
          Snackbar.make(_tv_address, R.string.action_refresh_error, Snackbar.LENGTH_SHORT).show();
        }
      }
    };
    GeocarAsynckTask task = new GeocarAsynckTask(taskListener, this);
    // The row index is sent along with the ids, and the same index is reused locally for the
    // rebuild.
    task.execute(GeocarAsynckTask.DELETE_ALERTA_ECRA, _user.getUsername(), _user.getPassw(), idEvent + "", _idAlerta + "", index + "");
  }

}
