package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.ui.StitchDialog;
import torrotor.ui.Vec3;

/**
 * Wrapper class for threads handling slicing of data on query
 */
public class VolumeSlicer {

	
	/**
	 * Thread safe panoramic image creator.
	 * @param slicerOpts volumetric parameters together with slicing parameters
	 * @param panPnts vector of points from wich the plane are shot
	 * @param data volumetric data shorts
	 * @return array of pixels
	 */
	public static short[][] getPanoramicPixels(
		VolumeSlicerOptions slicerOpts,  
		ArrayList<Vec3[]> panPnts,
		short[][] data
	) { 				
		// Each entry of panPnts is read as three points: index 0 is the ray origin, index 1 lies
		// along the thickness direction and index 2 along the height direction. Both directions
		// are made unit length below, so the two points must differ from the origin or the scale
		// divides by zero.
		int panThickness = slicerOpts.m_Thickness;
		int panWidth = panPnts.size();
		int minZ = slicerOpts.m_MinZ;
		int maxZ = slicerOpts.m_MaxZ;
		// Rows run from minZ up to but not including maxZ, so maxZ equal to minZ yields no rows.
		// The buffer below still gets one extra row and one extra column.
		int height = maxZ - minZ;
		int sizeX  = slicerOpts.m_SizeX;
		int sizeY  = slicerOpts.m_SizeY;
		int sizeZ  = slicerOpts.m_SizeZ;
       
		System.out.format(
			"getPanoramicPixels3: panPnts:%d, panThickness:%d pix, minZ:%d, maxZ:%d \n", 
			panPnts.size(), panThickness, minZ, maxZ 
		);

		// create new cube pixel data  
		long startTime =  System.currentTimeMillis();        
		
		// The layout is row-major by height. Within a row, the column for thickness step t at
		// panoramic position p is t*panWidth + p. For example, panWidth 400 and t 2 put position
		// 10 at column 810.
		short[][] newCube = new short[height+1][panWidth * panThickness + 1];

		System.out.format(
			"newCube %dx%d  (%dx%dx%d)\n", 
			height+1,panWidth,
			panThickness+1, newCube.length, newCube[0].length
		);
		
		// Split range to CPU count threads
		int CPUcount = Runtime.getRuntime().availableProcessors();			
		// Integer division leaves the remainder to the last thread. For example, 10 points on 4
		// CPUs gives 2 points to each of the first three and 4 to the last. With fewer points than
		// CPUs, only the last thread does any work.
		int pointsteps = panWidth / CPUcount;  
   
		Thread[] threads = new Thread[CPUcount];

		System.out.format("volume %dx%dx%d\n", sizeX,sizeY,sizeZ);
		
		for (int cpu = 0; cpu < CPUcount; ++cpu) 
		{
			// Ranges never overlap, so each thread writes its own columns of newCube and needs no
			// locking.
			final int startp = cpu * pointsteps;    
			final int stopp = cpu == CPUcount-1 ? panWidth : (startp + pointsteps);     
		
			threads[cpu] = new Thread(new Runnable() { 
				public void run() {
					try { 
						
						Vec3 corner = new Vec3();
						Vec3 uw = new Vec3(); 	// w - panoramic width
						Vec3 uh = new Vec3(); // h - panoramic height
						Vec3 uts = new Vec3();
						
						int panPos = startp;
						for (int widthPos = startp; widthPos < stopp; widthPos++) 
						{     				
							
							Vec3[] pntVec = panPnts.get(widthPos); 
							// uw and uh are reassigned by sub and scale, but corner is then
							// mutated in place field by field. Whether that changes the caller's
							// Vec3 depends on what Vec3.add returns.
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];  
						
							// Normalize direction vectors    						
							uw = uw.sub(corner);
							uw = uw.scale(1.0 / uw.len());
							
							uh = uh.sub(corner);
							uh = uh.scale(1.0 / uh.len()); 
							
							
							// Alter corner starting point, so that it ray would be projected 
							// thickness/2 in both directions
							corner = corner.add(uw.scale(-0.5 * panThickness) );
							corner = corner.add(uh.scale(minZ) );
												
							int sliceThickness = panThickness;    
							int pixelOffset = widthPos;    
							boolean bPrint = false;
							
							
							
							/* Retrieve data slice from volumetric data */
							for (int y = 0; y < height; y++ ) 
							{    
								double rx = corner.x;
								double ry = corner.y;
								double rz = corner.z;
								double dx = uw.x;
								double dy = uw.y;
								double dz = uw.z;      
								
								
								int xif = (int)rx;		
								int yif = (int)ry;		
								int zif = (int)rz;
								// The write row is the height step y and stays fixed for every
								// thickness step of this height step. The last row and column 0
								// are never written.
								int zic = y ;
								
								
								// project along thickness
								for (int t = 0; t < panThickness; t++)  
								{        
								   // Samples are not clamped here. Out-of-range coordinates are
								   // passed straight to interpBIL.
								   int pixelValue = (int)StitchDialog.interpBIL(rx,ry,rz , sizeX,sizeY, data );
								   // shift offset by t*panWidth
								   int offset = t*panWidth + panPos;
								   if ( (zic >= 0) && (offset > 0) && (zic < newCube.length) && (offset < newCube[zic].length) )
									  newCube[zic][offset] = (short)pixelValue;
								   
								   rx += dx;
								   ry += dy;
								   rz += dz;   

								} // - thickness

								// next row of panoramic slice voxels
								corner.x = corner.x + uh.x;
								corner.y = corner.y + uh.y;
								corner.z = corner.z + uh.z;
								
								pixelOffset += panWidth;           		          
							}								

							panPos++; // next panoramic slice top down 						
						}   
					} 
					catch (Exception e) { 
						// A failure ends only this thread's range. Its columns keep their zero
						// values, and the method still returns normally.
						e.printStackTrace(System.out);
					}    			

				}
			});     
   
			threads[cpu].start();       
		}    
        
    
		// Wait threads to complete
		for (int cpu = 0; cpu < CPUcount; ++cpu)  
		{        
			try {          
				// An interrupt is swallowed, so the result can be returned while workers are still
				// writing.
				threads[cpu].join(); 
			} catch (InterruptedException ex) {}       
		}

