/*
 * Builds the admin navigation drawer. initialize turns the given item ids into title and icon
 * entries, and createNavigationDrawer puts them under a header view in the left drawer list and
 * wires the toolbar toggle. Taps are forwarded to the delegate as item ids. The screen that owns
 * the drawer is named by selfItem: its row is highlighted each time the drawer opens or closes,
 * and tapping it only closes the drawer. The context must be an Activity, because it is cast to
 * one for the inflater, the toolbar lookup and the toggle.
 */
package fidel.com.myrakshak.Utility;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fidel.com.myrakshak.R;

import java.util.ArrayList;

public class AdminNavigationDrawerComponent {
    /**
     * Ids used both in the items array and as selfItem; ITEM_UNKNOWN, or any value without a case
     * in initialize, produces no row.
     */
    public static final int ITEM_UNKNOWN                = 0;
    public static final int ITEM_HOME_ADMIN             = 1;
    public static final int ITEM_DAILY_ANALYSIS         = 2;
    public static final int ITEM_ALL_BUS_MAP            = 3;
    public static final int ITEM_INDIVIDUAL_BUS_MAP     = 4;
    public static final int ITEM_BUS_TRIP_SUMMARY       = 5;
    public static final int ITEM_NOTIFICATION           = 6;
    public static final int ITEM_BULK_NOTIFICATION      = 7;
    public static final int ITEM_SCHOOL_WISE_REPORT     = 8;
    public static final int ITEM_ASSINGING_DRIVER       = 9;
    public static final int ITEM_BUS_HOLIDAY            = 10;
    public static final int ITEM_BUS_TIME_CHANGE        = 11;
    public static final int ITEM_CHANGEPASSWORD         = 12;
    public static final int ITEM_LOGOUT                 = 13;

    /**
     * Screen item at which the Navigation drawer is created
     */
    private int selfItem;

    private View container;
    private NavigationDrawerDelegate delegate;
    private Context context;

    private DrawerLayout ndcDrawerLayout;
    private ListView ndcList;
    /**
     * Rows in display order; list index i is shown at ListView position i + 1 because the header
     * takes position 0.
     */
    private ArrayList<DrawerItem> drawerList = new ArrayList<>();

    /**
     * Constructor create the drawer width appropriate title and icons
     * @param selfItem item at which drawer is created
     * @param items items to display in drawer
     * @param container layout container holding the drawer
     * @param delegate delegate
     */
    public AdminNavigationDrawerComponent(int selfItem, int[] items, View container, NavigationDrawerDelegate delegate, Context context){
        this.selfItem = selfItem;
        this.container = container;
        this.delegate = delegate;
        this.context = context;

        // The container must hold views with these ids, since both are used at once by the calls
        // below.
        ndcDrawerLayout = (DrawerLayout) container.findViewById(R.id.drawer_layout);
        ndcList = (ListView) container.findViewById(R.id.left_drawer);
        // initialize must run first, because the adapter created in createNavigationDrawer wraps
        // drawerList as it stands.
        initialize(items);
        createNavigationDrawer();
    }

