/*
 * Binds alert rows from a cursor. Column 5 holds the type, column 4 matric, column 6 extra data
 * and column 7 a JSON array of events. The title comes from the string resource named
 * "alert_type_" plus the type. The body text and "last event" line are built from element 0 of the
 * events array, parsed differently for each type, and the row also shows the event count. The
 * "more" button reports the view, position and column 1 to the callback, while getItemId returns
 * column 0.
 */
package pt.cytafen.gggeocarmobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.GGUtils;
import pt.cytafen.gggeocarmobile.R;

public class AlertsListAdapter extends CursorAdapter {
    private Context _ctx;
    private OnItemOtionClick _onItemOtionClick;
    private LayoutInflater _inflater;
    private DateFormat _dtFormat;
    private DateFormat _tFormat;

    public AlertsListAdapter(Context ctx, Cursor cs, OnItemOtionClick newOnItemOtionClick) {
        super(ctx, cs, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        _inflater = LayoutInflater.from(ctx);
        _ctx = ctx;
        _onItemOtionClick = newOnItemOtionClick;
        _dtFormat = android.text.format.DateFormat.getLongDateFormat(ctx);
        _tFormat = android.text.format.DateFormat.getTimeFormat(ctx);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ItemViewHolder holder = (ItemViewHolder) view.getTag();
        // Column 1 is the id handed to the button callback, unlike the column 0 that getItemId
        // returns.
        final long id = cursor.getLong(1);
        final int pos = cursor.getPosition();
        // Transparent unless the type is "pan", which tints the row.
        int background = R.color.bpTransparent;

        String type = cursor.getString(5);

        // These stay empty when there are no events or the JSON fails, so the HTML text views are
        // set to empty text.
        String value = "";
        String txt_alert = "";
        String txt_action = "";

        try {
            String matric = cursor.getString(4);

            // Only the first element of the array drives the date and message; the rest only count
            // toward nevents.
            JSONArray evens = new JSONArray(cursor.getString(7));
            int nevents = evens.length();
            if (nevents > 0) {
                JSONObject firstAction = evens.getJSONObject(0);

                Date date = new Date(firstAction.getLong("dh"));
                txt_action = _ctx.getString(R.string.alerts_last_event, _dtFormat.format(date) + " " + _tFormat.format(date));

                String[] actionsplit = firstAction.getString("val").split(";");

                if (type.equals("vel")) {
                    // "vel" reads the second ';' field, e.g. val "90;130" formats 130.
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_vel), matric, Float.parseFloat(actionsplit[1]));
                } else if (type.equals("dist")) {
                    // "dist" divides the first field by 1000, e.g. "2500" gives 2.5.
                    float dis = Float.parseFloat(actionsplit[0]) / 1000f;
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_dist), matric, dis);
                } else if (type.equals("geof")) {
                    // For "geof", column 6 is used as plain text; for "poi" it is parsed as JSON
                    // with "d" and "n".
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_geof), matric, cursor.getString(6));
                } else if (type.equals("poi")) {
                    JSONObject desc = new JSONObject(cursor.getString(6));
                    int d = desc.getInt("d");
                    String diststr;
                    // d of 850 prints "850 m", and 2300 prints "2.3 km".
                    if (d < 1000)
                        diststr = String.format(Locale.getDefault(), "%d m", d);
                    else
                        diststr = String.format(Locale.getDefault(), "%.1f km", d / 1000f);

                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_poi), matric, diststr, desc.getString("n"));
                } else if (type.equals("bat"))
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_bat), matric);
                else if (type.equals("comb"))
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_comb), matric);
                else if (type.equals("pan")) {
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_pan), matric);
                    background = R.color.viat_status_back_stop;
                } else if (type.equals("ign"))
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_ign), matric);
                else if (type.equals("rel"))
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_rel), matric, actionsplit[0]);
                else if (type.equals("relcan"))
                    txt_alert = String.format(_ctx.getString(R.string.alert_msg_str_relcan), matric, actionsplit[0]);
            }

            // The count is the array length, so an empty array shows "0" with blank texts.
            holder.tv_count.setText("" + nevents);

        } catch (JSONException e) {
            GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
        }

        // Set outside the try, so the title and background are applied even when the JSON fails.
        holder.tv_title.setText(String.format(_ctx.getString(R.string.alert_title_str), GGUtils.getStringResourceByName(_ctx, "alert_type_" + type)));
        holder.rl_content.setBackgroundResource(background);
        // Android N and later take the mode flag; older versions use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tv_text.setText(Html.fromHtml(txt_alert, Html.FROM_HTML_MODE_LEGACY));
            holder.tv_last.setText(Html.fromHtml(txt_action, Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.tv_text.setText(Html.fromHtml(txt_alert));
            holder.tv_last.setText(Html.fromHtml(txt_action));
        }
        // Rebound on every bind so pos and id belong to the row currently shown.
        holder.bt_viewmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_onItemOtionClick != null)
                    _onItemOtionClick.onClick(view, pos, id);
            }
        });
    }

    @Override
    public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        View view = _inflater.inflate(R.layout.adapter_alertslist_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder();
        holder.tv_title = view.findViewById(R.id.tv_title);
        holder.tv_text = view.findViewById(R.id.tv_text);
        holder.tv_last = view.findViewById(R.id.tv_last);
        holder.tv_count = view.findViewById(R.id.tv_count);
        holder.bt_viewmore = view.findViewById(R.id.bt_more);
        holder.rl_content = view.findViewById(R.id.rl_content);

        view.setTag(holder);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Moves the adapter's cursor to the requested row and leaves it there.
        Cursor cs = getCursor();
        cs.moveToPosition(position);
        return cs.getLong(0);
    }

    private static class ItemViewHolder {
        TextView tv_title;
        TextView tv_text;
        TextView tv_last;
        TextView tv_count;
        Button bt_viewmore;
        RelativeLayout rl_content;
    }


    public interface OnItemOtionClick {
        void onClick(View v, int pos, long id);
    }
}
