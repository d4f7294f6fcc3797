/*
 * Lets the user browse directories starting at /storage and copy the chosen path into an edit
 * field. A list adapter holds the current path and its sorted subdirectory names. Tapping a row
 * descends, the up button ascends, and each move relists the folder and updates the path label.
 * Moving into and out of removable volumes goes through the app's secondary external media
 * directories. The emulated level is skipped, so /storage/emulated leads straight to
 * /storage/emulated/0.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.alvezo.PathUtil;

import com.brilalix.divemateusb.R;

import java.io.File;
import java.util.Vector;

public class FindDirDialog extends InfoDialogFragment2 {
    /**
     * Apply writes the chosen path into this field, so it must be assigned before the user presses
     * Apply.
     */
    public EditText pathField;

    public final class DirEntry {
        public boolean isDirectory;
        public String name;

        public DirEntry(String name2, boolean isDirectory2) {
            this.name = name2;
            this.isDirectory = isDirectory2;
        }
    }

    public static FindDirDialog newInstance() {
        FindDirDialog frag = new FindDirDialog();
        Bundle args = new Bundle();
        args.putInt( "actionID", -1);
        frag.setArguments(args);
        return frag;
    }

    public final class DirListAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public Vector<DirEntry> entries = new Vector<DirEntry>();
        public String currentPath;
        /**
         * Starting point and upper limit of navigation; goUp does not go above it.
         */
        public String rootPath = "/storage";
        public TextView pathView;

        public class DirRowHolder {
            public ImageView arrowView;
            public TextView nameView;
        }

        /**
         * The first listing happens right away, so the context and the path view must be usable
         * when the adapter is built.
         */
        public DirListAdapter(Context context, TextView pathView2) {
            this.pathView = pathView2;
            this.inflater = LayoutInflater.from(context);
            this.currentPath = rootPath;
            refresh();
        }
        
        // Maps a path into (dir > 0) or out of (dir < 0) the app's secondary external media directories
        public String findExternalRoot(String path, int dir) {
            // The loop starts at index 1 and so skips the first media directory; with only one
            // media directory it returns null. Going in, a path of at least three parts that
            // prefixes a media directory is replaced by that directory. For example,
            // /storage/1234-5678 splits into three parts and is replaced by the media directory
            // that starts with it. Going out, a path equal to a media directory yields
            // PathUtil.upLevels of it with the last character cut off.
            File[] files = getActivity().getExternalMediaDirs();
            for (int i = 1; i < files.length; i++) {
                String[] parts = path.split("[/]+");
                if (dir > 0 && (parts.length >= 3) && files[i].getAbsolutePath().startsWith(path))
                    return files[i].getAbsolutePath();
                else if (dir < 0 && files[i].getAbsolutePath().equals(path)) {
                    String p = PathUtil.upLevels(files[i].getAbsolutePath(), 1);
                    return p.substring(0, p.length() - 1);
                }
            }
            return null;
        }

        public String getCurrentPath() {
            return currentPath;
        }

        public void goUp() {
            String p;
            File[] files = getActivity().getExternalMediaDirs();
            // At the root the path stays unchanged and the list is only reloaded.
            if (!this.currentPath.equals(rootPath)) {
                p = findExternalRoot(currentPath, -1);
                if (p != null) {
                    this.currentPath = p;
                }
                else {
                    this.currentPath = PathUtil.getParent(this.currentPath);
                    // The emulated level is skipped on the way up as well: /storage/emulated/0
                    // goes to /storage/emulated and then on to /storage.
                    if (currentPath.endsWith("emulated")) {
                        this.currentPath = PathUtil.getParent(this.currentPath);
                    }
                }
            }
            // A parent lookup that returns null or an empty string falls back to the root.
            if (this.currentPath == null || this.currentPath.equals(""))
                this.currentPath = rootPath;
            refresh();
        }

        /**
         * Each refresh rebuilds the entries from scratch, so the list matches the directory as it
         * is now.
         */
        public void refresh() {
            this.entries.removeAllElements();
            listDirectories(this.currentPath, false);
            sortEntries();
            notifyDataSetChanged();
            this.pathView.setText(this.currentPath);
        }

        public int getCount() {
            return entries.size();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the entry; the click handler uses the
            // position to index into entries.
            return position;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public View getView(int position, View convertView, ViewGroup paret) {
            DirRowHolder row;
            // Rows are recycled: a new row is inflated and its views cached in a holder tag only
            // when no old view is passed in.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.finddir_list_item, null);
                row = new DirRowHolder();
                row.nameView = (TextView) convertView.findViewById(R.id.dc_name);
                row.arrowView = (ImageView) convertView.findViewById(R.id.dc_arrow);
                convertView.setTag(row);
            } else {
                row = (DirRowHolder) convertView.getTag();
            }
            try {
                row.nameView.setText(this.entries.get(position).name);
                row.arrowView.setVisibility(this.entries.get(position).isDirectory ? View.VISIBLE : View.INVISIBLE);
            } catch (Exception e) {
            }
            return convertView;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public void openEntry(int position) {
            boolean potemkin = false;
            File[] files = getActivity().getExternalMediaDirs();
            // No separator is added at the file-system root, so / plus data gives /data, not
            // //data.
            if (!this.currentPath.equals("/")) {
                this.currentPath += "/";
            }
            // Choosing emulated is noted because that folder is replaced by its /0 subfolder
            // unless a media directory mapping applies. For example, /storage plus emulated gives
            // /storage/emulated/0.
            if (entries.get(position).name.equals("emulated"))
                potemkin = true;
            this.currentPath += entries.get(position).name;
            String p = findExternalRoot(currentPath, 1);
            if (p != null) {
                this.currentPath = p;
            }
            else if (potemkin) {
                this.currentPath += "/0";
            }
            refresh();
        }

        public boolean listDirectories(String path, boolean checkExistsOnly) {
            boolean ret = false;
            try {
                // An unreadable path makes listFiles return null, which leaves the list empty
                // instead of failing.
                File[] files = new File(path).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    // Anything that is not a regular file is listed as a directory. In check-only
                    // mode, the first one found returns true at once without adding any entries.
                    if (!files[i].isFile()) {
                        if (!checkExistsOnly) {
                            ret = true;
                            entries.add(new DirEntry(files[i].getName(), true));
                        } else {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return ret;
        }

        private boolean isOutOfOrder(int pos) {
            return ((DirEntry) this.entries.get(pos)).name.compareToIgnoreCase(((DirEntry) this.entries.get(pos + 1)).name) > 0;
        }

        private void sortEntries() {
            try {
                // Sorts case-insensitively with a bubble sort: removing entry j and reinserting it
                // at j+1 swaps the pair, so [b, A] becomes [A, b].
                for (int i = 0; i < this.entries.size() - 1 && this.entries.size() != 0; i++) {
                    for (int j = 0; j < (this.entries.size() - 1) - i; j++) {
                        if (isOutOfOrder(j)) {
                            DirEntry temp = (DirEntry) this.entries.remove(j);
                            this.entries.add(j + 1, temp);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DirListAdapter adapter;
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.dialog_finddir_mat);
        TextView pathView = (TextView) dialog.findViewById(R.id.id_dlg_folder);
        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        adapter = new DirListAdapter(getActivity(), pathView);
        listView.setAdapter(adapter);
        pathView.setText(adapter.getCurrentPath());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row descends into that directory, using the list position as the index
                // into the adapter's entries.
                adapter.openEntry(position);
            }
        });
        dialog.findViewById(R.id.id_dlg_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adapter.goUp();
            }
        });
        dialog.findViewById(R.id.dlg_id_apply).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Apply copies the current path into the edit field; Cancel closes the dialog
                // without touching the field.
                FindDirDialog.this.pathField.setText(adapter.getCurrentPath());
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dlg_id_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
