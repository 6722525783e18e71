/*
 * Serves one page per alert type code, each a FragmentAlerts built from that code and the current
 * search text; the code " " stands for all types. Because getItemPosition always returns
 * POSITION_NONE, notifyDataSetChanged in updateSearchText makes the pager recreate every page with
 * the new text.
 */
package pt.cytafen.gggeocarmobile.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import pt.cytafen.core.ggutils.GGUtils;
import pt.cytafen.gggeocarmobile.R;
import pt.cytafen.gggeocarmobile.fragments.FragmentAlerts;

public class FragStatePagerAlertsAdapter extends FragmentStatePagerAdapter {

    private Context _ctx;
    private String[] _alerts;
    private String _searchText;

    public FragStatePagerAlertsAdapter(FragmentManager fm, Context ctx, String[] alerts, String searchText) {
        super(fm);
        _ctx = ctx;
        _alerts = alerts;
        _searchText = searchText;
    }

    public void updateSearchText(String newSearchText) {
        _searchText = newSearchText;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int pos) {
        return FragmentAlerts.newInstance(_alerts[pos], _searchText);
    }

    @Override
    public int getCount() {
        return _alerts.length;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // The " " code is titled with the all-types string, not looked up by name.
        if (_alerts[pos].equals(" "))
            return _ctx.getString(R.string.alert_type_all);
        return GGUtils.getStringResourceByName(_ctx, "alert_type_" + _alerts[pos]);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
