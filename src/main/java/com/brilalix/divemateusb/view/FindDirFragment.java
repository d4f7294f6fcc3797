package com.brilalix.divemateusb.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.divemateusb.R;
import com.brilalix.mapbase.PathUtils;

import java.io.File;
import java.util.Vector;

/**
 * Directory picker dialog for storage folders; Apply copies the chosen path into pathField.
 */
public class FindDirFragment extends GeneralLayoutFragment {

    public EditText pathField;

    public static FindDirFragment newInstance()
    {
        FindDirFragment frag = new FindDirFragment();
        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putInt("actionID", -1);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Builds its own Dialog, so the actionID button from GeneralLayoutFragment is never
        // created here.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_finddir_mat);
        
        TextView t = (TextView)dialog.findViewById(R.id.id_dlg_folder);
        
        ListView lv = (ListView)dialog.findViewById(android.R.id.list);
   				
        final DirectoryAdapter ad = new DirectoryAdapter(getActivity(),t);
        
        lv.setAdapter(ad);
        
        t.setText(ad.getPath());
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	public void onItemClick(AdapterView parent, View v, int position, long id) {
	            // The list position indexes entries directly.
	            ad.enterEntry(position);
	        }});

        View b;
        b = dialog.findViewById(R.id.id_dlg_up);
        b.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	            ad.goUp();
			}
		});
        
        b = dialog.findViewById(R.id.dlg_id_apply);
        b.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// pathField must be assigned by the caller before Apply is pressed; it receives
				// the path shown at that moment.
				pathField.setText(ad.getPath());
				
				dialog.dismiss();
			}
		});        
        
        b = dialog.findViewById(R.id.dlg_id_cancel);
        b.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});        
        
        return dialog;
    }
    
    /**
	 * Used for Dir  entries 
	 */
	 final class DirEntry 
	 {
		 public DirEntry(String name, boolean isFolder) { this.name = name; this.isFolder = isFolder; }
		 
		 public String name;
		 public boolean isFolder;
	 }
	
	 
	 /**
	  * Lists only the subdirectories of currentPath. A position in entries is both the item id and
	  * the index that enterEntry uses.
	  */
	 final class DirectoryAdapter extends BaseAdapter {

	        private Vector<DirEntry> entries = new Vector<DirEntry>();

	        private String currentPath;
	        private String rootPath;
	        private TextView pathView;
	        
	        private LayoutInflater inflater;

	        /**
	         * Listing starts at "/storage". t shows the current path and is updated on every
	         * refresh.
	         */
	        public DirectoryAdapter(Context context, TextView t) {
		        	
	        	pathView = t;
	            inflater = LayoutInflater.from(context);
	            
	            rootPath = "/storage";
	        	currentPath = rootPath;
	            refresh();
	        }

	        public String getPath()
	        { return currentPath; } 
	        
	        /**
	         * Moves one level up, never above rootPath. A mount match takes the volume shortcut
	         * first. Otherwise the parent is taken, and a parent ending in "emulated" is skipped
	         * too, so "/storage/emulated/0" goes straight to "/storage". A null or empty result
	         * falls back to rootPath.
	         */
	        public void goUp()
	        {
	            getActivity().getExternalMediaDirs();
	            
	            // At rootPath the path stays the same, but the listing is still reread.
	            if (!currentPath.equals(rootPath))
	        	{
		        	
	            	String path = resolveMountPath(currentPath,-1);
	            	
	        		if (path != null) currentPath = path; else
	        		{
	        			currentPath = PathUtils.getParent(currentPath); // go up one directory 
	        			if (currentPath.endsWith("emulated")) currentPath = PathUtils.getParent(currentPath);
	        		}
	        	}
	            
	            if (currentPath == null) currentPath = "";
	            if (currentPath.equals("")) currentPath = rootPath;
	            
	        	refresh();
	        }
	        
	        /**
	         * Descends into the entry at position, which must be a valid index into the sorted
	         * entries. No separator is added when the current path is "/", so it is not doubled.
	         */
	        public void enterEntry(int position)
	        {
	            getActivity().getExternalMediaDirs();
	            
	            if (!currentPath.equals("/")) 
	        		currentPath += "/";
	            
	            boolean e = entries.get(position).name.equals("emulated");
	            currentPath += entries.get(position).name;	            
	            
	        	String path = resolveMountPath(currentPath,1);
	            	
        		if (path != null) currentPath = path; else
        		{
        		  	// Entering "emulated" without a mount match goes on into its "0" subfolder.
        		  	// This is the counterpart of the extra step up in goUp.
        		  	if (e) currentPath += "/0";
        		}
        			
	            refresh();
	        }
	        
	        
	        /**
	         * Jumps between a storage volume and this app's media directory on it. Index 0 of
	         * getExternalMediaDirs() is skipped, so only later entries can match. Going down
	         * (directionUpDown > 0) needs at least two segments, e.g. "/storage/X" splits into
	         * ["", "storage", "X"], while "/storage" gives only two parts and never matches; the
	         * first media dir starting with path is returned. Going up (< 0) needs an exact match.
	         * Returns null when nothing matches.
	         */
	        public String resolveMountPath(String path, int directionUpDown)
	        {
	            File[] extDirs = getActivity().getExternalMediaDirs();
	            
	            for(int i=1;i<extDirs.length;i++) 
	            {
	            	String [] s = path.split("[/]+");
	            	if ((directionUpDown > 0) && (s.length >= 3))
	            	  if (extDirs[i].getAbsolutePath().startsWith(path)) 
	        			{ return extDirs[i].getAbsolutePath(); }
	            	  
	            	if ((directionUpDown < 0)) 
	              	  if (extDirs[i].getAbsolutePath().equals(path))
		        			{ String p = extDirs[i].getAbsolutePath();
		        				// Keep the prefix PathUtils.getPathPrefix returns for argument 1,
		        				// then drop its last character.
		        				p = PathUtils.getPathPrefix(p,1);
		        				p = p.substring(0, p.length()-1);
		        				return p; }
	            }
				return null;	            
	        }

	        /**
	         * Whether the entry at pos sorts after the next one by name, ignoring case.
	         */
	        private boolean isOutOfOrder(int pos) {
	            // pos + 1 must be below entries.size().
	            return entries.get(pos).name.compareToIgnoreCase(entries.get(pos+1).name) > 0;
	        }

	        /**
	         * Reread the contents of the current directory, sort them by name
	         * and notify the view when done.
	         */
	        public void refresh() {
	           
	                // Steps run in a fixed order: clear, reread, sort, then notify the list and
	                // update the path label. The list is notified once, after sorting.
	                entries.removeAllElements();
	                listDirectory(this.currentPath, false);
	                //sort the adapters
	                try {
	                    // Bubble sort by name, ignoring case. Removing at j and reinserting at j+1
	                    // swaps the two neighbours. Any exception ends sorting and leaves the list
	                    // as far as it got.
	                    for (int i = 0; i < entries.size()-1; i++) {
	                        if (entries.size() == 0) {
	                            break;
	                        }
	                        for (int j = 0; j < entries.size()-1-i; j++) {
	                            if (isOutOfOrder(j)) {
	                                DirEntry swap = entries.remove(j);
	                                entries.add(j+1, swap);
	                            }
	                           
	                        }
	                    }
	                    
	                } catch (Exception e) {
	                   
	                }
	                notifyDataSetChanged();
	                pathView.setText(currentPath);           
	        }

	        /**
	         * Add the subdirectories of dir to the entries, unless showFiles is set.
	         * @return true if dir contains at least one subdirectory.
	         */
	        public boolean listDirectory(String dir, boolean showFiles) {
	            // Anything that is not a regular file counts as a directory, and every entry is
	            // added with isFolder true. A null listing adds nothing and returns false.
	            boolean success = false;
	            File directory = new File(dir);
	            File[] listing = directory.listFiles();
	            int index = 0;
	            try {
	                while (listing != null && index < listing.length) {
	                    if (!listing[index].isFile()) {
	                        if (!showFiles) {
	                            entries.add(new DirEntry(
	                                listing[index].getName(), true));
	                        }
	                        success = true;
	                    }
	                    index++;
	                }
	            } catch (Exception e) {
	                // keep what was found so far
	            }
	            return success;
	        }

	        /**
	         * The number of view panel entries.
	         * @see android.widget.ListAdapter#getCount()
	         */
	        @Override
	        public int getCount() {
	            return entries.size();
	        }

	        /**
	         * Since the data comes from an array, just returning the index is
	         * sufficient to get at the data. If we were using a more complex data
	         * structure, we would return whatever object represents one row in the
	         * list.
	         * 
	         * @param position
	         * @see android.widget.ListAdapter#getItem(int)
	         */
	        @Override
	        public Object getItem(int position) {
	            // Returns the position, not the DirEntry.
	            return position;
	        }

	        /**
	         * Use the array index as a unique id.
	         * 
	         * @param position
	         * @see android.widget.ListAdapter#getItemId(int)
	         */
	        @Override
	        public long getItemId(int position) {
	            return position;
	        }

	        /**
	         * Make a view to hold each row.
	         * 
	         * @param position
	         *            The position of the item within the adapter's data set of the
	         *            item whose view we want.
	         * @param convertView
	         *            The old view to reuse, if possible. Note: You should check
	         *            that this view is non-null and of an appropriate type before
	         *            using. If it is not possible to convert this view to display
	         *            the correct data, this method can create a new view.
	         * @param parentView
	         *            The parent view group that is used for inflation.
	         * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
	         */
	        @Override
	        public View getView(final int position, View convertView,
	                ViewGroup parentView) {
	            ViewHolder holder;

	            // A ViewHolder keeps references to children views to avoid unneccessary
	            // calls
	            // to findViewById() on each row.
	            if (convertView == null) {
	                convertView = inflater.inflate(R.layout.finddir_list_item, null);

	                // Creates a ViewHolder and store references to the two children
	                // views
	                // we want to bind data to.
	                holder = new ViewHolder();
	                holder.nameView = (TextView) convertView.findViewById(R.id.dc_name);
	                holder.arrowView = (ImageView) convertView.findViewById(R.id.dc_arrow);

	                convertView.setTag(holder);
	            } else {
	                // Get the ViewHolder back to get fast access to the file name.
	                holder = (ViewHolder) convertView.getTag();
	            }

	            try {
	                // Bind the data efficiently with the ViewHolder.
	                holder.nameView.setText(entries.get(position).name);
	                holder.arrowView.setVisibility(entries.get(position).isFolder ? View.VISIBLE
	                        : View.INVISIBLE);
	            } catch (RuntimeException e) {
	                
	            }
	            return convertView;
	        }

	        /**
	         * An implementation of the ViewHolder pattern to avoid frequent calls to
	         * findViewById().
	         */
	        class ViewHolder {
	            TextView nameView;
	            ImageView arrowView;
	        }

	        @Override
	        public boolean areAllItemsEnabled() {
	            return true;

	        }

	        @Override
	        public boolean isEnabled(int position) {
	            return true;
	        }

	    }

}
