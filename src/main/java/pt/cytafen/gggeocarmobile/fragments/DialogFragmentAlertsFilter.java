/*
 * Shows a dialog of ten alert-category checkboxes and turns the user's choice into a single
 * visibility string. The string passed to newInstance travels through the fragment arguments into
 * _visibles in onCreate, which then pre-checks matching boxes in onCreateView. Pressing OK
 * rebuilds _visibles from the checked boxes, hands it to the registered listener and dismisses,
 * while Cancel dismisses without any callback. The dialog theme, dark or light, follows the stored
 * preference.
 */
package pt.cytafen.gggeocarmobile.fragments;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import pt.cytafen.core.ggutils.R;
import pt.cytafen.gggeocarmobile.dto.GeocarSharedPrefs;

public class DialogFragmentAlertsFilter extends DialogFragment {

    /**
     * Callback receiving the rebuilt visibility string when OK is pressed, for example "
     * :vel:poi".
     */
    public interface OnChangeListenner {
        void onChange(String vis);
    }

    private String _visibles;
    /**
     * Each entry pairs a category key with its checkbox, in layout order; the key is what appears
     * in the visibility string after a colon.
     */
    private Pair[] _checkboxes;
    private OnChangeListenner _listenner;

    /**
     * Instances must come from here, since onCreate reads the "vis" argument and there is no other
     * route for it into the dialog.
     */
    public static DialogFragmentAlertsFilter newInstance(String visible) {
        DialogFragmentAlertsFilter tilesdialog = new DialogFragmentAlertsFilter();
        Bundle args = new Bundle();
        args.putString("vis", visible);
        tilesdialog.setArguments(args);
        return tilesdialog;
    }

    /**
     * Optional; with no listener, OK only dismisses and the selection is discarded.
     */
    public void setOnChangeListenner(OnChangeListenner l) {
        _listenner = l;
    }

    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so the chosen theme is in place when the dialog
        // is later built.
        if (GeocarSharedPrefs.isDarkTheme(getActivity()))
            setStyle(STYLE_NO_TITLE,
                    R.style.GGDialogThemeDark);
        else
            setStyle(STYLE_NO_TITLE,
                    R.style.GGDialogTheme);
        super.onCreate(savedInstanceState);
        _visibles = getArguments().getString("vis");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                pt.cytafen.gggeocarmobile.R.layout.dialogfragment_alerts_filter,
                container, false);
        // The array is rebuilt on every view creation, so it always refers to the checkboxes of
        // the current view.
        _checkboxes = new Pair[]{
                new Pair<String,CheckBox>("vel", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_vel)),
                new Pair<String,CheckBox>("dist", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_dist)),
                new Pair<String,CheckBox>("poi", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_poi)),
                new Pair<String,CheckBox>("geof", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_geof)),
                new Pair<String,CheckBox>("bat", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_bat)),
                new Pair<String,CheckBox>("comb", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_comb)),
                new Pair<String,CheckBox>("pan", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_pan)),
                new Pair<String,CheckBox>("ign", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_ign)),
                new Pair<String,CheckBox>("rel", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_rel)),
                new Pair<String,CheckBox>("relcan", (CheckBox)view.findViewById(pt.cytafen.gggeocarmobile.R.id.cb_relcan))
        };

        View bt_cancel = view.findViewById(pt.cytafen.gggeocarmobile.R.id.bt_cancel);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        View bt_ok = view.findViewById(pt.cytafen.gggeocarmobile.R.id.bt_ok);
        bt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (_listenner != null) {
                    // The string restarts from a single space and gains ":key" per checked box in
                    // array order; with vel and bat checked it becomes " :vel:bat", with none
                    // checked it stays " ".
                    _visibles = " ";
                    for (Pair p : _checkboxes) {
                        if (((CheckBox) p.second).isChecked())
                            _visibles += ":" + p.first;
                    }
                    _listenner.onChange(_visibles);
                }
                dismiss();
            }
        });

        // Boxes are checked by substring search for ":" plus the key, so a string like "
        // :dist:ign" checks the dist and ign boxes and leaves the rest as laid out.
        for (Pair p : _checkboxes) {
            if (_visibles.contains(":" + p.first))
                ((CheckBox) p.second).setChecked(true);
        }

        return view;
    }

}