    /**
     * Create the drawer adapter and set list item listener
     */
    private void createNavigationDrawer(){
        // The header takes position 0 in the list, which the click handler and resetUI both offset
        // by one.
        View mHeaderView = ((Activity)context).getLayoutInflater().inflate(R.layout.drawer_header_layout, null);
        ImageView userProfilePic = (ImageView) mHeaderView.findViewById(R.id.user_profile_pic);
        ndcList.addHeaderView(mHeaderView);
        NavDrawerListAdapter adapter = new NavDrawerListAdapter(context, drawerList);
        ndcList.setAdapter(adapter);
        ndcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header and is ignored; tapping position 1 maps to drawerList
                // index 0 after subtracting one.
                if(position!=0){
                    // Turns the text of laid-out rows black before handling the tap; getChildCount
                    // counts only rows currently laid out, and child 0 is assumed to be the
                    // header.
                    for(int i=1;i<ndcList.getChildCount();i++) {
                        TextView textview = (TextView)(ndcList.getChildAt(i)).findViewById(R.id.drawer_text);
                        textview.setTextColor(context.getResources().getColor(R.color.text_color_black));
                    }
                    onNDCItemClick(position-1);
                }
            }
        });
        // The toolbar is looked up in the activity, not in the container, and gets the menu icon,
        // app name and primary color.
        Toolbar toolbar = (Toolbar)((Activity)context).findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setTitle(context.getString(R.string.app_name));
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

        // The toggle links the toolbar's navigation button to the drawer; the two strings describe
        // the open and close actions for accessibility.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle((Activity)context, ndcDrawerLayout, toolbar,R.string.title_drawer_open, R.string.title_drawer_close ) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                resetUI();
                delegate.ndcDrawerClose();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                resetUI();
                delegate.ndcDrawerOpen();
            }

            /**
             * Changing UI style of selected menu item
             */
            private void resetUI(){
                // Only the row whose id equals selfItem is recolored and given its highlighted
                // icon; other rows keep the colors they had. getChildAt(i + 1) counts from the
                // first laid-out row, so a row not laid out yields null and the exception is
                // caught and printed for that row alone.
                for(int i=0;i<drawerList.size();i++){
                    DrawerItem item = drawerList.get(i);
                    try{
                        View mListLayout = ndcList.getChildAt(i+1);
                        TextView textView = (TextView) mListLayout.findViewById(R.id.drawer_text);
                        ImageView img = (ImageView) mListLayout.findViewById(R.id.drawer_image);
                        LinearLayout badgeLayout = (LinearLayout) mListLayout.findViewById(R.id.l2);

                        if (item.itemID == selfItem){
                            textView.setTextColor(context.getResources().getColor(R.color.navigation_item_text_color));
                            // ITEM_DAILY_ANALYSIS and ITEM_BUS_TIME_CHANGE share one highlighted
                            // icon, matching their shared normal icon; an id with no case keeps
                            // its normal icon but still gets the highlight text color.
                            switch (selfItem){
                                case ITEM_DAILY_ANALYSIS:
                                    img.setImageResource(R.mipmap.drawer_bus_time_highlighted);
                                    break;
                                case ITEM_BUS_TIME_CHANGE:
                                    img.setImageResource(R.mipmap.drawer_bus_time_highlighted);
                                    break;
                                case ITEM_BUS_HOLIDAY:
                                    img.setImageResource(R.mipmap.drawer_bus_holiday_highlighted);
                                    break;
                                case ITEM_ASSINGING_DRIVER:
                                    img.setImageResource(R.mipmap.drawer_assigning_drivers_highlighted);
                                    break;
                                case ITEM_BUS_TRIP_SUMMARY:
                                    img.setImageResource(R.mipmap.drawer_bus_trip_summary_highlighted);
                                    break;
                                case ITEM_SCHOOL_WISE_REPORT:
                                    img.setImageResource(R.mipmap.drawer_school_report_highlighted);
                                    break;
                                case ITEM_CHANGEPASSWORD:
                                    img.setImageResource(R.mipmap.drawer_password_highlighted);
                                    break;
                                case ITEM_ALL_BUS_MAP:
                                    img.setImageResource(R.mipmap.drawer_all_map_highlighted);
                                    break;
                                case ITEM_INDIVIDUAL_BUS_MAP:
                                    img.setImageResource(R.mipmap.drawer_location_highlighted);
                                    break;
                                case ITEM_NOTIFICATION:
                                    img.setImageResource(R.mipmap.drawer_notification_highlighted);
                                    break;
                                case ITEM_BULK_NOTIFICATION:
                                    img.setImageResource(R.mipmap.drawer_bulk_notification_highlighted1);
                                    break;
                                case ITEM_LOGOUT:
                                    img.setImageResource(R.mipmap.drawer_logout_highlighted);
                                    break;
                                case ITEM_HOME_ADMIN:
                                    img.setImageResource(R.mipmap.drawer_home_highlighted);
                                    break;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        // Registered as the drawer listener so open and close events reach resetUI and then the
        // delegate.
        ndcDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Response to list item click, passes the selected item to the delegate
     * @param position position at which list item is clicked
     */
    private void onNDCItemClick(int position) {
        //Item is not the screen the drawer belongs to, notify the delegate
        if(drawerList.get(position).itemID !=selfItem){
            delegate.ndcItemSelected(drawerList.get(position).itemID);
        }
        // The drawer closes on every tap, including a tap on the owning screen's row, which sends
        // nothing to the delegate.
        ndcDrawerLayout.closeDrawers();
    }

    /**
     * Builds the list of drawer items from the given item ids
     * @param items items to display in drawer
     */
    private void initialize(int[] items) {
        // Rows follow the order of the items array; a repeated id adds a repeated row, and unknown
        // ids fall to default and are skipped.
        for(int i=0; i < items.length; i++) {
            switch (items[i]){
                case ITEM_HOME_ADMIN:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_home), R.mipmap.drawer_home, items[i]));
                    break;
                case ITEM_DAILY_ANALYSIS:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_daily_bus_analysis), R.mipmap.drawer_bus_time, items[i]));
                    break;
                case ITEM_SCHOOL_WISE_REPORT:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_school_wise_report), R.mipmap.drawer_school_wise_report, items[i]));
                    break;
                case ITEM_ASSINGING_DRIVER:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_assigning_driver), R.mipmap.drawer_assigning_drivers, items[i]));
                    break;
                case ITEM_BULK_NOTIFICATION:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_bulk_notification), R.mipmap.drawer_bulk_notifications, items[i]));
                    break;
                case ITEM_BUS_HOLIDAY:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_bus_holiday), R.mipmap.drawer_bus_holiday, items[i]));
                    break;
                case ITEM_BUS_TIME_CHANGE:
                    // Reuses the drawer_bus_time icon that daily analysis also uses.
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_bus_time_chnage), R.mipmap.drawer_bus_time, items[i]));
                    break;
                case ITEM_ALL_BUS_MAP:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_all_bus_map), R.mipmap.drawer_all_bus_map, items[i]));
                    break;
                case ITEM_INDIVIDUAL_BUS_MAP:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_individual_bus_map), R.mipmap.drawer_location, items[i]));
                    break;
                case ITEM_BUS_TRIP_SUMMARY:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_bus_trip_summary), R.mipmap.drawer_bus_summary, items[i]));
                    break;
                case ITEM_NOTIFICATION:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_notification), R.mipmap.drawer_notifications, items[i]));
                    break;
                case ITEM_CHANGEPASSWORD:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_changePassword), R.mipmap.drawer_password, items[i]));
                    break;
                case ITEM_LOGOUT:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_logout), R.mipmap.drawer_logout, items[i]));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Delegate interface
     */
    public interface NavigationDrawerDelegate{
        /**
         * Receives the itemID of the tapped row, not its list position, and only when it differs
         * from selfItem.
         */
        void ndcItemSelected(int selectedItem);
        /**
         * Open and close callbacks run after the drawer finishes moving and after resetUI has
         * refreshed the highlight.
         */
        void ndcDrawerOpen();
        void ndcDrawerClose();
    }

    /**
     * Class object for each drawer item
     */
    private class DrawerItem{
        /**
         * count and isCounterVisible are stored, but the adapter reads only title and icon.
         */
        private String title, count = "0";
        private int icon, itemID;
        private boolean isCounterVisible = false;

        public DrawerItem(String title, int icon, int item_id) {
            this.title = title;
            this.icon = icon;
            this.itemID = item_id;
        }
        public DrawerItem(String title, int icon, boolean isCounterVisible, String count, int item_id) {
            this.title = title;
            this.icon = icon;
            this.isCounterVisible = isCounterVisible;
            this.count = count;
            this.itemID = item_id;
        }
    }

    /**
     * Adapter class for Drawer item
     */
    public class NavDrawerListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<DrawerItem> drawerItems;

        public NavDrawerListAdapter(Context context, ArrayList<DrawerItem> navDrawerItems){
            this.context = context;
            this.drawerItems = navDrawerItems;
        }

        @Override
        public int getCount() {
            // Counts drawer items only; the ListView places the header above these positions.
            return drawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return drawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the adapter position, which does not include the header.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and fully rebound below, so it never keeps the icon or
            // title of the row it last showed.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)
                        context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            }
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.drawer_image);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.drawer_text);

            imgIcon.setImageResource(drawerItems.get(position).icon);
            txtTitle.setText(drawerItems.get(position).title);
            return convertView;
        }
    }
}
