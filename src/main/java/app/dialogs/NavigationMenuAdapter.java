/*
 * Builds the navigation drawer as a fixed two-level menu and serves it to an expandable list. The
 * constructor fills a static list of entries, each with a title string resource, an icon and
 * optional children, and the view methods turn entries into rows. The text for a title is fetched
 * through the main activity the first time a row is drawn and then cached on the entry. Static
 * helpers read the same list, so a code path that gets a title resource from a tapped position
 * (group, child) only works once an adapter has been built.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.divemateusb.R;

import app.dive.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class NavigationMenuAdapter extends BaseExpandableListAdapter {

    /**
     * One menu entry: titleRes and iconRes are resource ids, title caches the resolved text, and a
     * null children list marks a leaf group with no expander.
     */
    public class MenuItem2 {
        public int titleRes = 0;
        public String title = null;
        /**
         * -1 means no icon has been set yet; every entry built below assigns a real drawable.
         */
        public int iconRes = -1;
        public boolean showSeparator = false;
        public List<MenuItem2> children = null;

        public MenuItem2() {
        }
    }



    public LayoutInflater layoutInflater;
    /**
     * Static, so each new adapter replaces the list that the static helpers and every existing
     * adapter read.
     */
    public static List<MenuItem2> items;
    /**
     * Holds the icon view of the backup-and-sync group the last time that group row was drawn, so
     * other code can reach it.
     */
    public View syncView;

    public NavigationMenuAdapter(Context context) {
        
        this.layoutInflater = LayoutInflater.from(context);

        // Groups are added in a fixed order, and their indexes 0 to 5 are the group positions the
        // list reports.
        items = new ArrayList<>();


        items.add(new MenuItem2());
        // size() - 1 is the index of the entry just added; every entry below follows this
        // add-then-fill pattern.
        int idx = items.size() - 1;
        items.get(idx).titleRes = R.string.menu_usbdownload;
        items.get(idx).iconRes = R.drawable.ic_watch_48dp;


        items.add(new MenuItem2());
        idx = items.size() - 1;
        //Backup & Sync
        items.get(idx).titleRes = R.string.navigation_backup_sync;
        items.get(idx).iconRes = R.drawable.ic_backup_48dp;
        items.get(idx).showSeparator = true;

        items.get(idx).children = new ArrayList<MenuItem2>();

            items.get(idx).children.add(new MenuItem2()); int idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.menu_import;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_file_download_48dp;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.menu_export;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_file_upload_48dp;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.menu_googledrive;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_google_drive;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.menu_dropbox;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_dropbox_mono;

            // diviAc entry
            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.button_diviac;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_diviac;

        //Tools
        items.add(new MenuItem2());
        idx = items.size() - 1;

        items.get(idx).titleRes = R.string.navigation_tools;
        items.get(idx).iconRes = R.drawable.ic_build_48dp;
        // Group 2 has three children and, with no separator set, keeps the default of false.
        items.get(idx).children = new ArrayList<MenuItem2>();


            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.menu_worldmap;
            items.get(idx).children.get(idx2).iconRes = R.drawable.baseline_map_36;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.menu_statistics;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_stat;


            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.dlg_nitrox_mod;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_ean;


        //Settings
        items.add(new MenuItem2());
        idx = items.size() - 1;
        // Group 3 has no children list, so it acts as a leaf and shows a separator.
        items.get(idx).titleRes = R.string.menu_setting;
        items.get(idx).iconRes = R.drawable.ic_settings_48dp;
        items.get(idx).showSeparator = true;

        //Extension Packs
        items.add(new MenuItem2());
        idx = items.size() - 1;
        // Group 4 is a leaf without a separator.
        items.get(idx).titleRes = R.string.navigation_extension_packs;
        items.get(idx).iconRes = R.drawable.ic_extension_48dp;

        //Help & Feedback
        items.add(new MenuItem2());
        idx = items.size() - 1;
        items.get(idx).titleRes = R.string.navigation_help_feedback;
        items.get(idx).iconRes = R.drawable.ic_help_48dp;

        // Group 5 is the largest, with eight children.
        items.get(idx).children = new ArrayList<MenuItem2>();

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.button_website;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_help_outline_48dp;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.navigation_facebook;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_facebook;


            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.navigation_youtube;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_youtube;


            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.button_send_feedback;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_feedback_48dp;


            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.button_recommend;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_people_48dp;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.navigation_help_diviac;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_diviac;

            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.button_credits;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_thumb_up_48dp;



            items.get(idx).children.add(new MenuItem2()); idx2 = items.get(idx).children.size()-1;
            items.get(idx).children.get(idx2).titleRes = R.string.button_about;
            items.get(idx).children.get(idx2).iconRes = R.drawable.ic_info_48dp;

    }

    /**
     * True only for groups whose children list was created in the constructor: groups 1, 2 and 5.
     */
    public static boolean hasChildren(int groupPosition) {
        return (items.get(groupPosition).children != null);
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the position itself rather than an entry; callers use getItemTitleRes to find
        // what was tapped.
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        NavItemHolder navItemHolder = null;// holder
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.nav_list_item_icon_text, parent, false);
            navItemHolder = new NavItemHolder();
            navItemHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_top);
            navItemHolder.icon = (ImageView) convertView.findViewById(R.id.nav_icon);
            navItemHolder.title = (TextView) convertView.findViewById(R.id.nav_title);

            convertView.setTag(navItemHolder);
        } else {
            navItemHolder = (NavItemHolder) convertView.getTag();
        }

        // Resolves the title only once and keeps it on the entry, so later draws skip the lookup;
        // it needs AppSettings.mainActivity to be set.
        if (items.get(groupPosition).children.get(childPosition).title==null)
           items.get(groupPosition).children.get(childPosition).title = AppSettings.mainActivity.getString(items.get(groupPosition).children.get(childPosition).titleRes);

        navItemHolder.title.setText(items.get(groupPosition).children.get(childPosition).title);
        navItemHolder.icon.setImageResource(items.get(groupPosition).children.get(childPosition).iconRes);


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Leaf groups report zero children, which keeps the list from expanding them.
        return (items.get(groupPosition).children == null ? 0 : items.get(groupPosition).children.size());
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        NavItemHolder navItemHolder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.nav_list_group_icon_text, parent, false);
            navItemHolder = new NavItemHolder();
            navItemHolder.layout = (RelativeLayout) convertView.findViewById(R.id.layout_top);
            navItemHolder.icon = (ImageView) convertView.findViewById(R.id.nav_icon);
            navItemHolder.title = (TextView) convertView.findViewById(R.id.nav_title);
            navItemHolder.indicator = (ImageView) convertView.findViewById(R.id.nav_indicator);
            // The separator and indicator exist only in the group layout, which is why group rows
            // use their own layout file.
            navItemHolder.separator = (View) convertView.findViewById(R.id.nav_separator);


            convertView.setTag(navItemHolder);
        } else {
            navItemHolder = (NavItemHolder) convertView.getTag();
        }

        if (items.get(groupPosition).title==null)
            items.get(groupPosition).title = AppSettings.mainActivity.getString(items.get(groupPosition).titleRes);

        navItemHolder.title.setText(items.get(groupPosition).title);
        navItemHolder.icon.setImageResource(items.get(groupPosition).iconRes);
        navItemHolder.separator.setVisibility(items.get(groupPosition).showSeparator ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the indicator's space, so leaf and parent titles stay
        // aligned.
        if (items.get(groupPosition).children == null)
            navItemHolder.indicator.setVisibility( View.INVISIBLE );
        else {
            // The drawable flips with the expanded state each time the row is drawn.
            navItemHolder.indicator.setImageResource(isExpanded ? R.drawable.expander_close_holo : R.drawable.expander_open_holo);
            navItemHolder.indicator.setVisibility( View.VISIBLE );
        }

        // The group is found by its title resource, not its position, so moving it in the list
        // keeps this working.
        if (items.get(groupPosition).titleRes==R.string.navigation_backup_sync) {
            syncView = navItemHolder.icon;
        }


       return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }



    /**
     * Maps a tapped position to its title resource. A negative child, or a group with no children,
     * gives the group's own title: (1, 2) gives the third backup child, (0, -1) the first group,
     * and (3, 0) the settings group because it has no children.
     */
    public static int getItemTitleRes(int groupPosition, int childPosition) {

        return ((childPosition>=0)
                &&(hasChildren(groupPosition)) ?
                 items.get(groupPosition).children.get(childPosition).titleRes : items.get(groupPosition).titleRes);
    }

    /**
     * Child rows fill only layout, icon and title; indicator and separator stay null for them.
     */
    public class NavItemHolder {
        public RelativeLayout layout;
        public ImageView icon;
        public TextView title;
        public ImageView indicator;
        public View separator;
    }


}
