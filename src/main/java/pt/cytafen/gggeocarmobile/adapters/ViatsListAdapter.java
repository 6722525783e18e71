/*
 * Turns rows of a vehicle cursor into list items, reading every value by column index, so the
 * query that feeds it must keep that column order. newView inflates a normal or compact layout and
 * caches its child views in an ItemViewHolder stored as the view tag. bindView then fills those
 * cached views for each row, hiding or showing sections according to three flags set in the
 * constructor. Two of those flags, status colouring and compact mode, can be changed later through
 * setListConfigs. Clicks on the alerts area and on the paths button both go to a single
 * OnOptionsClickListner, with the row's id, plate and icon.
 */
package pt.cytafen.gggeocarmobile.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Date;
import java.util.Locale;

import pt.cytafen.core.ggutils.GGDateTimeUtils;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.dto.GeocarViatura;

public class ViatsListAdapter extends CursorAdapter {

    private LayoutInflater _inflater;
    private Context _ctx;
    /**
     * When true, rows hide the alerts area and show the status text in place of the values from
     * columns 5, 8, 13 and 19 to 23.
     */
    private boolean _isTemp;

    private OnOptionsClickListner _optionsClick;
    /**
     * When true, each status also colours the background of ll_status; when false, that background
     * is set transparent.
     */
    private boolean _distinctStatus;
    /**
     * Chooses the compact layout in newView, and in bindView makes the status icon tinted and
     * hides some text.
     */
    private boolean _isComapct;

    /**
     * The content observer flag makes cursor changes reach the adapter. The listener is only
     * called from click handlers, so a null one fails only when a row is clicked.
     */
    public ViatsListAdapter(Context context, Cursor viats, boolean isTemp, boolean distinctStatus, boolean isCompact, OnOptionsClickListner optionsClick) {
        super(context, viats, FLAG_REGISTER_CONTENT_OBSERVER);
        _inflater = LayoutInflater.from(context);
        _ctx = context;
        _distinctStatus = distinctStatus;
        _isTemp = isTemp;
        _isComapct = isCompact;
        _optionsClick = optionsClick;
    }

    /**
     * Moves the shared cursor to the position and returns column 0, so the cursor is left at that
     * position after the call.
     */
    @Override
    public long getItemId(int position) {
        // get the current as cursor adapter
        Cursor c = getCursor();
        // move to the position requested
        c.moveToPosition(position);
        // return the viatura id
        return c.getLong(0);
    }