		double elapsedTime  =  (System.currentTimeMillis() - startTime)/1000.0;
		System.out.format("VolumeSlicer::getPanoramicPixels3 done in %f sec\n", elapsedTime); 
		return newCube;
	}




	/**
	 * Thread safe panoramic image creator.
	 * @param panPnts vector of points from wich the plane are shot
	 * @param sizeX width of volumetric data
	 * @param sizeY height of volumetric data
	 * @param sizeZ depth of volumetric data
	 * @param panThickness new panoramic thickness
	 * @param minZ new pamoramic start point of data (vertical)
	 * @param maxZ new pamoramic end point of data (vertical)
	 * @param data volumetric data shorts
	 * @return array of pixels
	 */
	public static short[][] getPanoramicPixels(
			ArrayList<Vec3[]> panPnts,
			int sizeX, int sizeY, int sizeZ,
			int panThickness, int minZ, int maxZ, 
			short[][] data) { 
		
		String summary = String.format(
				"getPanoramicPixels3: panPnts:%d, panThickness:%d px, minZ:%d, maxZ:%d \n", 
				panPnts.size(), panThickness, minZ, maxZ );		
		long startTime =  System.currentTimeMillis();                  	


		int panWidth = panPnts.size();
		int height = maxZ - minZ; 
		// This buffer has exactly height rows and panWidth*panThickness columns, and the row index
		// is the height step y. So every in-range sample lands, and the else branch below only
		// reports indices that cannot otherwise be reached.
		short[][] sliceBuffer = new short[height][panWidth*panThickness];

		// Split range to CPU count threads 
		int CPUcount = Runtime.getRuntime().availableProcessors();			
		// The last thread also takes the remainder of the division; see the split above. If
		// panPnts is empty, sliceBuffer[0] below fails when height is positive.
		int pointsteps = panWidth / CPUcount;  


		Thread[] threads = new Thread[CPUcount];

		for (int cpu = 0; cpu < CPUcount; ++cpu) 
		{  
			final int startp = cpu * pointsteps;    
			final int stopp = cpu == CPUcount-1 ? panWidth : (startp + pointsteps);     

			threads[cpu] = new Thread(new Runnable() { 
				public void run() {
					try { 

						Vec3 corner = new Vec3();
						Vec3 uw = new Vec3(); 
						Vec3 uh = new Vec3();     			        				

						int zic;

						int panPos = startp;
						for (int widthPos = startp; widthPos < stopp; widthPos++) {     				

							Vec3[] pntVec = panPnts.get(widthPos); 
							corner = pntVec[0];
							uw = pntVec[1];
							uh = pntVec[2];          		            		            

							// Normalize direction vectors    						
							uw = uw.sub(corner);
							uw = uw.scale(1.0 / uw.len());

							uh = uh.sub(corner);
							uh = uh.scale(1.0 / uh.len());              		            		          

							// Alter corner starting point, so that it ray would be projected 
							// thickness/2 in both directions
							corner = corner.add(uw.scale(-0.5*panThickness) );
							corner = corner.add(uh.scale(minZ) );


							int sliceThickness = panThickness;    
							int pixelOffset = widthPos;    
							boolean bPrint = false;

							// for each voxel along height 
							for (int y = 0; y < height; y++ ) {    
								
								double rx = corner.x;
								double ry = corner.y;
								double rz = corner.z;
								double dx = uw.x;
								double dy = uw.y;
								double dz = uw.z;      
								
								zic = y;
								for (int t = 0; t < panThickness; t++)  {
									// clamp the sample position to the volume range
									double rx2 = rx < 0.0 ? 0.0 : rx > sizeX - 1 ? sizeX - 1 : rx;
									double ry2 = ry < 0.0 ? 0.0 : ry > sizeY - 1 ? sizeY - 1 : ry;
									double rz2 = rz < 0.0 ? 0.0 : rz > sizeZ - 1 ? sizeZ - 1 : rz;
									//get interpolated voxel value
									int pixelValue = (int) StitchDialog.interpBIL(rx2,ry2,rz2, sizeX, sizeY, data );
								
									int offset  = t*panWidth + panPos;
									if ( (zic>=0) && (offset>=0) && // just in case sanity check for rays projected outside of ROI range									  
										 (zic < sliceBuffer.length) &&
										 ( offset < sliceBuffer[zic].length )    
									) {
											sliceBuffer[zic][offset] = (short)pixelValue;	
									}
									else {
										System.out.format(
												"getPanoramicPixels oob : [%d][%d] array size[%d][%d],  t: %d" + 
												"   rx:%f, ry:%f, rz:%f \n", 
												zic, offset,	sliceBuffer.length,(zic < sliceBuffer.length ? sliceBuffer[zic].length : -1), 
												t,
												rx,ry,rz);																	            					
									}    
									
									// sub-step ray
									rx += dx;
									ry += dy;
									rz += dz;   

								} // - thickness

								// next row of panoramic slice voxels
								corner.x = corner.x + uh.x;
								corner.y = corner.y + uh.y;
								corner.z = corner.z + uh.z;

								pixelOffset += panWidth;           		          
							}								

							panPos++; // next panoramic slice             		
						}   
					} 
					catch (Exception e) { 
						e.printStackTrace(System.out);
					}              	

				}
			});     

			threads[cpu].start();       
		}    


		// Wait threads to complete
		for (int cpu = 0; cpu < CPUcount; ++cpu)  
		{        
			try {          
				threads[cpu].join(); 
			} catch (InterruptedException ex) {}       
		}

		double elapsedTime  =  (System.currentTimeMillis() - startTime)/1000.0;
		// Each short is two bytes, and the MB value is truncated. This throws if height is zero,
		// because sliceBuffer[0] does not exist.
		int sizeMBytes = sliceBuffer.length * sliceBuffer[0].length * 2 / (1024*1024);
		System.out.format("%s.  Done in %f sec, size: %d MB\n",summary, elapsedTime, sizeMBytes); 

		return sliceBuffer;

	}
	
}
