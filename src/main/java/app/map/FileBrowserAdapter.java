/*
 * Backs a list of the subdirectories of a current folder, starting at the external storage
 * directory and never going above it. refresh rebuilds items from the file system, sorts them by
 * name ignoring case, notifies the list and shows the path in pathLabel. enterDirectory and
 * navigateUp change currentPath and then call refresh.
 */
package app.map;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilalix.divemateusb.R;

import app.alvezo.PathUtil;

import java.io.File;
import java.util.Vector;

public final class FileBrowserAdapter extends BaseAdapter 
{
	public Vector<LabelOption>	items = new Vector<LabelOption>();
	public TextView					pathLabel;
	public LayoutInflater				inflater;
	public String				currentPath; 
	public String				rootPath; 
	
	public static class ViewHolder
	{
		public TextView		nameView;
		public ImageView			iconView;
	}
	
	public FileBrowserAdapter(Context context,TextView label)
	{
		pathLabel = label;
		inflater = LayoutInflater.from(context);
		currentPath = rootPath = ""+Environment.getExternalStorageDirectory();
		refresh();
	}
	
	/**
	 * When isFile is false, adds each non-file entry as a LabelOption; when true, it only reports
	 * whether any subdirectory exists. A path that cannot be listed yields a null list and returns
	 * false.
	 */
	public boolean listDirectory (String path,boolean isFile)
	{
		boolean foundDirectory = false;
		File file = new File(path);
		File[] list = file.listFiles();

		int i= 0;
		try
		{
			// The loop ends when the index runs past the end of the list
			while ( list!=null )
			{
				if ( !list[i].isFile() )
				{
					if ( !isFile )
					{
						foundDirectory = true;
						items.add(new LabelOption(list[i].getName(), true));
					}
					else
					{
						foundDirectory = true;
					}
				}

				i++;
			}
		} catch ( Exception e ) {}
		
		return foundDirectory;
	}
	
	public String getCurrentPath()
	{
		return currentPath;
	}
	
	public void navigateUp()
	{
		// At the root, currentPath is left as is; a null or empty parent also falls back to
		// rootPath.
		if ( !currentPath.equals(rootPath) )
		{
			currentPath = PathUtil.getDirectory(currentPath);
		}
		
		if ( currentPath==null || currentPath.equals("") ) currentPath = rootPath; 		
		refresh();
	}
	
	// Refresh the list view
	public void refresh()
	{
		items.removeAllElements();
		listDirectory(currentPath,false);
		sortItems();
		notifyDataSetChanged();
		pathLabel.setText(currentPath);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the LabelOption; callers read items directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Recycled rows reuse the ViewHolder stored in their tag, avoiding findViewById for each
		// row.
		if ( convertView==null )
		{
			convertView = inflater.inflate(R.layout.list_h_text_icon, null);
			
			holder = new ViewHolder();
			holder.nameView = (TextView)convertView.findViewById(R.id.text);
			holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
		
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		try
		{
			holder.nameView.setText(items.get(position).label);
			// The icon marks selected entries; INVISIBLE keeps the text aligned.
			holder.iconView.setVisibility(items.get(position).selected ? View.VISIBLE : View.INVISIBLE);
		} catch ( Exception e ) { } 
				
		return convertView;
	}

	public void enterDirectory (int position)
	{
		// The separator is skipped only at "/": "/" plus "DCIM" gives "/DCIM", while "/sdcard"
		// gives "/sdcard/DCIM".
		if ( !currentPath.equals("/") ) currentPath += "/"; 
		currentPath += items.get(position).label;
		refresh();
	}
	
	public final boolean isOutOfOrder (int j)
	{
		return items.get(j).label.compareToIgnoreCase(items.get(j+1).label)>0;
	}

	/**
	 * Bubble sort: each pass moves the largest remaining label to the end, swapping neighbours by
	 * remove and reinsert; lists of 0 or 1 items skip the loop.
	 */
	public final void sortItems()
	{
		try
		{
			for ( int i=0;i<items.size()-1;i++ )
			{
				if ( items.size()==0 ) break;
				for ( int j=0;j<items.size()-1-i;j++ )
				{
					if ( isOutOfOrder(j) )
					{
						LabelOption tmp = items.remove(j);
						items.add(j+1, tmp);
					}
				}
			}
		} catch ( Exception e ) {}
	}

}
