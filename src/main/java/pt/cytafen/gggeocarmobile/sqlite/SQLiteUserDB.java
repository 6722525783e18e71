/*
 * Keeps a per-session SQLite database of vehicles with their last position and status, screen
 * alerts per vehicle, fleets, and a one-row table of user settings. getCreateTableScripts builds
 * the four tables from the SQLiteColumn constants and seeds the single settings row, which every
 * typed get and update method then reads or overwrites with no WHERE clause. Vehicle queries join
 * vehicles to alerts so each vehicle row carries the sum of its alert occurrences, filtered by the
 * stored visible statuses and hidden fleets and sorted by a stored order index. getViatsForMap
 * turns that cursor into GeocarViatura objects that share one marker config. Methods returning a
 * Cursor leave it open for the caller; methods that open a cursor for their own use close it
 * before returning.
 */
package pt.cytafen.gggeocarmobile.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import pt.cytafen.core.ggutils.sqlite.GGSQLiteDB;
import pt.cytafen.core.ggutils.sqlite.SQLiteColumn;
import pt.cytafen.core.ggutils.sqlite.SQLiteTable;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.dto.LocalVehicles;
import pt.cytafen.gggeocarmobile.dto.VehicleMarkerConfig;

public class SQLiteUserDB extends GGSQLiteDB {
    // Tabelas
    private static final String CURSOR_ADAPTER_ID_NEEDED = "rowid AS _id";
    /**
     * Holds exactly one row, created by the trailing INSERT in getCreateTableScripts; the conf
     * getters read the first row and the conf setters update every row.
     */
    public static final String TABLE_USER_CONFIGS = "t_conf";
    public static final String TABLE_VIATS = "t_viats";
    public static final String TABLE_ALERTSECRA = "t_arecra";
    public static final String TABLE_FROTAS = "t_frotas";


