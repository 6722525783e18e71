/*
 * Runs the app's server requests on a background task, picking one by the action code in params[0]
 * and returning a status string or the server's raw reply. Login posts hashed credentials, saves
 * the session and then runs a full sync. The sync replaces the local fleet, vehicle and
 * screen-alert tables with the contents of one JSON reply. Every request posts JSON with user and
 * password to a path under the base URL, which a system property can override. The local database
 * is opened only when first needed, shared by the sync and alert methods, and closed in
 * onPostExecute.
 */
package pt.cytafen.gggeocarmobile.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.GGUtils;
import pt.cytafen.core.ggutils.server.GGAsyncTask;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener;
import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;
import pt.cytafen.gggeocarmobile.sqlite.SQLiteUserDB;

public class GeocarAsynckTask extends GGAsyncTask{

	private static final String TAG = "GeocarAsynckTask";

	/**
	 * Action codes passed as the first execute parameter; doInBackground chooses the request from
	 * them and hands any other code to the base class.
	 */
	public static final String LOGIN = "1";
	public static final String SYNC_DATA = "2";
	public static final String GET_LATS_PATH = "3";
	public static final String DELETE_ALERTA_ECRA = "5";
	public static final String ALERT_INFO = "6";

	private static final String SERVER_URL = "https://webservices.fleet-tracker.example/public/";
	private static final String SERVER_API_KEY = "?api_key=YOUR_API_KEY";
	/** Setting (a Java system property) that points the app at another server; SERVER_URL by default. */
	public static final String SERVER_URL_SETTING = "geocar.server.url";
	/**
	 * Opened by openUserDB when first needed and shared by syncData, parseAlertsScreen and
	 * delete_alerta_ecra; it becomes null again once onPostExecute closes it.
	 */
	private SQLiteUserDB _userDB;

	public GeocarAsynckTask(GGAsyncTaskListener listener, Context context) {
		super(listener, context);
	}

	public GeocarAsynckTask(GGAsyncTaskListener listener, Context context, boolean secondary) {
		super(listener, context, secondary);
	}

