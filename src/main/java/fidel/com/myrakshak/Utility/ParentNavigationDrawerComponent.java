/*
 * Builds a navigation drawer for an Activity from an array of item ids supplied by the caller. The
 * constructor turns the ids into DrawerItem rows, then attaches a header view, the
 * NavDrawerListAdapter, a click listener and an ActionBarDrawerToggle to the layout's DrawerLayout
 * and ListView. Taps and the drawer's open and close events are reported back through
 * NavigationDrawerDelegate. The row for selfItem, the screen that hosts the drawer, gets a
 * highlighted text color and icon on each open or close, and tapping that row only closes the
 * drawer. The context must be the hosting Activity, because it is cast to Activity for inflation
 * and for the toolbar lookup.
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

public class ParentNavigationDrawerComponent {

    private DrawerLayout ndcDrawerLayout;
    private ListView ndcList;
    private View container;
    /**
     * Id of the item for the screen that owns this drawer. It is compared with each row's itemID
     * to pick the highlighted row and to suppress re-selecting the current screen.
     */
    private int selfItem;

    /**
     * Rows in display order. The adapter holds this same list by reference, and because of the
     * header, index i here is list position i + 1.
     */
    private ArrayList<DrawerItem> drawerList = new ArrayList<DrawerItem>();
    private ParentNavigationDrawerComponent.NavigationDrawerDelegate delegate;
    private Context context;

    /**
     * Item ids accepted in itemList and as selfItem. ITEM_UNKNOWN has no case in initialize, so
     * passing it adds no row.
     */
    public static final int ITEM_UNKNOWN = 0;
    public static final int ITEM_HOME = 1;
    public static final int ITEM_LIST_SCREEN = 2;
    public static final int ITEM_LIVE_TRACKING = 3;
    public static final int ITEM_NOTIFICATION = 4;
    public static final int ITEM_SMS_HISTORY = 5;
    public static final int ITEM_FEEDBACK = 6;
    public static final int ITEM_HELP = 7;
    public static final int ITEM_CHANGEPASSWORD = 8;
    public static final int ITEM_SETTINGS = 9;
    public static final int ITEM_LOGOUT = 10;

    /**
     * context is assigned before initialize because initialize reads the titles through it.
     * initialize runs before createNavigationDrawer so the list is already filled when the adapter
     * is attached. container must hold views with the ids drawer_layout and left_drawer.
     */
    public ParentNavigationDrawerComponent(int selfItem, int[] itemList, View container , NavigationDrawerDelegate delegate, Context context) {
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

        // The header is inflated with a null parent and added as the first list row, which shifts
        // every item row down by one position.
        View header = ((Activity) context).getLayoutInflater().inflate(R.layout.drawer_header_layout, null);
        ImageView userProfilePic = (ImageView)header.findViewById(R.id.user_profile_pic);
        ndcList.addHeaderView(header);

        NavDrawerListAdapter adapter = new NavDrawerListAdapter(context, drawerList);
        ndcList.setAdapter(adapter);
        ndcList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so taps on it are ignored.
                if(position == 0)
                    return;
                // Resets the text of each attached row after the first to black. getChildAt counts
                // only the rows currently attached to the ListView, not adapter positions.
                for(int i=1;i<ndcList.getChildCount();i++){
                    View itemView= ndcList.getChildAt(i);
                    TextView textview=(TextView)itemView.findViewById(R.id.drawer_text);
                    textview.setTextColor(context.getResources().getColor(R.color.text_color_black));
                }
                // Converts a list position to a drawerList index: tapping position 3 selects
                // drawerList.get(2).
                onNDCItemClick(position - 1);
            }
        });

        // The toolbar is looked up in the Activity, not in container, so the Activity's layout
        // must contain R.id.toolbar.
        final Toolbar toolbar = (Toolbar)((Activity) context).findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu_expand);
        toolbar.setTitle(context.getString(R.string.app_name));
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        // The toggle ties the toolbar's navigation icon to the drawer. Its overrides restyle the
        // rows before telling the delegate.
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
            // Walks drawerList alongside the list's children, offset by one for the header. For
            // the row whose itemID equals selfItem, it applies the highlight text color and the
            // _highlighted icon chosen by the switch. Other rows are not restyled here.
            private void resetUI() {
                for(int i=0;i<drawerList.size();i++){
                    DrawerItem item = drawerList.get(i);
                    // An exception on one row, such as a null child when that row is not attached,
                    // is printed, and the loop moves on to the next item.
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
                                case ITEM_FEEDBACK:
                                    img.setImageResource(R.mipmap.drawer_feedback_highlighted);
                                    break;
                                case ITEM_HELP:
                                    img.setImageResource(R.mipmap.drawer_help_highlighted);
                                    break;
                                case ITEM_SETTINGS:
                                    img.setImageResource(R.mipmap.drawer_setting_highlighted);
                                    break;
                                case ITEM_LOGOUT:
                                    img.setImageResource(R.mipmap.drawer_logout_highlighted);
                                    break;
                                case ITEM_HOME:
                                    img.setImageResource(R.mipmap.drawer_home_highlighted);
                                    break;
                                case ITEM_LIST_SCREEN:
                                    img.setImageResource(R.mipmap.drawer_profile_highlighted);
                                    break;
                                case ITEM_LIVE_TRACKING:
                                    img.setImageResource(R.mipmap.drawer_location_highlighted);
                                    break;
                                case ITEM_NOTIFICATION:
                                    img.setImageResource(R.mipmap.drawer_notification_highlighted);
                                    break;
                                case ITEM_SMS_HISTORY:
                                    img.setImageResource(R.mipmap.drawer_sms_highlighted);
                                    break;
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        // Registering the toggle as the drawer listener is what makes onDrawerOpened and
        // onDrawerClosed run.
        ndcDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * position is a drawerList index, already shifted past the header. The delegate is told only
     * when the tapped item differs from selfItem. The drawer closes in both cases, which in turn
     * leads to onDrawerClosed.
     */
    private void onNDCItemClick(int position) {
        if(this.drawerList.get(position).itemID != selfItem)
            this.delegate.ndcItemSelected(this.drawerList.get(position).itemID);
        ndcDrawerLayout.closeDrawers();
    }

    /**
     * Adapter over the shared drawerList. It shows one drawer_list_item row per entry and uses the
     * position as the row id.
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
            // Reuses a recycled row when one is given and inflates a new one only otherwise. Icon
            // and title are set on every call because a recycled row still shows its previous
            // item.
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
     * One drawer row, holding the display title, the icon resource and the ITEM_* id used for
     * selection and highlighting. count defaults to "0" and isCounterVisible to false unless the
     * five-argument constructor sets them.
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
     * Callbacks for the hosting screen. ndcItemSelected receives an ITEM_* id, and the other two
     * follow the drawer's open and close events.
     */
    public interface NavigationDrawerDelegate{
        public void ndcItemSelected(int item);
        public void ndcDrawerClose();
        public void ndcDrawerOpen();
    }

    public void closeDrawer(){
        if(ndcDrawerLayout!=null){
            ndcDrawerLayout.closeDrawers();
        }
    }

    /**
     * Maps each id, in array order, to a row with its title string and normal icon. Ids without a
     * case are skipped, and repeated ids give repeated rows. For example, {ITEM_HOME,
     * ITEM_UNKNOWN, ITEM_LOGOUT} yields two rows, home then logout.
     */
    private void initialize(int itemLst[]){
        for(int item: itemLst){
            switch (item){
                case ITEM_LIST_SCREEN:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_listScreen), R.mipmap.drawer_profile, item));
                    break;
                case ITEM_LIVE_TRACKING:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_liveTracking), R.mipmap.drawer_tracking, item));
                    break;
                case ITEM_SMS_HISTORY:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_smsHistory), R.mipmap.drawer_sms_history, item));
                    break;
                case ITEM_NOTIFICATION:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_notification), R.mipmap.drawer_notifications, item));
                    break;
                case ITEM_FEEDBACK:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_feedback), R.mipmap.drawer_feedback, item));
                    break;
                case ITEM_HOME:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_home), R.mipmap.drawer_home, item));
                    break;
                case ITEM_SETTINGS:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_settings), R.mipmap.drawer_settings, item));
                    break;
                case ITEM_HELP:
                    drawerList.add(new DrawerItem(context.getString(R.string.title_drawer_help), R.mipmap.drawer_help, item));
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
