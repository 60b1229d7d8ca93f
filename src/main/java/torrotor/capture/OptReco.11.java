package torrotor.capture;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import torrotor.surfacescan.NormalGeneratorT;

public class OptReco implements ImageObserver
{

	Debug3D Debug3D;
	ArrayList[][][] volume;
	int gridthreshold = 5;
	int pairthreshold = 1;
	int marchingthreshold = 5;
	volatile boolean averaging = false;


	private void addMurchingTetsToRend() 
	{
		// averaging stays true while the mesh is built so other threads can see work is running;
		// an exception before the end leaves it true.
		averaging = true;
		System.out.println("marching tetrahedrons start");
		int vertexCount = 0;
		float []vertices = null;
		int []indices = null;
		
		MarchingTetrahedrons mt = new MarchingTetrahedrons();
		// The grid is fixed at 300 × 350 × 350 in z, y, x order and volume must have at least
		// these dimensions.
		MarchingTetrahedrons.Voxel[][][] tvol = new MarchingTetrahedrons.Voxel[300][350][350];

		for(int z = 0; z < 300; z++)
		{
			for(int y = 0; y < 350; y++)
				{
					for(int x = 0; x < 350; x++)
					{
						ArrayList pulla = volume[z][y][x];
						if(pulla != null)
						{
							if(pulla.size() > 0)
							{
								// Each non-empty cell holds a Point4f whose w is the sample weight
								// at index 0 and an accumulated Point4d at index 1.
								Point4f oldw = (Point4f)pulla.get(0);
								Point4d oldp = (Point4d)pulla.get(1);
								tvol[z][y][x] = mt.getVoxel(oldp, oldw.w, marchingthreshold);
							}
						}
					}
				}
		}
		
		int[] size = new int[1];
		System.out.println("marching tetrahedrons generate start");
		float [][]verts = mt.generateVertices(tvol, size);
		System.out.println("marching tetrahedrons generate stop:" + size[0]);

		// generateVertices reports the element count in size[0]; dividing by 4 gives vertices, and
		// truncating to a multiple of 3 keeps only whole triangles, e.g. 4000 elements give 1000
		// vertices, then 999.
		vertexCount = size[0] / 4; //you must divide by how much elements there is in one vertex
		int t = vertexCount / 3;
		vertexCount = t * 3;
		
		//kopiere vertizes
		vertices = new float[3 * vertexCount];
		indices = new int[vertexCount];
		for(int i = 0; i < vertexCount; i++) //kopiere alles ausser normale
		{
			// Coordinates are read from columns 3 to 5 of the second block of rows (offset by
			// vertexCount); the normals are skipped because NormalGeneratorT recomputes them.
			vertices[i*3+0] = verts [i+vertexCount][3];
			vertices[i*3+1] = verts [i+vertexCount][4];
			vertices[i*3+2] = verts [i+vertexCount][5];
			indices[i] = i;
		}
	
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(vertices);
		gi.setCoordinateIndices(indices);
		NormalGeneratorT ng = new NormalGeneratorT();
		ng.generateNormals(gi);
		Stripifier st = new Stripifier();
		st.stripify(gi);
		GeometryArray ga = gi.getIndexedGeometryArray();


		Debug3D.replaceGeometry(ga, Color.CYAN);
		
		System.out.println("marching tetrahedrons stop");
		averaging = false;
	}
	
