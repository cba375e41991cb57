/*
 * Supplies the pages of a three-tab pager: bus, school and route fragments at positions 0, 1 and
 * 2. Whenever the pager asks for a new fragment, the static selection counters in AdapterBus,
 * AdapterSchool and AdapterRoute are all reset to zero first, so a freshly built tab starts with
 * no counted selections.
 */
package fidel.com.myrakshak.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import fidel.com.myrakshak.Fragment.FragmentBus;
import fidel.com.myrakshak.Fragment.FragmentRoute;
import fidel.com.myrakshak.Fragment.FragmentSchool;

public class AdapterViewPager extends FragmentStatePagerAdapter {

    /**
     * Returned as-is by getCount; it must not exceed Titles.length, since getPageTitle indexes
     * Titles directly, and positions above 2 get a null fragment.
     */
    int NumbOfTabs;
    CharSequence[] Titles;

    public AdapterViewPager(FragmentManager fm, CharSequence[] mTitles, int mNumbOfTabs) {
        super(fm);
        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Log.i("===", "&&&act pos" + position);

        Fragment fragment;

        // FragmentStatePagerAdapter calls this only when it holds no fragment for the position,
        // which may be a neighbouring page built before it is shown.
        switch (position) {
            case 0:
                AdapterBus.countBusSelect = 0;
                AdapterSchool.countSchoolSelect = 0;
                AdapterRoute.countRouteSelect = 0;
                Log.i("===bus", "&&&" + position);
                fragment = new FragmentBus();
                break;

            case 1:
                AdapterBus.countBusSelect = 0;
                AdapterSchool.countSchoolSelect = 0;
                AdapterRoute.countRouteSelect = 0;
                Log.i("===school", "&&&" + position);
                fragment = new FragmentSchool();
                break;
            case 2:
                AdapterBus.countBusSelect = 0;
                AdapterSchool.countSchoolSelect = 0;
                AdapterRoute.countRouteSelect = 0;
                Log.i("===route", "&&&" + position);
                fragment = new FragmentRoute();
                break;

            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
