package pt.cytafen.gggeocarmobile.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.gggeocarmobile.AlertsActivity;
import pt.cytafen.gggeocarmobile.PercursosActivity;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.ViatInfoActivity;
import pt.cytafen.gggeocarmobile.adapters.ViatsListAdapter;

/**
 * Fragmento de lista.
 */
public class FragmentViatsList extends FragmentViatsGeneric {

    private ListView _lv_coorInfo;
    private ViatsListAdapter _listAdpater;
    private TextView _tv_noresults;
    private SwipeRefreshLayout _srl;
    private SwipeRefreshLayout.OnRefreshListener _swipeRefresh;

    /**
     * Construção dos dados de interação do utilizador com a listagem.
     *
     * @param firstAppear Indica se está na primeira vez que é visivel para o utilizador.
     */
    @Override
    public void buildContent(final boolean firstAppear) {
        GGLogger.log_d("--------------------------------------------------------------- BUILD LIST: search for '" + searchText + "'");

        // An empty result hides the list and shows the no-results text; the adapter keeps its
        // previous cursor and the empty one is closed.
        Cursor newcur = userdb.getViatsInfo(searchText);
        if (newcur.getCount() > 0) {
            _tv_noresults.setVisibility(View.GONE);
            _lv_coorInfo.setVisibility(View.VISIBLE);

            boolean[] listConfigs = userdb.getListConfigs();

            // The adapter is reused only while the compact flag (listConfigs[1]) is unchanged; a
            // change builds a new adapter with the new cursor.
            if (_listAdpater != null && _listAdpater.isCompactList() == listConfigs[1]) {
                _listAdpater.changeCursor(newcur);
                // The status-colour and compact flags are passed again, so a change of
                // listConfigs[0] alone still reaches the reused adapter.
                _listAdpater.setListConfigs(listConfigs[0], listConfigs[1]);
                _listAdpater.notifyDataSetChanged();
            }
            else {
                // The adapter it replaces closes its cursor.
                if (_listAdpater != null)
                    _listAdpater.changeCursor(null);
                _listAdpater = new ViatsListAdapter(
                        getActivity(),
                        newcur,
                        userlogged.isTemp(),
                        listConfigs[0],
                        listConfigs[1],
                        new ViatsListAdapter.OnOptionsClickListner() {
                            @Override
                            public void onOptionsClick(View view, long viatId, String plate, String icon) {
                                int id = view.getId();
                                // The options listener receives the row's vehicle id, plate and
                                // icon, so these screens open without reading the cursor.
                                if (id == R.id.ll_alerts) {
                                    startActivity(
                                            new Intent(getActivity(), AlertsActivity.class)
                                                    .putExtra(AlertsActivity.EXTRA_SEARCH_FOR_PLATE, plate)
                                    );
                                }
                                else if (id == R.id.bt_viewpaths) {
                                    startActivity(new Intent(getActivity(), PercursosActivity.class)
                                            .putExtra("extra_viatid", viatId)
                                            .putExtra("extra_viaticon", icon));
                                }
                            }
                        }
                );
                _lv_coorInfo.setAdapter(_listAdpater);
            }
        }
        else {
            _tv_noresults.setVisibility(View.VISIBLE);
            _lv_coorInfo.setVisibility(View.GONE);
            newcur.close();
        }
        // The refresh indicator is stopped in both branches, including when the search finds
        // nothing.
        _srl.setRefreshing(false);
    }

    /**
     * Método base para construção do layout dinâmico. Contem o {@link SwipeRefreshLayout} e o
     * {@link ListView}.
     *
     * @param inflater LayoutInflater usado para inflar uma vista.
     * @param container Contentor no qual este fragmento pertence.
     * @param savedInstanceState Se diferente de null o fragmento é carregado do estado guardado.
     *
     * @return A vista do fragmento.
     */    @Override
    protected View loadFromLayout(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_viatslist, container, false);

        _lv_coorInfo = (ListView) layout.findViewById(R.id.lv_viats);
        _srl = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
        _tv_noresults = (TextView) layout.findViewById(R.id.tv_noresults);
        _srl.setColorSchemeResources(R.color.gg_primary_color, R.color.gg_primary_color_press);

        // The listener is attached only while the layout is inflated, so setSwipeRefresh must be
        // called before the view is created.
        if (_swipeRefresh != null) {
            _srl.setOnRefreshListener(_swipeRefresh);
        }

        _lv_coorInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), ViatInfoActivity.class);
                // l is the adapter's row id, sent as the vehicle id.
                intent.putExtra("extra_viat", l);
                startActivity(intent);
            }
        });

        return layout;
    }

    /**
     * Define o evento externo a associar ao SwipeRefresh.
     *
     * @param swipeRefresh Interface de notificação.
     *
     * @return Fragmento para chaining.
     */
    public FragmentViatsList setSwipeRefresh(final SwipeRefreshLayout.OnRefreshListener swipeRefresh) {
        this._swipeRefresh = swipeRefresh;
        // Returns this, so the call can be chained when the fragment is created.
        return this;
    }

}
