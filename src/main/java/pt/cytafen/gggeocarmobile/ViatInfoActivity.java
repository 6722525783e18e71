/*
 * Shows the details of one vehicle, whose id arrives in the EXTRA_VIAT extra: its status, time,
 * address, kilometres, fleet, driver and CAN readings, and its marker on the map. buildForm reads
 * the vehicle from the user database and fills the views. It runs when the activity is created, on
 * a resume that had to reopen the database, after a successful manual refresh, and when a
 * "sync_cmplete" broadcast for this package arrives. The database's life follows the lifecycle: it
 * is opened while _userdb is null and closed and set back to null in onPause, so a null _userdb
 * means paused or finished. Two resize buttons change the map fragment's width or height by
 * dragging, inside bounds measured once the layout is done.
 */
package pt.cytafen.gggeocarmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.Locale;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class ViatInfoActivity extends AppCompatActivity  {

    /**
     * Key of the long extra that holds the vehicle id.
     */
    static final public String EXTRA_VIAT = "extra_viat";

    private TextView _tv_frota;
    private TextView _tv_estado;
    private TextView _tv_kms;
    private TextView _tv_cond;
    private TextView _tv_dh;
    private TextView _tv_add;
    private TextView _tv_sync_date;
    private TextView _tv_canRPM;
    private TextView _tv_canFuel;
    private TextView _tv_canTemp;
    private TextView _tv_canRunHrs;
    private ImageButton _ib_resize_land;
    private ImageButton _ib_resize_port;
    private ImageView _iv_status;
    private LinearLayout _ll_caninfo;
    /**
     * Bounds for dragging the map: the minimums are zero, and the maximums are set only once the
     * layout has been measured in onCreate.
     */
    private int _minInfoWidth = 0;
    private int _maxInfoWidth;
    private int _minInfoHeigth = 0;
    private int _maxInfoHeigth;
    private Location _myLastLoc = null;

    private GGGoogMapFragment _mapFrg;

    private long _id_viat;
    private GeocarViatura _vInfo;

    /**
     * Null whenever the database is closed. onResume, buildForm and the refresh callback all check
     * this.
     */
    private SQLiteUserDB _userdb;
    private GeocarSession _user;

    private IntentFilter _syncIntentfilter;
    private BroadcastReceiver _syncrecivier;

    private Context _ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (GeocarSharedPrefs.isDarkTheme(this)){
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viat_info);
        // Kept so the anonymous listeners, where this is the listener itself, can still reach the
        // activity as a Context.
        _ctx = this;
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        this.setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        _mapFrg = (GGGoogMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);

        _tv_frota = findViewById(R.id.tv_fleet);
        _tv_estado = findViewById(R.id.tv_status);
        _tv_kms = findViewById(R.id.tv_kms);
        _tv_dh = findViewById(R.id.tv_dh);
        _tv_add = findViewById(R.id.tv_address);
        _tv_cond = findViewById(R.id.tv_cond);
        _tv_sync_date = findViewById(R.id.tv_sync_date);
        _tv_canRPM = findViewById(R.id.tv_can_rpm);
        _tv_canFuel = findViewById(R.id.tv_can_fuel);
        _tv_canTemp = findViewById(R.id.tv_can_temp);
        _tv_canRunHrs = findViewById(R.id.tv_can_runtime);
        _ib_resize_land = findViewById(R.id.ib_resize_land);
        _ib_resize_port = findViewById(R.id.ib_resize_port);

        _iv_status = findViewById(R.id.iv_status);
        _ll_caninfo = findViewById(R.id.ll_caninfo);

        // get intend information
        Intent it = getIntent();
        // Falls back to -1 when the extra is absent.
        _id_viat = it.getLongExtra(EXTRA_VIAT, -1);
        _user = GeocarSharedPrefs.getSession(this);

        // The database is opened and the form built here. onResume repeats this only after onPause
        // (or buildForm, for an unknown vehicle) has closed the database and reset the field to
        // null, so the first resume does not build twice.
        if (_userdb == null) {
            _userdb = new SQLiteUserDB(this, _user.getUsername(), 1);
            buildForm(true);
        }

        View btn_path = findViewById(R.id.btn_view_path);
        btn_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the vehicle's routes screen, passing its id and the icon of the loaded
                // vehicle.
                startActivity(new Intent(_ctx, PercursosActivity.class)
                        .putExtra("extra_viatid", _id_viat)
                        .putExtra("extra_viaticon", _vInfo.getIcon()));
            }
        });

        final LinearLayout  ll_content = findViewById(R.id.rl_content);
        // Posted so it runs after the layout pass, when the sizes are real and not zero. Example:
        // content height 1000, port button 100, top and bottom padding 20 each, so _maxInfoHeigth
        // = 860.
        ll_content.post(new Runnable() {
            @Override
            public void run() {
                _maxInfoHeigth = ll_content.getHeight() - _ib_resize_port.getHeight() - ll_content.getPaddingBottom() - ll_content.getPaddingTop();
                _maxInfoWidth = ll_content.getWidth() - _ib_resize_land.getWidth() - ll_content.getPaddingRight() - ll_content.getPaddingLeft();
            }
        });

        _ib_resize_land.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getX is measured from the button's own left edge, so the finger's offset is
                // added to the map's current width on every move. Example: width 500 and touch x
                // 30 give 530, which is applied only if it lies strictly between 0 and
                // _maxInfoWidth.
                int variation = (int) event.getX();
                int newWidth = variation + _mapFrg.getView().getLayoutParams().width;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if ((variation != 0) && (newWidth < _maxInfoWidth) && (newWidth > _minInfoWidth)) {
                            _mapFrg.getView().getLayoutParams().width = newWidth;
                            _mapFrg.getView().requestLayout();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // When the finger lifts, the resized map is recentred: on _myLastLoc if
                        // set, otherwise on the vehicle's position.
                        if (_myLastLoc != null) {
                            _mapFrg.setCenterMap(new LatLng(_myLastLoc.getLatitude(), _myLastLoc.getLongitude()));
                        } else {
                            _mapFrg.setCenterMap(_vInfo.getLocPoint());
                        }
                        break;
                }
                // Returning false leaves the event to the button's own touch handling as well.
                return false;
            }
        });

        _ib_resize_port.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same as the width drag, but on the vertical axis: the y offset from the button's
                // top is added to the map's current height.
                int variation = (int) event.getY();
                int newHeight = variation + _mapFrg.getView().getLayoutParams().height;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if ((variation != 0) && (newHeight < _maxInfoHeigth) && (newHeight > _minInfoHeigth)) {
                            _mapFrg.getView().getLayoutParams().height = newHeight;
                            _mapFrg.getView().requestLayout();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (_myLastLoc != null) {
                            _mapFrg.setCenterMap(new LatLng(_myLastLoc.getLatitude(), _myLastLoc.getLongitude()));
                        } else {
                            _mapFrg.setCenterMap(_vInfo.getLocPoint());
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * touch_zoom is passed on as the last argument of addGGPoint. It is true when the activity
     * opens or resumes, and false for a refresh or a sync broadcast.
     */
    private void buildForm(boolean touch_zoom) {
        GGLogger.log_d("Rebuild vehicle information...");
        _vInfo = _userdb.getViatInfo(_id_viat);
        // An unknown id closes the activity. The return stops the rest of the method from using a
        // null _vInfo. A finish in onCreate skips onPause, so the database is closed here.
        if (_vInfo == null){
            Snackbar snackbar =
                    Snackbar.make(_tv_estado, R.string.viat_info_uknown, Snackbar.LENGTH_SHORT);
            snackbar.show();
            finish();
            _userdb.close();
            _userdb = null;
            return;
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(_vInfo.getMatricula());
        }

        // Temporary sessions get no speed suffix. Otherwise the formatted speed is added in
        // parentheses after the status text.
        String vel = GeocarSharedPrefs.getSession(this).isTemp() ? "" :
                " (" + getString(R.string.viat_info_format_for_vel, _vInfo.getVel()) + ")";

        // A status that matches none of the four cases leaves the previous text and icon in place.
        switch (_vInfo.getGeocarStatus()) {
            case GeocarViatura.VIAT_STATUS_ON_MOVE:
                _tv_estado.setText(getString(R.string.viat_info_estado_em_movimento) + vel);
                _iv_status.setImageResource(R.drawable.round_play_circle_outline_18);
                break;
            case GeocarViatura.VIAT_STATUS_ON_RALENTI:
                _tv_estado.setText(getString(R.string.viat_info_estado_em_relantim) + vel );
                _iv_status.setImageResource(R.drawable.round_pause_circle_outline_18);
                break;
            case GeocarViatura.VIAT_STATUS_ON_STOP:
                _tv_estado.setText(getString(R.string.viat_info_estado_parado) + vel );
                _iv_status.setImageResource(R.drawable.round_mystop_circle_outline_18);
                break;
            case GeocarViatura.VIAT_STATUS_NO_COMUNICATION:
                // The no-communication status shows a fixed text without the speed.
                _tv_estado.setText(R.string.viat_info_estado_tresdias);
                _iv_status.setImageResource(R.drawable.round_warning_18);
                break;
        }
        // The vehicle time is taken as epoch milliseconds and formatted for the device.
        _tv_dh.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(_vInfo.getDataHora())));
        _tv_add.setText(_vInfo.getMorada());
        _tv_kms.setText(getString(R.string.viat_info_format_for_km, _vInfo.getKms()));

        // For a temporary session or an "STD" subscription, the fleet row (the grandparent of
        // _tv_frota) and the CAN block are hidden. Otherwise they are shown, and any missing value
        // appears as "--".
        if (GeocarSharedPrefs.getSession(this).isTemp() || _vInfo.getTipoSubscr().equals("STD")) {
            ((View)_tv_frota.getParent().getParent()).setVisibility(View.GONE);
            _ll_caninfo.setVisibility(View.GONE);
        } else {
            ((View)_tv_frota.getParent().getParent()).setVisibility(View.VISIBLE);
            _ll_caninfo.setVisibility(View.VISIBLE);
            _tv_frota.setText(_vInfo.getFrotaNome() == null ? "--" : _vInfo.getFrotaNome());
            _tv_cond.setText(_vInfo.getCondutor() == null ? "--" : _vInfo.getCondutor());
            _tv_canRPM.setText(_vInfo.getCanRPM() == null ? "--" : getString(R.string.viat_info_format_for_canrpm,_vInfo.getCanRPM()));
            _tv_canFuel.setText(_vInfo.getCanFuelLevel() == null ? "--" : getString(R.string.viat_info_format_for_canfuel,_vInfo.getCanFuelLevel()));
            _tv_canTemp.setText(_vInfo.getCanTemperature() == null ? "--" : getString(R.string.viat_info_format_for_cantemper,_vInfo.getCanTemperature()));
            _tv_canRunHrs.setText(_vInfo.getCanRuntime()==null ? "--" :
                    getString(R.string.viat_info_format_for_canruntime,_vInfo.getCanRuntime()));
        }

        // Selecting these text views lets a marquee-ellipsized view scroll long text. A marquee
        // only runs on a selected view.
        _tv_estado.setSelected(true);
        _tv_dh.setSelected(true);
        _tv_add.setSelected(true);
        _tv_kms.setSelected(true);

        // Places or refreshes the vehicle's marker on the map.
        _mapFrg.addGGPoint(_vInfo, true, true, touch_zoom);

        // Shows the time of the last sync, stored as milliseconds in the user's configuration
        // table.
        _tv_sync_date.setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(
                _userdb.getLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_viat_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Starts a data sync with the session's credentials. updateMessage is empty
                // because no progress is shown.
                new GeocarAsynckTask(new GGAsyncTaskListener() {
                    @Override
                    public void updateMessage(String txt) { }//sem progressdialog
                    @Override
                    public void onFinishedTask(String result) {
                        // Only the text before the first colon is compared. On success the form is
                        // rebuilt without touch zoom, unless paused: onResume rebuilds it then.
                        if (result.split(":")[0].equals("SUCESS")) {
                            if (_userdb != null)
                                buildForm(false);
                        } else if (result.equals("CON_ERROR")) {
                            Snackbar snackbar =
                                    Snackbar.make(_tv_estado, R.string.async_network_error, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        } else {
                            Snackbar snackbar =
                                    Snackbar.make(_tv_estado, R.string.action_refresh_error, Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    }
                }, _ctx).execute(GeocarAsynckTask.SYNC_DATA,
                        _user.getUsername(),
                        _user.getPassw());
                return true;
            case R.id.menu_external:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Locale.US keeps the decimal separator a dot whatever the device's locale, so the
                // geo URI stays valid. Example: 39.7 becomes "39.700000000".
                intent.setData(Uri.parse("geo:0,0?q=" +
                        String.format(Locale.US, "%.9f", _vInfo.getLat()) + "," +
                        String.format(Locale.US, "%.9f", _vInfo.getLon())));
                // Starts the intent only if some app can handle geo URIs, which avoids an
                // exception when none is installed.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        // Reopens the database and rebuilds the form after onPause closed it. On the first resume
        // onCreate has already done this.
        if (_userdb == null) {
            _userdb = new SQLiteUserDB(this, _user.getUsername(), 1);
            buildForm(true);
        }
        //Sync
        if (_syncIntentfilter == null) {
            _syncIntentfilter = new IntentFilter();
            _syncIntentfilter.addAction("sync_cmplete");
        }
        if (_syncrecivier == null) {
            _syncrecivier = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String pn = intent.getStringExtra("app_pn");
                    // Only broadcasts whose "app_pn" extra equals this package name rebuild the
                    // form. All others are ignored.
                    if (getPackageName().equals(pn)) {
                        buildForm(false);
                    }
                }
            };
        }
        // Registered on every resume, and paired with the unregister in onPause.
        registerReceiver(_syncrecivier, _syncIntentfilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closing the database and setting it to null tells onResume to reopen it and rebuild the
        // form. It also stops the refresh callback from rebuilding while the activity is paused.
        if (_userdb != null) {
            _userdb.close();
            _userdb = null;
        }
        // Stops sync broadcasts from rebuilding the form while the activity is paused.
        unregisterReceiver(_syncrecivier);
        super.onPause();
    }
}
