/*
 * Shows the vehicles on a Google map, either grouped by a ClusterManager or as plain markers, with
 * a card popup holding the details of the tapped vehicle. buildContent reads the vehicles and the
 * clustering setting from the user database and calls reloadMapLayers, which redraws everything
 * inside a map-ready callback. Marker taps set _selected and fill the popup through
 * openSelectionPopup, and map taps close it and redraw. The callbacks share _selected, _viatBounds
 * and _mClusterManager. The base class calls loadFromLayout before buildContent, so the views and
 * _gMap are bound before any drawing.
 */
package pt.cytafen.gggeocarmobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Date;
import java.util.Locale;

import pt.cytafen.core.gggoogmaps.GGGoogMapFragment;
import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.gggeocarmobile.AlertsActivity;
import pt.cytafen.gggeocarmobile.PercursosActivity;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.ViatInfoActivity;
import pt.cytafen.gggeocarmobile.dto.GeocarViatClusterRender;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.dto.LocalVehicles;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

/**
 * Fragmento mapa base.
 */
public class FragmentViatsGMap extends FragmentViatsGeneric {

    // Popup da viatura selecionada
    private CardView _cv_popup;
    private ImageView _iv_icon;
    private ImageView _iv_status;
    private TextView _tv_plate;
    private TextView _tv_address;
    private TextView _tv_dh;
    private TextView _tv_fleet;
    private TextView _tv_cond;
    private TextView _tv_vel;
    private LinearLayout _ll_nonteminfo, _ll_caninfo;
    private TextView _tv_canRPM, _tv_canFuel, _tv_canRunHrs, _tv_canTemp;
    private LinearLayout _ll_alerts;
    private TextView _tv_alertscount;
    private LinearLayout _ll_status;
    private Animation _bottomSwipe, _topSwipe;
    /**
     * Bounds of every vehicle drawn by the last redraw; it is null when there were no vehicles,
     * and zoomMapToMaxBounds then does nothing.
     */
    private LatLngBounds _viatBounds;
    // Mapa
    private GGGoogMapFragment _gMap;
    // Dados das viaturas
    private LocalVehicles _viats;
    // Viatura selecionada
    private GeocarViatura _selected;
    // Indica se o cluster está ativo
    private boolean _clustering;
    // Gestor do cluster
    private ClusterManager<GeocarViatura> _mClusterManager;
    /**
     * Set by notifyClusterOptionSetChanged; while it is true, each reloadMapLayers call discards
     * the current ClusterManager so a fresh one is built.
     */
    private boolean clusterOptionHasChanged;

    /**
     * Constrói os dados de interação do utilizador com o mapa.
     *
     * @param firstAppear Indica se está na primeira vez que é visivel para o utilizador
     */
    @Override
    public void buildContent(final boolean firstAppear) {
        GGLogger.log_d("--------------------------------------------------------------- BUILD MAP: search for '" + searchText + "'");

        // The query gets the id of the current selection, or -1 when nothing is selected, so
        // _selected must be read here before the next lines overwrite it with what the result
        // reports.
        _viats = userdb.getViatsForMap(searchText, _selected != null ? _selected.getId() : -1);
        // Read on every build, so a changed clustering setting takes effect on the next redraw.
        _clustering = userdb.geteBooleanConf(SQLiteUserDB.COLUMN_USERCONFS_VIATS_CLUSTERING);
        _selected = _viats.getSelectedCurInfo();

        // firstAppear only decides whether the camera is fitted to all markers.
        reloadMapLayers(firstAppear);
    }

