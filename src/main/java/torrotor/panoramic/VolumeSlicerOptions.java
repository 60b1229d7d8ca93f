package torrotor.panoramic;

/**
 * This is a plain option holder compared against a cached slice. All fields are public or
 * package-visible and are copied one by one.
 */
public class VolumeSlicerOptions {
	/** Optional calculated direction slice width */
	public int m_Width = 1; 							
	/**	Optional calculated direction slice height */
	public int m_Height = 1;							
	
	/** 	New slice should be on this level of Z */
    public int m_MinZ = 1;
    /** 	New slice maximum limit on Z level */
    public int m_MaxZ = 1;
    /**     Optional new thickness of slice */
    public int m_Thickness = 0;
    /**     Optional new distance between slices */
    public double m_Distance = 0;
    /**   	Optional new slice "zoom level" */
	public int m_Slice = 0;
	/**		shall intepolate voxel values when generating slice */
	boolean m_interpolate = true;
	/** half data flag */         
	boolean m_halfData = false; 

	/** flag that shall return shorts 	*/
	boolean m_getShorts = false;		
	
	/**	Volumetric data size in X direction */
	public int m_SizeX = 1; 							
	/**	Volumetric data size in Y direction */ 					
	public int m_SizeY = 1;							
	/**	Volumetric data size in Z direction */ 					
	public int m_SizeZ = 1;							
	
	
				
	
	
	public VolumeSlicerOptions() {}
	
	
	 /** Clone this options to new */
    @Override
    public VolumeSlicerOptions clone() {

    	// Every field must be listed here by hand. A field added to the class but not copied here
    	// would silently reset to its default in clones.
    	VolumeSlicerOptions obj = new VolumeSlicerOptions();
    	obj.m_Width = this.m_Width; 							
    	obj.m_Height = this.m_Height;							
        obj.m_MinZ = this.m_MinZ;
        obj.m_MaxZ = this.m_MaxZ;
        obj.m_Thickness = this.m_Thickness;
        obj.m_Distance = this.m_Distance;
        obj.m_Slice = this.m_Slice;
        obj.m_interpolate = this.m_interpolate;
        obj.m_halfData = this.m_halfData; 
    	obj.m_getShorts = this.m_getShorts;		
    	obj.m_SizeX = this.m_SizeX; 							
    	obj.m_SizeY = this.m_SizeY;							
    	obj.m_SizeZ = this.m_SizeZ;							
    	return obj;
    }
    
    
	 /**
	  * Compare all options, check if cache and new requirement are the same
	  * @param obj contains requested parameters
	  */
    public boolean isEqual(VolumeSlicerOptions obj) {	    	
    		// This is the strict comparison and includes m_Width. Doubles are compared with ==, so
    		// m_Distance values must match bit for bit apart from NaN, which never equals itself
    		// and so makes two options unequal.
    		boolean eq = false;

    		eq = 
    				obj.m_Width == this.m_Width && 
    				obj.m_Height == this.m_Height &&
    				obj.m_MinZ == this.m_MinZ &&
    				obj.m_MaxZ == this.m_MaxZ &&
    				obj.m_Thickness == this.m_Thickness &&
    				obj.m_Distance == this.m_Distance &&
    				obj.m_Slice == this.m_Slice &&
    				obj.m_interpolate == this.m_interpolate &&
    				obj.m_halfData == this.m_halfData &&
    		    	obj.m_getShorts == this.m_getShorts &&			
    		    	obj.m_SizeX == this.m_SizeX && 							
    		    	obj.m_SizeY == this.m_SizeY &&							
    		    	obj.m_SizeZ == this.m_SizeZ;
    		return eq;
    }
    
	 /**
	  * Compare some variables, check if cache and new requirement are the same;
	  * prints the differences if not
	  * @param obj contains requested parameters
	  */
    public boolean isGood(VolumeSlicerOptions obj) {	    	
    	boolean eq = false;

    		// Unlike isEqual, this leaves out m_Width. A cached slice of a different width is
    		// accepted, while every other field must match.
    		eq = 
    				(obj.m_MinZ  == this.m_MinZ) &&
    				(obj.m_MaxZ == this.m_MaxZ) &&
    				(obj.m_Height  == this.m_Height) && 
    				(obj.m_Thickness  == this.m_Thickness) &&
    				(obj.m_Distance  == this.m_Distance ) && 
    				(obj.m_Slice  == this.m_Slice) &&
    				(obj.m_interpolate  == this.m_interpolate) &&
    				(obj.m_halfData  == this.m_halfData) &&	    		    
    		    	(obj.m_getShorts  == this.m_getShorts) &&
    		    	(obj.m_SizeX  == this.m_SizeX ) && 							
    		    	(obj.m_SizeY  == this.m_SizeY) &&							
    		    	(obj.m_SizeZ  == this.m_SizeZ);
	    
    	// Printing happens only on a mismatch, so a matching request produces no output.
    	if (!eq)
    		printDifference(obj);
    	
    	return eq;
    }
    
   
	 /**
	  * Print what is different in options
	  * @param obj contains requested parameters
	  */
    public void printDifference(VolumeSlicerOptions obj) {	    		    		
    		// The checks list the same fields that isGood compares, and m_Width is not reported.
    		// An isEqual failure caused only by width would print nothing here.
    		if ( obj.m_MinZ  != this.m_MinZ )
    			System.out.println("cache m_MinZ: " + this.m_MinZ + " req m_MinZ:" + obj.m_MinZ);
    		if ( obj.m_MaxZ  != this.m_MaxZ )
    			System.out.println("cache m_MaxZ: " + this.m_MaxZ + " req m_MaxZ:" + obj.m_MaxZ);
    		
    		if ( obj.m_Height  != this.m_Height )
    			System.out.println("cache m_Height: " + this.m_Height + " req m_Height:" + obj.m_Height);
    		if ( obj.m_Thickness  != this.m_Thickness )
    			System.out.println("cache m_Thickness: " + this.m_Thickness + " req m_Thickness:" + obj.m_Thickness);
    		if ( obj.m_Distance  != this.m_Distance ) 
    			System.out.println("cache m_Distance: " + this.m_Distance + " req m_Distance:" + obj.m_Distance);
    		if ( obj.m_Slice  != this.m_Slice )
    			System.out.println("cache m_Slice: " + this.m_Slice + " req m_Slice:" + obj.m_Slice);
    		if ( obj.m_interpolate  != this.m_interpolate )
    			System.out.println("cache m_interpolate: " + this.m_interpolate + " req m_interpolate:" + obj.m_interpolate);
    		if ( obj.m_halfData  != this.m_halfData )
    			System.out.println("cache m_halfData: " + this.m_halfData + " req m_halfData:" + obj.m_halfData);    		    
    		if ( obj.m_getShorts  != this.m_getShorts)
    			System.out.println("cache m_getShorts: " + this.m_getShorts + " req m_getShorts:" + obj.m_getShorts);
    		
    		if ( obj.m_SizeX  != this.m_SizeX )
    			System.out.println("cache m_SizeX: " + this.m_SizeX + " req m_SizeX:" + obj.m_SizeX);
    		if ( obj.m_SizeY  != this.m_SizeY )
    			System.out.println("cache m_SizeY: " + this.m_SizeY + " req m_SizeY:" + obj.m_SizeY);
    		if ( obj.m_SizeZ  != this.m_SizeZ )
		    			System.out.println("cache m_SizeZ: " + this.m_SizeZ + " req m_SizeZ:" + obj.m_SizeZ);
    }
    
    
}