    // Colunas t_viats
    public static final SQLiteColumn COLUMN_VIAT_ID_VIAT =              new SQLiteColumn("id_viat",     "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_PLATE =                new SQLiteColumn("plate",       "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_LAT =                  new SQLiteColumn("lat",         "REAL");
    public static final SQLiteColumn COLUMN_VIAT_LON =                  new SQLiteColumn("lon",         "REAL");
    public static final SQLiteColumn COLUMN_VIAT_ADDRESS =              new SQLiteColumn("addr",        "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_VEL =                  new SQLiteColumn("vel",         "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_PER =                  new SQLiteColumn("per",         "TEXT NOT NULL");
    /**
     * Also drives the newest-first ordering choice of the vehicle list.
     */
    public static final SQLiteColumn COLUMN_VIAT_DH =                   new SQLiteColumn("dh",          "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_FLEET =                new SQLiteColumn("feet",        "TEXT");
    public static final SQLiteColumn COLUMN_VIAT_FLEET_ID =             new SQLiteColumn("fid",         "TEXT");
    public static final SQLiteColumn COLUMN_VIAT_KMS =                  new SQLiteColumn("kms",         "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_ICON =                 new SQLiteColumn("icon",        "TEXT");
    public static final SQLiteColumn COLUMN_VIAT_COND =                 new SQLiteColumn("cond",        "TEXT");
    public static final SQLiteColumn COLUMN_VIAT_DIRECT =               new SQLiteColumn("dir",         "REAL");
    /**
     * Compared against the VIATS_VISIBLE_STATUSES values, both in the visible-status filter and in
     * the per-status counts.
     */
    public static final SQLiteColumn COLUMN_VIAT_STATUS =               new SQLiteColumn("mstat",       "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_SUBTYPE =              new SQLiteColumn("type",                "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_VIAT_CAN_RPM =              new SQLiteColumn("can_rpm",             "INTEGER");
    public static final SQLiteColumn COLUMN_VIAT_CAN_TEMPER =           new SQLiteColumn("can_temp",            "INTEGER");
    public static final SQLiteColumn COLUMN_VIAT_CAN_FUELLEVEL =        new SQLiteColumn("can_flevel",          "REAL");
    public static final SQLiteColumn COLUMN_VIAT_CAN_RUNTIME =        new SQLiteColumn("can_runtime",         "REAL");

    // colunas t_conf
    public static final SQLiteColumn COLUMN_USERCONFS_LASTSYNC =                   new SQLiteColumn("coor",                "INTEGER DEFAULT NULL");
    /**
     * This and the following conf columns all carry defaults, so the seeded row inserted with only
     * rowid already has a usable value in every column.
     */
    public static final SQLiteColumn COLUMN_USERCONFS_LASTVERSION =                 new SQLiteColumn("lversion",            "INTEGER NOT NULL DEFAULT 0");
    public static final SQLiteColumn COLUMN_USERCONFS_LISTCOMPACT =                 new SQLiteColumn("lcompact",            "INTEGER NOT NULL DEFAULT 0");
    public static final SQLiteColumn COLUMN_USERCONFS_LISTCOLOR =                   new SQLiteColumn("lcolor",              "INTEGER NOT NULL DEFAULT 0");
    public static final SQLiteColumn COLUMN_USERCONFS_SYNCTIME =                    new SQLiteColumn("synctime",            "INTEGER NOT NULL DEFAULT 60000");
    public static final SQLiteColumn COLUMN_USERCONFS_SYNCNOTIFICATIONS =           new SQLiteColumn("syncnoty",            "INTEGER NOT NULL DEFAULT 1");
    /**
     * Index into VIATS_LIST_ORDER_CLAUSES, so valid values are 0 to 3; the default 0 sorts by
     * plate.
     */
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_ORDER =                 new SQLiteColumn("vorder",              "INTEGER DEFAULT 0");
    /**
     * One character per entry of VIATS_VISIBLE_STATUSES, where '1' means visible. The default
     * '1110' shows statuses 1, 2 and 3 and hides 4.
     */
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_STATUSVISIBLES =        new SQLiteColumn("vstatvis",            "TEXT NOT NULL DEFAULT '1110'");
    /**
     * Marker defaults: stroke width 2, background alpha 250, and plate, icon and direction shown
     * (1), read back as booleans by comparing with 1.
     */
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_CLUSTERING =            new SQLiteColumn("vclusters",           "INTEGER DEFAULT 1");
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_MARKERSTROKE =          new SQLiteColumn("vmark_stroke",        "INTEGER DEFAULT 2");
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_MARKERBACKALPHA =       new SQLiteColumn("vmark_bcalpha",       "INTEGER DEFAULT 250");
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_MARKERSHOWPLATE =       new SQLiteColumn("vmark_plate",         "INTEGER DEFAULT 1");
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_MARKERSHOWICON =        new SQLiteColumn("vmark_icon",          "INTEGER DEFAULT 1");
    public static final SQLiteColumn COLUMN_USERCONFS_VIATS_MARKERSHOWDIRECTION =   new SQLiteColumn("vmark_dir",           "INTEGER DEFAULT 1");
    /**
     * Spliced unquoted into a NOT IN (...) clause by getViatsInfo, so it must read as a
     * comma-separated SQL list; the default '-1' gives "fid NOT IN (-1)".
     */
    public static final SQLiteColumn COLUMN_USERCONFS_FLEETS_HIDDEN =               new SQLiteColumn("fleethidden",         "TEXT NOT NULL DEFAULT '-1'");
    public static final SQLiteColumn COLUMN_USERCONFS_ALERTSVISIBLES =              new SQLiteColumn("avis",                "TEXT NOT NULL DEFAULT ' :vel:dist:poi:geof:bat:comb:pan:ign:rel:relcan'");

    // Colunas t_arecra
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_ID_ALRTA =                  new SQLiteColumn("id_alrta",    "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_VIATID =                    new SQLiteColumn("vid",         "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_VIATPLATE =                 new SQLiteColumn("vplate",      "TEXT");
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_TIPO =                      new SQLiteColumn("tipo",        "TEXT NOT NULL");
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_LAST_DH =                   new SQLiteColumn("dh",          "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_INFO =                      new SQLiteColumn("info",        "TEXT");
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_OCUURENCES =                new SQLiteColumn("jsonevs",     "TEXT");
    /**
     * Summed per vehicle by the vehicle queries and over the whole table by getCountsToResume.
     */
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_OCUURENCES_COUNT =          new SQLiteColumn("nevs",        "INTEGER NOT NULL");
    /**
     * 0 means unread, 1 read; readOnAPPAllAlerts sets it to 1 and the unread queries match only
     * the exact value 0.
     */
    public static final SQLiteColumn COLUMN_ALERTS_ECRA_READ_ON_APP =               new SQLiteColumn("read",        "INTEGER DEFAULT 0");


    // Colunas t_frotas
    public static final SQLiteColumn COLUMN_FROTA_ID =              new SQLiteColumn("id",  "INTEGER NOT NULL");
    public static final SQLiteColumn COLUMN_FROTA_NAME =            new SQLiteColumn("name","TEXT NOT NULL");


    /**
     * Context kept for building GeocarViatura objects and for reading the session in getViatsInfo.
     */
    private Context _ctx;
    public SQLiteUserDB(Context ctx, String sessionHash, int sessionId) {
        // The file name comes from the session hash, so each session gets its own database file,
        // for example hash "abc" gives "abc.db".
        super(ctx, sessionHash+".db", 20, sessionId);
        _ctx = ctx;
    }

    /**
     * Returns four CREATE scripts plus an INSERT of one row with rowid NULL, which SQLite turns
     * into a new rowid while every other column takes its declared default; without that row every
     * conf getter falls back to its no-row value and every conf setter updates nothing.
     */
    @Override
    protected String[] getCreateTableScripts() {
        // Criar script a partir de colunas
        SQLiteTable tabelaUserConfs = new SQLiteTable(TABLE_USER_CONFIGS, new SQLiteColumn[]{
                COLUMN_USERCONFS_LASTSYNC,
                COLUMN_USERCONFS_LASTVERSION,
                COLUMN_USERCONFS_LISTCOMPACT,
                COLUMN_USERCONFS_LISTCOLOR,
                COLUMN_USERCONFS_SYNCTIME,
                COLUMN_USERCONFS_SYNCNOTIFICATIONS,
                COLUMN_USERCONFS_ALERTSVISIBLES,
                COLUMN_USERCONFS_VIATS_ORDER,
                COLUMN_USERCONFS_VIATS_STATUSVISIBLES,
                COLUMN_USERCONFS_VIATS_CLUSTERING,
                COLUMN_USERCONFS_VIATS_MARKERSTROKE,
                COLUMN_USERCONFS_VIATS_MARKERBACKALPHA,
                COLUMN_USERCONFS_VIATS_MARKERSHOWPLATE,
                COLUMN_USERCONFS_VIATS_MARKERSHOWICON,
                COLUMN_USERCONFS_VIATS_MARKERSHOWDIRECTION,
                COLUMN_USERCONFS_FLEETS_HIDDEN,
        });
        SQLiteTable tabelaViats = new SQLiteTable(TABLE_VIATS, new SQLiteColumn[]{
                COLUMN_VIAT_ID_VIAT,
                COLUMN_VIAT_PLATE,
                COLUMN_VIAT_LAT,
                COLUMN_VIAT_LON,
                COLUMN_VIAT_ADDRESS,
                COLUMN_VIAT_VEL,
                COLUMN_VIAT_PER,
                COLUMN_VIAT_DH,
                COLUMN_VIAT_FLEET,
                COLUMN_VIAT_FLEET_ID,
                COLUMN_VIAT_KMS,
                COLUMN_VIAT_ICON,
                COLUMN_VIAT_COND,
                COLUMN_VIAT_DIRECT,
                COLUMN_VIAT_STATUS,
                COLUMN_VIAT_SUBTYPE,
                COLUMN_VIAT_CAN_RPM,
                COLUMN_VIAT_CAN_FUELLEVEL,
                COLUMN_VIAT_CAN_TEMPER,
                COLUMN_VIAT_CAN_RUNTIME
        });
        SQLiteTable tabelaArecra = new SQLiteTable(TABLE_ALERTSECRA, new SQLiteColumn[]{
                COLUMN_ALERTS_ECRA_ID_ALRTA,
                COLUMN_ALERTS_ECRA_LAST_DH,
                COLUMN_ALERTS_ECRA_VIATID,
                COLUMN_ALERTS_ECRA_VIATPLATE,
                COLUMN_ALERTS_ECRA_TIPO,
                COLUMN_ALERTS_ECRA_INFO,
                COLUMN_ALERTS_ECRA_OCUURENCES,
                COLUMN_ALERTS_ECRA_OCUURENCES_COUNT,
                COLUMN_ALERTS_ECRA_READ_ON_APP
        });
        SQLiteTable tabelaFrota = new SQLiteTable(TABLE_FROTAS, new SQLiteColumn[]{
                COLUMN_FROTA_ID,
                COLUMN_FROTA_NAME,
        });
        return new String[]{
                tabelaUserConfs.getSQLiteScript(),
                tabelaViats.getSQLiteScript(),
                tabelaArecra.getSQLiteScript(),
                tabelaFrota.getSQLiteScript(),
                "INSERT INTO "+TABLE_USER_CONFIGS+" (rowid) VALUES (NULL)"
        };
    }



    /*
    ######   #######  ##        ######  ######## ########  ######
    ##    ## ##     ## ##       ##    ##    ##    ##       ##    ##
    ##       ##     ## ##       ##          ##    ##       ##
    ##       ##     ## ##       ##          ##    ######    ######
    ##       ##     ## ##       ##          ##    ##             ##
    ##    ## ##     ## ##       ##    ##    ##    ##       ##    ##
    ######   #######  ########  ######     ##    ########  ######

   */
    private static final String QUERY_VIAT_INFO_SELECT = "SELECT " +
            "v."+COLUMN_VIAT_ID_VIAT.getName()+"," +
            "v."+COLUMN_VIAT_PLATE.getName()+"," +
            "v."+COLUMN_VIAT_LAT.getName()+"," +
            "v."+COLUMN_VIAT_LON.getName()+"," +
            "v."+COLUMN_VIAT_ADDRESS.getName()+"," +
            "v."+COLUMN_VIAT_VEL.getName()+"," +
            "v."+COLUMN_VIAT_PER.getName()+"," +
            "v."+COLUMN_VIAT_DH.getName()+"," +
            "v."+COLUMN_VIAT_FLEET.getName()+"," +
            "NULL," +
            "v."+COLUMN_VIAT_FLEET_ID.getName()+"," +
            "v."+COLUMN_VIAT_KMS.getName()+"," +
            "v."+COLUMN_VIAT_ICON.getName()+"," +
            "v."+COLUMN_VIAT_COND.getName()+"," +
            "NULL," +
            "SUM(a."+COLUMN_ALERTS_ECRA_OCUURENCES_COUNT+")," +
            "v.rowid AS _id," +
            "v."+COLUMN_VIAT_STATUS+"," +
            "v."+COLUMN_VIAT_DIRECT+"," +
            "v."+COLUMN_VIAT_CAN_RPM+"," +
            "v."+COLUMN_VIAT_CAN_FUELLEVEL+"," +
            "v."+COLUMN_VIAT_CAN_TEMPER+"," +
            "v."+COLUMN_VIAT_CAN_RUNTIME+"," +
            "v."+ COLUMN_VIAT_SUBTYPE+" " +
            "FROM " +
            TABLE_VIATS+" v " +
            "LEFT OUTER JOIN "+TABLE_ALERTSECRA+" a " +
            "ON a."+COLUMN_ALERTS_ECRA_VIATID.getName()+"= v."+COLUMN_VIAT_ID_VIAT.getName();

    /**
     * Position i here pairs with character i of the vstatvis string and with slot i of the
     * getCountsToResume result, so reordering it changes the meaning of both.
     */
    private static final int[] VIATS_VISIBLE_STATUSES = new int[]{
            GeocarViatura.VIAT_STATUS_ON_MOVE,
            GeocarViatura.VIAT_STATUS_ON_RALENTI,
            GeocarViatura.VIAT_STATUS_ON_STOP,
            GeocarViatura.VIAT_STATUS_NO_COMUNICATION
    };
    /**
     * Picked by the vorder setting: 0 plate, 1 fleet column, 2 status, 3 newest dh first; plate
     * and fleet compare case-insensitively.
     */
    private static final String[] VIATS_LIST_ORDER_CLAUSES = new String[]{
            "v."+COLUMN_VIAT_PLATE.getName()+" COLLATE NOCASE ASC",
            "v."+COLUMN_VIAT_FLEET.getName()+" COLLATE NOCASE ASC",
            "v."+COLUMN_VIAT_STATUS.getName()+" ASC",
            "v."+COLUMN_VIAT_DH.getName()+" DESC",

    };

    /**
     * Builds the WHERE clause from stored settings plus an optional search text and returns an
     * open cursor the caller must close; filter must not be null.
     */
    public Cursor getViatsInfo(String filter) {
        // The -9999 entry keeps the IN list non-empty and lets each visible status be appended as
        // ",n"; with vstatvis "0000" the clause is just IN (-9999) and only rows with status -9999
        // can match.
        String where = COLUMN_VIAT_STATUS.getName()+" IN (-9999";
        String conf = getStringConf(COLUMN_USERCONFS_VIATS_STATUSVISIBLES);
        // Read before the query and used directly as an array index into VIATS_LIST_ORDER_CLAUSES.
        int order = getIntegerConf(COLUMN_USERCONFS_VIATS_ORDER);
        // Character i of the vstatvis string switches on status VIATS_VISIBLE_STATUSES[i], so the
        // string must not be longer than that array. Only the character '1' counts as visible.
        for(int i=0; i<conf.length(); i++) {
            // For example "1010" appends VIATS_VISIBLE_STATUSES[0] and [2], giving IN (-9999,a,c)
            // with those two status values.
            if(conf.charAt(i) == '1') {
                where += ","+VIATS_VISIBLE_STATUSES[i];
            }
        }
        where += ")";

        // Se nao for sessao temporaria insere a verificação de viaturas ocultas
        if(!GeocarSharedPrefs.getSession(_ctx).isTemp()) {
            where += " AND v."+COLUMN_VIAT_FLEET_ID.getName()+ " NOT IN ("+
                    getStringConf(COLUMN_USERCONFS_FLEETS_HIDDEN)+")";
        }

        // Filtro
        String[] whereArgs = null;
        // An empty string skips the search clause and leaves whereArgs null, so the query binds no
        // arguments.
        if(!filter.equals("")) {
            where += " AND (v."+COLUMN_VIAT_PLATE.getName()+" COLLATE NOCASE LIKE ('%' || ? || '%')" +
                    " OR v."+COLUMN_VIAT_COND.getName()+" COLLATE NOCASE LIKE ('%' || ? || '%')" +
                    " OR v."+COLUMN_VIAT_FLEET.getName()+" COLLATE NOCASE LIKE ('%' || ? || '%'))";
            // The same text is bound once per placeholder, in the order plate, cond, fleet; the
            // ('%' || ? || '%') pattern makes each a case-insensitive substring match, so "ab"
            // matches plate "XAB-12".
            whereArgs = new String[]{filter, filter, filter};
        }

        // GROUP BY collapses the outer join's one row per alert into one row per vehicle, so the
        // SUM column holds that vehicle's total occurrences, for example alerts with nevs 2 and 3
        // give 5, and NULL when it has no alerts.
        return getDB().rawQuery(
            QUERY_VIAT_INFO_SELECT + " WHERE "+where+" GROUP BY v."+COLUMN_VIAT_ID_VIAT.getName()+" " +
                    "ORDER BY "+VIATS_LIST_ORDER_CLAUSES[order],
        whereArgs);
    }

    /**
     * Runs the same filtered, ordered query as getViatsInfo and returns the vehicles in list order
     * together with the list index of selectedVeiculeId.
     */
    public LocalVehicles getViatsForMap(String filter, long selectedVeiculeId) {
        Cursor cursor = getViatsInfo(filter);

        ArrayList<GeocarViatura> viaturas = new ArrayList<>();
        // Read once and shared by every vehicle built in the loop, instead of one settings query
        // per row.
        VehicleMarkerConfig markerConfigs = getViatsMarkerConfigs();
        // Bounds da area de viaturas apresentadas no mapa
        double mapAreaMaxLat = Integer.MIN_VALUE;
        double mapAreaMinLat = Integer.MAX_VALUE;
        double mapAreaMaxLon = Integer.MIN_VALUE;
        double mapAreaMinLon = Integer.MAX_VALUE;
        // Stays -1 when the selected vehicle is not among the returned rows, for example when the
        // filter or a hidden fleet excludes it.
        int selectedCameraPosition = -1;
        while(cursor.moveToNext()) {
            GeocarViatura aux = new GeocarViatura(_ctx, markerConfigs, cursor);
            if(aux.getId() == selectedVeiculeId) {
                // Every row is appended, so the cursor position equals the index in viaturas: the
                // third row gives 2.
                selectedCameraPosition = cursor.getPosition();
            }

            // Bounds
            if(aux.getLat() < mapAreaMinLat) { mapAreaMinLat = aux.getLat(); }
            if(aux.getLat() > mapAreaMaxLat) { mapAreaMaxLat = aux.getLat(); }
            if(aux.getLon() < mapAreaMinLon) { mapAreaMinLon = aux.getLon(); }
            if(aux.getLon() > mapAreaMaxLon) { mapAreaMaxLon = aux.getLon(); }
            // Adicionar à lista
            viaturas.add(aux);
        }

        // Fechar cursor
        cursor.close();


        return new LocalVehicles(viaturas, selectedCameraPosition);
    }


    /**
     * Returns one count per status in VIATS_VISIBLE_STATUSES, in that order, followed by the total
     * alert occurrences in the last slot. For example, four statuses give an array of five. These
     * counts ignore the visible-status and hidden-fleet settings that getViatsInfo applies.
     */
    public int[] getCountsToResume() {
        // One slot per status plus one for alerts: with four statuses the array has five entries.
        int[] contadores = new int[VIATS_VISIBLE_STATUSES.length+1];
        // Viaturas
        for(int i=0; i<VIATS_VISIBLE_STATUSES.length; i++) {
            // The status is bound as text and compared with the INTEGER column, where SQLite's
            // column affinity makes "1" equal to 1.
            Cursor cursor = getDB().query(
                    TABLE_VIATS+" v",
                    new String[]{"COUNT(rowid)"},
                    COLUMN_VIAT_STATUS.getName() + "=?",
                    new String[]{"" + VIATS_VISIBLE_STATUSES[i]},
                    null,
                    null,
                    null);
            // COUNT with no GROUP BY yields one row even when nothing matches, so this branch
            // reads 0 in that case too.
            if(cursor.moveToFirst()) {
                contadores[i] = cursor.getInt(0);
            } else {
                contadores[i] = 0;
            }
            cursor.close();
        }
        // Alertas
        Cursor cursor = getDB().query(
                TABLE_ALERTSECRA,
                new String[]{"SUM("+COLUMN_ALERTS_ECRA_OCUURENCES_COUNT+")"},
                null,
                null,
                null,
                null,
                null);
        // SUM with no GROUP BY also yields one row, holding NULL when the alert table is empty.
        if(cursor.moveToFirst()) {
            contadores[contadores.length-1] = cursor.getInt(0);
        } else {
            contadores[contadores.length-1] = 0;
        }
        cursor.close();

        return contadores;
    }


    /**
     * SUM with no GROUP BY collapses the joined alert rows into one row, so the total covers every
     * alert of this vehicle. An unknown id still gives that one row, with a null id.
     */
    public GeocarViatura getViatInfo(long id_veic) {
        // Same joined select as the vehicle list but without GROUP BY, so the whole result is a
        // single aggregated row.
        Cursor cursor = getDB().rawQuery(
                QUERY_VIAT_INFO_SELECT+" WHERE "+COLUMN_VIAT_ID_VIAT.getName()+"=?",
                new String[]{""+id_veic});
        GeocarViatura viatura = null;
        if(cursor.moveToNext() && !cursor.isNull(0)) {
            // Marker configs are re-read from the settings table on every call.
            viatura = new GeocarViatura(_ctx, getViatsMarkerConfigs(), cursor);
        }
        cursor.close();
        // Null when the id matched no vehicle.
        return viatura;
    }

    /**
     * Fleets sorted by name ignoring case; the returned cursor is open and owned by the caller.
     */
    public Cursor getFrotas() {
        return getDB().query(
                TABLE_FROTAS,
                new String[]{
                        COLUMN_FROTA_ID.getName(),
                        COLUMN_FROTA_NAME.getName()
                },
                null,
                null,
                null,
                null,
                COLUMN_FROTA_NAME.getName()+" COLLATE NOCASE ASC"
        );
    }










    /*
       ######   #######  ##    ## ########    ###     ######
      ##    ## ##     ## ###   ## ##         ## ##   ##    ##
      ##       ##     ## ####  ## ##        ##   ##  ##
      ##       ##     ## ## ## ## ######   ##     ##  ######
      ##       ##     ## ##  #### ##       #########       ##
      ##    ## ##     ## ##   ### ##       ##     ## ##    ##
       ######   #######  ##    ## ##       ##     ##  ######
     */
    public void loadUserConfigsToSharedPreferences(Context context) {
        // Writes to the default preferences of the given context, not of the context held by this
        // object.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Configs
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{
                        COLUMN_USERCONFS_LISTCOMPACT.getName(),
                        COLUMN_USERCONFS_LISTCOLOR.getName(),
                        COLUMN_USERCONFS_SYNCTIME.getName(),
                        COLUMN_USERCONFS_SYNCNOTIFICATIONS.getName()
                },
                null,
                null,
                null,
                null,
                null
        );
        // With no settings row nothing is put, and the apply below commits an empty edit.
        if(cursor.moveToFirst()) {
            // Dados
            editor.putBoolean("prefs_compactviats", cursor.getInt(0)==1);
            // Stored flags become true only for the exact value 1; any other value gives false.
            editor.putBoolean("prefs_distinctviats", cursor.getInt(1)==1);
            // Saved as a string, so the default 60000 becomes "60000" and readers of prefs_sync
            // must parse it.
            editor.putString("prefs_sync", String.valueOf(cursor.getInt(2)));
            // Same 1-means-true rule as the two flags above.
            editor.putBoolean("prefs_notynewalerts", cursor.getInt(3)==1);
        }
        cursor.close();

        // Aplicar as configuracoes
        editor.apply();
    }


    /*
     ##     ## #### ########  ######  ########  ######  ########  ######
     ##     ##  ##  ##       ##    ##    ##    ##    ## ##       ##    ##
     ##     ##  ##  ##       ##          ##    ##       ##       ##
     ##     ##  ##  ######   ##          ##    ##       ######    ######
      ##   ##   ##  ##       ##          ##    ##       ##             ##
       ## ##    ##  ##       ##    ##    ##    ##    ## ##       ##    ##
        ###    #### ########  ######     ##     ######  ########  ######
     */
    public VehicleMarkerConfig getViatsMarkerConfigs() {
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{
                        COLUMN_USERCONFS_VIATS_MARKERSTROKE.getName(),
                        COLUMN_USERCONFS_VIATS_MARKERBACKALPHA.getName(),
                        COLUMN_USERCONFS_VIATS_MARKERSHOWPLATE.getName(),
                        COLUMN_USERCONFS_VIATS_MARKERSHOWICON.getName(),
                        COLUMN_USERCONFS_VIATS_MARKERSHOWDIRECTION.getName()
                },
                null,
                null,
                null,
                null,
                null
        );

        // Null is returned when the settings table has no row.
        VehicleMarkerConfig configs = null;
        // Column positions 0 to 4 must stay in step with the column list above and the
        // constructor's argument order: stroke, alpha, plate, icon, direction.
        if(cursor.moveToFirst()) {
            // Dados
            configs = new VehicleMarkerConfig(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2)==1,
                    cursor.getInt(3)==1,
                    cursor.getInt(4)==1
            );
        }
        cursor.close();
        return configs;
    }

    /**
     * Overwrites all five marker settings at once; the booleans are stored as 1 or 0 so that
     * getViatsMarkerConfigs' comparison with 1 reads them back.
     */
    public boolean saveViatsMarkerConfigs(VehicleMarkerConfig markerConfig) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_USERCONFS_VIATS_MARKERSTROKE.getName(), markerConfig.getStrokeWidth());
        values.put(COLUMN_USERCONFS_VIATS_MARKERBACKALPHA.getName(), markerConfig.getBackgroundAlpha());
        values.put(COLUMN_USERCONFS_VIATS_MARKERSHOWPLATE.getName(), markerConfig.isShowPlate() ? 1 : 0);
        values.put(COLUMN_USERCONFS_VIATS_MARKERSHOWICON.getName(), markerConfig.isShowIcon() ? 1 : 0);
        values.put(COLUMN_USERCONFS_VIATS_MARKERSHOWDIRECTION.getName(), markerConfig.isShowDirection() ? 1 : 0);


        // No selection, so every row of the settings table is updated, which is the single seeded
        // row; true when at least one row changed.
        return getDB().update(
                TABLE_USER_CONFIGS,
                values,
                null,
                null
        ) > 0;
    }

    /**
     * Generic setter; the column must belong to the settings table, and like the other setters it
     * updates every row and reports whether any changed.
     */
    public boolean updateIntegerConf(SQLiteColumn columnName, int newConfValue) {
        ContentValues values = new ContentValues();
        values.put(columnName.getName(), newConfValue);

        return getDB().update(
                TABLE_USER_CONFIGS,
                values,
                null,
                null
        ) > 0;
    }
    /**
     * Android binds a Boolean as the integer 1 or 0, which matches geteBooleanConf's comparison
     * with 1.
     */
    public boolean updateBooleanConf(SQLiteColumn columnName, boolean newConfValue) {
        ContentValues values = new ContentValues();
        values.put(columnName.getName(), newConfValue);

        return getDB().update(
                TABLE_USER_CONFIGS,
                values,
                null,
                null
        ) > 0;
    }
    /**
     * Same as updateIntegerConf but keeps the full 64-bit value.
     */
    public boolean updateLongConf(SQLiteColumn columnName, long newConfValue) {
        ContentValues values = new ContentValues();
        values.put(columnName.getName(), newConfValue);

        return getDB().update(
                TABLE_USER_CONFIGS,
                values,
                null,
                null
        ) > 0;
    }
    /**
     * The value is stored as given; for fleethidden it must stay a valid comma-separated list
     * because getViatsInfo splices it into SQL.
     */
    public boolean updateStringConf(SQLiteColumn columnName, String newConfValue) {
        ContentValues values = new ContentValues();
        values.put(columnName.getName(), newConfValue);

        return getDB().update(
                TABLE_USER_CONFIGS,
                values,
                null,
                null
        ) > 0;
    }

    /**
     * Reads the column from the first settings row; -1 means no row exists.
     */
    public int getIntegerConf(SQLiteColumn column) {
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{ column.getName() },
                null,
                null,
                null,
                null,
                null
        );

        int resposta = -1;
        if(cursor.moveToFirst()) {
            resposta = cursor.getInt(0);
        }
        cursor.close();
        return resposta;
    }
    /**
     * True only when the stored value is exactly 1; false also when there is no row.
     */
    public boolean geteBooleanConf(SQLiteColumn column) {
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{ column.getName() },
                null,
                null,
                null,
                null,
                null
        );

        boolean resposta = false;
        if(cursor.moveToFirst()) {
            resposta = cursor.getInt(0)==1;
        }
        cursor.close();
        return resposta;
    }
    /**
     * Returns "" only when there is no settings row; a NULL column value comes back as null, not
     * "".
     */
    public String getStringConf(SQLiteColumn column) {
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{ column.getName() },
                null,
                null,
                null,
                null,
                null
        );