    /**
     * Constrói a interface de interação do utilizador com o mapa.
     *
     * @param inflater LayoutInflater usado para inflar uma vista.
     * @param container Contentor no qual este fragmento pertence.
     * @param savedInstanceState Se diferente de null o fragmento é carregado do estado guardado.
     *
     * @return A vista do fragmento.
     */
    @Override
    protected View loadFromLayout(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View layout = inflater.inflate(R.layout.fragment_viatsgmap, container, false);

        _tv_plate = (TextView) layout.findViewById(R.id.tv_plate);
        _tv_address = (TextView) layout.findViewById(R.id.tv_address);
        _tv_dh = (TextView) layout.findViewById(R.id.tv_dh);
        _tv_fleet = (TextView) layout.findViewById(R.id.tv_frota);
        _tv_vel = (TextView) layout.findViewById(R.id.tv_vel);
        _tv_cond = (TextView) layout.findViewById(R.id.tv_cond);
        _ll_nonteminfo = (LinearLayout) layout.findViewById(R.id.ll_nonteminfo);
        _ll_caninfo = (LinearLayout) layout.findViewById(R.id.ll_caninfo);
        _tv_canRPM = (TextView) layout.findViewById(R.id.tv_can_rpm);
        _tv_canFuel = (TextView) layout.findViewById(R.id.tv_can_fuel);
        _tv_canTemp = (TextView) layout.findViewById(R.id.tv_can_temp);
        _tv_canRunHrs = (TextView) layout.findViewById(R.id.tv_can_runtime);
        _ll_alerts = (LinearLayout) layout.findViewById(R.id.ll_alerts);
        _tv_alertscount = (TextView) layout.findViewById(R.id.tv_alerts_count);
        _iv_icon = (ImageView) layout.findViewById(R.id.iv_icon);
        _iv_status = (ImageView) layout.findViewById(R.id.iv_status);
        _ll_status = (LinearLayout) layout.findViewById(R.id.ll_status);
        // The map is a child fragment found by id; reloadMapLayers skips all drawing when it is
        // null.
        _gMap = (GGGoogMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        _cv_popup = (CardView) layout.findViewById(R.id.cv_popup);
        // The bottom-to-top animation opens the popup and the top-to-bottom one closes it; their
        // listeners are set again on each open and close.
        _bottomSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_swipe_bootom2top);
        _topSwipe = AnimationUtils.loadAnimation(getActivity(), R.anim.bootom_swipe_top2bottom);

        // Evento que despoleta a abertura dos detalhes da viatura selecionada
        layout.findViewById(R.id.ll_resumecontent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicks with no selected vehicle do nothing; the id goes under "extra_viat", the
                // same key the list fragment uses on item click.
                if (_selected != null) {
                    Intent intent = new Intent(getActivity(), ViatInfoActivity.class);
                    intent.putExtra("extra_viat", _selected.getId());
                    startActivity(intent);
                }
            }
        });

        // Evento que despoleta a abertura dos alertas da viatura selecionada
        _ll_alerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_selected == null)
                    return;
                // The alerts screen is opened with the plate as its search text, and the host
                // activity is then finished, unlike the other two buttons.
                startActivity(
                        new Intent(getActivity(), AlertsActivity.class)
                                .putExtra(AlertsActivity.EXTRA_SEARCH_FOR_PLATE, _selected.getMatricula())
                );
                // Termina a atividade atual
                getActivity().finish();
            }

        });

        // Evento que despoleta a abertura dos percursos da viatura selecionada
        layout.findViewById(R.id.bt_viewpaths).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_selected == null)
                    return;
                // The paths screen receives the vehicle id and its icon name.
                startActivity(new Intent(getActivity(), PercursosActivity.class)
                        .putExtra("extra_viatid", _selected.getId())
                        .putExtra("extra_viaticon", _selected.getIcon()));
            }
        });

        // Evento de possivel zoom para extensão máxima dos marcadores do mapa
        _gMap.setOnZoomMaxEztentClickListenner(new GGGoogMapFragment.OnZoomMaxEztentClickListenner() {
            @Override
            public void onZoomMaxEztentClickListenner() {
                // Refits the camera to the bounds kept from the last redraw.
                zoomMapToMaxBounds();
            }
        });

        return layout;
    }

    /**
     * Carrega os marcadores das viaturas no mapa.
     *
     * @param firstappear Indica se está na primeira vez que é visivel para o utilizador.
     */
    private void reloadMapLayers(final boolean firstappear) {
        // Obriga a destruir as marcas em modo cluster porque foi alterado a opção de mostrar clustering
        if (clusterOptionHasChanged && _mClusterManager != null) {
            // Clearing the items and dropping the manager makes the clustered branch below build a
            // new one, clearing the map and setting its listeners again.
            _mClusterManager.clearItems();
            _mClusterManager = null;
        }

        if (_gMap != null) {
            // All drawing runs in this callback, which receives the GoogleMap.
            _gMap.onMapReadyCallback(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // Reset first, so when no vehicle is drawn the max-extent button has no bounds
                    // to zoom to.
                    _viatBounds = null;

                    // Modo clusterizado para as marcas do mapa
                    if (_clustering) {
                        // The manager is built once and reused across redraws; the map is cleared
                        // only when it is created, removing plain markers left from non-clustered
                        // mode.
                        if (_mClusterManager == null) {
                            // Propriedades do clustering
                            googleMap.clear();
                            _mClusterManager = new ClusterManager<>(ctx, googleMap);
                            _mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<GeocarViatura>() {
                                @Override
                                public boolean onClusterItemClick(GeocarViatura viatura) {
                                    // The tapped item becomes the selection and the camera pans to
                                    // it; returning true consumes the tap so the map's default
                                    // marker handling does not run.
                                    _selected = viatura;
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(_selected.getPosition()));
                                    openSelectionPopup();
                                    return true;
                                }
                            });
                            _mClusterManager.setRenderer(new GeocarViatClusterRender(getActivity(), googleMap, _mClusterManager));
                            // Cluster changes are shown without animation.
                            _mClusterManager.setAnimation(false);

                            // The camera-idle listener lets the manager regroup after zoom or pan,
                            // and the marker-click listener routes taps to the item click listener
                            // above.
                            googleMap.setOnCameraIdleListener(_mClusterManager);
                            googleMap.setOnMarkerClickListener(_mClusterManager);
                        }

                        // Items are cleared on every redraw so adding the vehicles again does not
                        // duplicate them.
                        _mClusterManager.clearItems();
                    }

                    // Sem clustering
                    else {
                        // Plain mode removes every marker and redraws from scratch each time.
                        googleMap.clear();
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // The tag is the vehicle attached when the marker was added below;
                                // returning false keeps the map's default marker handling.
                                _selected = (GeocarViatura) marker.getTag();
                                openSelectionPopup();

                                return false;
                            }
                        });
                    }

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            // A map tap closes the popup and redraws with false, so the camera
                            // stays where the user left it.
                            closeSelectionPopup();
                            reloadMapLayers(false);
                        }
                    });

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    // LatLngBounds.Builder.build throws when no point was included, so this flag
                    // guards the build below.
                    boolean viatmarksadded = false;
                    if (_viats.getVehicles().size() > 0) {
                        GeocarViatura viat;
                        LatLng pos;
                        // Each position goes into the bounds whichever drawing mode is active.
                        for (int i = 0; i < _viats.getVehicles().size(); ++i) {
                            viatmarksadded = true;
                            viat = _viats.getVehicles().get(i);
                            pos = new LatLng(viat.getLat(), viat.getLon());
                            builder.include(pos);

                            // In plain mode the icon anchor comes from the vehicle's offset pair,
                            // and the tag links the marker back to the vehicle for the click
                            // listener.
                            if (_clustering)
                                _mClusterManager.addItem(viat);
                            else
                                googleMap.addMarker(new MarkerOptions()
                                        .position(pos)
                                        .anchor(viat.getIconOffset()[0], viat.getIconOffset()[1])
                                        .icon(BitmapDescriptorFactory.fromBitmap(viat.getBitmapIcon()))).setTag(viat);
                        }
                    }

                    // cluster() renders the items added above; without it the new items would not
                    // appear until the next camera idle.
                    if (_clustering && _mClusterManager != null)
                        _mClusterManager.cluster();

                    if (viatmarksadded) {
                        _viatBounds = builder.build();

                        // A primeira vez que abre o fragmento faz o zoom para a extensão máxima das marcas
                        if (firstappear) {
                            // 36 dp of padding: 480 dpi gives 108 px and 240 dpi gives 54 px.
                            int padding = getResources().getDisplayMetrics().densityDpi * 36 / DisplayMetrics.DENSITY_DEFAULT;
                            // Only the first appearance fits the camera to all markers; later
                            // redraws keep the user's view.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(_viatBounds, padding));
                        }
                    }
                }
            });
        }
    }

    /**
     * Faz o zoom máximo do mapa para a extensão máxima dos marcadores atuais.
     */
    private void zoomMapToMaxBounds() {
        // With no bounds nothing was drawn, so the button does nothing.
        if (_viatBounds != null) {
            _gMap.onMapReadyCallback(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    // Same padding as the first fit; for example 320 dpi gives 320 * 36 / 160 = 72
                    // px.
                    int padding = getResources().getDisplayMetrics().densityDpi * 36 / DisplayMetrics.DENSITY_DEFAULT;
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(_viatBounds, padding));
                }
            });
        }
    }

    /**
     * Abre o popup da viatura selecionada.
     */
    private void openSelectionPopup() {
        // Listener para o swipe na abertura
        _bottomSwipe.setAnimationListener(new Animation.AnimationListener() {
            // The popup becomes visible when the opening animation starts, and the animation is
            // cleared when it ends.
            @Override
            public void onAnimationStart(Animation animation) {
                _cv_popup.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _cv_popup.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // When the fragment has no activity the fields are not refreshed and only the opening
        // animation can run.
        Activity a = getActivity();

        if (a != null) {
            // A temporary session hides fleet, driver, alerts and CAN data, and shows a status
            // word instead of the speed.
            final boolean istemp = userlogged.isTemp();

            _tv_address.setText(_selected.getMorada());
            _tv_plate.setText(_selected.getMatricula());
            _tv_dh.setText(GGDateTimeUtils.getFormatedDateTime(a, new Date(_selected.getDataHora())));

            if (istemp) {
                _ll_nonteminfo.setVisibility(View.GONE);
                _ll_alerts.setVisibility(View.GONE);
                _ll_caninfo.setVisibility(View.GONE);
            }
            else {
                _ll_nonteminfo.setVisibility(View.VISIBLE);
                _tv_fleet.setText(_selected.getFrotaNome() == null ? "" : _selected.getFrotaNome());
                _tv_cond.setText(_selected.getCondutor() == null ? "--" : _selected.getCondutor());

                // The "STD" subscription has no CAN panel; otherwise each CAN value is formatted,
                // or "--" when it is null.
                if (_selected.getTipoSubscr().equals("STD")) {
                    _ll_caninfo.setVisibility(View.GONE);
                }
                else {
                    _ll_caninfo.setVisibility(View.VISIBLE);
                    _tv_canRPM.setText(_selected.getCanRPM() == null ? "--" : getString(R.string.viat_info_format_for_canrpm, _selected.getCanRPM()));
                    _tv_canFuel.setText(_selected.getCanFuelLevel() == null ? "--" : getString(R.string.viat_info_format_for_canfuel, _selected.getCanFuelLevel()));
                    _tv_canTemp.setText(_selected.getCanTemperature() == null ? "--" : getString(R.string.viat_info_format_for_cantemper, _selected.getCanTemperature()));
                    _tv_canRunHrs.setText(_selected.getCanRuntime() != null ? getString(R.string.viat_info_format_for_canruntime, _selected.getCanRuntime()) : "--");
                }

                // The alerts button shows only with at least one alert; the count is formatted in
                // the default locale.
                if (_selected.getAlCount() > 0) {
                    _ll_alerts.setVisibility(View.VISIBLE);
                    _tv_alertscount.setText(String.format(Locale.getDefault(), "%d", _selected.getAlCount()));
                } else {
                    _ll_alerts.setVisibility(View.GONE);
                }
            }

            // Icone da viatura
            int fid = a.getResources().getIdentifier("viaticon_" + _selected.getIcon(), "drawable", a.getPackageName());
            // getIdentifier returns 0 when no drawable named viaticon_ plus the icon name exists,
            // so the generic marker icon is used.
            if (fid != 0)
                _iv_icon.setImageResource(fid);
            else
                _iv_icon.setImageResource(R.drawable.viaticon_marker);

            // Estado da viatura
            String vel = "";
            // Transparent stays the background for no communication and for any status the switch
            // does not list; such statuses also leave the status image unchanged and the speed
            // text empty.
            int color = R.color.bpTransparent;
            switch (_selected.getGeocarStatus()) {
                case GeocarViatura.VIAT_STATUS_ON_MOVE:
                    _iv_status.setImageResource(R.drawable.round_play_circle_outline_18);
                    color = R.color.viat_status_back_play;
                    vel = istemp ? getString(R.string.viat_info_estado_em_movimento) :getString(R.string.viat_info_format_for_vel, _selected.getVel());
                    break;

                case GeocarViatura.VIAT_STATUS_ON_RALENTI:
                    _iv_status.setImageResource(R.drawable.round_pause_circle_outline_18);
                    color = R.color.viat_status_back_pause;
                    vel = istemp ? getString(R.string.viat_info_estado_em_relantim) : getString(R.string.viat_info_format_for_vel, _selected.getVel());
                    break;

                case GeocarViatura.VIAT_STATUS_ON_STOP:
                    _iv_status.setImageResource(R.drawable.round_mystop_circle_outline_18);
                    color = R.color.viat_status_back_stop;
                    vel = istemp ? getString(R.string.viat_info_estado_parado) : getString(R.string.viat_info_format_for_vel, _selected.getVel());
                    break;

                case GeocarViatura.VIAT_STATUS_NO_COMUNICATION:
                    _iv_status.setImageResource(R.drawable.round_warning_18);
                    // No communication shows a fixed text, even for a non-temporary session.
                    vel = getString(R.string.viat_info_estado_tresdias);
                    break;
            }

            _tv_vel.setText(vel);

            // The first list config flag decides whether the status strip is coloured; the list
            // fragment passes the same flag to its adapter.
            if (userdb.getListConfigs()[0])
                _ll_status.setBackgroundResource(color);
            else
                _ll_status.setBackgroundResource(R.color.bpTransparent);
        }

        // The animation runs only when the popup is hidden; when it is already open, tapping
        // another vehicle just refreshes its contents.
        if (_cv_popup.getVisibility() == View.INVISIBLE)
            _cv_popup.startAnimation(_bottomSwipe);
    }

    /**
     * Fecha o popup da viatura selecionada.
     */
    private void closeSelectionPopup() {
        // Only an open popup is closed, so repeated map taps only redraw.
        if (_cv_popup.getVisibility() == View.VISIBLE) {
            // Listener que no início da animação torna invisivel o popup
            _topSwipe.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Becoming INVISIBLE at the start lets the next openSelectionPopup see it as
                    // hidden and animate it in again.
                    _cv_popup.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _cv_popup.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The vehicle's selected flag is cleared before the reference is dropped.
            if (_selected != null)
                _selected.setSelected(false);

            _cv_popup.startAnimation(_topSwipe);

            // With no selection, the next buildContent passes -1 to the query.
            _selected = null;
        }
    }

    /**
     * Notificação externa de alteração da opção de agrupamento de marcas.
     */
    @SuppressWarnings("unused")
    public void notifyClusterOptionSetChanged() {
        // Only raises the flag; reloadMapLayers acts on it at the next redraw.
        this.clusterOptionHasChanged = true;
    }

}
