package torrotor.capture;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Stripifier;

import elterel.Debug3D;

import java.awt.Color;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Point4f;
import torrotor.surfacescan.NormalGeneratorT;

/**
 * Observes images but also builds a surface mesh from a voxel grid of point lists. Each non-empty
 * cell list holds a Point4f at index 0, whose w is the weight, and a Point4d at index 1 holding
 * weighted position sums. The averaged position is the sum divided by that weight.
 */
public class OptReco  implements ImageObserver {
	Debug3D Debug3D;
	ArrayList volume[][][];

	//minimum grid value to be thought of as a point
	int gridthreshold = 5;
	//minimum pair value to be thought of as a point
	int pairthreshold = 1;

	/**
	 * True only while traceTrianglesToRend runs; volatile so other threads see the change without
	 * locking.
	 */
	volatile boolean averaging = false;

	/**
	 * Traces rays from a circle around the volume into strips of surface points,
	 * cleans and fills the strips, triangulates them and shows the result in the debug view.
	 */
	private void traceTrianglesToRend(boolean use_median,ArrayList ai[][][]) {
		// The method relies on ai being at least 300x350x350, indexed [z][y][x]; smaller arrays
		// throw out of bounds.
		averaging = true;
		System.out.println("trace triangles start");
		float tvol[][][];
		// Only cells passing both thresholds get a non-zero value here, so the ray test below
		// ignores weak cells.
		tvol = new float[300][350][350];
		for(int z = 0;z < 300;z++) {
			for(int y = 0;y < 350;y++) {
				for(int x = 0;x < 350;x++) {
					ArrayList pulla = ai[z][y][x];
					if(pulla != null) {
						if(pulla.size() > 0) {
							Point4f oldw = (Point4f)pulla.get(0);
							Point4d oldp = (Point4d)pulla.get(1);
							if(oldw.w >= gridthreshold && oldp.w >= pairthreshold) {
								tvol[z][y][x] = oldw.w;
							}		
						}
					}
				}
			}
		}
		// The rays start on a circle around this centre. Only x is the middle of the 350 grid; y
		// sits off-centre at 95.
		float xcent = 175f,ycent = 95f;
		int strips = 1000;
		int striplen = 320;
		// Each strip holds 4 floats per row (x, y, z, ray step). A zero x marks an empty slot
		// everywhere below, so a real point with x exactly 0 counts as missing.
		float strip[][] = new float[strips][striplen * 4];
		// 1000 strips times 0.36 degrees is exactly 360, so the strips close the full circle.
		float anglestep = 0.36f;
		// sqrt(245000) is about 495, the diagonal of the 350x350 slice, so the start circle
		// encloses the whole grid.
		float circdiam = (float)Math.sqrt(245000);
		int maxsteps = (int)circdiam;
		float startangle = 0.0f;
		int lastx = -1,lasty = -1;
		int stripc = 0;
		int vertexCount = 0;
		int maxhits = 0;
		// Each angle gives one strip; stripc doubles as the strip index.
		for(float angle=startangle;angle < 360.0 && stripc < strips;angle += anglestep,stripc++) {
			int striphits = 0;
			float sunity = (float)Math.sin(Math.toRadians(angle));
			float sunitx = (float)Math.cos(Math.toRadians(angle));
			float sfx = sunitx * circdiam / 2f + xcent;
			float sfy = sunity * circdiam / 2f + ycent;
			// The rays are tilted in z. The slope starts at 0.1 for row -10 and falls by 0.000625
			// per row, reaching about -0.1 after 320 rows.
			float startz = 0.1f,zstepper = 0.000625f;
			// Rows -10..309 map to slots 0..319, matching striplen 320.
			for(int z = -10;z < 310;z++,startz -= zstepper) {
				double fx = sfx;
				double fy = sfy;
				double fz = z;
				double unitx = -sunitx / 2.0;
				double unity = -sunity / 2.0;
				double pre=0,cur=0;
				// Steps are half a voxel long (unit vector / 2). maxsteps of about 494 steps
				// covers only about 247 voxels, roughly the radius, so a ray stops near the
				// centre.
				for(int i = 0;i < maxsteps;i++) {
					fx += unitx;
					fy += unity;
					fz += startz;
					int x = (int)(fx + 0.5);
					int y = (int)(fy + 0.5);
					int zz = (int)(fz + 0.5);
					if(y >= 0 && y < 350 && x >= 0 && x < 350 && zz >= 0 && zz < 300 && tvol[zz][y][x] > 0) {
						ArrayList pulla = ai[zz][y][x];
						Point4f oldw = (Point4f)pulla.get(0);
						Point4d oldp = (Point4d)pulla.get(1);
						strip[stripc][(z+10)*4+0] = (float) (oldp.x / oldw.w);
						strip[stripc][(z+10)*4+1] = (float) (oldp.y / oldw.w);
						strip[stripc][(z+10)*4+2] = (float) (oldp.z / oldw.w);
						// The step count at the first hit is kept as a depth value for the median
						// filter.
						strip[stripc][(z+10)*4+3] = i;
						vertexCount++;
						striphits++;
						// Only the first occupied voxel along the ray is used: the outer surface
						// seen from this angle.
						break;
					} 
				}
			}
			if(striphits > maxhits) maxhits = striphits;
			System.out.print(".");
		}
		System.out.println(":Trace Done:"+vertexCount+":max:"+maxhits);
		
		int skipstrips = 0;
		int necl = 0,cocl=0;

		
		if(use_median) {
			// Median filter along each strip: points whose distance is far from the median get replaced
			int median[][] = new int[7][2];
			int switched=0,nonswitched=0;
			for(int i=0;i < strips - 1;i++) {
				int hiz = 0;
				int loz = 300;
				// Only slots 0..298 are scanned, so hits in the last slots are ignored by this
				// filter.
				for(int z = 0;z < 299;z++) {
					if(strip[i][z*4] != 0) {
						if(z > hiz) hiz = z;
						if(z < loz) loz = z;
					}
				}
				// A strip with its only hit in slot 0 is also skipped, because hiz stays 0.
				if(hiz == 0 || loz == 300) continue;//empty strip skip
				float newstrip[] = new float[strip[i].length];
	
				for(int z = loz;z < hiz;z++) {
					int startz = z - 3;
					int stopz = z + 3;
					if(startz < loz) startz = loz;
					// The window is clamped to [loz, hiz-1]; near the ends it shrinks to as few as
					// 1 entry. Slot hiz itself is never written, so it becomes empty in newstrip.
					if(stopz >= hiz) stopz = hiz - 1;
					int c = 0;
					for(int zz = startz;zz <= stopz;zz++) {
						median[c][0] = (int)strip[i][zz*4+3];
						median[c][1] = zz;
						c++;
					}
					Arrays.sort(median,0,c,new Comparator() {
						public int compare(Object o1, Object o2) {
							int v1[] = (int[])o1;
							int v2[] = (int[])o2;
							return v1[0] - v2[0];
						}});
					// c/2 picks the upper middle for an even count.
					int mid[] = median[c/2];
					int mydist  = (int)strip[i][z*4+3];
					int median_dist = mid[0];
					int diff = mydist - median_dist;
					if(diff < 0) diff = -diff;
					
					// A depth more than 5 half-steps (about 2.5 voxels) from the window median
					// replaces the whole point with the median's point. For example, depth 40
					// against a median of 30 is replaced.
					if(diff > 5) {
						if(mid[1] != z) {
							switched++;
						}
						else {
							nonswitched++;
						}
						newstrip[z*4+0] = strip[i][mid[1]*4+0];
						newstrip[z*4+1] = strip[i][mid[1]*4+1];
						newstrip[z*4+2] = strip[i][mid[1]*4+2];
						newstrip[z*4+3] = strip[i][mid[1]*4+3];
					}
					else {
						nonswitched++;
						newstrip[z*4+0] = strip[i][z*4+0];
						newstrip[z*4+1] = strip[i][z*4+1];
						newstrip[z*4+2] = strip[i][z*4+2];
						newstrip[z*4+3] = strip[i][z*4+3];
					}
				}
				// Slots outside loz..hiz-1 are zero in newstrip, so they are dropped.
				strip[i] = newstrip;
			}
			System.out.println("Median switched:"+switched+":non:"+nonswitched);
		}

			// drop strips with too few points
			necl = 0;
			cocl=0;
			for(int i=0;i < strips - 1;i++) {
				int hiz = 0;
				int loz = striplen;
				int nonzeros = 0;
				for(int z = 0;z < 319;z++) {
					if(strip[i][z*4] != 0) {
						if(z > hiz) hiz = z;
						if(z < loz) loz = z;
						nonzeros++;
					}
				}
				// Strips with fewer than 50 hits are cleared so sparse noise produces no
				// triangles.
				if(nonzeros < 50) {
					for(int j = 0;j < strip[i].length;j++) {
						strip[i][j] = 0;
					}
					skipstrips++;
				}
			}
			System.out.println("Cleaned:with neighbours:"+necl+":with copying:"+cocl+":skips:"+skipstrips);

			
			//fill holes from the neighbouring strips or from the points before and after
			for(int looper=0;looper < 50;looper++) {
				necl = 0;
				cocl=0;
				for(int i=0;i < strips - 1;i++) {
					int hiz = 0;
					int loz = striplen;
					for(int z = 0;z < 319;z++) {
						if(strip[i][z*4] != 0) {
							if(z > hiz) hiz = z;
							if(z < loz) loz = z;
						}
					}
					// The last strip (strips-1) is never filled, so i+1 below is always in range.
					if(hiz == 0 || loz == striplen) continue;//empty strip skip
					float curx=0,cury=0,curz=0,curd=0;
					for(int z = loz;z < hiz;z++) {
						if(strip[i][z*4] != 0) {
							curx = strip[i][z*4+0];
							cury = strip[i][z*4+1];
							curz = strip[i][z*4+2];
							curd = strip[i][z*4+3];
							continue;
						}
						else if(i > 0 && strip[i-1][z*4] != 0 && strip[i+1][z*4] != 0) {

							necl++;
							strip[i][z*4+0] = (strip[i-1][(z)*4+0] + strip[i+1][(z)*4+0]) / 2.0f; 
							strip[i][z*4+1] = (strip[i-1][(z)*4+1] + strip[i+1][(z)*4+1]) / 2.0f; 
							strip[i][z*4+2] = (strip[i-1][(z)*4+2] + strip[i+1][(z)*4+2]) / 2.0f; 
							strip[i][z*4+3] = (strip[i-1][(z)*4+3] + strip[i+1][(z)*4+3]) / 2.0f; 
						}
						else if(curx != 0 && z < 299 && strip[i][(z+1)*4] != 0) {
							necl++;
							strip[i][z*4+0] = (curx + strip[i][(z+1)*4+0]) / 2.0f; 
							strip[i][z*4+1] = (cury + strip[i][(z+1)*4+1]) / 2.0f; 
							strip[i][z*4+2] = (curz + strip[i][(z+1)*4+2]) / 2.0f; 
							strip[i][z*4+3] = (curd + strip[i][(z+1)*4+3]) / 2.0f; 
						}
					}
				}
				System.out.println("Cleaned:with neighbours:"+necl+":with copying:"+cocl+":skips:"+skipstrips);
			}
		
		// This counting pass must test exactly the same conditions as the fill pass below; the
		// arrays are sized from these counts.
		int vc = 0,ic=0;
		
		for(int i=0;i < strips - 1;i++) {
			for(int z = 0;z < 319;z++) {
				//count the triangles between this strip and the next (or the one after)
				if(strip[i][z*4]   != 0 && strip[i+1][z*4]   != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					ic += 3;
					// Vertices are not shared between quads. A triangle adds 3 vertices (9
					// floats); the second triangle of a quad adds one new vertex and reuses two.
					vc += 9;
					if(strip[i+1][(z+1)*4]   != 0) {
						//second triangle of the quad

						ic += 3;
						vc += 3;
					}
				}
				else if(i < strips - 2 && strip[i][z*4]   != 0 && strip[i+2][z*4] != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					ic += 3;
					vc += 9;
					if(strip[i+2][(z+1)*4]   != 0) {
						//second triangle of the quad
						ic += 3;
						vc += 3;
					}
				}
			}
		}
		
		System.out.println("Vertices:"+vc/3+":indices:"+ic);
		
		float vertices[] = new float[vc];
		int indices[] = new int[ic];
		vc=0;ic=0;
		
		for(int i=0;i < strips - 1;i++) {
			for(int z = 0;z < 319;z++) {
				if(strip[i][z*4]   != 0 && strip[i+1][z*4]   != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i][z*4+0]; vertices[vc++] = strip[i][z*4+1]; vertices[vc++] = strip[i][z*4+2];
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i+1][z*4+0]; vertices[vc++] = strip[i+1][z*4+1]; vertices[vc++] = strip[i+1][z*4+2];
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i][(z+1)*4+0]; vertices[vc++] = strip[i][(z+1)*4+1]; vertices[vc++] = strip[i][(z+1)*4+2];
					if(strip[i+1][(z+1)*4]   != 0) {
						//second triangle of the quad
						indices[ic++] = vc / 3 - 1;
						indices[ic++] = vc / 3 - 2;
						indices[ic++] = vc / 3;
						vertices[vc++] = strip[i+1][(z+1)*4+0]; vertices[vc++] = strip[i+1][(z+1)*4+1]; vertices[vc++] = strip[i+1][(z+1)*4+2];
					}
				}
				else if(i < strips - 2 && strip[i][z*4]   != 0 && strip[i+2][z*4] != 0 && strip[i][(z+1)*4] != 0) {
					//first triangle
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i][z*4+0]; vertices[vc++] = strip[i][z*4+1]; vertices[vc++] = strip[i][z*4+2];
					indices[ic++] = vc / 3;
					vertices[vc++] = strip[i+2][z*4+0]; vertices[vc++] = strip[i+2][z*4+1]; vertices[vc++] = strip[i+2][z*4+2];
					indices[ic++] = vc / 3 ;
					vertices[vc++] = strip[i][(z+1)*4+0]; vertices[vc++] = strip[i][(z+1)*4+1]; vertices[vc++] = strip[i][(z+1)*4+2];
					if(strip[i+2][(z+1)*4]   != 0) {
						//second triangle of the quad
						indices[ic++] = vc / 3 - 1;
						indices[ic++] = vc / 3 - 2;
						indices[ic++] = vc / 3; 
						vertices[vc++] = strip[i+2][(z+1)*4+0]; vertices[vc++] = strip[i+2][(z+1)*4+1]; vertices[vc++] = strip[i+2][(z+1)*4+2];
					}
				}
			}
		}
		System.out.println("generate java3d geometry");
		GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		// The coordinate array already holds each triangle's vertices in order, so the indices are
		// a running sequence.
		gi.setCoordinates(vertices);
		gi.setCoordinateIndices(indices);
		NormalGeneratorT ng = new NormalGeneratorT();
		ng.generateNormals(gi);
		Stripifier st = new Stripifier();
		st.stripify(gi);
		GeometryArray ga = gi.getIndexedGeometryArray();
		
		// show the geometry in the debug view
		Debug3D.replaceGeometry(ga,Color.CYAN);
		System.out.println("trace triangles stop");
		averaging = false;
	}

	/**
	 * Interpolates the density at given coordinates.
	 * <br><br>
	 * Trilinear interpolation over the eight surrounding voxels.
	 *
	 * @param xdd x coordinate
	 * @param ydd y coordinate
	 * @param zdd z coordinate
	 * @param sizex volume size in x
	 * @param sizey volume size in y
	 * @param sizez volume size in z
	 * @param tvol volume indexed [z][y][x]
	 * @return interpolated value, 0 outside the volume
	 */
	public static double interpBIL(double xdd, double ydd, double zdd,
			int sizex,int sizey,int sizez,
			float tvol[][][]) {

		// A cast truncates toward zero, so coordinates in (-1, 0) pass the bounds check as cell 0.
		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		int nozic = nozif + 1;
		int noyic = noyif + 1;
		int noxic = noxif + 1;
		// The upper neighbour must also lie inside, so the last index on each axis always returns
		// 0.
		if(noxif < 0 || noyif < 0 || nozif < 0 
				|| noxic >= sizex || noyic >= sizey || nozic >= sizez)
			return 0f;
		double dhull;
		double xd = xdd-noxif;
		double yd = ydd-noyif;
		double zd = zdd-nozif;

		double omzd = (1.0 - zd);
		double omyd = (1.0 - yd);

		// The weights are products of fractions. For example, at x=y=z fractions 0.5, each of the
		// 8 corners contributes 1/8.
		dhull =
				((tvol[nozif][noyif][noxif]*omzd + tvol[nozic][noyif][noxif]*zd)*omyd
				+ (tvol[nozif][noyic][noxif]*omzd + tvol[nozic][noyic][noxif]*zd)*yd)*(1-xd)
				+ 					
				((tvol[nozif][noyif][noxic]*omzd + tvol[nozic][noyif][noxic]*zd)*omyd 
				+ (tvol[nozif][noyic][noxic]*omzd + tvol[nozic][noyic][noxic]*zd)*yd)*xd;


		return dhull;
	}


	/**
	 * Interpolates the averaged point position at given coordinates.
	 * <br><br>
	 * Trilinear interpolation over the eight surrounding cells; empty cells take the first non-empty one.
	 *
	 * @param xdd x coordinate
	 * @param ydd y coordinate
	 * @param zdd z coordinate
	 * @param sizex volume size in x
	 * @param sizey volume size in y
	 * @param sizez volume size in z
	 * @param tvol volume of point lists indexed [z][y][x]
	 * @return interpolated point, or null outside the volume or when all cells are empty
	 */
	public static Point3d interpBIL(double xdd, double ydd, double zdd,
			int sizex,int sizey,int sizez,
			ArrayList tvol[][][]) {

		int noxif = (int)xdd;
		int noyif = (int)ydd;
		int nozif = (int)zdd;
		int nozic = nozif + 1;
		int noyic = noyif + 1;
		int noxic = noxif + 1;
		if(noxif < 0 || noyif < 0 || nozif < 0 
				|| noxic >= sizex || noyic >= sizey || nozic >= sizez)
			return null;
		double xd = xdd-noxif;
		double yd = ydd-noyif;
		double zd = zdd-nozif;

		double omzd = (1.0 - zd);
		double omyd = (1.0 - yd);

		ArrayList pulla = tvol[nozif][noyif][noxif];
		Point3d oldp1 = null;
		boolean nullcheck = false;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp1 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyif][noxif];
		Point3d oldp2 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp2 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozif][noyic][noxif];
		Point3d oldp3 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp3 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyic][noxif];
		Point3d oldp4 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp4 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozif][noyif][noxic];
		Point3d oldp5 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp5 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyif][noxic];
		Point3d oldp6 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp6 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozif][noyic][noxic];
		Point3d oldp7 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp7 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;
		pulla = tvol[nozic][noyic][noxic];
		Point3d oldp8 = null;
		if(pulla != null && pulla.size() > 0) {
			Point4f oldw = (Point4f) pulla.get(0);
			Point4d oldp = (Point4d)pulla.get(1);
			oldp8 = new Point3d((oldp.x/oldw.w),(oldp.y/oldw.w),(oldp.z/oldw.w));
		}
		else nullcheck = true;

		// An empty corner takes the first non-empty corner in order 1..8, so a missing cell adds
		// no pull toward the origin.
		if(nullcheck) {
			Point3d nonnull = null;
			if(oldp1 != null) nonnull = oldp1;
			else if(oldp2 != null) nonnull = oldp2;
			else if(oldp3 != null) nonnull = oldp3;
			else if(oldp4 != null) nonnull = oldp4;
			else if(oldp5 != null) nonnull = oldp5;
			else if(oldp6 != null) nonnull = oldp6;
			else if(oldp7 != null) nonnull = oldp7;
			else if(oldp8 != null) nonnull = oldp8;
			// All eight corners are empty: there is no position to interpolate.
			if(nonnull == null)
				return null;
			if(oldp1 == null) oldp1 = nonnull;
			if(oldp2 == null) oldp2 = nonnull;
			if(oldp3 == null) oldp3 = nonnull;
			if(oldp4 == null) oldp4 = nonnull;
			if(oldp5 == null) oldp5 = nonnull;
			if(oldp6 == null) oldp6 = nonnull;
			if(oldp7 == null) oldp7 = nonnull;
			if(oldp8 == null) oldp8 = nonnull;
		}

		double px = 
				((oldp1.x*omzd + oldp2.x*zd)*omyd
				+ (oldp3.x*omzd + oldp4.x*zd)*yd)*(1-xd)
				+ 					
				((oldp5.x*omzd + oldp6.x*zd)*omyd 
				+ (oldp7.x*omzd + oldp8.x*zd)*yd)*xd;
		double py = 
				((oldp1.y*omzd + oldp2.y*zd)*omyd
				+ (oldp3.y*omzd + oldp4.y*zd)*yd)*(1-xd)
				+ 					
				((oldp5.y*omzd + oldp6.y*zd)*omyd 
				+ (oldp7.y*omzd + oldp8.y*zd)*yd)*xd;
		double pz = 
				((oldp1.z*omzd + oldp2.z*zd)*omyd
				+ (oldp3.z*omzd + oldp4.z*zd)*yd)*(1-xd)
				+ 					
				((oldp5.z*omzd + oldp6.z*zd)*omyd 
				+ (oldp7.z*omzd + oldp8.z*zd)*yd)*xd;


		return new Point3d(px,py,pz);
	}
	
}