        String resposta = "";
        if(cursor.moveToFirst()) {
            resposta = cursor.getString(0);
        }
        cursor.close();
        return resposta;
    }
    /**
     * Reads a 64-bit value from the first settings row; -1 when no row exists.
     */
    public long getLongConf(SQLiteColumn column) {
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{ column.getName() },
                null,
                null,
                null,
                null,
                null
        );

        long resposta = -1;
        if(cursor.moveToFirst()) {
            resposta = cursor.getLong(0);
        }
        cursor.close();
        return resposta;
    }

    /**
     * Result index 0 is the colour flag and index 1 the compact flag, each true only for the value
     * 1.
     */
    public boolean[] getListConfigs() {
        Cursor cursor = getDB().query(
                TABLE_USER_CONFIGS,
                new String[]{
                        COLUMN_USERCONFS_LISTCOLOR.getName(),
                        COLUMN_USERCONFS_LISTCOMPACT.getName()
                },
                null,
                null,
                null,
                null,
                null
        );

        boolean listaColor = false;
        boolean listaCompact = false;
        if(cursor.moveToFirst()) {
            listaColor = cursor.getInt(0)==1;
            listaCompact = cursor.getInt(1)==1;
        }
        cursor.close();

        return new boolean[]{listaColor, listaCompact};
    }










    /*
      ###    ##       #### ########  #### ########  #######  ######
     ## ##   ##        ##  ##     #    ##  ##       ##    ##    ##
    ##   ##  ##        ##  ##         ##  ##       ##           ##
   ##     ## ##        ##  ######     ##  ##       ##            ##
   ######### ##        ##  ##         ##  ##       ##             ##
   ##     ## ##        ##  ##        ##   ##       ##    ##       ##
   ##     ## ######## #### ########  #### ########  #######  #######
    */
    private static final String[] SELECT_ALERTS = {
            "rowid AS _id",
            COLUMN_ALERTS_ECRA_ID_ALRTA.getName(),
            COLUMN_ALERTS_ECRA_LAST_DH.getName(),
            COLUMN_ALERTS_ECRA_VIATID.getName(),
            COLUMN_ALERTS_ECRA_VIATPLATE.getName(),
            COLUMN_ALERTS_ECRA_TIPO.getName(),
            COLUMN_ALERTS_ECRA_INFO.getName(),
            COLUMN_ALERTS_ECRA_OCUURENCES.getName(),
            COLUMN_ALERTS_ECRA_OCUURENCES_COUNT.getName()
    };

    /**
     * Returns an open cursor of alerts, newest dh first, optionally narrowed by a case-insensitive
     * plate substring and by exact type.
     */
    public Cursor getAlertsForType(String tipo, String filter) {
        // An empty selection makes the query run with no WHERE clause, so with no filter and type
        // " " every alert is returned.
        String where = "";
        ArrayList<String> whereArgs = new ArrayList<>();

        // Filtro
        if(!filter.equals("")) {
            where = COLUMN_ALERTS_ECRA_VIATPLATE.getName()+" COLLATE NOCASE LIKE ('%' || ? || '%')";
            whereArgs.add(filter);
        }
        // A single space means any type; any other value adds an exact match, so filter "AB" with
        // type "vel" gives two placeholders bound as ["AB","vel"].
        if(!tipo.equals(" ")) {
            if(!where.equals("")) { where += " AND "; }
            where += COLUMN_ALERTS_ECRA_TIPO.getName()+"=?";
            whereArgs.add(tipo);
        }

        // Arguments are passed only when a placeholder was added, since an empty array would not
        // match the selection.
        return getDB().query(
                TABLE_ALERTSECRA,
                SELECT_ALERTS,
                where,
                whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]),
                null,
                null,
                COLUMN_ALERTS_ECRA_LAST_DH.getName()+" DESC"
        );
    }

    /**
     * Builds a JSON object keyed by "al" plus the alert id; for rows (5, dh 1000, read 0) and (7,
     * dh 2000, read 1) GROUP_CONCAT's comma separator gives
     * {"al5":{"d":1000,"r":0},"al7":{"d":2000,"r":1}}.
     */
    public String getOldAlertsOnAPP() {
        Cursor cursor = getDB().query(
                TABLE_ALERTSECRA,
                new String[]{
                    "GROUP_CONCAT('\"al' || id_alrta || '\":{\"d\":' || dh || ',\"r\":' || read || '}')"
                },
                null,
                null,
                null,
                null,
                null
        );


        String aux = "";
        // GROUP_CONCAT over no rows returns NULL, which this check turns into "{}"; a row whose
        // read is NULL concatenates to NULL and GROUP_CONCAT leaves it out.
        if(cursor.moveToFirst() && !cursor.isNull(0)) { aux = cursor.getString(0); }
        cursor.close();

        return "{"+aux+"}";
    }

    /**
     * Returns every row with that alert id, as an open cursor for the caller.
     */
    public Cursor getAlertEvents(long idAlerta) {
        return getDB().query(
                TABLE_ALERTSECRA,
                SELECT_ALERTS,
                COLUMN_ALERTS_ECRA_ID_ALRTA.getName()+"=?",
                new String[]{""+idAlerta},
                null,
                null,
                null
        );
    }
    /**
     * Matches read = 0 only, so rows whose read is NULL are excluded; the cursor is left open.
     */
    public Cursor getAlertNotReadedOnAPP() {
        return getDB().query(
                TABLE_ALERTSECRA,
                SELECT_ALERTS,
                COLUMN_ALERTS_ECRA_READ_ON_APP.getName()+"=0",
                null,
                null,
                null,
                null
        );
    }


    /**
     * Counts by fetching the full unread rows and taking the cursor size, with the same read = 0
     * rule as getAlertNotReadedOnAPP.
     */
    public int getAlertNotReadedCount() {
        Cursor cursor = getDB().query(
                TABLE_ALERTSECRA,
                SELECT_ALERTS,
                COLUMN_ALERTS_ECRA_READ_ON_APP.getName()+"=0",
                null,
                null,
                null,
                null
        );
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * Marks every alert as read; returns false only when the table has no rows.
     */
    public boolean readOnAPPAllAlerts() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ALERTS_ECRA_READ_ON_APP.getName(), 1);

        return getDB().update(
                TABLE_ALERTSECRA,
                values,
                null,
                null
        ) > 0;
    }


    /**
     * Replaces only the stored occurrences JSON of every row with that alert id; the nevs count is
     * left unchanged.
     */
    public boolean updateAlertEVents(long id_ecra, String eventosLostJSON) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ALERTS_ECRA_OCUURENCES.getName(), eventosLostJSON);

        return getDB().update(
                TABLE_ALERTSECRA,
                values,
                COLUMN_ALERTS_ECRA_ID_ALRTA.getName()+"=?",
                new String[]{""+id_ecra}
        ) > 0;
    }



    /**
     * Deletes every row with that alert id; true when at least one row was removed.
     */
    public boolean removeAlertInfo(long idEcra) {
        return getDB().delete(
                TABLE_ALERTSECRA,
                COLUMN_ALERTS_ECRA_ID_ALRTA.getName()+"=?",
                new String[]{""+idEcra}
        ) > 0;
    }

}
