/*
 * Shows, for one vehicle and one chosen day, the routes it drove, both on a map and as a list of
 * cards. getPathsFromServerAndShow fetches the day's points into _points. calcPathsAndShow groups
 * them into GeocarPercurso objects in _paths, and rebuildPaths draws the polylines and numbered
 * stop markers inside the map-ready callback, calling buildDescPath for one card per path when
 * asked. Per-path checkboxes and a select-all checkbox change each path's visibility and redraw
 * only the map, keeping the cards. The raw point array and the chosen date are saved with the
 * instance state, so a recreated screen regroups those points instead of fetching again.
 */
package pt.cytafen.gggeocarmobile;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.gggoogmaps.GGMarker;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLayoutUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.gggeocarmobile.dto.GeocarPercurso;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.PercursoStopMarker;
import pt.cytafen.gggeocarmobile.server.GeocarAsynckTask;

public class PercursosActivity extends AppCompatActivity {

    /**
     * Long vehicle id read from the launching intent. It falls back to -1 when missing and is sent
     * to the server as text.
     */
    public static final String EXTRA_VIAT_ID = "extra_viatid";

    /**
     * String appended to "viaticon_" to look up a drawable for the vehicle marker. The code falls
     * back to viaticon_marker when no such drawable exists.
     */
    public static final String EXTRA_VIAT_ICON = "extra_viaticon";
    /**
     * 600000 ms. A larger gap between consecutive points starts a new path, and stationary points
     * closer than this are merged.
     */
    public static final int TEN_MINUTES = 1000 * 60 * 10;
    /**
     * Upper limit for the map height when dragging. It stays 0 until measured after the first
     * layout, so every vertical drag is rejected before then.
     */
    private int _maxInfoHeigth;
    private DateFormat _dateFormat;
    private Button _bt_seldate;
    private LinearLayout _ll_paths;
    private LinearLayout _ll_screenmsg;
    private TextView _tv_msg;
    private CheckBox _cb_selALl;
    private Button _bt_retry;
    private Calendar _pathsDate;
    private ProgressDialog _pd;
    /**
     * One visibility checkbox per card, added in the same order as _paths, so index k in both
     * lists is the same path. It is recreated on every regrouping.
     */
    private ArrayList<CheckBox> _cbPaths;
    private long _id_viat;
    /**
     * Path colours. The path at index i uses entry i modulo the array length, and its card badge
     * uses the same entry.
     */
    private int[] PATHS_PALLETE;
    private int _primaryColor;
    private int _legendColor;
    /**
     * Union of the bounding boxes of the paths drawn in the last map pass. It is null when no path
     * is visible, which disables the zoom-to-extent button.
     */
    private LatLngBounds _pathsBoundingBox;
    private GGGoogMapFragment _mapFrg;
    /**
     * Raw point objects from the server for the chosen day. This array is what gets saved and
     * restored across recreation.
     */
    private JSONArray _points;
    private ArrayList<GeocarPercurso> _paths;
    private int _todayDay;
    private int _todayYear;
    private Bitmap _viat_icon;
    private int _maxInfoWidth;
    private int _minInfoWidth = 0;
    private ImageButton _ib_resize_land;
    private int _minInfoHeigth = 0;
    private ImageButton _ib_resize_port;
    /**
     * Number of paths drawn in the last map pass. The per-path listener compares it with the
     * checkbox count.
     */
    private int _pathsVisibles = 0;
    /**
     * Full height of the speed chart, measured once from the first card laid out and shared by
     * every card's expand animation.
     */
    private int _velGraphHeith = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before the layout is inflated for the dark theme to apply.
        if (GeocarSharedPrefs.isDarkTheme(this)) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_percursos);
        _dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
        _pd = new ProgressDialog(this);
        _pd.setMessage(getString(R.string.async_get_last_path));
        _pd.setCanceledOnTouchOutside(false);
        _pd.setCancelable(false);
        _primaryColor = ContextCompat.getColor(this, R.color.gg_primary_color);
        if (GeocarSharedPrefs.isDarkTheme(this)) {
            _legendColor = ContextCompat.getColor(this, R.color.default_text_color_holo_dark);
        } else {
            _legendColor = ContextCompat.getColor(this, R.color.gggoog_btn_icon_color);
        }
        _id_viat = getIntent().getLongExtra(EXTRA_VIAT_ID, -1);
        // getIdentifier returns 0 when no drawable has that name, which selects the default marker
        // icon below.
        int res_id = getResources().getIdentifier("viaticon_" + getIntent().getStringExtra(EXTRA_VIAT_ICON), "drawable", getPackageName());
        if (res_id == 0) {
            res_id = R.drawable.viaticon_marker;
        }
        _viat_icon = BitmapFactory.decodeResource(getResources(), res_id);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.setPadding(0, GGLayoutUtils.getStatusBarHeight(this), 0, 0);
        }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        PATHS_PALLETE = getResources().getIntArray(R.array.paths_palette);
        _mapFrg = (GGGoogMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        // On a new instance _paths is still null, so this call returns without touching the map;
        // drawing happens once points are grouped.
        rebuildPaths(false, true);
        _ll_paths = (LinearLayout) findViewById(R.id.ll_paths);
        _ll_screenmsg = (LinearLayout) findViewById(R.id.ll_screenmsg);
        _tv_msg = (TextView) findViewById(R.id.tv_errormsg);
        _bt_seldate = (Button) findViewById(R.id.bt_date);
        _bt_retry = (Button) findViewById(R.id.bt_retry);
        _ib_resize_land = (ImageButton) findViewById(R.id.ib_resize_land);
        _ib_resize_port = (ImageButton) findViewById(R.id.ib_resize_port);
        _cb_selALl = (CheckBox) findViewById(R.id.cb_all);
        _bt_retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPathsFromServerAndShow();
            }
        });
        final RelativeLayout rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        // Runs after the content has been laid out, so the measured sizes are real. For example, a
        // height of 1000 with a 48 handle and paddings of 16 and 16 gives a maximum of 920.
        rl_content.post(new Runnable() {
            @Override
            public void run() {
                _maxInfoHeigth = rl_content.getHeight() - _ib_resize_port.getHeight() - rl_content.getPaddingBottom() - rl_content.getPaddingTop();
                _maxInfoWidth = rl_content.getWidth() - _ib_resize_land.getWidth() - rl_content.getPaddingRight() - rl_content.getPaddingLeft();
            }
        });
        _mapFrg.setOnZoomMaxEztentClickListenner(new GGGoogMapFragment.OnZoomMaxEztentClickListenner() {
            @Override
            public void onZoomMaxEztentClickListenner() {
                // Only acts after at least one path has been drawn; 16 is the pixel padding kept
                // around the box.
                if (_pathsBoundingBox != null) {
                    _mapFrg.onMapReadyCallback(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(_pathsBoundingBox, 16));
                        }

                    });
                }
            }
        });
        _ib_resize_land.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // The touch X is relative to the handle, so the drag offset is added to the
                // current map width. For example, 500 + 30 = 530 is applied if it stays between
                // the two limits. Returning false leaves the button's own touch handling in place.
                int s = (int) arg1.getX();
                int newWidth = _mapFrg.getView().getLayoutParams().width + s;
                if (arg1.getAction() == MotionEvent.ACTION_MOVE && s != 0 && newWidth < _maxInfoWidth && newWidth > _minInfoWidth) {
                    _mapFrg.getView().getLayoutParams().width = newWidth;
                    _mapFrg.getView().requestLayout();
                }
                return false;
            }
        });
        _ib_resize_port.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Same rule as the horizontal handle, applied to the map height and its limits.
                int s = (int) arg1.getY();
                int newHeith = _mapFrg.getView().getLayoutParams().height + s;
                if (arg1.getAction() == MotionEvent.ACTION_MOVE && s != 0 && newHeith < _maxInfoHeigth && newHeith > _minInfoHeigth) {
                    _mapFrg.getView().getLayoutParams().height = newHeith;
                    _mapFrg.getView().requestLayout();
                }
                return false;
            }
        });
        _cb_selALl.setOnCheckedChangeListener(changeAllPathVisibilityListener());

        _pathsDate = Calendar.getInstance();
        // Taken from the current date before any restore, so they always hold today's day of the
        // year and year.
        _todayDay = _pathsDate.get(Calendar.DAY_OF_YEAR);
        _todayYear = _pathsDate.get(Calendar.YEAR);
        // On recreation the saved date replaces today's date. The saved points, if they parse,
        // make a network fetch unnecessary.
        if (savedInstanceState != null) {
            _pathsDate.setTimeInMillis(savedInstanceState.getLong("pathsdate"));
            try {
                String points_str = savedInstanceState.getString("points");
                if (points_str != null) {
                    _points = new JSONArray(points_str);
                }
            } catch (JSONException e) {
                GGLogger.log_e(this.getClass().getName(), "JSONException: " + e.getMessage());
            }
        }
        // No points means a fresh start or a failed parse, so the day is fetched. Otherwise the
        // restored points are regrouped locally.
        if (_points == null) {
            getPathsFromServerAndShow();
        } else {
            _bt_seldate.setText(_dateFormat.format(_pathsDate.getTime()));
            calcPathsAndShow();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (_pathsDate != null) {
            outState.putLong("pathsdate", _pathsDate.getTimeInMillis());
        }
        if (_points != null) {
            // Stored as a JSON string because a Bundle cannot hold a JSONArray directly.
            outState.putString("points", _points.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the screen goes, as on a rotation while loading, would leak.
        _pd.dismiss();
        super.onDestroy();
    }

    /**
     * Shows the date on the button, blocks the screen with the progress dialog, then asks the
     * server for the day's points. The callback dismisses the dialog on every outcome and either
     * regroups the points or shows an error with a retry button.
     */
    private void getPathsFromServerAndShow() {
        _bt_seldate.setText(_dateFormat.format(_pathsDate.getTime()));
        _pd.show();
        // An empty message panel without retry covers the previous day's content while loading.
        showMsgScreen(-1, false);
        GeocarAsynckTask mTask = new GeocarAsynckTask(new GGAsyncTaskListener() {
            @Override
            public void updateMessage(String s) {
            }

            @Override
            public void onFinishedTask(String result) {
                // A null result is treated as a network failure and offers a retry.
                if (result == null) {
                    showMsgScreen(R.string.async_network_error, true);
                    _pd.dismiss();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Only status 1 is accepted. Any other status shows the refresh error, and a
                    // parse failure falls through to the network error below.
                    if (json.getInt("status") == 1) {
                        _points = json.getJSONArray("result");
                        calcPathsAndShow();
                        _pd.dismiss();
                        return;
                    } else {
                        showMsgScreen(R.string.action_refresh_error, true);
                        _pd.dismiss();
                        return;
                    }
                } catch (JSONException e) {
                    GGLogger.log_e(this.getClass().getName(), "JSONException: " + e.getMessage());
                } catch (NumberFormatException e) {
                    GGLogger.log_e(this.getClass().getName(), "NumberFormatException: " + e.getMessage());
                }
                showMsgScreen(R.string.async_network_error, true);
                _pd.dismiss();
            }
        }, this, false);
        GeocarSession s = GeocarSharedPrefs.getSession(this);
        // Arguments in order: action, username, password, vehicle id as text, and the chosen day
        // formatted as yyyy-MM-dd.
        mTask.execute(GeocarAsynckTask.GET_LATS_PATH, s.getUsername(), s.getPassw(), _id_viat + "", GGDateTimeUtils.getFormatedDateTime("yyyy-MM-dd", _pathsDate.getTime()));
    }

    private void hideMsgScreen() {
        _ll_screenmsg.setVisibility(View.GONE);
    }

    /**
     * msgID -1 means a blank message. showRetry controls whether the retry button is visible.
     */
    private void showMsgScreen(int msgID, boolean showRetry) {
        _ll_screenmsg.setVisibility(View.VISIBLE);
        if (msgID == -1) {
            _tv_msg.setText("");
        } else {
            _tv_msg.setText(msgID);
        }
        if (showRetry) {
            _bt_retry.setVisibility(View.VISIBLE);
        } else {
            _bt_retry.setVisibility(View.GONE);
        }
    }

    private void calcPathsAndShow() {
        // Agrupa os pontos de _points em percursos e mostra-os no mapa.
        _mapFrg.setCenterMap(new LatLng(40.348498, -6.82251));
        // Cards and checkboxes are cleared together so buildDescPath refills both in matching
        // order.
        _ll_paths.removeAllViews();
        _cbPaths = new ArrayList<>();
        try {
            _paths = new ArrayList<>();
            // With last_dh at -1 the first point's gap always exceeds ten minutes, so it either
            // opens a path or, for per "7", leaves none open.
            long last_dh = -1;
            int last_km = -1;
            // An empty previous per means the first point never matches the "7" or "12" rules
            // below.
            String last_per = "";
            int last_vel = 0;
            GeocarPercurso path = null;
            // Points are read in array order. Each path keeps collecting points until a gap over
            // ten minutes or a per "7" point closes it.
            for (int i = 0; i < _points.length(); i++) {
                JSONObject json_plot = _points.getJSONObject(i);
                double lat = Double.parseDouble(json_plot.getString("lat"));
                double lon = Double.parseDouble(json_plot.getString("lon"));
                String per = json_plot.getString("per");
                long dh = json_plot.getLong("dh");
                int km = json_plot.getInt("km");
                int vel = json_plot.getInt("vel");
                // Only the first of consecutive per "7" points is processed.
                if (per.equals("7") && last_per.equals("7")) {
                    continue;
                }
                // last_per and last_vel already hold "12" and 0 here. Because last_dh moves
                // forward each time, a run of such points stays merged as long as each gap is at
                // most ten minutes.
                if (per.equals("12") && vel == 0 && last_per.equals("12") && last_vel == 0 && dh - last_dh <= TEN_MINUTES) {
                    // paragem repetida: so actualiza o km e a hora
                    last_km = km;
                    last_dh = dh;
                } else {
                    if (dh - last_dh > TEN_MINUTES) {// 600000 corresponde a 10 minutos
                        // The open path is closed before anything else, so a gap always ends it.
                        if (path != null) {
                            _paths.add(path);
                        }
                        if (!per.equals("7")) {
                            path = new GeocarPercurso(new LatLng(lat, lon), dh, json_plot.getString("addr"), vel);
                        } else {
                            // Keeping the previous km makes the next distance delta start from the
                            // reading before this point.
                            km = last_km;
                            path = null;
                        }
                    } else {
                        if (path == null) {
                            path = new GeocarPercurso(new LatLng(lat, lon), dh, json_plot.getString("addr"), vel);
                        } else {
                            // The distance added is the km difference from the previous kept
                            // point. For example, 1800 after 1500 adds 300.
                            path.addPointToPath(new LatLng(lat, lon), km - last_km, dh, json_plot.getString("addr"), vel);
                        }
                        // A per "7" point inside the ten-minute window is added to the path and
                        // then closes it.
                        if (per.equals("7")) {
                            if (path != null) {
                                _paths.add(path);
                            }
                            path = null;
                        }
                    }
                    last_dh = dh;
                    last_km = km;
                    last_per = per;
                    last_vel = vel;
                }
            }
            // The path still open at the end is the newest one. It is marked as the last one when
            // the selected day is today.
            if (path != null) {
                if (_pathsDate.get(Calendar.DAY_OF_YEAR) == _todayDay && _pathsDate.get(Calendar.YEAR) == _todayYear) {
                    path.setLastPer(true);
                }
                _paths.add(path);
            } else if (_paths.size() > 0 && _pathsDate.get(Calendar.DAY_OF_YEAR) == _todayDay && _pathsDate.get(Calendar.YEAR) == _todayYear) {
                path = _paths.remove(_paths.size() - 1);
                path.setLastPer(true);
                _paths.add(path);
            }
            // Builds the cards and zooms to the paths, unlike the visibility toggles, which pass
            // false for both.
            rebuildPaths(true, true);
        } catch (JSONException e) {
            GGLogger.log_e(this.getClass().getName(), "JSONException: " + e.getMessage());
            showMsgScreen(R.string.async_network_error, true);
        }
    }

    /**
     * Runs inside the map-ready callback. It clears the map and permanently drops from _paths any
     * path with one point or zero distance. It then colours the rest, draws visible ones with
     * their stop markers, and enlarges the bounding box. With redrawLegend it also links each path
     * to the previous one's end and builds its card.
     */
    private void rebuildPaths(final boolean redrawLegend, final boolean zoomToExtent) {
        _pathsBoundingBox = null;
        if (_paths != null) {
            _mapFrg.onMapReadyCallback(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Removes all earlier polylines and markers, so each pass redraws everything
                    // from scratch.
                    googleMap.clear();
                    ArrayList<GGMarker> markers = new ArrayList<>();
                    _pathsVisibles = 0;
                    PercursoStopMarker previous = null;
                    int i = 0;
                    for (; i < _paths.size(); i++) {
                        GeocarPercurso path = _paths.get(i);
                        // Paths that keep a position get the palette colour of that position.
                        // After a removal, later paths shift down and take new colours.
                        if (path.getNumPoints() > 1 && path.getkms() > 0) {
                            path.set_pathColor(PATHS_PALLETE[i % PATHS_PALLETE.length]);
                        } else {
                            _paths.remove(i);
                            // True only when the removed path was the last one. For example, with
                            // three paths, removing index 2 leaves size 2, so the new last path
                            // gets the vehicle icon when the day is today.
                            if (_paths.size() > 0 && i == _paths.size()) {
                                if (_pathsDate.get(Calendar.DAY_OF_YEAR) == _todayDay && _pathsDate.get(Calendar.YEAR) == _todayYear) {
                                    GeocarPercurso lastpath = _paths.remove(_paths.size() - 1);
                                    lastpath.setLastPer(true);
                                    _paths.add(lastpath);
                                    if (markers.size() > 0) {
                                        PercursoStopMarker pc = (PercursoStopMarker) markers.get(markers.size() - 1);
                                        // The final path's end marker is numbered size + 1, while
                                        // an earlier path at index j has j + 2, which is at most
                                        // size. So this only matches when the final path was
                                        // drawn.
                                        if (pc.getPathNumber() > _paths.size()) {
                                            pc.setViatIcon(_viat_icon);
                                            markers.remove(markers.size() - 1);
                                            markers.add(pc);
                                        }
                                    }
                                }
                            }
                            // o percurso seguinte passou para a posicao i
                            i--;
                            continue;
                        }
                        // Only on the card-building pass from calcPathsAndShow; toggles pass false
                        // and do not link again.
                        if (redrawLegend && i > 0) {
                            path.addLink(_paths.get(i - 1).getEnd());
                            _paths.set(i, path);
                        }
                        if (path.isVisible()) {
                            // A start marker is added only when the path before was not drawn.
                            // Otherwise that path's end marker stands in, so two visible
                            // neighbours share one numbered marker.
                            if (previous == null) {
                                markers.add(new PercursoStopMarker(getApplicationContext(), path.getStart(), i + 1, PATHS_PALLETE[i % PATHS_PALLETE.length], null));
                            }
                            // The end marker is numbered i + 2 and uses the next palette colour,
                            // so it reads as the next path's start. The last path shows the
                            // vehicle icon there.
                            previous = new PercursoStopMarker(getApplicationContext(), path.getEnd(), i + 2, PATHS_PALLETE[(i + 1) % PATHS_PALLETE.length], path.isLastPer() ? _viat_icon : null);
                            markers.add(previous);
                            LatLngBounds bb = path.getBoundingBox();
                            if (_pathsBoundingBox == null) {
                                _pathsBoundingBox = bb;
                            } else {
                                // Extends the union with both corners of the path's box.
                                _pathsBoundingBox = _pathsBoundingBox.including(bb.northeast).including(bb.southwest);
                            }
                            googleMap.addPolyline(path.getPolyline());
                            _pathsVisibles++;
                        } else {
                            previous = null;
                        }
                        if (redrawLegend) {
                            buildDescPath(path, i);
                        }
                    }
                    // After the loop i equals the final size of _paths, so this tests whether any
                    // path survived the filter.
                    if (i > 0) {
                        for (GGMarker ggm : markers) {
                            float[] iconQuadrants = ggm.getIconOffset();
                            googleMap.addMarker(new MarkerOptions()
                                    .position(ggm.getLocPoint())
                                    .anchor(iconQuadrants[0], iconQuadrants[1])
                                    .icon(BitmapDescriptorFactory.fromBitmap(ggm.getBitmapIcon()))
                            );
                        }
                        if (_pathsBoundingBox != null && zoomToExtent) {
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(_pathsBoundingBox, 16));
                        }
                        hideMsgScreen();
                    } else {
                        // Every path was filtered out, or the day had none, so the no-results
                        // message is shown without retry.
                        showMsgScreen(R.string.last_paths_no_results, false);
                    }

                }

            });
        }
    }

    /**
     * Inflates one card for the path at pnumber and fills in its times, addresses, duration and
     * distance. Distance is kms divided by 1000, so 12345 shows as 12.345 km. It adds a speed
     * chart unless the session is temporary, then wires the card's checkbox and expand button and
     * appends it to the list.
     */
    private void buildDescPath(final GeocarPercurso path, int pnumber) {
        final CardView cv_descpath = (CardView) getLayoutInflater().inflate(R.layout.inflatelayout_percursos_item, null);
        final LineChart velGraph = (LineChart) cv_descpath.findViewById(R.id.velgraph);
        // Runs once after the card's layout. The first card records the chart height, then each
        // chart is hidden so cards start collapsed.
        cv_descpath.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (_velGraphHeith == 0) {
                    _velGraphHeith = velGraph.getMeasuredHeight();
                }
                // Remove layout listener
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cv_descpath.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    cv_descpath.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                velGraph.setVisibility(View.GONE);
            }
        });

        Drawable dwbg = ContextCompat.getDrawable(this, R.drawable.shape_path_marker);
        dwbg.setColorFilter(new PorterDuffColorFilter(PATHS_PALLETE[pnumber % PATHS_PALLETE.length], PorterDuff.Mode.SRC_IN));
        TextView tv_picini = (TextView) cv_descpath.findViewById(R.id.tv_picIni);
        // One-based number matching the path's start marker, i + 1, on the map.
        tv_picini.setText((pnumber + 1) + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tv_picini.setBackground(dwbg);
        } else {
            tv_picini.setBackgroundDrawable(dwbg);
        }
        ((TextView) cv_descpath.findViewById(R.id.tv_ini_dh)).setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(path.getStartDH())));
        ((TextView) cv_descpath.findViewById(R.id.tv_fim_dh)).setText(GGDateTimeUtils.getFormatedDateTime(this, new Date(path.getEndDH())));
        ((TextView) cv_descpath.findViewById(R.id.tv_ini_addr)).setText(path.getStartAddr());
        ((TextView) cv_descpath.findViewById(R.id.tv_fim_addr)).setText(path.getEndtAddr());
        ((TextView) cv_descpath.findViewById(R.id.tv_duration)).setText(GGDateTimeUtils.getFormatedTimeElapsed(path.getEndDH() - path.getStartDH()));
        ((TextView) cv_descpath.findViewById(R.id.tv_distance)).setText(String.format("%.3f km", (float) path.getkms() / 1000));
        // Temporary sessions see no speed chart; its whole container is hidden.
        if (GeocarSharedPrefs.getSession(this).isTemp()) {
            ((View) velGraph.getParent()).setVisibility(View.GONE);
        } else {
            velGraph.getXAxis().setEnabled(false);
            velGraph.getAxisLeft().setDrawGridLines(false);
            velGraph.getAxisLeft().setAxisMinimum(0f);
            velGraph.getAxisLeft().setSpaceBottom(0f);
            velGraph.getAxisLeft().setTextColor(_legendColor);
            velGraph.getAxisLeft().setGridColor(_legendColor);
            velGraph.getAxisRight().setEnabled(false);
            velGraph.getDescription().setEnabled(false);
            velGraph.getLegend().setTextSize(12f);
            velGraph.getLegend().setTextColor(_legendColor);
            velGraph.setDrawBorders(false);
            // The legend text comes from a format string filled with the path's average and
            // maximum speed.
            LineDataSet dataSet = new LineDataSet(path.getVelGraphEntries(), String.format(getString(R.string.last_paths_velgraphlegend), path.getVelAvg(), path.getVelMax()));
            dataSet.setColor(_primaryColor);
            dataSet.setDrawCircles(false);
            dataSet.setFillColor(_primaryColor);
            dataSet.setDrawValues(false);
            dataSet.setDrawFilled(true);
            dataSet.setDrawHighlightIndicators(false);
            LineData lineData = new LineData(dataSet);
            velGraph.setData(lineData);
        }
        final CheckBox cb_visible = (CheckBox) cv_descpath.findViewById(R.id.cb_pathvisible);
        cb_visible.setOnCheckedChangeListener(changePathVisibilityListener(pnumber));
        // Tapping the card body clicks the checkbox, which fires the same visibility listener.
        cv_descpath.findViewById(R.id.ll_cardcontent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cb_visible.performClick();
            }
        });
        // Added in pnumber order, keeping this list aligned with _paths.
        _cbPaths.add(cb_visible);
        final ImageView iv_btnicon = (ImageView) cv_descpath.findViewById(R.id.iv_btnicon);
        cv_descpath.findViewById(R.id.bt_showhide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding sets the chart visible when the animation starts, and collapsing hides
                // it when the animation ends, so its height is animated while on screen.
                if (velGraph.getVisibility() == View.GONE) {
                    ValueAnimator anim = slideAnimator(0, _velGraphHeith, velGraph);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            velGraph.setVisibility(View.VISIBLE);
                        }
                    });
                    anim.start();
                    iv_btnicon.setImageResource(R.drawable.round_arrow_drop_up_24);
                } else {
                    ValueAnimator anim = slideAnimator(_velGraphHeith, 0, velGraph);
                    anim.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            velGraph.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    anim.start();
                    iv_btnicon.setImageResource(R.drawable.round_arrow_drop_down_24);
                }
            }
        });
        _ll_paths.addView(cv_descpath);
    }

    /**
     * Toggles one path's visibility and redraws the map without cards or zoom. It then brings the
     * select-all box into line: checked when every path is drawn, unchecked when any is hidden.
     */
    private CompoundButton.OnCheckedChangeListener changePathVisibilityListener(final int pathposition) {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GeocarPercurso gp = _paths.get(pathposition);
                gp.setVisible(isChecked);
                _paths.set(pathposition, gp);
                rebuildPaths(false, false);
                if (isChecked) {
                    // The select-all listener is detached while it changes, so its handler does
                    // not reset every path.
                    if (!_cb_selALl.isChecked() && _pathsVisibles == _cbPaths.size()) {
                        _cb_selALl.setOnCheckedChangeListener(null);
                        _cb_selALl.setChecked(true);
                        _cb_selALl.setOnCheckedChangeListener(changeAllPathVisibilityListener());
                    }
                } else {
                    if (_cb_selALl.isChecked()) {
                        _cb_selALl.setOnCheckedChangeListener(null);
                        _cb_selALl.setChecked(false);
                        _cb_selALl.setOnCheckedChangeListener(changeAllPathVisibilityListener());
                    }
                }
            }
        };
    }

    /**
     * Sets every path and checkbox to the new state and then redraws the map once.
     */
    private CompoundButton.OnCheckedChangeListener changeAllPathVisibilityListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each checkbox listener is detached so setChecked does not trigger one redraw per
                // path. It is re-attached with the same index.
                for (int i = 0; i < _cbPaths.size(); i++) {
                    _cbPaths.get(i).setOnCheckedChangeListener(null);
                    _cbPaths.get(i).setChecked(isChecked);
                    _paths.get(i).setVisible(isChecked);
                    _cbPaths.get(i).setOnCheckedChangeListener(changePathVisibilityListener(i));
                }
                rebuildPaths(false, false);
            }
        };
    }

    /**
     * Returns an unstarted animator that sets the target's layout height to each animated value.
     * The caller adds listeners and starts it.
     */
    private ValueAnimator slideAnimator(int start, int end, final View target) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                layoutParams.height = value;
                target.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the clicked view's id. The previous and next buttons shift the date by one day
     * and refetch, and the date button opens a picker preset to the current date.
     */
    public void changeDate(View v) {
        int id = v.getId();
        if (id == R.id.ib_dateprev) {
            // Calendar.add rolls across months and years; for example, one day before March 1 is
            // the last day of February.
            _pathsDate.add(Calendar.DAY_OF_MONTH, -1);
            getPathsFromServerAndShow();
        } else if (id == R.id.ib_datenext) {
            _pathsDate.add(Calendar.DAY_OF_MONTH, 1);
            getPathsFromServerAndShow();
        } else if (id == R.id.bt_date) {
            CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment().setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                @Override
                public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                    // Only year, month and day change; the time of day kept in _pathsDate is
                    // unaffected.
                    _pathsDate.set(Calendar.YEAR, year);
                    _pathsDate.set(Calendar.MONTH, monthOfYear);
                    _pathsDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    getPathsFromServerAndShow();
                }
            }).setPreselectedDate(_pathsDate.get(Calendar.YEAR), _pathsDate.get(Calendar.MONTH), _pathsDate.get(Calendar.DAY_OF_MONTH));
            cdp.setDateRange(null, new MonthAdapter.CalendarDay());
            cdp.setFirstDayOfWeek(Calendar.SUNDAY);
            cdp.show(getSupportFragmentManager(), PercursosActivity.class.getName());
        }
    }
}
