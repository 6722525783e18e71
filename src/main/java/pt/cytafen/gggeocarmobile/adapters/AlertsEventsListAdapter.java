/*
 * Turns a JSON array of events for one alert type into list rows. Each row shows the event date
 * and time, a message chosen by the type, and a clear button. The clear button reports the event
 * id and the row position to the callback. Rows reuse their child views through a holder stored in
 * the view tag, and one position can be highlighted with setSelection. setItens only swaps the
 * array and sends no change notification itself.
 */
package pt.cytafen.gggeocarmobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.GGUtils;
import pt.cytafen.gggeocarmobile.R;

public class AlertsEventsListAdapter extends BaseAdapter {

    private Context _ctx;
    private JSONArray _events;
    private LayoutInflater _inflater;
    /**
     * "vel", "geof", "poi" and "ign" each select a message; any other type sets no value text.
     */
    private String _type;
    private OnDeleteItemOtionClick _onDeleteItemClick;
    /**
     * Highlighted position, or -1 for none; the caller must redraw after changing it.
     */
    private int _selection = -1;
    private DateFormat _dtFormat;
    private DateFormat _tFormat;

    public AlertsEventsListAdapter(Context ctx, String type, JSONArray events, OnDeleteItemOtionClick onDeleteItemClick) {
        super();
        _events = events;
        _ctx = ctx;
        _type = type;
        _onDeleteItemClick = onDeleteItemClick;
        _inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Date and time formats follow the device's locale and 24-hour setting.
        _dtFormat = android.text.format.DateFormat.getLongDateFormat(ctx);
        _tFormat = android.text.format.DateFormat.getTimeFormat(ctx);
    }

    @Override
    public int getCount() {
        return _events.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns null, after logging, when the index holds no JSON object.
        try {
            return _events.getJSONObject(i);
        } catch (JSONException e) {
            GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Falls back to 0 when the element or its "id" is missing.
        try {
            return _events.getJSONObject(i).getLong("id");
        } catch (JSONException e) {
            GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
        }
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        try {
            ItemViewHolder holder;
            if (view == null) {
                view = _inflater.inflate(R.layout.adapter_alert_event_item, parent, false);
                holder = new ItemViewHolder();
                holder.tv_value = view.findViewById(R.id.tv_value);
                holder.tv_date = view.findViewById(R.id.tv_dh);
                holder.ib_clear = view.findViewById(R.id.ib_clear);
                view.setTag(holder);
            } else
                holder = (ItemViewHolder) view.getTag();
            // Read after the row exists, so a malformed element still gets a view.
            JSONObject event = _events.getJSONObject(pos);

            // "dh" is read as epoch milliseconds.
            Date date = new Date(event.getLong("dh"));
            holder.tv_date.setText(_ctx.getString(R.string.alerts_last_datetimeformat, _dtFormat.format(date), _tFormat.format(date)));

            if (_type.equals("vel")) {
                // For "vel", val is split on ';' and only the first field is used as the speed,
                // e.g. "87.5;120" shows 87.5.
                String[] val = event.getString("val").split(";");
                float speed = Float.parseFloat(val[0]);
                holder.tv_value.setText(String.format(_ctx.getString(R.string.alert_msg_str_event_vel), speed));
            } else if (_type.equals("geof")) {
                // The action text is the string resource named "alert_action_" plus val, e.g. val
                // "in" looks up alert_action_in.
                holder.tv_value.setText(_ctx.getString(R.string.alert_msg_str_event_geof, GGUtils.getStringResourceByName(_ctx, "alert_action_" + event.getString("val"))));
            } else if (_type.equals("poi")) {
                holder.tv_value.setText(_ctx.getString(R.string.alert_msg_str_event_poi, GGUtils.getStringResourceByName(_ctx, "alert_action_" + event.getString("val"))));
            } else if (_type.equals("ign")) {
                holder.tv_value.setText(_ctx.getString(R.string.alert_msg_str_event_ign, GGUtils.getStringResourceByName(_ctx, "alert_action_" + event.getString("val"))));
            }

            // The listener is set on every bind so the captured pos matches the row shown in a
            // recycled view.
            holder.ib_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_onDeleteItemClick != null)
                        _onDeleteItemClick.onDelete(getItemId(pos), pos);
                }
            });

            // The background is set on both branches because a recycled view may carry the other
            // state.
            if (_selection == pos)
                view.setBackgroundResource(R.color.gg_primary_color_press_transparent);
            else
                view.setBackgroundResource(R.color.bpTransparent);
        } catch (JSONException e) {
            // On malformed JSON the error is logged and the row is still returned, possibly only
            // partly filled.
            GGLogger.log_e(getClass().getName(), "JSONException: " + e.getMessage());
        }
        return view;
    }

    public void setItens(JSONArray _events) {
        this._events = _events;
    }

    public void setSelection(int pos) {
        _selection = pos;
    }

    public int getSelection() {
        return _selection;
    }

    private static class ItemViewHolder {
        TextView tv_value;
        TextView tv_date;
        ImageButton ib_clear;
        View view_myseleted;
    }

    public interface OnDeleteItemOtionClick {
        void onDelete(long eventid, int pos);
    }
}
