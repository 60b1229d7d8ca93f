/*
 * Holds volume slice data in a map keyed by slice id, so later requests with compatible slicer
 * options can reuse it. One instance is shared through a lazily created holder. Adding, clearing
 * and the map lookup all lock one private object; calcSize and getCachedSlicesKeys do not lock and
 * expect the caller to hold that lock. The base class never stores into the map, because
 * cacheNeeded returns false, and its super-slice lookup returns null.
 */
package torrotor.panoramic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import torrotor.panoramic.PanoramicPanel.VolumeSliceData;
import torrotor.panoramic.PanoramicPanel.VolumeSliceDataType;

public class SliceCache {
  
	protected HashMap<Integer,VolumeSliceData> m_hashSliceData = null;
    protected VolumeSliceData m_superSlice = null;
  
    // cache synchronization objects
    private Object m_hashSliceDataObj = null;
    /**
     * Cache size in whole MB as last computed by calcSize. Nothing else updates it, so
     * printCachedSlicesState may report a value that lags the map.
     */
    private int m_size = 0;

    /**
     * Limit in MB, compared against m_size.
     */
    public final int CACHE_MAX_SIZE = 512;
  
    public SliceCache() {
	  m_hashSliceData = new HashMap<Integer,VolumeSliceData>();
	  m_hashSliceDataObj = new Object();
  }
  
	// to be called within synch block
	public void calcSize() {
		// Counts the elements of each slice's flat array plus rows times first-row length of its
		// 2D array, which assumes equal rows. The total is converted at 2 bytes each to whole MB,
		// truncating. For example, one 1024x1024 2D slice is 1048576 elements, 2097152 bytes, 2
		// MB, while a 512x512 slice rounds down to 0.
		int sizeMB = 0;
	    Iterator<VolumeSliceData> iter = m_hashSliceData.values().iterator();
	    while (iter.hasNext()) {
	      VolumeSliceData d = iter.next();
	      if (d.m_Data != null)
	        sizeMB += d.m_Data.length;
	      if (d.m_Data2 != null && d.m_Data2.length>0)
	        sizeMB += d.m_Data2.length * d.m_Data2[0].length;
	    }
	    sizeMB *= 2; // short data type
	    sizeMB /= (1024 * 1024); // MB
	    m_size = sizeMB;
	}

	public void printCachedSlicesState() {
	    System.out.println("SliceCacheState: "+m_hashSliceData.size()+" slices cached, cache size "+m_size+" MB");
	}
	
	
	public void addCachedSuperSlice(VolumeSliceData data) {
		synchronized (m_hashSliceDataObj) {
			m_superSlice = data;
		}
	}
	
	
	// may be overridden in subclass
	public boolean cacheNeeded() {
		return false;
	}
	
	/**
	 * Size is checked before the new slice goes in. When over the limit the whole map is dropped,
	 * not just old entries, and a slice whose id is already cached replaces the old entry.
	 */
	public void addCachedSlice(VolumeSliceData data) {
		
	    // cache slice data
	    synchronized (m_hashSliceDataObj) {
	    	calcSize();
	    	if (m_size>CACHE_MAX_SIZE)
	    		m_hashSliceData.clear();
	    	if (cacheNeeded()) {
	          m_hashSliceData.put(new Integer(data.m_Id), data);
	    	  System.out.println("SP::addCachedSlice slice:   "+data.m_Options.m_Slice+"    "+data.m_Type);
	    	  printCachedSlicesState();
	    	}
	    	else
		      System.out.println("SP::addCachedSlice SKIPPED slice:   "+data.m_Options.m_Slice+"    "+data.m_Type);
	    }
	}
	  
	
	// to be called within synch block
	public LinkedList<Object> getCachedSlicesKeys(VolumeSliceDataType type) {
		// Returns the ids, boxed as Integer, of every cached slice of the given type, in HashMap
		// iteration order, which is unspecified.
		LinkedList<Object> list = new LinkedList<Object>();
	    Iterator<VolumeSliceData> iter = m_hashSliceData.values().iterator();
	    while (iter.hasNext()) {
	      VolumeSliceData data = iter.next();
	      // search for slice data of the requested type
	      if (data != null && data.m_Type == type) {
			list.add(new Integer(data.m_Id));
		}
	    }
	    return list;
	}
	
	
	/**
	 * Only SLICE requests check the super slice first. The map is then scanned linearly, and the
	 * first entry of the right type that slicerOpt.isGood accepts is returned. With several
	 * matches, which one is returned depends on HashMap order.
	 */
	public VolumeSliceData getCachedSlice(VolumeSlicerOptions slicerOpt, VolumeSliceDataType type) {
		VolumeSliceData data = null;
		// check super cache first
		if (type == VolumeSliceDataType.SLICE) {
			data = getCachedSuperSlice(slicerOpt,type);
			if (data!=null) {
			      System.out.println("SP::getCachedSlice - Found in super cache");
				return data;
			}
		}
		synchronized (m_hashSliceDataObj) {
		    Iterator<VolumeSliceData> iter = m_hashSliceData.values().iterator();
		    while (iter.hasNext()) {
		      data = iter.next();
		      // search for slice data of the requested type, which is good for the given option 
		      if (data != null && data.m_Type == type && slicerOpt.isGood(data.m_Options)) {  
			      System.out.println("SP::getCachedSlice - Found in cache");
		    	  return data;
		      }
		    }
		}
	    System.out.println("SP::getCachedSlice NOT Found in cache");
	    return null;
	}

	public VolumeSliceData getCachedSuperSlice(VolumeSlicerOptions slicerOpt, VolumeSliceDataType type) {
		return null;
	}
	
	  public void clearSliceCache() {
		synchronized (m_hashSliceDataObj) {
		    System.out.println("clearSliceCache ");
			m_hashSliceData.clear();
			printCachedSlicesState();
		}
	  }
  
	private static class InstanceHolder {
	  private static final SliceCache instance = new SliceCache();
	}
  
	/**
	 * The holder class is loaded, and the instance built, on the first call. JVM class
	 * initialization runs that creation once even under concurrent first calls.
	 */
	public static SliceCache getInstance() {
	  return InstanceHolder.instance;
	}
  
}
