/*
 * Builds the sub-admin navigation drawer from an array of item ids, following the same flow as
 * ParentNavigationDrawerComponent. The constructor fills drawerList, then attaches a header, the
 * adapter, a click listener and an ActionBarDrawerToggle to the layout's DrawerLayout and
 * ListView. Selections and open and close events go to SubadminNavigationDrawerDelegate, whose
 * selection callback is sndcItemSelected. On each open or close, the row matching selfItem is
 * restyled with the highlight color and a _highlighted icon. The context is cast to Activity and
 * must be one.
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

public class SubadminNavigationDrawerComponent {

    private DrawerLayout ndcDrawerLayout;
    private ListView ndcList;
    private View container;
    private int selfItem;

    private ArrayList<DrawerItem> drawerList = new ArrayList<DrawerItem>();
    private SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate delegate;
    private Context context;

    /**
     * These ids belong to this drawer only. They reuse the numbers of
     * ParentNavigationDrawerComponent's ids with different meanings (1 is home here, 2 the all-bus
     * map), so callers must pass these constants. ITEM_UNKNOWN produces no row.
     */
    public static final int ITEM_UNKNOWN = 0;
    public static final int ITEM_HOME_ADMIN = 1;
    public static final int ITEM_ALL_BUS_MAP = 2;
    public static final int ITEM_INDIVIDUAL_BUS_MAP = 3;
    public static final int ITEM_BUS_TRIP_SUMMARY = 4;
    public static final int ITEM_NOTIFICATION = 5;
    public static final int ITEM_CHANGEPASSWORD = 6;
    public static final int ITEM_LOGOUT = 7;

    /**
     * initialize runs before createNavigationDrawer so drawerList is filled when the adapter wraps
     * it. Both depend on context already being set.
     */
    public SubadminNavigationDrawerComponent(int selfItem, int[] itemList, View container , SubadminNavigationDrawerComponent.SubadminNavigationDrawerDelegate delegate, Context context) {
        this.selfItem = selfItem;
        this.container = container;
        this.delegate = delegate;
        this.context = context;
        this.ndcDrawerLayout =  (DrawerLayout) container.findViewById(R.id.drawer_layout);
        this.ndcList = (ListView)container.findViewById(R.id.left_drawer);
        initialize(itemList);
        createNavigationDrawer();
    }

    private void createNavigationDrawer(){
        // The header becomes list position 0, so drawerList index i sits at list position i + 1.
        View header = ((Activity) context).getLayoutInflater().inflate(R.layout.drawer_header_layout, null);
        ImageView userProfilePic = (ImageView)header.findViewById(R.id.user_profile_pic);
        ndcList.addHeaderView(header);

        NavDrawerListAdapter adapter = new NavDrawerListAdapter(context, drawerList);
        ndcList.setAdapter(adapter);
        ndcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the header do nothing.
                if(position == 0)
                    return;
                // Sets the text of each attached row after the first to black. getChildAt indexes
                // only the rows currently attached, not adapter positions.
                for(int i=1;i<ndcList.getChildCount();i++){
                    View itemView= ndcList.getChildAt(i);
                    TextView textview=(TextView)itemView.findViewById(R.id.drawer_text);
                    textview.setTextColor(context.getResources().getColor(R.color.text_color_black));
                }
                // Position 1, the first item below the header, maps to drawerList index 0.
                onNDCItemClick(position - 1);
            }
        });

        // The toolbar is looked up in the Activity rather than in container, so the Activity must
        // have R.id.toolbar.
        final Toolbar toolbar = (Toolbar)((Activity) context).findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setTitle(context.getString(R.string.app_name));
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));

        // The overrides restyle the rows first and then notify the delegate, for both opening and
        // closing.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle((Activity)context, ndcDrawerLayout, toolbar, R.string.title_drawer_open, R.string.title_drawer_close) {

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
            // Pairs drawerList index i with child i + 1 and highlights only the row whose itemID
            // equals selfItem. ITEM_INDIVIDUAL_BUS_MAP gets the location highlight icon, matching
            // its normal location icon.
            private void resetUI() {
                for(int i=0;i<drawerList.size();i++){
                    DrawerItem item = drawerList.get(i);
                    // A failure on one row, for instance a child that is not attached and comes
                    // back null, is printed and does not stop the rest.
                    try{
                        View mListLayout =  ndcList.getChildAt(i+1);
                        TextView  textView = (TextView)mListLayout.findViewById(R.id.drawer_text);
                        ImageView  img = (ImageView)mListLayout.findViewById(R.id.drawer_image);
                        LinearLayout badgeLayout = (LinearLayout)mListLayout.findViewById(R.id.l2);
                        if(item.itemID == selfItem){
                            textView.setTextColor(context.getResources().getColor(R.color.navigation_item_text_color));
                            switch (selfItem){
                                case ITEM_CHANGEPASSWORD:
                                    img.setImageResource(R.mipmap.drawer_password_highlighted);
                                    break;
                                case ITEM_LOGOUT:
                                    img.setImageResource(R.mipmap.drawer_logout_highlighted);
                                    break;
                                case ITEM_HOME_ADMIN:
                                    img.setImageResource(R.mipmap.drawer_home_highlighted);
                                    break;
                                case ITEM_ALL_BUS_MAP:
                                    img.setImageResource(R.mipmap.drawer_all_map_highlighted);
                                    break;
                                case ITEM_INDIVIDUAL_BUS_MAP:
                                    img.setImageResource(R.mipmap.drawer_location_highlighted);
                                    break;
                                case ITEM_BUS_TRIP_SUMMARY:
                                    img.setImageResource(R.mipmap.drawer_bus_trip_summary_highlighted);
                                    break;
                                case ITEM_NOTIFICATION:
                                    img.setImageResource(R.mipmap.drawer_notification_highlighted);
                                    break;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        // Without this registration, the toggle's open and close overrides would never be called.
        ndcDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Takes a drawerList index. Tapping the current screen's item again only closes the drawer,
     * while any other item is first passed to sndcItemSelected.
     */
    private void onNDCItemClick(int position) {
        if(this.drawerList.get(position).itemID != selfItem)
            this.delegate.sndcItemSelected(this.drawerList.get(position).itemID);
        ndcDrawerLayout.closeDrawers();
    }

    /**
     * Presents drawerList as rows of drawer_list_item, with the position as the row id. The list
     * is held by reference, not copied.
     */
    public class NavDrawerListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<DrawerItem> drawerItems;

        public NavDrawerListAdapter(Context context, ArrayList<DrawerItem> navDrawerItems) {
            this.context = context;
            this.drawerItems = navDrawerItems;
        }

        @Override
        public int getCount() {
            return drawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return drawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered, then always rebinds the icon and
            // title.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            }
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.drawer_image);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.drawer_text);
            imgIcon.setImageResource(drawerItems.get(position).icon);
            txtTitle.setText(drawerItems.get(position).title);
            return convertView;
        }
    }

    /**
     * Row data: the title, the icon resource and the ITEM_* id. The count fields default to "0"
     * and false unless the five-argument constructor sets them.
     */
    private class DrawerItem {
        private String title;
        private int icon;
        private String count = "0";
        private boolean isCounterVisible = false;
        private int itemID;

        public DrawerItem(String title, int icon, int itemID) {
            this.title = title;
            this.icon = icon;
            this.itemID = itemID;
        }

        public DrawerItem(String title, int icon, boolean isCounterVisible, String count, int itemID) {
            this.title = title;
            this.icon = icon;
            this.isCounterVisible = isCounterVisible;
            this.count = count;
            this.itemID = itemID;
        }
    }

    /**
     * sndcItemSelected gets the chosen ITEM_* id. The two drawer callbacks keep the same names as
     * in the parent drawer's delegate.
     */
    public interface SubadminNavigationDrawerDelegate{
        public void sndcItemSelected(int item);
        public void ndcDrawerClose();
        public void ndcDrawerOpen();
    }

    /**
     * Adds one row per recognised id, in array order, with its title and normal icon, and drops
     * unrecognised ids. For {ITEM_ALL_BUS_MAP, 9, ITEM_LOGOUT}, the drawer shows two rows, all-bus
     * map then logout.
     */
    private void initialize(int itemLst[]){
        for(int item: itemLst){
            switch (item){
                case ITEM_HOME_ADMIN:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_home), R.mipmap.drawer_home, item));
                    break;
                case ITEM_ALL_BUS_MAP:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_all_bus_map), R.mipmap.drawer_all_bus_map, item));
                    break;
                case ITEM_INDIVIDUAL_BUS_MAP:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_individual_bus_map), R.mipmap.drawer_location, item));
                    break;
                case ITEM_BUS_TRIP_SUMMARY:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_bus_trip_summary), R.mipmap.drawer_bus_summary, item));
                    break;
                case ITEM_NOTIFICATION:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_notification), R.mipmap.drawer_notifications, item));
                    break;
                case ITEM_CHANGEPASSWORD:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_changePassword), R.mipmap.drawer_password, item));
                    break;
                case ITEM_LOGOUT:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_logout), R.mipmap.drawer_logout, item));
                    break;
            }
        }
    }
}