	/**
	 * Builds triangles directly between neighbouring occupied cells instead of a true marching
	 * cubes surface.
	 */
	private void addMurchingToRend() 
	{
		averaging = true;
		System.out.println("murching cubes start");
		int vertexCount = 0;
		int indexCount = 0;
		float []vertices = null;
		int []indices = null;
		
		int[][][] tvol = new int[300][350][350];
		
		//berechne alle interfaceumfangenden vertizes
		for(int z = 0; z < 300; z++)
		{
			for(int y = 0; y < 350; y++)
				{
					for(int x = 0; x < 350; x++)
					{
						ArrayList pulla = volume[z][y][x];
						if(pulla != null)
						{
							if(pulla.size() > 0)
							{
	 							Point4f oldw = (Point4f)pulla.get(0);
								if(oldw.w >= marchingthreshold)
								{
									// Stores the running vertex number, so the first cell gets 0,
									// which the index pass later treats as empty; that cell's
									// vertex is never used in a triangle.
									tvol[z][y][x] = vertexCount;
									vertexCount++;
								}
							}
						}
					}
				}
		}

		// Rounds the vertex count down to a multiple of 3; the copy below stops once the array is
		// full, so the last occupied cells may get no coordinates.
		int t = vertexCount / 3;
		vertexCount = t * 3;
		
		//kopiere vertizes
		vertices = new float[3 * vertexCount];
		// Allows five indices per vertex; when the buffer fills, the labelled break ends all three
		// loops, so the mesh may be cut off partway through.
		indices = new int[vertexCount*5];
		int i = 0;

		for(int z = 0; z < 300; z++)
		{
			for(int y = 0; y < 350; y++)
				{
					for(int x = 0; x < 350; x++)
					{
						ArrayList pulla = volume[z][y][x];
						if(pulla != null)
						{
							if(pulla.size() > 0)
							{
								Point4f oldw = (Point4f)pulla.get(0);
								if(oldw.w >= marchingthreshold)
								{
									Point4d oldp = (Point4d)pulla.get(1);
									if(i < vertices.length)
									{
										// Dividing the accumulated position by the weight yields
										// the mean position of the samples in this cell.
										vertices[i++] = (float)(oldp.x / (double)oldw.w);
										vertices[i++] = (float)(oldp.y / (double)oldw.w);
										vertices[i++] = (float)(oldp.z / (double)oldw.w);
									}
								}
							}
						}
					}
				}
		}

		//kopiere indices
		i = 0;

		l1:
		for(int z = 2; z < 298; z++)
		{
			for(int y = 2; y < 348; y++)
				{
					for(int x = 2; x < 348; x++)
					{
						if(tvol[z][y][x] > 0)
						{
							int ul = tvol[z][y][x];
							int ur = tvol[z][y + 1][x];
							int ll = tvol[z + 1][y][x];
							int lr = tvol[z + 1][y + 1][x];
							int ul1 = tvol[z][y][x + 1];
							int ur1 = tvol[z][y + 1][x + 1];
							int ll1 = tvol[z + 1][y][x + 1];
							int lr1 = tvol[z + 1][y + 1][x + 1];
							int oldi = i;

							// Each block emits one triangle of the 2×2×2 cell block when all three
							// corners are occupied; the trailing numbers name the corners, with
							// ul=0, ur=1, ll=2, lr=3 and their x+1 twins 4 to 7.
							if((ul > 0) && (ur > 0) && (ll > 0)) //0,1,2
							{
								indices[i++] = ul;
								indices[i++] = ur;
								indices[i++] = ll;
								// The check follows each triangle so all three indices are written
								// before the buffer can end, leaving only whole triangles.
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur > 0) && (lr > 0)) //2,1,3
							{
								indices[i++] = ll;
								indices[i++] = ur;
								indices[i++] = lr;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ul1 > 0) && (ll > 0)) //0,4,2
							{
								indices[i++] = ul;
								indices[i++] = ul1;
								indices[i++] = ll;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ul1 > 0) && (ll1 > 0)) //2,4,6
							{
								indices[i++] = ll;
								indices[i++] = ul1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}

							if((ul > 0) && (ul1 > 0) && (ur1 > 0)) //0,4,5
							{
								indices[i++] = ul;
								indices[i++] = ul1;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ul > 0) && (ur1 > 0) && (ur > 0)) //0,5,1
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = ur;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur1 > 0) && (ll > 0)) //0,5,2
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = ll;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur1 > 0) && (lr1 > 0)) //2,5,7
							{
								indices[i++] = ll;
								indices[i++] = ur1;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur > 0) && (ll1 > 0)) //0,1,6
							{
								indices[i++] = ul;
								indices[i++] = ur;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll1 > 0) && (ur > 0) && (lr1 > 0)) //6,1,7
							{
								indices[i++] = ll1;
								indices[i++] = ur;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							
							if((ul > 0) && (lr > 0) && (ur1 > 0)) //0,3,5
							{
								indices[i++] = ul;
								indices[i++] = lr;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur1 > 0) && (ll1 > 0)) //0,5,6
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur1 > 0) && (ul1 > 0)) //2,5,4
							{
								indices[i++] = ll;
								indices[i++] = ur1;
								indices[i++] = ul1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ll > 0) && (lr > 0) && (ur1 > 0)) //2,3,5
							{
								indices[i++] = ll;
								indices[i++] = lr;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ll > 0) && (ur > 0) && (ur1 > 0)) //2,1,5
							{
								indices[i++] = ll;
								indices[i++] = ur;
								indices[i++] = ur1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ll > 0) && (ur1 > 0) && (ll1 > 0)) //2,5,6
							{
								indices[i++] = ll;
								indices[i++] = ur1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (lr1 > 0) && (ll1 > 0)) //0,7,6
							{
								indices[i++] = ul;
								indices[i++] = lr1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur > 0) && (lr1 > 0)) //0,1,7
							{
								indices[i++] = ul;
								indices[i++] = ur;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (ur1 > 0) && (lr1 > 0)) //0,5,7
							{
								indices[i++] = ul;
								indices[i++] = ur1;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
														
							if((ul > 0) && (lr1 > 0) && (ll > 0)) //0,7,2
							{
								indices[i++] = ul;
								indices[i++] = lr1;
								indices[i++] = ll;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							
							if((ur > 0) && (ul1 > 0) && (ll1 > 0)) //1,4,6
							{
								indices[i++] = ur;
								indices[i++] = ul1;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ur > 0) && (ll1 > 0) && (lr > 0)) //1,6,3
							{
								indices[i++] = ur;
								indices[i++] = ll1;
								indices[i++] = lr;								
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ur > 0) && (ul1 > 0) && (lr1 > 0)) //1,4,7
							{
								indices[i++] = ur;
								indices[i++] = ul1;
								indices[i++] = lr1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ul > 0) && (lr > 0) && (ll1 > 0)) //0,3,6
							{
								indices[i++] = ul;
								indices[i++] = lr;
								indices[i++] = ll1;
								if(i >= indices.length)
								{
									break l1;
								}
							}
							if((ll > 0) && (ur > 0) && (lr1 > 0)) //2,1,7
							{
								indices[i++] = ll;
								indices[i++] = ur;
								indices[i++] = lr1;								
								if(i >= indices.length)
								{
									break l1;
								}
							}
						}

					}
				}
		}

		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(vertices);
		gi.setCoordinateIndices(indices);
		NormalGeneratorT ng = new NormalGeneratorT();
		ng.generateNormals(gi);
		Stripifier st = new Stripifier();
		st.stripify(gi);
		GeometryArray ga = gi.getIndexedGeometryArray();

		Debug3D.replaceGeometry(ga, Color.CYAN);
		System.out.println("murching cubes stop");
		averaging = false;
	}

	/**
	 * Cells whose weight is below gridthreshold or whose pair count is below pairthreshold are
	 * dropped; the rest are dropped when fewer than marchingthreshold cells in the 3×3×3 box
	 * around them, including themselves, also pass.
	 */
	private void removeOutliers(ArrayList[][][] tvolume) 
	{
		System.out.println("Remove outliers");
		int removed = 0;
		int kept = 0;
		LinkedList<Point3i> remove_these = new LinkedList<>();
		for(int z = 0; z < 300; z++)
		{
			int zsta = z - 1;
			int zsto = z + 1;
			for(int y = 0; y < 350; y++)
			{
				int ysta = y - 1;
				int ysto = y + 1;
				for(int x = 0; x < 350; x++)
				{
					ArrayList pulla = tvolume[z][y][x];

					if(pulla != null)
					{
						// Assumes every non-null cell has both entries; an empty list here throws,
						// unlike the size checks in the mesh builders.
						Point4f oldw = (Point4f)pulla.get(0);
						Point4d oldp = (Point4d)pulla.get(1);

						//outlier remover
						if((oldw.w >= gridthreshold) && (oldp.w >= pairthreshold))
						{
							int neigbc = 0;
							int xsta = x-1;
							int xsto = x + 1;
							for(int zz = zsta; zz <= zsto; zz++)
							{
								if((zz < 0) || (zz >= 300)) 
								{
									continue;
								}
	
								for(int yy = ysta; yy <= ysto; yy++)
								{
									if((yy < 0) || (yy >= 350)) 
									{
										continue;
									}

									for(int xx = xsta; xx <= xsto; xx++)
									{
										if((xx < 0) || (xx >= 350)) 
										{
											continue;
										}

										if(tvolume[zz][yy][xx] != null)
										{
											//wenn einer der nachbarn genug interfaces hat SEHR wahrscheinlich ist er auch ein interface
											ArrayList pulla2 = tvolume[zz][yy][xx];
											if(pulla2 != null)
											{
												Point4f oldw2 = (Point4f)pulla2.get(0);
												Point4d oldp2 = (Point4d)pulla2.get(1);
												if((oldw2.w >= gridthreshold) && (oldp2.w >= pairthreshold))
												{
													neigbc++;
												}
											}
										}
									}
								}
								
							}

							if(neigbc < marchingthreshold)
							{
								removed++;
								// Removals are collected first and applied after the scan, so
								// neighbour counts always see the unmodified volume.
								remove_these.add(new Point3i(x, y, z));
							}
							
						}
						else
						{
							removed++;
							remove_these.add(new Point3i(x, y, z));
						}
						// kept counts every non-null cell, removed ones too, so the printed Kept
						// value is the number examined, not the number left.
						kept++;
					}
				}
			}
		
		}
		
		for(Point3i p : remove_these)
			tvolume[p.z][p.y][p.x] = null;
		

		System.out.println("Removed:" + removed + ":Kept:" + kept);
		addPointsToRend(tvolume);
	}

	double mininput = 9999999.0;
	double maxinput = 0.0;
	double aveinput = 0.0;
	double aveinputc = 0.0;

	double minoutput = 9999999.0;
	double maxoutput = 0.0;
	double aveoutput = 0.0;
	double aveoutputc = 0.0;

	static final double[] rbf_kernel_lut = new double[100000];
	static final double rbf_div = 0.00003;
	static final double kernel_div = 4.0;
	static final double pp = Math.PI * Math.PI;
	// initialise RBF LUT
	static {
		double step = 0.00003;
		double val = 0.0;
		for(int i = 0; i < 100000; i++)
		{
			rbf_kernel_lut[i] = Math.exp(-Math.sqrt(val) * 9.0);
			val += step;
		}
	}

	/**
	 * Returns a weight that falls from 1 at zero distance toward 0, looked up from rbf_kernel_lut
	 * rather than computed; unlike old_rbf_kernel, z is not weighted by 3 and no statistics are
	 * collected.
	 */
	double rbf_kernel(Point3f a, Point3f b)
	{
		double xd = (a.x - b.x);
		double yd = (a.y - b.y);
		double zd = (a.z - b.z);
		double r_squared = (xd*xd + yd*yd + zd*zd);
		{
			// Dividing by rbf_div turns r² into a table index, so this constant must stay equal to
			// the step used when the table was filled, or every weight is shifted.
			r_squared /= rbf_div;
			// The table covers r² from 0 up to 100000 × 0.00003 = 3.0 in squared units; larger
			// distances clamp to the last entry, giving a weight of about exp(-sqrt(3) × 9), near
			// zero, instead of an out-of-range index.
			int index = (int)r_squared;
			if(index >= rbf_kernel_lut.length)
				index = rbf_kernel_lut.length - 1;

			return rbf_kernel_lut[index];
		}
	}

	/**
	 * Computes the weight exactly and records min, max and running sums of input and output in the
	 * instance fields; this makes it slower and not thread-safe.
	 */
	double old_rbf_kernel(Point3f a, Point3f b)
	{
		double xd = (a.x - b.x);
		double yd = (a.y - b.y);
		double zd = (a.z - b.z);
		double r_squared = (xd*xd + yd*yd + 3.0*zd*zd);

		if(r_squared < mininput) mininput = r_squared;
		if(r_squared > maxinput) maxinput = r_squared;
		aveinput += r_squared;
		aveinputc++;

		double o = Math.exp(-Math.sqrt(r_squared) * 9.0);
		if(o < minoutput) minoutput = o;
		if(o > maxoutput) maxoutput = o;
		aveoutput += o;
		aveoutputc++;

		return o;
	}

	/**
	 * Replaces each pixel with the mean of itself and its up to 8 neighbours, 4 at corners and 6
	 * on edges; alpha is forced to 255.
	 */
	private void blur(int[] argb1_data, int h, int w) 
	{
		// A separate buffer is needed so averages are computed from the unblurred input, not from
		// already blurred neighbours.
		int[] blurb = new int[argb1_data.length];
		for(int y = 0; y < h; y++)
		{
			for(int x = 0; x < w; x++)
			{
				//summiere alle pixel farben auf
				int aver = (argb1_data[y*w+x]&0xff0000) >> 16;
				int aveg = (argb1_data[y*w+x]&0x00ff00) >> 8;
				int aveb = (argb1_data[y*w+x]&0x0000ff) >> 0;
				int c = 1;
				if(x > 0)
				{ 
					aver += (argb1_data[y*w+(x-1)]&0xff0000) >> 16;
					aveg += (argb1_data[y*w+(x-1)]&0x00ff00) >> 8;
					aveb += (argb1_data[y*w+(x-1)]&0x0000ff) >> 0;
					c++;

					if(y > 0) 
					{
						aver += (argb1_data[(y-1)*w+(x-1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y-1)*w+(x-1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y-1)*w+(x-1)]&0x0000ff) >> 0;
						c++;
					}
					if(y < h-1) 
					{
						aver += (argb1_data[(y+1)*w+(x-1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y+1)*w+(x-1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y+1)*w+(x-1)]&0x0000ff) >> 0;
						c++;
					}
				}
				if(x < w-1)
				{ 
					aver += (argb1_data[y*w+(x+1)]&0xff0000) >> 16;
					aveg += (argb1_data[y*w+(x+1)]&0x00ff00) >> 8;
					aveb += (argb1_data[y*w+(x+1)]&0x0000ff) >> 0;
					c++;

					if(y > 0) 
					{
						aver += (argb1_data[(y-1)*w+(x+1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y-1)*w+(x+1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y-1)*w+(x+1)]&0x0000ff) >> 0;
						c++;
					}
					if(y < h-1) 
					{
						aver += (argb1_data[(y+1)*w+(x+1)]&0xff0000) >> 16;
						aveg += (argb1_data[(y+1)*w+(x+1)]&0x00ff00) >> 8;
						aveb += (argb1_data[(y+1)*w+(x+1)]&0x0000ff) >> 0;
						c++;
					}
				}
				if(y > 0) 
				{
					aver += (argb1_data[(y-1)*w+x]&0xff0000) >> 16;
					aveg += (argb1_data[(y-1)*w+x]&0x00ff00) >> 8;
					aveb += (argb1_data[(y-1)*w+x]&0x0000ff) >> 0;
					c++;
				}
				if(y < h-1) 
				{
					aver += (argb1_data[(y+1)*w+x]&0xff0000) >> 16;
					aveg += (argb1_data[(y+1)*w+x]&0x00ff00) >> 8;
					aveb += (argb1_data[(y+1)*w+x]&0x0000ff) >> 0;
					c++;
				}

				//berechne den durchschnitt
				aver /= c;
				aveg /= c;
				aveb /= c;

				blurb[y*w+x] = 0xff000000 | (aver << 16) | (aveg << 8) | aveb;
			}
		}

		System.arraycopy(blurb, 0, argb1_data, 0, argb1_data.length);
	}
	
}