	@Override
	protected void onPostExecute(String result) {
		// The base class handles the result before the database is closed; setting the field back
		// to null lets a later openUserDB reopen it.
		super.onPostExecute(result);
		if (_userDB != null){
			_userDB.close();
			_userDB = null;
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// Parameters after the action are user and pwd, then: a vehicle id and day for
		// GET_LATS_PATH, an alert id, pos_dh and occurrence index for DELETE_ALERTA_ECRA, and a
		// vehicle id and dh for ALERT_INFO; numeric text that fails to parse throws
		// NumberFormatException.
		String action = params[0];
		if (action.equals(LOGIN)){
			publishProgress(getContext().getString(R.string.async_login));

			return login(params[1], params[2]);
		}
		else if (action.equals(SYNC_DATA)){
			publishProgress(getContext().getString(R.string.async_sync));

			return syncData(params[1], params[2]);
		}
		else if (action.equals(GET_LATS_PATH)){
			publishProgress(getContext().getString(R.string.async_get_last_path));

			return getLastPath(params[1], params[2], Long.parseLong(params[3]), params[4]);
		}
		else if (action.equals(DELETE_ALERTA_ECRA)){
			publishProgress(getContext().getString(R.string.async_sync));

			return delete_alerta_ecra(params[1], params[2], Long.parseLong(params[3]), Long.parseLong(params[4]),
					Integer.parseInt(params[5]));
		}
		else if (action.equals(ALERT_INFO)){
			publishProgress(getContext().getString(R.string.async_sync));

			return getAlertInfo(params[1], params[2], Long.parseLong(params[3]),
					Long.parseLong(params[4]));
		}
		else{
			return super.doInBackground(params);
		}
	}

	private void openUserDB(String user, int version){
		// Reuses an already open handle, so several calls within one task share a single database
		// object.
		if (_userDB == null){
			_userDB = new SQLiteUserDB(getContext(), user, version);
		}
	}

	private String login(String user, String pwd){
		String serverUrl = System.getProperty(SERVER_URL_SETTING, SERVER_URL) + "mobileapp/login_info.json" + SERVER_API_KEY;

		// Both values are SHA-1 hashed, and the hashes (not the raw text) are stored by
		// changeSession and passed on to syncData.
		String user_pwd_sha1 = GGUtils.SHA1(user);
		String pwd_sha1 = GGUtils.SHA1(pwd);

		String response = GGHTTPClient.post(serverUrl, String.format("{\"user\":\"%s\", \"pwd\":\"%s\"}",
				user_pwd_sha1, pwd_sha1));

		// A null reply means the request failed and gives "CON_ERROR"; a rejected or malformed
		// reply gives "ERROR".
		if (response == null){
			return "CON_ERROR";
		}
		else{
			try {
				JSONObject jOResponse = new JSONObject(response);
				// Success needs status 1 and a non-null result, and that result must hold name and
				// ltemp, otherwise a JSONException turns it into "ERROR".
				if (jOResponse.getInt("status") == 1 && !jOResponse.isNull("result")){
					GeocarSharedPrefs.changeSession(getContext(), user_pwd_sha1, pwd_sha1, jOResponse.getJSONObject("result")
							.getString("name"), jOResponse.getJSONObject("result").getBoolean("ltemp"));
					publishProgress(getContext().getString(R.string.async_sync));
					// A successful login returns whatever the sync returns, so on success the
					// caller gets "SUCESS:n" rather than a separate login result.
					return syncData(user_pwd_sha1, pwd_sha1);
				}
				else{
					return "ERROR";
				}
			}
			catch(JSONException exception){
				GGLogger.log_e(TAG, "JSONException: " + exception.getMessage());
				return "ERROR";
			}
		}
	}

	private String syncData(String user, String pwd){
		String serverUrl = System.getProperty(SERVER_URL_SETTING, SERVER_URL) + "mobileapp/appdatav2.json" + SERVER_API_KEY;

		String response = GGHTTPClient.post(serverUrl, String.format("{\"user\":\"%s\", \"pwd\":\"%s\"}",
				user, pwd));

		if (response == null){
			return "CON_ERROR";
		}
		else{
			try {
				JSONObject jOResponse = new JSONObject(response);

				// A status other than 1 returns before the database is opened or touched.
				if (jOResponse.getInt("status") != 1){
					return "ERROR";
				}

				openUserDB(user, 2);

				JSONObject mainObject = jOResponse.getJSONObject("result");
				JSONArray jAFleets = mainObject.getJSONArray("f");

				ContentValues cv = new ContentValues();
				// The deletes and all inserts share one transaction; if a required key is missing,
				// the catch ends it without setTransactionSuccessful, so SQLite rolls back and the
				// old rows stay.
				_userDB.getDB().beginTransaction();
				_userDB.deleteTableData("t_viats", "t_frotas");

				for (int iFleets = 0; iFleets < jAFleets.length(); iFleets++) {
					JSONObject fleetsObj = jAFleets.getJSONObject(iFleets);
					// The ContentValues object is reused, so clearing it stops optional columns
					// such as direction from carrying over from the previous row.
					cv.clear();
					cv.put(SQLiteUserDB.COLUMN_FROTA_ID.getName(), fleetsObj.getLong("i"));
					cv.put(SQLiteUserDB.COLUMN_FROTA_NAME.getName(), fleetsObj.getString("n"));
					_userDB.getDB().insert("t_frotas", null, cv);
				}

				JSONArray jAVehicles = mainObject.getJSONArray("v");

				for (int iV = 0; iV < jAVehicles.length(); iV++) {
					JSONObject vehObj = jAVehicles.getJSONObject(iV);
					cv.clear();

					int speed = vehObj.getInt("vel");
					String ignition = vehObj.getString("ign");

					cv.put(SQLiteUserDB.COLUMN_VIAT_ID_VIAT.getName(), vehObj.getLong("id"));
					cv.put(SQLiteUserDB.COLUMN_VIAT_PLATE.getName(), vehObj.getString("mat"));
					cv.put(SQLiteUserDB.COLUMN_VIAT_LAT.getName(), vehObj.getDouble("lat"));
					cv.put(SQLiteUserDB.COLUMN_VIAT_LON.getName(), vehObj.getDouble("lon"));
					cv.put(SQLiteUserDB.COLUMN_VIAT_ADDRESS.getName(), vehObj.getString("tloc"));
					cv.put(SQLiteUserDB.COLUMN_VIAT_VEL.getName(), speed);
					cv.put(SQLiteUserDB.COLUMN_VIAT_PER.getName(), ignition);
					// The value in ldh is multiplied by 1000 before it is stored, for example 60
					// becomes 60000.
					cv.put(SQLiteUserDB.COLUMN_VIAT_DH.getName(), vehObj.getLong("ldh") * 1000);
					cv.put(SQLiteUserDB.COLUMN_VIAT_KMS.getName(), vehObj.getLong("kms"));
					// Strips the extension from the icon name, so "truck.png" is stored as
					// "truck".
					cv.put(SQLiteUserDB.COLUMN_VIAT_ICON.getName(), vehObj.getString("icon").replace(".png", ""));

					// status: 4 = no communication for 259200 s (3 days), 1 = moving, 2 = idle, 3 = ignition off
					if (vehObj.getLong("lcom") >= 259200){
						cv.put(SQLiteUserDB.COLUMN_VIAT_STATUS.getName(), GeocarViatura.VIAT_STATUS_NO_COMUNICATION);
					}
					else if(ignition.equals("12")){
						// The comparison is strict: a speed equal to VEL_MIN_ON_MOVE counts as
						// idle.
						if (speed > GeocarViatura.VEL_MIN_ON_MOVE){
							cv.put(SQLiteUserDB.COLUMN_VIAT_STATUS.getName(), GeocarViatura.VIAT_STATUS_ON_MOVE);
						}
						else{
							cv.put(SQLiteUserDB.COLUMN_VIAT_STATUS.getName(), GeocarViatura.VIAT_STATUS_ON_RALENTI);
						}
					}
					else{
						cv.put(SQLiteUserDB.COLUMN_VIAT_STATUS.getName(), GeocarViatura.VIAT_STATUS_ON_STOP);
					}

					// Optional keys that are missing or JSON null leave their column unset; tsub
					// below is required and throws if absent.
					if (!vehObj.isNull("dir")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_DIRECT.getName(), vehObj.getDouble("dir"));
					}

					if (!vehObj.isNull("fid")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_FLEET_ID.getName(), vehObj.getLong("fid"));
					}
					if (!vehObj.isNull("fleet")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_FLEET.getName(), vehObj.getString("fleet"));
					}
					if (!vehObj.isNull("cond")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_COND.getName(), vehObj.getString("cond"));
					}
					cv.put(SQLiteUserDB.COLUMN_VIAT_SUBTYPE.getName(), vehObj.getString("tsub"));
					if (!vehObj.isNull("cfuel")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_CAN_FUELLEVEL.getName(), vehObj.getDouble("cfuel"));
					}
					if (!vehObj.isNull("crunt")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_CAN_RUNTIME.getName(), vehObj.getDouble("crunt"));
					}
					if (!vehObj.isNull("crpm")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_CAN_RPM.getName(), vehObj.getInt("crpm"));
					}
					if (!vehObj.isNull("ctemp")){
						cv.put(SQLiteUserDB.COLUMN_VIAT_CAN_TEMPER.getName(), vehObj.getInt("ctemp"));
					}

					_userDB.getDB().insert("t_viats", null, cv);
				}

				// Fleets and vehicles are committed before the alerts are parsed in their own
				// transaction, so if the alerts fail, "ERROR" is returned with the vehicles
				// already saved and the last-sync time not updated.
				_userDB.getDB().setTransactionSuccessful();
				_userDB.getDB().endTransaction();

				int alertsUnread = 0;
				if (!mainObject.isNull("a")){
					alertsUnread = parseAlertsScreen(mainObject.getJSONObject("a"));
					if (alertsUnread == -1){
						return "ERROR";
					}
				}

				// The last-sync time is written only after both the vehicles and the alerts have
				// been stored.
				_userDB.updateLongConf(SQLiteUserDB.COLUMN_USERCONFS_LASTSYNC,
						Calendar.getInstance().getTimeInMillis());

				GeocarSharedPrefs.updateResumeWidget(getContext());

				// The returned count is the number of new or updated alerts, 0 when the reply has
				// no "a" object.
				return "SUCESS:" + alertsUnread;
			} catch (JSONException exception) {
				GGLogger.log_e(TAG, "JSONException: " + exception.getMessage());

				// The inTransaction check also covers exceptions raised before beginTransaction
				// was reached.
				if (_userDB != null && _userDB.getDB().inTransaction()){
					_userDB.getDB().endTransaction();
				}
				return "ERROR";
			}
		}
	}

	private String delete_alerta_ecra(String user, String pwd, long idAlerta,
									  long pos_dh, int occId){
		String serverUrl = System.getProperty(SERVER_URL_SETTING, SERVER_URL) + "mobileapp/alertsreaded.json" + SERVER_API_KEY;

		String response = GGHTTPClient.post(serverUrl, String.format(Locale.US,
				"{\"user\":\"%s\", \"pwd\":\"%s\", \"ids\":[%d]}", user, pwd,
				idAlerta));

		if (response == null){
			return "CON_ERROR";
		}
		else{
			try {
				JSONObject jOResponse = new JSONObject(response);
				// The server must answer status 1 and a boolean result of true before anything
				// local changes.
				if (jOResponse.getInt("status") == 1 && jOResponse.getBoolean("result")){
					openUserDB(user, 2);

					Cursor cur = _userDB.getAlertEvents(pos_dh);
					if (cur.moveToFirst()){
						// Column 7 of the cursor is read as the JSON array of this alert's events.
						JSONArray jAEvents = new JSONArray(cur.getString(7));
						// A single event removes the whole alert row; otherwise only the event at
						// index occId goes, so [a,b,c] with occId 1 becomes [a,c].
						if (jAEvents.length() == 1){
							_userDB.removeAlertInfo(pos_dh);
						}
						else{
							// JSONArray.remove exists only from KitKat on; older versions rebuild
							// the array, copying every index except occId.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
								jAEvents.remove(occId);
							}
							else{
								JSONArray jArrayE = new JSONArray();
								for (int i=0; i<jAEvents.length();i++){
									if (i != occId){
										jArrayE.put(jAEvents.getJSONObject(i));
									}
								}
								jAEvents = jArrayE;
							}

							_userDB.updateAlertEVents(pos_dh, jAEvents.toString());
						}
					}
					// When no row matches pos_dh, nothing changes locally and the method still
					// returns "SUCESS".
					cur.close();
					return "SUCESS";
				}
				else{
					return "ERROR";
				}
			} catch (JSONException exception) {
				GGLogger.log_e(TAG, "JSONException: " + exception.getMessage());

				if (_userDB != null && _userDB.getDB().inTransaction()){
					_userDB.getDB().endTransaction();
				}
				return "ERROR";
			}
		}
	}

	private String getAlertInfo(String user, String pwd, long viatID, long dh){
		String serverUrl = System.getProperty(SERVER_URL_SETTING, SERVER_URL) + "mobileapp/alecrainfo.json" + SERVER_API_KEY;

		// Returns the raw reply, or null on failure, without parsing it.
		return GGHTTPClient.post(serverUrl, String.format(Locale.US,
				"{\"user\":\"%s\", \"pwd\":\"%s\", \"idviat\":%d, \"dh\":%d}", user, pwd,
				viatID, dh));
	}

	private String getLastPath(String user, String pwd, long idViat, String dh){
		String serverUrl = System.getProperty(SERVER_URL_SETTING, SERVER_URL) + "mobileapp/last_path.json" + SERVER_API_KEY;

		// Sends the vehicle id under the key imei, plus the device's default time-zone ID such as
		// "UTC".
		return GGHTTPClient.post(serverUrl, String.format(Locale.US,
				"{\"user\":\"%s\", \"pwd\":\"%s\", \"imei\":%d, \"day\":\"%s\", \"tz\":\"%s\"}", user, pwd,
				idViat, dh, TimeZone.getDefault().getID()));
	}

	private int parseAlertsScreen(JSONObject jOResult){
		try{
			JSONArray jAResult = jOResult.getJSONArray("l");

			int alertsLocalState = 0;

			// Earlier alert states are keyed "al" plus the alert id, each holding a read flag "r"
			// and a time "d".
			JSONObject jStoredAlerts = new JSONObject(_userDB.getOldAlertsOnAPP());

			ContentValues cv = new ContentValues();
			_userDB.getDB().beginTransaction();

			// The alert table is emptied and refilled from the list, inside this method's own
			// transaction.
			_userDB.deleteTableData("t_arecra");

			for (int a = 0; a < jAResult.length(); a++){
				JSONObject alertObj = jAResult.getJSONObject(a);
				cv.clear();

				String type = alertObj.getString("tip");
				long id = alertObj.getLong("id");
				long DH = alertObj.getLong("dh");

				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_ID_ALRTA.getName(), id);
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_LAST_DH.getName(), DH);
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_TIPO.getName(), type);
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_VIATPLATE.getName(), alertObj.getString("plate"));
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_VIATID.getName(), alertObj.getLong("viat"));
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_OCUURENCES.getName(), alertObj.getString("evs"));
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_OCUURENCES_COUNT.getName(), alertObj.getInt("nevs"));

				// Only poi and geof alerts carry the extra "i" info field.
				if (type.equals("poi") || type.equals("geof")){
					cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_INFO.getName(), alertObj.getString("i"));
				}

				// an alert is counted as unread if it is unknown locally or has newer events
				int readOnWeb;

				// With a stored al42 of {r:1, d:100}: a server dh of 150 counts the alert and
				// stores read 0, while a dh of 100 keeps read 1 and adds nothing to the count.
				if (jStoredAlerts.has("al" + id)){
					JSONObject alertInfo = jStoredAlerts.getJSONObject("al" + id);
					readOnWeb = alertInfo.getInt("r");
					if (DH > alertInfo.getLong("d")){
						alertsLocalState += 1;
						readOnWeb = 0;
					}
				}
				else{
					alertsLocalState += 1;
					readOnWeb = 0;
				}
				cv.put(SQLiteUserDB.COLUMN_ALERTS_ECRA_READ_ON_APP.getName(), readOnWeb);

				_userDB.getDB().insert("t_arecra", null, cv);

			}
			_userDB.getDB().setTransactionSuccessful();
			_userDB.getDB().endTransaction();

			return alertsLocalState;
		}
		catch (JSONException exception) {
			GGLogger.log_e(TAG, "JSONException: " + exception.getMessage());

			if (_userDB != null && _userDB.getDB().inTransaction()){
				_userDB.getDB().endTransaction();
			}
			// syncData treats -1 as failure and returns "ERROR".
			return -1;
		}
	}
}