    /**
     * The layout is picked from _isComapct only at inflation time. bindView casts the tag back to
     * ItemViewHolder, so every view created here must carry that tag.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        ItemViewHolder holder = new ItemViewHolder();
        View _view;

        if(!_isComapct) {
            _view = _inflater.inflate(R.layout.adapter_viatslist_item_normal, viewGroup, false);
        }else{
            _view = _inflater.inflate(R.layout.adapter_viatslist_item_compact, viewGroup, false);
        }

        holder.tv_plate = _view.findViewById(R.id.tv_plate);
        holder.tv_address = _view.findViewById(R.id.tv_address);
        holder.tv_vel = _view.findViewById(R.id.tv_vel);
        holder.tv_allcount = _view.findViewById(R.id.tv_alerts_count);
        holder.tv_dh = _view.findViewById(R.id.tv_dh);
        holder.tv_fleet = _view.findViewById(R.id.tv_frota);
        holder.tv_cond = _view.findViewById(R.id.tv_cond);

        holder.iv_icon = _view.findViewById(R.id.iv_icon);
        holder.iv_status = _view.findViewById(R.id.iv_status);
        holder.ll_alerts = _view.findViewById(R.id.ll_alerts);
        holder.ll_status = _view.findViewById(R.id.ll_status);

        holder.ll_nontemplicinfo = _view.findViewById(R.id.ll_nonteminfo);

        holder.ll_caninfo = _view.findViewById(R.id.ll_caninfo);
        holder.tv_canRPM = _view.findViewById(R.id.tv_can_rpm);
        holder.tv_canFuel = _view.findViewById(R.id.tv_can_fuel);
        holder.tv_canTemp = _view.findViewById(R.id.tv_can_temp);
        holder.tv_canRunHrs = _view.findViewById(R.id.tv_can_runtime);

        holder.bt_viewpaths = _view.findViewById(R.id.bt_viewpaths);

        _view.setTag(holder);

        return _view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        // Columns read below: 0 id, 1 plate, 4 tv_address text, 5 tv_vel value, 7 time in
        // milliseconds, 8 tv_fleet, 12 icon name, 13 tv_cond, 15 alert count, 17 status code, 19
        // to 22 CAN values, 23 a type string.
        final ItemViewHolder tag = (ItemViewHolder) view.getTag();
        final String plate = cursor.getString(1);
        // id, plate and icon are final so the click listeners created below capture this row's
        // values and not those of a later row bound to the same view.
        final long id = cursor.getLong(0);
        final String icon = cursor.getString(12);

        tag.tv_address.setText(cursor.getString(4));
        tag.tv_plate.setText(plate);
        // Column 7 holds epoch milliseconds, turned into a Date and formatted by GGDateTimeUtils.
        tag.tv_dh.setText(GGDateTimeUtils.getFormatedDateTime(_ctx, new Date(cursor.getLong(7))));

        // getIdentifier returns 0 when no drawable has that name; for example, icon "bus" looks up
        // viaticon_bus, and if that does not exist the row falls back to viaticon_marker.
        int resID = _ctx.getResources().getIdentifier("viaticon_" + icon, "drawable", _ctx.getPackageName());
        if(resID != 0) {
            tag.iv_icon.setImageResource(resID);
        }else{
            tag.iv_icon.setImageResource(R.drawable.viaticon_marker);
        }

        // status stays empty unless the code matches moving, idle or stop; only temp rows in the
        // normal layout display it.
        String status = "";
        // No-communication rows get a warning icon and a fixed tv_vel text, which the temp or
        // non-temp block below may still overwrite.
        if(cursor.getInt(17) == GeocarViatura.VIAT_STATUS_NO_COMUNICATION){
            if(_distinctStatus) {
                tag.ll_status.setBackgroundResource(R.color.viat_status_back_no_comunications);
            }else{
                tag.ll_status.setBackgroundResource(R.color.bpTransparent);
            }
            if(_isComapct){
                // Only compact rows apply a colour filter to the status icon.
                tag.iv_status.setColorFilter(ContextCompat.getColor(_ctx, R.color.viat_status_no_comunications));
            }
            tag.iv_status.setImageResource(R.drawable.round_warning_18);
            tag.tv_vel.setText(R.string.viat_info_estado_tresdias);
        }else {
            if (cursor.getInt(17) == GeocarViatura.VIAT_STATUS_ON_MOVE) {
                if(_distinctStatus) {
                    tag.ll_status.setBackgroundResource(R.color.viat_status_back_play);
                }
                if(_isComapct){
                    tag.iv_status.setColorFilter(ContextCompat.getColor(_ctx, R.color.viat_status_play));
                }
                tag.iv_status.setImageResource(R.drawable.round_play_circle_outline_18);
                status = _ctx.getString(R.string.viat_info_estado_em_movimento);
            } else if (cursor.getInt(17) == GeocarViatura.VIAT_STATUS_ON_RALENTI) {
                if(_distinctStatus) {
                    tag.ll_status.setBackgroundResource(R.color.viat_status_back_pause);
                }
                if(_isComapct){
                    tag.iv_status.setColorFilter(ContextCompat.getColor(_ctx, R.color.viat_status_pause));
                }
                tag.iv_status.setImageResource(R.drawable.round_pause_circle_outline_18);
                status = _ctx.getString(R.string.viat_info_estado_em_relantim);
            } else if (cursor.getInt(17) == GeocarViatura.VIAT_STATUS_ON_STOP) {
                if(_distinctStatus) {
                    tag.ll_status.setBackgroundResource(R.color.viat_status_back_stop);
                }
                if(_isComapct){
                    tag.iv_status.setColorFilter(ContextCompat.getColor(_ctx, R.color.viat_status_stop));
                }
                tag.iv_status.setImageResource(R.drawable.round_mystop_circle_outline_18);
                status = _ctx.getString(R.string.viat_info_estado_parado);
            }
            // Resets the background for the other status codes when colouring is off, since a
            // reused view may still carry an earlier status colour.
            if(!_distinctStatus) {
                tag.ll_status.setBackgroundResource(R.color.bpTransparent);
            }
        }
        // Temp rows never show alerts. Compact temp rows also hide tv_vel, while normal temp rows
        // show the status text there and hide the info and CAN blocks.
        if(_isTemp) {
            tag.ll_alerts.setVisibility(View.GONE);
            if(_isComapct){
                tag.tv_vel.setVisibility(View.GONE);
            }else{
                tag.tv_vel.setVisibility(View.VISIBLE);
                tag.tv_vel.setText(status);
                tag.ll_nontemplicinfo.setVisibility(View.GONE);
                tag.ll_caninfo.setVisibility(View.GONE);
            }
        }else{
            tag.tv_vel.setVisibility(View.VISIBLE);
            // Column 5 is passed as the argument of the viat_info_format_for_vel format string.
            tag.tv_vel.setText(_ctx.getString(R.string.viat_info_format_for_vel, cursor.getInt(5)));
            if(!_isComapct){
                tag.ll_nontemplicinfo.setVisibility(View.VISIBLE);
                // Null fleet or tv_cond columns show "--" instead of empty text.
                tag.tv_fleet.setText(cursor.isNull(8) ? "--"  : cursor.getString(8));
                tag.tv_cond.setText(cursor.isNull(13) ? "--" : cursor.getString(13));
                // A column 23 equal to "STD" hides the CAN block; any other value shows it, with
                // "--" for each null CAN column.
                if(cursor.getString(23).equals("STD")){
                    tag.ll_caninfo.setVisibility(View.GONE);
                }else{
                    tag.ll_caninfo.setVisibility(View.VISIBLE);
                    tag.tv_canRPM.setText(cursor.isNull(19) ? "--" : _ctx.getString(R.string.viat_info_format_for_canrpm, cursor.getInt(19)));
                    tag.tv_canFuel.setText(cursor.isNull(20) ? "--" : _ctx.getString(R.string.viat_info_format_for_canfuel, cursor.getFloat(20)));
                    tag.tv_canTemp.setText(cursor.isNull(21) ? "--" : _ctx.getString(R.string.viat_info_format_for_cantemper, cursor.getInt(21)));
                    tag.tv_canRunHrs.setText(cursor.isNull(22) ? "--" : _ctx.getString(R.string.viat_info_format_for_canruntime, cursor.getInt(22)));
                }
            }

            // A count of 0 or less hides the alerts area; a count of 3 shows "3", formatted with
            // the default locale's digits.
            int _cAllSize = cursor.getInt(15);
            if (_cAllSize > 0) {
                tag.ll_alerts.setVisibility(View.VISIBLE);
                tag.tv_allcount.setText(String.format(Locale.getDefault(), "%d", cursor.getInt(15)));
            } else {
                tag.ll_alerts.setVisibility(View.GONE);
            }
            // The listener is set on every non-temp bind, even when the area is hidden, so a
            // reused view does not keep another row's values.
            tag.ll_alerts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _optionsClick.onOptionsClick(view, id, plate, icon);
                }
            });
        }

        // The paths button is wired in every mode and sends the same arguments as the alerts area,
        // so the listener tells the two apart by the view it receives.
        tag.bt_viewpaths.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _optionsClick.onOptionsClick(v, id, plate, icon);
            }
        });
    }

    /**
     * Only stores the flags and does not refresh anything. Visible rows change when they are next
     * bound, and the layout choice applies only to views inflated afterwards.
     */
    public void setListConfigs(boolean distinctStatus, boolean isCompact){
        _distinctStatus = distinctStatus;
        _isComapct = isCompact;
    }

    public boolean isCompactList(){
        return _isComapct;
    }

    /**
     * Holds a row's child views so that bindView avoids repeated findViewById lookups; newView
     * attaches one instance to each view it inflates.
     */
    private static class ItemViewHolder{
        ImageView iv_icon;
        AppCompatImageView iv_status;

        TextView tv_plate;
        TextView tv_address;
        TextView tv_vel;
        TextView tv_allcount;
        TextView tv_dh;
        TextView tv_fleet;
        TextView tv_cond;
        TextView tv_canRPM;
        TextView tv_canFuel;
        TextView tv_canTemp;
        TextView tv_canRunHrs;

        LinearLayout ll_alerts;
        LinearLayout ll_status;
        LinearLayout ll_nontemplicinfo;
        LinearLayout ll_caninfo;

        Button bt_viewpaths;

    }

    /**
     * Receives the clicked view and the row's id, plate and icon name from both click handlers in
     * bindView.
     */
    public interface OnOptionsClickListner{
        void onOptionsClick(View parent, long id, String plate, String icon);
    }
}
