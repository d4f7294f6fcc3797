/*
 * Keeps the map catalogue of a session in one shared instance: per-type lists of all maps and of
 * visible maps, indexed 0, 1 and 2 by typeId, plus the selected and destination maps and the state
 * of the point being edited. getInstance creates the instance; loadDefaultMaps clears the lists,
 * registers built-in online tile layers, then walks each enabled search root with
 * scanOsmDirectories and scanTurFiles, which hand files to loadFileWithMap's per-format loaders or
 * to loadMapSource. Each loader appends to allMaps, and also to visibleMaps when the "maps_used_"
 * preference for the map's name is true, which is the default. rebuildGroups then sorts each type
 * and rebuilds its group tables. While AppSettings.localeCode is set, counters in AppSettings cap
 * how many maps of each kind are accepted.
 */
package app.map;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import app.dive.settings.AppSettings;
import app.alvezo.CoordHasher;
import app.alvezo.Coord;
import app.alvezo.CoordinateParts;
import app.alvezo.GeoConverter;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;
import app.alvezo.SessionManager;
import app.alvezo.TimeUtil;
import app.alvezo.Units;

import com.brilalix.mapengine.TrackingViewLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class MapManager extends SessionManager
{
	public int mapHeight;
	public int mapWidth;

	public GeoPoint mapStateA = new GeoPoint();
	/**
	 * The constructor sets this point's longitude to CoordHasher.combine(190, 0, 0), the same
	 * value loadDefaultMaps uses for the right edge of its worldwide regions.
	 */
	public GeoPoint mapStateB = new GeoPoint();

	/**
	 * Loaders copy this into each new map's groupIndex. loadDefaultMaps sets it to i+1 while
	 * scanning search root i, and it keeps the value of the last enabled root afterwards, so maps
	 * loaded later join that group.
	 */
	public int currentGroup = 0;
	// What the POI dialog's apply does (MapDialogs): 0, the value it returns to after each use,
	// labels the POI being edited; -1 made the first edit after a start do nothing.
	public int activeIndex = 0;
	public int navMode = 0;
	public int followMode = 0;
	public double scale = 0; // 0 if unscaled mode

	// Layers of the map view
	public TrackingViewLayout layoutCenter;
	
	// Layers of the split diagram view
	public TrackingViewLayout layoutLeft;  // Layer for the left diagram of a split view
	public TrackingViewLayout layoutRight; // Layer for the right diagram of a split view 

	/////////////////////////// Maps Management ///////////////////////////
	public Vector<MapObject>[] allMaps = new Vector[3];
	/**
	 * Both arrays hold three vectors, one per typeId 0 to 2, created in the constructor. A map in
	 * visibleMaps is also in allMaps. removeMap and every loader update the two lists together,
	 * and any other typeId indexes past the arrays.
	 */
	public Vector<MapObject>[] visibleMaps = new Vector[3]; // Visible maps
	public Vector<RouteSegment> pendingMaps = new Vector();
	/**
	 * buildGroupIndex fills this for types 1 and 2 only, with one entry per element of
	 * visibleMaps[typeId] in the same order. It is stale until the next sortGroup once the visible
	 * list changes.
	 */
	public Vector<Integer>[] visibleOrder = new Vector[3]; // Per entry marker that toggles when the folder changes
	/**
	 * rebuildIndexes fills this with one Section for each run of equal groupIndex in
	 * visibleMaps[typeId], then a closing Section built from the list size and -1.
	 */
	public Vector<Section>[] groupRanges = new Vector[3];
	/**
	 * Same layout as groupRanges, but built over allMaps[typeId]. For types 1 and 2 that list is
	 * never sorted, so one group can appear as several runs.
	 */
	public Vector<Section>[] groupRangesAll = new Vector[3];
	
	public TileMapLayer onlineMap = null;
	public MapObject   activeMap = null;
	public TrackOverlay selectedMap = null;
	/**
	 * Set by onHostChanged and returned by getDestinationMap.
	 */
	public TrackOverlay destinationMap = null;
	
	
	public class Section 
	{
		public Section(int i, int r)
		{
		}
	}
	
	
	public static int sMaxMapCount  = 0;
	public static int sCacheLimit  = 0;
	
	
	/**
	 * Any positive scale counts as scaled; zero and negative values both read as unscaled.
	 */
	public boolean isScaled()
	{
		return scale > 0;
	}
	
	
	/**
	 * Searches only the visible list of the given type and returns the first map whose filePath
	 * ends with path, or null. Because this is a suffix match, "a.tur" also finds ".../ba.tur",
	 * and hidden maps are never found.
	 */
	public MapObject findMapByPath(int type, String path)
	{
		for(int j=0; j < this.getVisibleMaps(type).size(); j++)
			if (this.getVisibleMaps(type).get(j).filePath.endsWith(path))
				return this.getVisibleMaps(type).get(j); 
		return null;
	}
	
	
	/**
	 * Types 1 and 2 are removed from both lists and their file is deleted. For type 0 only maps
	 * whose path ends in NMAP or nmap are treated this way; any other type 0 map, such as an
	 * online layer or a calibrated image, is left untouched. A null map does nothing.
	 */
	public void removeMap(MapObject map)
	{
		if (map != null)
		{
			if (map.typeId != 0)
			{
				this.allMaps[map.typeId].remove(map);
				this.visibleMaps[map.typeId].remove(map);
				File f = new File(map.filePath);
				f.delete();
			}
			else if (map.typeId == 0 && (map.filePath.endsWith("NMAP") || map.filePath.endsWith("nmap")))
			{
				this.allMaps[map.typeId].remove(map);
				this.visibleMaps[map.typeId].remove(map);
				File f = new File(map.filePath);
				f.delete();
				
				// Stores true under the name, so a map of the same name loaded later is put into
				// visibleMaps again.
				prefsEditor.putBoolean("maps_used_"+map.name, true);
				prefsEditor.commit();
			}
		}
	}
	
				
	/**
	 * Adds to both lists and re-sorts the map's type at once, which suits single additions. Bulk
	 * scans use the unsorted path and sort once at the end.
	 */
	public boolean addMap(MapObject map)
	{
		return addMapEntry(map, true, true);
	}
	

	public boolean addMapFlagged(MapObject map, boolean sortGroups)
	{
		return addMapEntry(map, sortGroups, true);
	}
	
	
	/**
	 * Returns false when the map is rejected, and neither list then changes. With visible false
	 * the map goes into allMaps only and stays out of the visible lists and their group tables.
	 */
	public boolean addMapEntry(MapObject map, boolean sortGroups, boolean visible)
	{
		// With localeCode off, every map passes. With it on, type 0 is always refused, and types 1
		// and 2 pass only while their counter is positive, each acceptance using one up. Example:
		// minDepthLimit 2 accepts two type-1 maps, leaves 0, and the third returns false.
		if (!AppSettings.localeCode || (map.typeId == 1 && AppSettings.minDepthLimit > 0) || (map.typeId == 2 && AppSettings.minTempLimit > 0))
		{
			if (AppSettings.localeCode && map.typeId == 1)
				AppSettings.minDepthLimit--;
			else if (AppSettings.localeCode && map.typeId == 2)
				AppSettings.minTempLimit--;
			this.allMaps[map.typeId].add(map);
			if (visible)
				this.visibleMaps[map.typeId].add(map);
			if (sortGroups)
				sortGroup(map.typeId);
			return true;
		}
		else
			return false;
		
	}
	
	
	/**
	 * Passes sortGroup false, so a scan of many files avoids re-sorting after each one. The caller
	 * must run rebuildGroups afterwards, as loadDefaultMaps does.
	 */
	public final TrackOverlay loadMapSource(String path)
	{
		return loadMapSourceFlagged(path, false);
	}
	

	/**
	 * The map is returned even when addMapFlagged refuses it, so the caller gets an object that
	 * may be in neither list.
	 */
	public TrackOverlay loadMapSourceFlagged(String path, boolean sortGroup)
	{
		int ptr = path.indexOf("//");
		if (ptr==-1) ptr=0;
		else ptr+=2;
		// The name is the text between the last "/" and the last ".", so "/x/Trip.tur" gives
		// "Trip". A path with no "." after its last "/" makes substring throw to the caller.
		TrackOverlay map = new TrackOverlay(path.substring(path.lastIndexOf("/")+1,path.lastIndexOf(".")), 
				   					  path.substring(ptr,path.length()));
		map.flagM = true;
		map.groupIndex = currentGroup;
		
		// A file whose header cannot be read is still added, but it is hidden and its label is set
		// to the fixed text "today".
		if (!TrackLogger.readHeader(map))
		{
			map.label = "today";
			map.setVisible(false);
		}
		
		// For type 2, a name made of twelve digits followed by '+' loses that prefix. For example
		// "123456789012+Lake" becomes "Lake", while "12345678901x+Lake" keeps its full name.
		if (map.typeId == 2 && map.name.length()>=13 && map.name.charAt(12)=='+')
		{
			boolean b = true;
			for(int i=0; i<12 && b; i++)
				if (map.name.charAt(i) < '0' || map.name.charAt(i) > '9')
					b = false; 
			if (b)
				map.name = map.name.substring(13);
		}
		
		addMapFlagged(map, sortGroup);
		
		return map;
	}
	
		
	/**
	 * Walks the tree under path depth first. Directories whose names start with "OSM" become tile
	 * layers, other directories are entered unless isSkippedDirectory says otherwise, and every
	 * plain file goes to loadFile. Failures on single entries are swallowed, so one bad file does
	 * not stop the scan.
	 */
	public void scanOsmDirectories(String path)
	{
		try
		{
			String name;
			File[] listFiles = new File(path).listFiles(); 
			// The loop has no bound on i: it ends when listFiles[i] runs past the array and the
			// outer catch takes the exception. A path that is not a readable directory yields
			// null, and the body never runs.
			for (int i=0;listFiles!=null;i++)
			{
				if (listFiles[i].isDirectory())
				{
					name = listFiles[i].getName().toString();
					if (name.startsWith("OSM"))
					{
						try
						{
							// Folder tile layers bypass addMapEntry and are gated on maxDepthLimit
							// instead. The counter is decremented only while localeCode is set, so
							// with it off the limit only has to be positive.
							if (AppSettings.maxDepthLimit > 0)
							{
								TileMapLayer t = new TileMapLayer(false, 
										false, 
										name.substring(3), true);
								t.groupIndex = currentGroup;
								if (name.equals("OSM"))
									t.name = "OpenStreetMap";
								t.flagM = true;
								t.filePath = listFiles[i].getAbsolutePath()+"/";
								// Folders named with the "OSMOvly" prefix are marked as overlays;
								// updateVisibility reads that flag.
								if (listFiles[i].getName().startsWith("OSMOvly"))
									t.isOverlay = true;
								t.loadRegions();
								this.allMaps[0].add(t);
								// Goes into allMaps unconditionally but into visibleMaps only when
								// the name's "maps_used_" preference is true, or absent.
								if (prefs.getBoolean("maps_used_"+t.name, true))
									this.visibleMaps[0].add(t);
								if (AppSettings.localeCode)
									AppSettings.maxDepthLimit--;
							}
						}
						catch (Exception e)
						{	
						}
					}
					else if (!isSkippedDirectory(listFiles[i].getAbsolutePath()))
					{
						// Recursion gets its own try block, so an error deep in a subtree ends
						// only that subtree's loop.
						scanOsmDirectories(listFiles[i].getAbsolutePath());
					}
				}
				else
				{
					try
					{
						loadFile(listFiles[i]);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * A path is skipped when it ends with a listed folder name or is itself one of the configured
	 * search roots. Because the name test is a suffix match, "xNV-data" is skipped too.
	 */
	public final boolean isSkippedDirectory(String path)
	{
		String[] skipped = {"NV-data"};
		boolean b = false;
		for(String sub : skipped)
			if (path.endsWith(sub))
				b = true;
		// A folder that is a search root of its own is scanned as that root only.
		for(String root : AppSettings.pathRoots)
			if (root != null && new File(root).equals(new File(path)))
				b = true;
		return b;
	}

	
	/**
	 * A second walk over the same tree, done after scanOsmDirectories, that loads only files
	 * ending exactly in ".TUR" or ".tur"; a mixed case such as ".Tur" is ignored. Unlike the first
	 * walk, it also enters "OSM" folders. The loop ends in the same way, through the out-of-range
	 * index caught below.
	 */
	public void scanTurFiles(String path)
	{
		try
		{
			File[] listFiles = new File(path).listFiles(); 
			for (int i=0;listFiles!=null;i++)
			{
				if (listFiles[i].isFile())
				{
					try
					{
						// loadMapSource is used unsorted here, so the caller's rebuildGroups
						// supplies the final order.
						if (listFiles[i].getName().endsWith(".TUR"))
						{
							loadMapSource(listFiles[i].getAbsolutePath());
						}
						else if (listFiles[i].getName().endsWith(".tur"))
						{
							loadMapSource(listFiles[i].getAbsolutePath());
						}
					}
					catch (Exception e)
					{
					}
				}
				else if (!isSkippedDirectory(listFiles[i].getAbsolutePath()))
				{
					scanTurFiles(listFiles[i].getAbsolutePath());
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	
	/**
	 * Each sortByComparator call is a stable bubble sort, so the last key applied is the primary
	 * order and the earlier keys break ties. Type 0 ends with entries of subtype 16 first and the
	 * others by name. Types 1 and 2 end ordered by groupIndex, then tour folder, then name, and
	 * only their visible lists are sorted.
	 */
	public final void sortGroup(int typeId)
	{
		if (typeId==0)
		{
			// Key 1 orders by name but leaves entries whose subtype has bit 0x10 set and bit 0x01
			// clear in place.
			sortByComparator(this.visibleMaps[0],1);
			sortByComparator(this.visibleMaps[0],4);
						
			sortByComparator(this.allMaps[0],1);
			sortByComparator(this.allMaps[0],4);
		}
		else if (typeId==1)
		{
			sortByComparator(this.visibleMaps[1],2);
			sortByComparator(this.visibleMaps[1],3);
			sortByComparator(this.visibleMaps[1],5);
		
			// Only types 1 and 2 get a folder index; visibleOrder[0] is never filled here.
			buildGroupIndex(1);
		}
		else if (typeId==2)
		{
			sortByComparator(this.visibleMaps[2],2);
			sortByComparator(this.visibleMaps[2],3);
			sortByComparator(this.visibleMaps[2],5);

			buildGroupIndex(2);
		}
	}
	

	/**
	 * Recursively visits every file under path, with no isSkippedDirectory check. A null suffix
	 * matches every file; otherwise the name must end with the suffix as given or in upper case,
	 * so ".gpx" also matches ".GPX" but not ".Gpx".
	 */
	public void scanDirectoryForSuffix(String path, String suffix)
	{
		try
		{
			File[] listFiles = new File(path).listFiles(); 
			for (int i=0;listFiles!=null;i++)
			{
				if (listFiles[i].isFile())
				{
					try
					{
						if (suffix==null || listFiles[i].getName().endsWith(suffix) || listFiles[i].getName().endsWith(suffix.toUpperCase()) )
						{
							// Load the marker file
							FileImporter importer = new FileImporter(null, null, listFiles[i].getAbsolutePath(), 3);
							fileScanner.loadMarkerFile(listFiles[i].getAbsolutePath());
							// Waits on the importer's loaderThread before the loop moves on, so
							// files are handled one after another. An interrupt or any other
							// exception skips only the current file.
							importer.loaderThread.join();
						}
					}
					catch (Exception e)
					{	
					}
				}
				else
				{
					scanDirectoryForSuffix(listFiles[i].getAbsolutePath(), suffix);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	
	/**
	 * Exact, case-sensitive name match over the visible maps of one type, returning the first
	 * match or null.
	 */
	public MapObject findMapByGroup(int typeId, String name)
	{
		for(int j2=0; j2 < this.getVisibleMaps(typeId).size(); j2++)
			if (this.getVisibleMaps(typeId).get(j2).name.equals(name))
				return this.getVisibleMaps(typeId).get(j2);		
		return null;
	}


	/**
	 * Tries type 1 before type 2, so a type-1 map wins when both types hold the name. Type 0 maps
	 * are not searched.
	 */
	public MapObject findMap(String name)
	{
		MapObject m = findMapByGroup(1, name);
		if (m == null)
			m = findMapByGroup(2, name);
		return m;
	}
	
	
	/**
	 * Creates the shared instance only on first use but calls initPrefs on every call. The cast
	 * throws if SessionManager.instance was already set to an object of another class.
	 */
	public static MapManager getInstance()
	{
		if (SessionManager.instance==null)
		{
			SessionManager.instance = new MapManager();
		}

		SessionManager.instance.initPrefs();
		
		return (MapManager) SessionManager.instance;
	}
	
	
	/**
	 * Returns the live vector, not a copy, so changes made by the caller change the manager's
	 * state.
	 */
	public Vector<MapObject> getVisibleMaps(int typeId)
	{
		return visibleMaps[typeId];
	}
	
	
	public Vector<MapObject> getAllMaps(int typeId)
	{
		return allMaps[typeId];
	}

	
	/**
	 * The order matters: rebuildIndexes groups consecutive entries, so it must run after sortGroup
	 * has brought equal groupIndex values together.
	 */
	public void rebuildGroups(int typeId)
	{
		sortGroup(typeId);
		rebuildIndexes(typeId);
	}
	
	
	/**
	 * Rebuilds the whole catalogue from scratch: it clears the six map lists, adds the built-in
	 * online tile layers, scans every enabled search root, and finally sorts and regroups all
	 * three types. The built-in layers are added directly, not through addMapEntry, so the
	 * localeCode limits do not apply to them.
	 */
	public void loadDefaultMaps()
	{
		this.allMaps[0].removeAllElements();
		this.allMaps[1].removeAllElements();
		this.allMaps[2].removeAllElements();
		this.visibleMaps[0].removeAllElements();
		this.visibleMaps[1].removeAllElements();
		this.visibleMaps[2].removeAllElements();
		
		TileMapLayer t;
		
		// Each built-in layer below follows one pattern: construct it, mark it, set its overlay
		// flag, pick its server, attach a Region with bounds and a zoom range where one is given,
		// and add it. A layer without a Region is added with whatever regions its constructor
		// provides.
		t = new TileMapLayer(true, 
				false, 
				"Public Transport (online)", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		// Bounds are built by CoordHasher.combine from three float parts. The worldwide layers use
		// -190 to 190 and -90 to 90, and zoomFrom and zoomTo bound the levels the layer is used
		// for.
		Region r = new Region("Public Transport (online)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 18;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);

		
		
		// This layer uses the one-argument constructor and additionally calls loadVisibility
		// before choosing its server.
		t = new TileMapLayer(true);
		t.flagM = true;
		t.overlay = false;
		t.loadVisibility();
		t.selectTileServer();
		
		r = new Region("OpenStreetMap (online)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 19;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"OpenCycleMap (online)", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("OpenCycleMap (online)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 21;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);

		
		
		t = new TileMapLayer(true, 
				false, 
				"4UMaps", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("4UMaps");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 15;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"OpenTopoMap", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("Nokia OVI map (OpenTopoMap)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 17;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Outdoor Deutschland", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("Outdoor Deutschland");
		r.bounds.left = CoordHasher.combine(5.0F, 51.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(47.0F, 14.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(15.0F, 6.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(55.0F, 6.0F, 0.0F);
		r.zoomFrom = 8;
		r.zoomTo = 17;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		

		t = new TileMapLayer(true, 
				false, 
				"Outdoor \u00d6sterreich", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("Outdoor \u00d6sterreich");
		r.bounds.left = CoordHasher.combine(9.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(46.0F, 30.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(18.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(49.0F, 10.0F, 0.0F);
		r.zoomFrom = 10;
		r.zoomTo = 17;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		t = new TileMapLayer(true, 
				false, 
				"Outdoor S\u00fcdtirol", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("Outdoor S\u00fcdtirol");
		r.bounds.left = CoordHasher.combine(10.0F, 22.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(46.0F, 12.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(12.0F, 30.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(47.0F, 6.0F, 0.0F);
		r.zoomFrom = 9;
		r.zoomTo = 17;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Hike & Bike", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("Hike & Bike");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 20;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Refuges Hike|MTB", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("Refuges Hike|MTB");
		r.bounds.left = CoordHasher.combine(-27.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(32.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(46.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(72.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 18;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Nokia OVI map (Road)", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("Nokia OVI map (Road)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 20;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Nokia OVI map (Terrain)", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("Nokia OVI map (Terrain)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 20;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Nokia OVI map (Satellite)", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		
		r = new Region("Nokia OVI map (Satellite)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 20;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Bing Maps (Road)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();
		
		r = new Region("Bing Maps (Road)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 20;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Bing Maps (Hybrid)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();
		
		r = new Region("Bing Maps (Hybrid)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 19;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Bing Maps (Aerial)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();
		
		r = new Region("Bing Maps (Aerial)");
		r.bounds.left = CoordHasher.combine(-190.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-90.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(190.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(90.0F, 0.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 19;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"GoogleMaps (Road)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		t = new TileMapLayer(true, 
				false, 
				"GoogleMaps (Terrain)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		t = new TileMapLayer(true, 
				false, 
				"GoogleMaps (Satellite)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		

		t = new TileMapLayer(true, 
				false, 
				"Finland Topo", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("Finland Topo");
		r.bounds.left = CoordHasher.combine(20.0F, 31.0F, 15.0F);
		r.bounds.bottom = CoordHasher.combine(60.0F, 41.0F, 30.0F);
		r.bounds.right = CoordHasher.combine(32.0F, 57.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(71.0F, 52.0F, 0.0F);
		r.zoomFrom = 7;
		r.zoomTo = 16;
		t.regions.add(r);

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);

		
		
		t = new TileMapLayer(true, 
				false, 
				"Norway Topo2", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("Norway Topo2");
		r.bounds.left = CoordHasher.combine(4.0F, 18.0F, 15.0F);
		r.bounds.bottom = CoordHasher.combine(57.0F, 41.0F, 30.0F);
		r.bounds.right = CoordHasher.combine(31.0F, 18.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(71.0F, 15.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 19;
		t.regions.add(r);

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		t = new TileMapLayer(true, 
				false, 
				"Sweden Topo", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("Sweden Topo");
		r.bounds.left = CoordHasher.combine(4.0F, 13.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(55.0F, 13.0F, 30.0F);
		r.bounds.right = CoordHasher.combine(28.0F, 50.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(71.0F, 18.0F, 0.0F);
		r.zoomFrom = 0;
		r.zoomTo = 20;
		t.regions.add(r);

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		t = new TileMapLayer(true, 
				false, 
				"UK Ordnance Survey NPE", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		t = new TileMapLayer(true, 
				false, 
				"TopOSM USA", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();
		
		r = new Region("TopOSM USA");
		r.bounds.left = CoordHasher.combine(-120.0F, 57.0F, 15.0F);
		r.bounds.bottom = CoordHasher.combine(35.0F, 41.0F, 30.0F);
		r.bounds.right = CoordHasher.combine(-60.0F, 31.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(50.0F, 52.0F, 0.0F);
		r.zoomFrom = 7;
		r.zoomTo = 16;
		t.regions.add(r);

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
				

		
		t = new TileMapLayer(true, 
				false, 
				"New Zealand Topo", true);
		t.flagM = true;
		t.overlay = false;
		// The only built-in layer with yDirection set, and it is set before selectTileServer runs.
		t.yDirection = -1;
		t.selectTileServer();
		
		r = new Region("New Zealand Topo");
		r.bounds.left = CoordHasher.combine(166.0F, 0.0F, 0.0F);
		r.bounds.top = CoordHasher.combine(-34.0F, 0.0F, 0.0F);
		r.bounds.right = CoordHasher.combine(179.0F, 0.0F, 0.0F);
		r.bounds.bottom = CoordHasher.combine(-48.0F, 0.0F, 0.0F);
		r.zoomFrom = 5;
		r.zoomTo = 15;
		t.regions.add(r);
		
		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		t = new TileMapLayer(true, 
				true, 
				"OpenSeaMap (online)", true);
		t.flagM = true;
		t.overlay = false;
		t.selectTileServer();

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);

		
		t = new TileMapLayer(true, 
				true, 
				"GoogleMaps (Marking)", true);
		t.flagM = true;
		t.overlay = true;
		t.selectTileServer();

		this.allMaps[0].add(t);
		if (prefs.getBoolean("maps_used_"+t.name, true))
			this.visibleMaps[0].add(t);
		
		
		
		
		// Search root i is used unless "pref_searchpathEn" followed by i+1 is false, so root 0 is
		// controlled by the key ending in "1". Each entry of pathRoots must be non-null, or the
		// equals check below throws.
		for (int i=0; i<AppSettings.pathRoots.length; i++)
			if (prefs.getBoolean("pref_searchpathEn"+ ((Integer)(i+1)).toString(),true))
			{
				this.currentGroup = i+1;
				String sP = AppSettings.pathRoots[i];
				// An empty root string leaves the root unscanned, but currentGroup has still moved
				// to i+1.
				if (!sP.equals(""))
				{
					scanOsmDirectories(sP);
					scanTurFiles(sP);
				}
			}
		
		// All three types are regrouped even though the scans only sorted nothing, so the group
		// tables match the loaded lists.
		rebuildGroups(0);
		rebuildGroups(1);
		rebuildGroups(2);
	}

	
	/**
	 * Reads a text calibration with "[Calibration Point" sections holding Longitude, Latitude and
	 * Pixel lines, plus a Bitmap line naming the image. Only the first two points are used.
	 * Returns false only when the file cannot be opened; once it opens, the result is true whether
	 * or not the map was added.
	 */
	public boolean loadKalFile(String fname)
	{
		BufferedReader inputStream;
		try
		{
			inputStream = new BufferedReader(new FileReader(fname));
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		
		WatermarkLayer m = new WatermarkLayer();
		m.flagM = true;
		
		// Do file loading; reading ends with an exception at the end of the file
		try
		{
			String s;
			
			m.setVisible(true);
			m.flagM = true;
			m.label = TimeUtil.formatDate(TimeUtil.currentLocalTimestamp());
			
			String path = PathUtil.parentPath(fname);
			m.filePath = path+"/";
			
			int tx = 0;
			while (true)
			{
				// Re-reads each line in three steps: readLine gives its length, reset rewinds,
				// read fills a buffer of that length, and the extra read() consumes one terminator
				// character. With CRLF endings the LF left behind shows up as an empty line on the
				// next pass. A line longer than 10000 characters makes reset throw and ends
				// reading.
				inputStream.mark(10000);
				s = inputStream.readLine();
				char [] buf = new char[s.length()];
				inputStream.reset();
				inputStream.read(buf);
				inputStream.read();
				
				s = new String(buf);
				
				// tx counts completed Pixel lines, so once two points are complete, further point
				// data is ignored while Bitmap lines are still read.
				if (tx<2 && s.startsWith("[Calibration Point"))
				{
					m.projection.controlPoints.add(new DiveCoordinate());
				}
				else if (tx<2 && s.startsWith("Longitude"))
				{
					String [] parts = s.split("[ ]*=[ ]*");
					// Degrees are scaled by this constant and truncated to int. A Longitude or
					// Latitude line that comes before any "[Calibration Point" makes lastElement
					// throw, which ends reading.
					double d2 = Double.parseDouble(parts[1]) * 1.7453292519943295E06;
					m.projection.controlPoints.lastElement().geoX = (int)d2;
				}
				else if (tx<2 && s.startsWith("Latitude"))
				{
					String [] parts = s.split("[ ]*=[ ]*");
					double d2 = Double.parseDouble(parts[1]) * 1.7453292519943295E06;
					m.projection.controlPoints.lastElement().geoY = (int)d2;
				}
				else if (tx<2 && s.startsWith("Pixel"))
				{
					// Example: "Pixel = (120, 340)" splits into "Pixel =", "120" and "340", giving
					// pixelX 120 and pixelY 340.
					String [] parts = s.split("[ ]*[(),][ ]*");
					m.projection.controlPoints.lastElement().pixelX = Integer.parseInt(parts[1]);
					m.projection.controlPoints.lastElement().pixelY = Integer.parseInt(parts[2]);
					
					tx++;
				}
				else if (s.startsWith("Bitmap"))
				{
					// The split needs at least one space before '='. "Bitmap = maps/a.png" sets
					// the path to the calibration file's folder plus "a.png", while "Bitmap=a.png"
					// fails to split and ends reading through the catch.
					String [] parts = s.split("[ ]+=[ ]*");
					String sPath = PathUtil.fileName(parts[1]);

					m.filePath += sPath;
					m.name = PathUtil.baseName(parts[1]);
				}
			}
		}
		catch (Exception e)
		{
			// Reached at end of file and on any parse error, so the map always gets its two
			// reference points and keeps whatever was parsed up to then.
			m.projection.referencePoints.add(new DiveCoordinate());
			m.projection.referencePoints.add(new DiveCoordinate());
		}
		
		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
		}
		
		try
		{
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(m.filePath, options);
			
			m.viewWidth = options.outWidth;
			m.viewHeight = options.outHeight;

			// Flips pixel rows to count from the bottom: with an image 1000 pixels high, y 340
			// becomes 1000 - 1 - 340 = 659.
			for (int i=0; i<m.projection.controlPoints.size(); i++)
				m.projection.controlPoints.get(i).pixelY = m.viewHeight - 1 - m.projection.controlPoints.get(i).pixelY;
			
			m.projection.fitAtOrigin();
			m.updateClipRect();
			
			m.computeAngle();
			
			m.groupIndex = currentGroup;
			allMaps[0].add(m);
			if (prefs.getBoolean("maps_used_"+m.name, true))
				this.visibleMaps[0].add(m);
		}
		catch (Exception e) 
		{
		}
    	
		return true;
	}
	
	
	/**
	 * Picks the parser from the first line, which is consumed here: a line starting with "TYPE:"
	 * selects the keyed format and anything else selects the older one. An empty file makes that
	 * first readLine return null, and the resulting exception leaves this method uncaught.
	 */
	public final boolean loadCalibrationFile(String fname)
	{
		BufferedReader inputStream;
		try
		{
			inputStream = new BufferedReader(new FileReader(fname));
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		
		WatermarkLayer m = new WatermarkLayer();
		m.flagM = true;
		
		boolean flag = false;
		
		// Do file loading
		try
		{
			if (inputStream.readLine().startsWith("TYPE:"))
				flag = parseCalibration(inputStream, fname, m);
			else
				flag = loadOldCalibration(inputStream, fname, m);
		}
		catch (IOException e1)
		{
		}
		
		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
		}
		
		// The map is finished and added only when the parser accepted the file; a refused file
		// leaves both lists unchanged.
		if (flag)
		{
			try
			{
			    BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(m.filePath, options);
				
				m.viewWidth = options.outWidth;
				m.viewHeight = options.outHeight;
			}
			catch (Exception e) 
			{
			}
			
			m.projection.fitAtOrigin();
			m.updateClipRect();
			
			m.computeAngle();
			
			m.groupIndex = currentGroup;
			allMaps[0].add(m);
			if (prefs.getBoolean("maps_used_"+m.name, true))
				this.visibleMaps[0].add(m);
		}
    	
		return flag;
	}

	
	public boolean loadWorldFile(String fname)
	{
		BufferedReader inputStream;
		try
		{
			inputStream = new BufferedReader(new FileReader(fname));
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		
		boolean flag = false;
		
		WatermarkLayer m = new WatermarkLayer();
		m.flagM = true;
		
		// Do file loading
		try
		{
			// world files are not loaded in demo mode
			if (!AppSettings.localeCode)
			{
				m.name = PathUtil.baseName(PathUtil.baseName(fname));
				// The image path is the world-file path with its extension removed twice, plus the
				// image extension paired with the suffix: bpw gives .bmp, jgw .jpg, pgw .png, gfw
				// .gif and tfw .tif, matched in upper or lower case.
				m.filePath = PathUtil.withoutExtension(PathUtil.withoutExtension(fname));
				if (fname.endsWith("BPW") || fname.endsWith("bpw"))
				{
					m.filePath += ".bmp";
				}
				if (fname.endsWith("JGW") || fname.endsWith("jgw"))
				{
					m.filePath += ".jpg";
				}
				if (fname.endsWith("PGW") || fname.endsWith("pgw"))
				{
					m.filePath += ".png";
				}
				if (fname.endsWith("GFW") || fname.endsWith("gfw"))
				{
					m.filePath += ".gif";
				}
				if (fname.endsWith("TFW") || fname.endsWith("tfw"))
				{
					m.filePath += ".tif";
				}
				
				m.label = TimeUtil.formatDate(TimeUtil.currentLocalTimestamp());
				
				m.setVisible(true);
				
				m.flagM = true;
				
				// These defaults, scale 1 and offset 0, stay in place when the file has fewer than
				// six lines.
				double p1 = 1.0, p2 = 0.0, p3 = 0.0, p4 = 1.0;
				for (int tx = 0; tx < 6; tx++)
				{
					String s = inputStream.readLine();

					if (s != null)
					{
						if (tx == 0)
							p1 = Double.parseDouble(s);
						if (tx == 3)
							p4 = Double.parseDouble(s);
						if (tx == 4)
							p2 = (double)Units.parseCoordinate(s);
						if (tx == 5)
							p3 = (double)Units.parseCoordinate(s);
					}
				}
				
				try
				{
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;
				    BitmapFactory.decodeFile(m.filePath, options);
					
					m.viewWidth = options.outWidth;
					m.viewHeight = options.outHeight;
				}
				catch (Exception e) 
				{
				}
				
				m.setVisible(true);
				
				// apply projection
				m.projection = new OsmProjection();
				m.projection.scaleSin = p1;
				m.projection.scaleCos = p4;
				m.projection.referencePoints.add(new DiveCoordinate());
				m.projection.referencePoints.add(new DiveCoordinate());
				m.projection.controlPoints.add(new DiveCoordinate());
				m.projection.controlPoints.add(new DiveCoordinate());
				
				// Both control points get the same geographic anchor, with pixel positions at (0,
				// height) and (width, 0), so the image extent comes only from the decoded size and
				// the two scales.
				m.projection.controlPoints.get(0).pixelX = 0;
				m.projection.controlPoints.get(0).pixelY = m.viewHeight;
				m.projection.controlPoints.get(0).geoX = (int)p2;
				m.projection.controlPoints.get(1).geoX = (int)p2;
				m.projection.controlPoints.get(0).geoY = (int)p3;
				m.projection.controlPoints.get(1).geoY = (int)p3;
				m.projection.controlPoints.get(1).pixelX = m.viewWidth;
				m.projection.controlPoints.get(1).pixelY = 0;
				
				m.projection.fitAtOrigin();
				m.updateClipRect();
				
				m.computeAngle();
				
				m.groupIndex = currentGroup;
				allMaps[0].add(m);
				if (prefs.getBoolean("maps_used_"+m.name, true))
					this.visibleMaps[0].add(m);
				
				flag = true;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
			}
		}
    	
		return flag;
	}
	
	
	public boolean loadMapFile(String fname)
	{
		BufferedReader inputStream;
		try
		{
			inputStream = new BufferedReader(new FileReader(fname));
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		
		WatermarkLayer m = new WatermarkLayer();
		m.flagM = true;
		
		// Do file loading
		try
		{
			String s;
			
			m.setVisible(true);
			m.flagM = true;
			m.label = TimeUtil.formatDate(TimeUtil.currentLocalTimestamp());
			
			String path = PathUtil.parentPath(fname);
			m.filePath = path+"/";
			
			// UTM latitude band letter, kept for all following points
			char cl = 'T';
			String projType = "";
			for(int i=0; ;i++)
			{
				s = inputStream.readLine();

				if (s == null)
					break;
					
				if (i==1)
					m.name = PathUtil.baseName(s);
				if (i==2)
					m.filePath += PathUtil.fileName(s);
				
				if (s.startsWith("Map Projection"))
				{
					// Skips the fixed 15-character prefix, so the type is whatever text follows
					// "Map Projection" and its separator.
					projType = s.substring(15);
				}
				
				if (s.startsWith("Projection Setup") && !projType.equals(""))
				{
					// The setup is applied only when a projection type was already seen; a setup
					// line that comes before it is ignored.
					applyProjection(m, projType, s.substring(17));
				}
				
				if (s.startsWith("Point"))
				{
					String[] parts = s.split(",[ ]*");
					// Field 2 holds the pixel x; an empty value marks an unused point, which is
					// skipped.
					if (!parts[2].equals(""))
					{
						try
						{
							// The point is added before its fields are parsed, so a point whose
							// parsing throws stays in the list with whatever fields were set up to
							// then.
							m.projection.controlPoints.add(new DiveCoordinate());
							m.projection.controlPoints.lastElement().pixelX = Integer.parseInt(parts[2]);
							m.projection.controlPoints.lastElement().pixelY = Integer.parseInt(parts[3]);
							
							String sNS = parts[8];
							String sEW = parts[11];

							try
							{
								double latDeg = Double.parseDouble(parts[6]);
								double latMin = Double.parseDouble(parts[7]);
								// Fields 9 and 10 are longitude degrees and minutes, and 6 and 7
								// latitude. Each minute counts one sixtieth of a degree, since the
								// second factor is the first divided by 60. Example: 12 degrees 30
								// minutes scales as 12.5 degrees, negated for a western or
								// southern hemisphere marker.
								double d0 = Double.parseDouble(parts[9]) * 1.7453292519943295E06
									+ Double.parseDouble(parts[10]) * 29088.820866572158;
								if (sEW.contains(AppSettings.westLabel) || sEW.contains(AppSettings.westLabel.toLowerCase()))
									d0 = -d0;
								m.projection.controlPoints.lastElement().geoX = (int)d0;
								
								d0 = latDeg * 1.7453292519943295E06 + latMin * 29088.820866572158;
								
								if (sNS.contains("S") || sNS.contains("s"))
									d0 = -d0;
								m.projection.controlPoints.lastElement().geoY = (int)d0;
							}
							catch (Exception ex)
							{
								// When degrees cannot be parsed, grid fields are used instead. A
								// 17-field line passes fields 13 to 15 to CoordinateParts.fromGrid
								// with the band letter cl; other lengths pass fields 13 and 14 to
								// GeoConverter.gridToLatLon and scale the result like parsed
								// degrees.
								if (parts.length == 17)
								{
									int d0 = Integer.parseInt(parts[13]);
									int d1 = Integer.parseInt(parts[14]);
									int d2 = Integer.parseInt(parts[15]);
									if (sNS.contains("S") || sNS.contains("s"))
										cl = 'G';
									
									CoordinateParts utm = new CoordinateParts();
									utm.fromGrid(d1, (byte)d0, d2, (char)cl);
									
									m.projection.controlPoints.lastElement().geoX = utm.getLongitude();
									m.projection.controlPoints.lastElement().geoY = utm.getLatitude();
								}
								else
								{
									int d0 = Integer.parseInt(parts[13]);
									int d1 = Integer.parseInt(parts[14]);
									if (sNS.contains("S") || sNS.contains("s"))
										cl = 'G';
									
									Coord coord = GeoConverter.gridToLatLon(d0, d1);
									
									m.projection.controlPoints.lastElement().geoX = (int)(coord.x * 1.7453292519943295E06);
									m.projection.controlPoints.lastElement().geoY = (int)(coord.y * 1.7453292519943295E06);
								}
							}
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			
			m.projection.referencePoints.add(new DiveCoordinate());
			m.projection.referencePoints.add(new DiveCoordinate());
			
		    BitmapFactory.Options options = new BitmapFactory.Options();
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(m.filePath, options);
			
			m.viewWidth = options.outWidth;
			m.viewHeight = options.outHeight;

			// Same bottom-up row flip as in loadKalFile, done before reorderForTriangle so the
			// points are reordered in flipped coordinates.
			for (int i=0; i<m.projection.controlPoints.size(); i++)
				m.projection.controlPoints.get(i).pixelY = m.viewHeight - 1 - m.projection.controlPoints.get(i).pixelY;

			m.projection.reorderForTriangle(m.viewWidth, m.viewHeight);
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
			}
		}
		
		// A failing fit is ignored, and the map is still added with its unfitted projection.
		try
		{
			m.projection.fitAtOrigin();
		}
		catch (Exception e)
		{
		}
		
		try
		{
			m.updateClipRect();
			m.computeAngle();
			m.groupIndex = currentGroup;
			
			this.allMaps[0].add(m);
			if (prefs.getBoolean("maps_used_"+m.name, true))
				this.visibleMaps[0].add(m);		

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	/**
	 * Replaces m.projection according to projType and carries over the control points. Fields of
	 * projParams that are missing or not numeric stay 0.
	 */
	public final void applyProjection(MeasureOverlay m, String projType, String projParams)
	{
		// Example: "10.5, 47.0, 45.0, 49.0" gives d 10.5, d2 47.0, dLatMin 45.0 and dLatMax 49.0.
		// The constructors below take d2 before d.
		String[] parts = projParams.split(",[ ]*");
		
		double d, d2, dLatMin, dLatMax;
		
		d = 0; d2 = 0; dLatMin = 0; dLatMax = 0;
		try
		{
			d = Double.parseDouble(parts[0]);
		}
		catch (Exception ex)
		{
		}
		try
		{
			d2 = Double.parseDouble(parts[1]);
		}
		catch (Exception ex)
		{
		}
		try
		{
			dLatMin = Double.parseDouble(parts[2]);
		}
		catch (Exception ex)
		{
		}
		try
		{
			dLatMax = Double.parseDouble(parts[3]);
		}
		catch (Exception ex)
		{
		}

		// Branches are tried in order with contains, so a type naming two projections takes the
		// first. When none matches, m.projection is left as it was. Each branch keeps the control
		// point vector itself, but reference points are not carried over, and only the first three
		// branches keep scaleSin and scaleCos.
		if (projType.contains(OsmProjection.getProviderName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			double x = m.projection.scaleSin;
			double y = m.projection.scaleCos;
			m.projection = new OsmProjection();
			m.projection.controlPoints = v;
			m.projection.scaleSin = x;
			m.projection.scaleCos = y;
		}
		else if (projType.contains(LambertAzimuthal.getName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			double x = m.projection.scaleSin;
			double y = m.projection.scaleCos;
			m.projection = new LambertAzimuthal((int)(d2 * 1.7453292519943295E06), (int)(d * 1.7453292519943295E06));
			m.projection.controlPoints = v;
			m.projection.scaleSin = x;
			m.projection.scaleCos = y;
		}
		else if (projType.contains(LambertConformalConic.getName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			double x = m.projection.scaleSin;
			double y = m.projection.scaleCos;
			m.projection = new LambertConformalConic((int)(d2 * 1.7453292519943295E06), 
											(int)(d * 1.7453292519943295E06),
											(int)(dLatMin * 1.7453292519943295E06),
											(int)(dLatMax * 1.7453292519943295E06));
			m.projection.controlPoints = v;
			m.projection.scaleSin = x;
			m.projection.scaleCos = y;
		}
		else if (projType.contains(LinearGeoProjection.getDatumName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			m.projection = new LinearGeoProjection();
			m.projection.controlPoints = v;
		}
		else if (projType.contains(UtmProjection.getProviderName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			m.projection = new UtmProjection();
			m.projection.controlPoints = v;
		}
		else if (projType.contains(TransverseMercatorProjection.getProviderName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			m.projection = new TransverseMercatorProjection((int)(d2*1.7453292519943295E06), (int)(d*1.7453292519943295E06));
			m.projection.controlPoints = v;
		}
		else if (projType.contains(EquirectProjection.getName()))
		{
			Vector<DiveCoordinate> v = m.projection.controlPoints;
			m.projection = new EquirectProjection((int)(d2*1.7453292519943295E06), (int)(d*1.7453292519943295E06), false);
			m.projection.controlPoints = v;
		}
	}
	
	
	/**
	 * Parses the keyed calibration format into m, starting from a UTM projection with two
	 * reference points. The file is accepted when localeCode is off, or when it is named exactly
	 * "Demo.CAL". A malformed number throws out of this method, since only IOException is caught
	 * here.
	 */
	public boolean parseCalibration(BufferedReader inputStream, 
			String fname,
			MeasureOverlay m)
	{
		boolean flag = false;
		String s, sP = "";

		sP = PathUtil.fileName(fname);
		
		if (!AppSettings.localeCode || sP.equals("Demo.CAL"))
		{
			flag = true;
			m.projection = new UtmProjection();
			m.projection.referencePoints.add(new DiveCoordinate());
			m.projection.referencePoints.add(new DiveCoordinate());
			
			try
			{
				for(s = inputStream.readLine(); s!=null; s=inputStream.readLine())
				{
					if (!s.startsWith("#"))
					{
						// Keys are matched with contains in this order, so "FILENAME:" must be
						// tested before "NAME:", which it contains. Values are the second
						// space-separated word, so a value with spaces keeps only its first word.
						if (s.contains("TYPE:")) {}
						else if ((s.contains("FILENAME:")))
						{
							String[] parts = s.split("[ ]+");
							m.filePath = PathUtil.parentPath(fname)+"/"+parts[1];
						}
						else if ((s.contains("NAME:")))
						{
							if (sP.equals("Demo.CAL"))
								m.name = "Demo.CAL";
							else
							{
								String[] parts = s.split("[ ]+");
								m.name = parts[1];
							}
						}
						else if ((s.contains("DATE:")))
						{
							String[] parts = s.split("[ ]+");
							m.label = parts[1];
						}

						else if ((s.contains("VISIBLE:")))
						{
							String[] parts = s.split("[ ]+");
							if (parts[1].equals("YES"))
								m.setVisible(true);
							else
								m.setVisible(false);
						}

						else if ((s.contains("BACKGROUND:")))
						{
							String[] parts = s.split("[ ]+");
							if (parts[1].equals("YES"))
								m.active = true;
							else
								m.active = false;
						}

						else if ((s.contains("REFERENCE_POINT:")))
						{
							// Example: "REFERENCE_POINT: (10,20) => (a,b)" splits into the key,
							// 10, 20, a and b; the two numbers are the pixel and the two words are
							// parsed as coordinates.
							String[] parts = s.split("[ (),=>]+");
							DiveCoordinate pt =  new DiveCoordinate();
							pt.pixelX = Integer.parseInt(parts[1]);
							pt.pixelY = Integer.parseInt(parts[2]);
							pt.geoX = GeoReferencer.parseCoordinate(parts[3]);
							pt.geoY = GeoReferencer.parseCoordinate(parts[4]);
							m.projection.controlPoints.add(pt);
							
						}
						else if ((s.contains("REFERENCE_SCALE:")))
						{
							// the reference scale is not used
						}
						else if ((s.contains("PROJECTION:")))
						{
							// Only two projection names switch the type; any other PROJECTION
							// value keeps the UTM projection set at the start.
							if (s.contains(OsmProjection.getProviderName()))
							{
								Vector<DiveCoordinate> v = m.projection.controlPoints;
								double x = m.projection.scaleSin;
								double y = m.projection.scaleCos;
								m.projection = new OsmProjection();
								m.projection.controlPoints = v;
								m.projection.scaleSin = x;
								m.projection.scaleCos = y;
								m.projection.referencePoints.add(new DiveCoordinate());
								m.projection.referencePoints.add(new DiveCoordinate());
							}
							else if (s.contains(LinearGeoProjection.getDatumName()))
							{
								Vector<DiveCoordinate> v = m.projection.controlPoints;
								m.projection = new LinearGeoProjection();
								m.projection.controlPoints = v;
								m.projection.referencePoints.add(new DiveCoordinate());
								m.projection.referencePoints.add(new DiveCoordinate());
							}
						}
						else if ((s.contains("DX:")))
						{
							String[] parts = s.split("[ ]+");
							m.projection.scaleSin = Double.parseDouble(parts[1]);
						}
						else if ((s.contains("DY:")))
						{
							String[] parts = s.split("[ ]+");
							m.projection.scaleCos =Double.parseDouble(parts[1]);
						}
					}
				}
			}
			catch (IOException e)
			{
			}

    		// While localeCode is set, the name is forced back to "Demo.CAL" whatever the NAME
    		// line held.
    		if (AppSettings.localeCode)
    		{
    			m.name = "Demo.CAL";
    		}

		}
		return flag;
	}

	
	/**
	 * Parses the older key=value format. Control point 0 takes the pixel (0,0) with the west and
	 * south values, control point 1 takes the image's last pixel with the east and north values,
	 * and pixel rows are not flipped here. Once the localeCode check passes, the result is true
	 * even if reading stopped early on an IOException.
	 */
	public boolean loadOldCalibration(BufferedReader inputStream,
			String fname, MeasureOverlay m)
	{
		boolean flag = false;
		String s, sP = "";
		
		sP = PathUtil.fileName(fname);
		if (!AppSettings.localeCode || sP.equals("Demo.CAL"))
		{
			DiveCoordinate pt;
			pt = new DiveCoordinate(); m.projection.controlPoints.add(pt) ;
			pt = new DiveCoordinate(); m.projection.controlPoints.add(pt) ;
			pt = new DiveCoordinate(); m.projection.referencePoints.add(pt) ;
			pt = new DiveCoordinate(); m.projection.referencePoints.add(pt) ;
	
			m.projection.controlPoints.get(0).pixelX = 0;
			m.projection.controlPoints.get(0).pixelY = 0;
			
			m.filePath = "";
			
			try
			{
				for(s = inputStream.readLine(); s!=null; s=inputStream.readLine())
				{
					if (s.startsWith(";")) {}
					else if (s.startsWith("name"))
					{
						// The value is the text after the second '=', so a line with only one '='
						// throws. When both a fname and a bitmapfile line appear, the later one
						// wins.
						m.name = s.split("=")[2].trim();
					}
					else if (s.startsWith("fname"))
					{
						m.filePath = s.split("=")[2].trim();
					}
					else if (s.startsWith("bitmapfile"))
					{
						m.filePath = s.split("=")[2].trim();
					}
					else if (s.startsWith("west"))
					{
						String[] parts = s.split("[ =]+");
						m.projection.controlPoints.get(0).geoX = GeoReferencer.parseCoordinate(parts[2].replace(',','.'));
					}
					else if (s.startsWith("sued"))
					{
						String[] parts = s.split("[ =]+");
						m.projection.controlPoints.get(0).geoY = GeoReferencer.parseCoordinate(parts[2].replace(',','.'));
					}
					else if (s.startsWith("ost"))
					{
						String[] parts = s.split("[ =]+");
						m.projection.controlPoints.get(1).geoX = GeoReferencer.parseCoordinate(parts[2].replace(',','.'));
					}
					else if (s.startsWith("nord"))
					{
						String[] parts = s.split("[ =]+");
						m.projection.controlPoints.get(1).geoY = GeoReferencer.parseCoordinate(parts[2].replace(',','.'));
					}

				}
				
				// With no image line, the image is assumed to be a file named like the map in the
				// calibration file's folder.
				if (m.filePath.equals(""))
					m.filePath = PathUtil.parentPath(fname) + "/" + m.name;
				else
					m.filePath = PathUtil.parentPath(fname) + "/" + m.filePath;
				
			    BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(m.filePath, options);
				
				m.viewWidth = options.outWidth;
				m.viewHeight = options.outHeight;
	
				// The second point's pixel is the image's bottom-right corner, so the decoded size
				// must be known before this step.
				m.projection.controlPoints.get(1).pixelX = options.outWidth-1;
				m.projection.controlPoints.get(1).pixelY = options.outHeight-1;
			}
			catch (IOException e)
			{
			}

			if (AppSettings.localeCode)
			{
				m.name = "Demo.CAL";
			}

			flag = true;
		}
		return flag;
	}
	
		
	/**
	 * Answers whether entries i and i+1 should be swapped under the given sort key, so i+1 must be
	 * a valid index. Key 1 orders by name ignoring case, 2 by name, 3 by tour folder, 4 moves
	 * subtype-16 entries forward and 5 orders by groupIndex; any other key never swaps.
	 */
	public final boolean compareEntries(Vector<MapObject> list, int typeId, int i)
	{
		boolean b = false;
		switch(typeId)
		{
			case 1:
				// Under key 1, an entry whose subtype has bit 0x10 set and bit 0x01 clear never
				// swaps with a neighbour, so such entries keep their relative places.
				if (((list.get(i).subtype & 0x11) == 16) ||
					((list.get(i+1).subtype & 0x11) == 16)
					)
				{
				}
				else
				if (list.get(i).name.compareToIgnoreCase(list.get(i+1).name) > 0)
					b = true;
				break;
				
			case 2:
				try
				{
				if (list.get(i).name.compareToIgnoreCase(list.get(i+1).name) > 0)
					b = true;
				}
				catch (Exception ex)
				{
				}
				break;

			// Compares the folder between the tourPath prefix and the last "/": with tourPath
			// "/t/", "/t/Alps/a.tur" gives "Alps". Pairs where either path lacks tourPath are left
			// in place, and a substring failure leaves that side's folder empty.
			case 3:
				int pa = (list.get(i).filePath.indexOf(AppSettings.tourPath));
				int pb = (list.get(i+1).filePath.indexOf(AppSettings.tourPath));
				if (pa != -1 && pb != -1)
				{
					String fa = "";
					String fb = "";
					try
					{
						fa = list.get(i).filePath.substring(AppSettings.tourPath.length(),list.get(i).filePath.lastIndexOf("/"));
					}
					catch (Exception ex)
					{
					}
					try
					{
						fb = list.get(i+1).filePath.substring(AppSettings.tourPath.length(),list.get(i+1).filePath.lastIndexOf("/"));
					}
					catch (Exception ex)
					{
					}
					if (fa.compareToIgnoreCase(fb) > 0)
						b = true;
				}
				break;

			// Strictly moves an entry of subtype 16 ahead of one that is not, so equal pairs never
			// swap and the sort stays stable.
			case 4:
				try
				{
					if (list.get(i).subtype != 16 && list.get(i+1).subtype == 16)
						b = true;
				}
				catch (Exception ex)
				{
				}
				break;

			case 5:
				if (list.get(i).groupIndex > list.get(i+1).groupIndex)
					b = true;
				break;
		}
		return b;
	}
	
	
	/**
	 * Marks the start of each new folder in the sorted visible list by toggling the value between
	 * -1 and -2039584. Example: folders A, A, B, C give -1, -1, -2039584, -1. A path without "/"
	 * keeps the previous folder text, so it counts as the same folder.
	 */
	public final void buildGroupIndex(int typeId)
	{
		visibleOrder[typeId].removeAllElements();
		
		String x = "";
		String yn = "";
		int prevIndex = -1;
		for(int i=0; i < this.visibleMaps[typeId].size(); i++)
		{
			if (i>=1)
			{
				MapObject prev = this.visibleMaps[typeId].get(i-1);
				MapObject current = this.visibleMaps[typeId].get(i);
				try
				{
					x = prev.filePath.substring(0, prev.filePath.lastIndexOf("/"));
				}
				catch (Exception ex)
				{
				}
				
				try
				{
					yn = current.filePath.substring(0, current.filePath.lastIndexOf("/"));
				}
				catch (Exception ex)
				{
				}
				if (!x.equals(yn))
				{
					if (prevIndex != -1)
						prevIndex = -1;
					else
						prevIndex = -2039584;						
				}
			}

			visibleOrder[typeId].add(prevIndex);
		}
	}
	
	
	/**
	 * An in-place bubble sort that swaps only when compareEntries returns true, which keeps equal
	 * entries in their order and lets sortGroup chain keys. It takes O(n²) comparisons, and an
	 * exception stops it mid-way, leaving the list partly sorted.
	 */
	public final void sortByComparator(Vector<MapObject> list, int typeId)
	{
		if (typeId == 0)
			return;

		try
		{
			for(int i=0; i<list.size()-1 && list.size()!=0 ; i++)
			{
				for(int j=0; j<list.size() -1 -i; j++)
				{
					// Removing entry j and reinserting it at j+1 swaps the pair without any other
					// shift.
					if (compareEntries(list, typeId, j))
						list.add(j+1, list.remove(j));
				}
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	
	/**
	 * Clears and refills both range tables of a type by scanning each list for changes of
	 * groupIndex. Example: groups 1, 1, 2, 1 give starts at 0, 2 and 3, then the closing entry at
	 * 4. An empty list yields only the closing entry, and leading entries whose group is -1 open
	 * no range.
	 */
	public final void rebuildIndexes(int typeId)
	{
		this.groupRanges[typeId].removeAllElements();
		this.groupRangesAll[typeId].removeAllElements();
		
		int grp = -1;
		int i=0;
		for(i=0; i < this.visibleMaps[typeId].size(); i++)
		{
			if (this.visibleMaps[typeId].get(i).groupIndex != grp)
			{
				this.groupRanges[typeId].add(new Section(i, this.visibleMaps[typeId].get(i).groupIndex));
				grp = this.visibleMaps[typeId].get(i).groupIndex;
			}
		}
		this.groupRanges[typeId].add(new Section(i, -1));
		
		grp = -1;
		for(i=0;i < this.allMaps[typeId].size(); i++)
		{
			if (this.allMaps[typeId].get(i).groupIndex != grp)
			{
				this.groupRangesAll[typeId].add(new Section(i, this.allMaps[typeId].get(i).groupIndex));
				grp = this.allMaps[typeId].get(i).groupIndex;
			}
		}
		this.groupRangesAll[typeId].add(new Section(i, -1));
	}
	
	
	/**
	 * Hides the other plain tile layers when mIgnore is being shown. Each type 0 visible map whose
	 * subtype has bit 0x10 set and bit 0x01 clear is a candidate, except mIgnore itself and any
	 * map shown as the target of a split-view diagram owned by a model other than callingModel.
	 * Every type 0 visible map must be a MeasureOverlay for the cast.
	 */
	public void updateVisibility(MapFragment callingModel, MapObject mIgnore)
	{
		MeasureOverlay m;
		for(int i=0; i < this.getVisibleMaps(0).size(); i++)
		{
			m = (MeasureOverlay)this.getVisibleMaps(0).get(i);
			if ((m.subtype & 0x11) == 16 && m != mIgnore)
			{
				if (layoutLeft != null && layoutRight != null && 
						callingModel != null && layoutLeft.trackingModel != callingModel && layoutLeft.trackingModel.getTarget() == m) 
				{
					// No unset visibility for the left diagram
				}
				else
				if (layoutRight != null && layoutLeft != null &&
						callingModel != null && layoutRight.trackingModel != callingModel && layoutRight.trackingModel.getTarget() == m) 
				{
					// No unset visibility for the right diagram
				}
				else
				{
					// When mIgnore is an overlay, the inner test can never pass, so nothing is
					// hidden. When mIgnore is a non-overlay tile layer, only non-overlay
					// candidates are hidden. Otherwise a candidate is hidden unless its isOverlay
					// flag is set. mIgnore must be non-null once any candidate gets this far.
					if (((mIgnore.subtype & 0x10) == 16 && 
							((TileMapLayer)mIgnore).isOverlay) ||
							(mIgnore.subtype & 0x11) == 16)
					{
						if (!((TileMapLayer)m).isOverlay &&
								!((TileMapLayer)mIgnore).isOverlay
								)
							m.setVisible(false);
					}
					else if(!m.isOverlay)
						m.setVisible(false);
				}
			}
		}
	}
	

	public void setSelectedMap(TrackOverlay m)
	{
		selectedMap = m;
	}
	
	
	public TrackOverlay getSelectedMap()
	{
		return selectedMap;
	}
	
	
	public void loadFile(File file)
	{
		loadFileWithMap(file, null);
	}
	
	
	/**
	 * Dispatches a file by its suffix, matched in exact upper or lower case (sqlitedb in any
	 * case), to the loader for that format. A non-null m is reused instead of opening NMAP,
	 * sqlitedb and GMM files, and must then be of the matching class. Other formats ignore m.
	 */
	public void loadFileWithMap(File file, MapObject m)
	{
		if (AppSettings.maxDepthLimit>0 && (file.getName().endsWith(".CAL") || file.getName().endsWith(".cal")))
		{
			loadCalibrationFile(file.getAbsolutePath());
			if (AppSettings.localeCode)
				AppSettings.maxDepthLimit--;
		}
		else 
		if (AppSettings.maxDepthLimit>0 && (file.getName().endsWith(".NMAP") || file.getName().endsWith(".nmap")))
		{
			// The cast runs outside the try block, so a non-null m of the wrong class throws to
			// the caller.
			TileMapLayer t = (TileMapLayer)m;
			try
			{
				if (m == null)
				{
					t = new TileMapLayer(false, 
							false, 
							file.getName().substring(0, file.getName().lastIndexOf(".")), true);
					t.flagM = true;
					t.filePath = file.getAbsolutePath();
					if (file.getName().contains("Ovly") || file.getName().contains("ovly") || file.getName().contains("OVLY"))
						t.isOverlay = true;
					t.loadFromFile();
				}
				t.groupIndex = this.currentGroup;
				this.allMaps[0].add(t);
				if (prefs.getBoolean("maps_used_"+t.name, true))
					this.visibleMaps[0].add(t);
			}
			catch (Exception e)
			{	
			}
		}
		else 
		if (AppSettings.maxDepthLimit>0 && (file.getName().toLowerCase().endsWith(".sqlitedb")))
		{
			MbTilesSource t = (MbTilesSource)m;
			try
			{
				if (m == null)
				{
					t = new MbTilesSource(file.getName().substring(0, file.getName().lastIndexOf(".")));
					t.flagM = true;
					t.filePath = file.getAbsolutePath();
					t.loadRegions();
				}
				t.groupIndex = this.currentGroup;
				this.allMaps[0].add(t);
				if (prefs.getBoolean("maps_used_"+t.name, true))
					this.visibleMaps[0].add(t);
				if (AppSettings.localeCode)
					AppSettings.maxDepthLimit--;
			}
			catch (Exception e)
			{	
			}
		}
		else
		if (AppSettings.gmmLimit>0 && 
				(file.getName().endsWith(".GMM") || file.getName().endsWith(".gmm")))
		{
			boolean flag = true;
			// When open returns false the layer is dropped and gmmLimit is left unchanged.
			TileLayer t = (TileLayer)m;
			try
			{
				if (m == null)
				{
					t = new TileLayer();
					flag = t.open(file.getAbsolutePath(), false);
				}
				if (flag)
				{
					t.groupIndex = this.currentGroup;
					this.allMaps[0].add(t);
					if (prefs.getBoolean("maps_used_"+t.name, true))
						this.visibleMaps[0].add(t);
					if (AppSettings.localeCode)
						AppSettings.gmmLimit--;
				}
			}
			catch (Exception e)
			{	
			}
		}
		else 
		if ((AppSettings.maxDepthLimit>0 && (file.getName().endsWith(".BPW") || file.getName().endsWith(".bpw"))) ||
			(file.getName().endsWith(".JGW") || file.getName().endsWith(".jgw")) ||
			(file.getName().endsWith(".PGW") || file.getName().endsWith(".pgw")) ||
			(file.getName().endsWith(".GFW") || file.getName().endsWith(".gfw")) ||
			(file.getName().endsWith(".TFW") || file.getName().endsWith(".tfw"))
			)
		{
			// The world-file, MAP, KAL and CAL branches decrement the counter whatever the loader
			// returned, while the sqlitedb and GMM branches decrement only after the map was
			// added.
			loadWorldFile(file.getAbsolutePath());
			if (AppSettings.localeCode)
				AppSettings.maxDepthLimit--;
		}
		else if (AppSettings.maxDepthLimit>0 && (file.getName().endsWith(".MAP") || file.getName().endsWith(".map")))
		{
			loadMapFile(file.getAbsolutePath());
			if (AppSettings.localeCode)
				AppSettings.maxDepthLimit--;
		}
		else if (AppSettings.maxDepthLimit>0 && (file.getName().endsWith(".KAL") || file.getName().endsWith(".kal")))
		{
			loadKalFile(file.getAbsolutePath());
			if (AppSettings.localeCode)
				AppSettings.maxDepthLimit--;
		}
	}
	
	
	/**
	 * Makes map the destination, resets pendingTrackPoint and reloads layerStore for it;
	 * layerStore.load also runs when map is null. Only a non-null map clears the session user name
	 * and saves its name under "data_destmap".
	 */
	@Override
	public void onHostChanged(TrackOverlay map)
	{
		this.destinationMap = map;
		this.pendingTrackPoint = new GeoPoint();
		layerStore.load(this.destinationMap, false);
		
		if (destinationMap != null)
		{
			SessionManager.instance.userName = "";
    		// commit writes the preference synchronously, so the saved name is on disk when this
    		// method returns.
    		SharedPreferences.Editor me = PreferenceManager.getDefaultSharedPreferences(AppSettings.mainActivity).edit();
    		me.putString("data_destmap", map.name);
			me.commit();
		}
	}
	
	
	public WaypointSelector layerStore = new WaypointSelector();
	/**
	 * scanDirectoryForSuffix sends each matching file through this loader.
	 */
	public MarkerFileLoader fileScanner = new MarkerFileLoader();
	
	public String pendingMessage = "";
	
	
	public int selectedPoint = -1;
	public int pendingIndex = -1;
	public boolean loaded = false;
	public int hoverIndex = -1;

	// The point of interest being edited (the map dialogs work on activeMap): its label
	// (recordId), name, description (note), the tour it belongs to, its placemark (pendingFile) or
	// the tour length to label (pendingSize), and its position (trackPoint).
	public String recordId = "";
	public String recordName = "";
	public String note = "";
	public String tourTitle = "";
	public app.dialog.MapItem pendingFile;
	public int pendingSize;
	public GeoPoint trackPoint = new GeoPoint();
	public int planMode = 0;
	public boolean flagPending = false;
	public static int selectionMode = 0;
	public static int selectedEntry = 0;
	
	//////////////////////////////////////////////////////////////////
	public TrackOverlay getDestinationMap()
	{
		return destinationMap;
	}
	
	
	/**
	 * Every per-type vector must exist before any loader or sort runs, so all five arrays are
	 * filled for typeId 0 to 2 here.
	 */
	public MapManager()
	{
		for(int j=0; j<3;j++)
		{
			allMaps[j] = new Vector<MapObject>();
			visibleMaps[j] = new Vector<MapObject>();
			visibleOrder[j] = new Vector<Integer>();
			groupRanges[j] = new Vector<Section>();
			groupRangesAll[j] = new Vector<Section>();
		}
		mapStateB.longitude = CoordHasher.combine(190.0F, 0.0F, 0.0F);
	}
	
}
