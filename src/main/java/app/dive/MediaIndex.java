/*
 * Builds a sorted map of every folder below up to two media roots and uses it to relocate media
 * files whose stored path no longer exists. rebuild sets the optional second root, walks each root
 * recursively through indexFolder and takes a snapshot of the sorted keys. resolvePath then tries
 * the indexed folders from the last key back to the first, and finally the bare file name directly
 * under each root.
 */
package app.dive;

import app.dive.settings.AppSettings;
import app.alvezo.PathUtil;

import java.io.File;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Index of the folders below the media roots, keyed by depth,
 * root index and folder suffix.
 * Used to find media files whose stored path does not exist.
 */
public class MediaIndex {

    public static MediaIndex instance;
    public TreeMap<String,MediaFolder> indexed;
    public Object[] keys;
    /**
     * An empty second entry means no custom root; setCustomRoot fills it.
     */
    public String[] roots={AppSettings.rootPath+"Media",""};
    public int count=0;
    /**
     * Length of the root path plus its separator, cut from each folder path to form its suffix.
     */
    public int rootPrefixLength=0;

    public class MediaFolder {
        public String suffix;
        public String path;
    }

    /**
     * Images and videos take precedence, so a path that is both an image and under "document/"
     * counts as an image, not a PDF.
     */
    public static boolean isPdf(String fname){
        String lower=fname==null?"":fname.toLowerCase();
        return !isImage(fname) && !isVideo(fname) && fname!=null && (lower.endsWith(".pdf") || fname.contains("document/"));
    }

    public static boolean isImage(String fname){
        String lower=fname==null?"":fname.toLowerCase();
        return fname!=null &&(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif") || fname.contains("/document/image"));
    }

    public static boolean isVideo(String fname){
        String lower=fname==null?"":fname.toLowerCase();
        return fname!=null && (lower.endsWith(".mp4"));
    }

    public String getRoot(int index){
        return roots[index];
    }

    public synchronized void rebuild(String fromExt){
        setCustomRoot(fromExt);
        indexed=new TreeMap<>();
        count=0;
        for (int i=0;i<roots.length;i++)
            indexFolder(i,roots[i],0);
        keys=indexed.keySet().toArray();
    }

    public final void setCustomRoot(String root){
        String search=root;
        // A null root, or one equal to the first root, disables the second root so the same tree
        // is not indexed twice.
        if (search==null || search.equals(roots[0])){
            roots[1]="";
        }else roots[1]=root;
    }

    public static MediaIndex getInstance(){
        if (instance==null) instance=new MediaIndex();
        return instance;
    }

    /**
     * Find a media file based on original path.
     *
     * @param filePath original path as in archive
     * @return path to an existing file, or the original path with forward slashes
     */
    public String resolvePath(String filePath){
        if (filePath==null) return "";
        if (new File(filePath).exists()) return filePath;
        String path=filePath.replace("\\","/");
        String suffix=PathUtil.getDirectory(path);
        String fName=PathUtil.getFileName(path);
        final String backup=path;
        // Keys start with the folder depth, so walking backward tries the deepest folders first,
        // stopping at the first existing file.
        int index=keys.length-1;
        try {
            Object key=keys[index];
            while (key != null) {
                MediaFolder target = indexed.get(key);
                if (suffix.endsWith(target.suffix)) {
                    path = target.path + "/" + fName;
                    if (new File(path).exists()) return path;
                }
                if (index==0) break;
                key=keys[--index];
            }
        }catch (Exception ignore){}
        // Last resort: the file name directly inside each non-empty root, otherwise the
        // slash-normalized stored path.
        for (int i=0;i<roots.length;i++){ // return name only paths
            if (roots[i].isEmpty()) continue;
            path=roots[i]+"/"+fName;
            if (new File(path).exists()) return path;
        }
        return backup;
    }

    public final void putEntry(int index,int root,MediaFolder ref){
        // Depth zero-padded to three digits, then the root index and suffix, so the map sorts by
        // depth, then root, then suffix; depth 2 in root 0 with suffix "Trips/Reef" gives
        // "0020.Trips/Reef".
        String key=String.format("%03d%d.%s",index,root,ref.suffix);
        indexed.put(key,ref);
    }

    /**
     * Recursively indexes the sub folders of a folder.
     */
    public final void indexFolder(int source,String root,int iterations){
        File current=new File(root);
        File[] list=current.listFiles();
        try {
            int i=0;
            while (list!=null && i<list.length) {
                if (list[i].isDirectory()) {
                    // count is 0 only at a root's direct children, so the prefix is measured from
                    // the root folder itself.
                    if (count==0) rootPrefixLength=current.getAbsolutePath().length()+1;
                    // count tracks the current depth: raised before descending and lowered after
                    // the entry is stored.
                    count++;
                    indexFolder(source,list[i].getAbsolutePath(),rootPrefixLength);
                    MediaFolder entry=new MediaFolder();
                    entry.path=list[i].getAbsolutePath();
                    entry.suffix=entry.path.substring(rootPrefixLength);
                    putEntry(count,source,entry);
                    count--;
                }
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first entry whose lastModified equals identifier, or null for a null list or no
     * match.
     */
    public static Entry findByIdentifier(Vector<Entry> list,long identifier) {
        for (int i=0;list!=null && i<list.size();i++)
            if (list.get(i).lastModified == identifier)
                return list.get(i);
        return null;
    }

    /**
     * Returns the first entry whose path ends with suffix, or null when the list or suffix is null
     * or nothing matches.
     */
    public static Entry findByPathSuffix(Vector<Entry> list,String suffix) {
        for (int i=0;list!=null && suffix!=null && i<list.size();i++)
            if (list.get(i).path.endsWith(suffix))
                return list.get(i);
        return null;
    }
}
