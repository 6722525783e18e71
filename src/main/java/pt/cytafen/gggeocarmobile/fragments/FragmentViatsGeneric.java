package pt.cytafen.gggeocarmobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.gggeocarmobile.dto.GeocarSession;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

/**
 * Modelo base para os fragmentos de visualização de viaturas. Contém métodos centrais para construção
 * dos dados.
 */
public abstract class FragmentViatsGeneric extends Fragment {

    protected Context ctx;
    // Utilizador autenticado
    GeocarSession userlogged = null;
    // BD Interna
    SQLiteUserDB userdb;
    // Texto de pesquisa
    String searchText = "";

    public FragmentViatsGeneric() {
    }

    /**
     * Método base para a criação e construção dos dados do fragmento. Dispara a chamada para o
     * {@link #buildContent(boolean)} e {@link #buildGenericUI()}.
     *
     * @param inflater LayoutInflater usado para inflar uma vista.
     * @param container Contentor no qual este fragmento pertence.
     * @param savedInstanceState Se diferente de null o fragmento é carregado do estado guardado.
     *
     * @return A vista do fragmento.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ctx is set before loadFromLayout, so subclasses may use it while inflating.
        ctx = getActivity();
        View v = loadFromLayout(inflater, container, savedInstanceState);

        // buildGenericUI must run before buildContent, because it opens userdb, which buildContent
        // queries.
        if (ctx != null) {
            userlogged = GeocarSharedPrefs.getSession(ctx);
            buildGenericUI();

            // Constrói o conteúdo dinâmico
            buildContent(true);
        }
        else
            GGLogger.log_e(getClass().getName(), "Context is null!!");

        return v;
    }

    /**
     * Método base de destruição do fragmento. Fecha a conexão com a BD interna.
     */
    @Override
    public void onDestroy() {
        // The reference is cleared after closing, so buildGenericUI opens a fresh database if it
        // runs again.
        if (userdb != null) {
            userdb.close();
            userdb = null;
        }

        super.onDestroy();
    }

    /**
     * Método genérico para a construção dos dados de interação do utilizador com o fragmento.
     *
     * @param firstAppear Indica se está na primeira vez que é visivel para o utilizador.
     */
    abstract public void buildContent(boolean firstAppear);

    /**
     * Construção genérica da interface.
     */
    private void buildGenericUI() {
        // The database is opened only once and reused while the fragment lives.
        if (userdb == null) {
            Context activity = getContext();
            if (activity != null) {
                pt.cytafen.gggeocarmobile.dto.GeocarSession s = GeocarSharedPrefs.getSession(activity);
                userdb = new SQLiteUserDB(getActivity(), s.getUsername(), 1);
            }
            else
                GGLogger.log_e(getClass().getName(), "Context is null!!!");
        }
    }

    /**
     * Coloca o texto de pesquisa no fragmento.
     *
     * @param searchText Texto a pesquisar.
     */
    public void setSeacrhText(final String searchText) {
        // Only stores the text; the list or map changes only when buildContent runs again.
        this.searchText = searchText;
    }

    /**
     * Método genérico para a construção do layout do fragmento. A vista a inflar deve ser definida por
     * cada fragmento que implemente este modelo.
     *
     * @param inflater LayoutInflater usado para inflar uma vista.
     * @param container Contentor no qual este fragmento pertence.
     * @param savedInstanceState Se diferente de null o fragmento é carregado do estado guardado.
     *
     * @return A vista do fragmento.
     */
    abstract protected View loadFromLayout(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

}
