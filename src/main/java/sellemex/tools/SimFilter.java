/*
 * Applies similarity-weighted averaging filters to 3D volumes and 2D images. Each output sample is
 * a weighted mean of the sample itself and its most similar nearby samples, where similarity is
 * the sum of absolute differences between the patches around them. Sim3D splits the z slices
 * across threads and calls inner3D for each voxel, writing into a scratch volume that is copied
 * over the input once all threads have joined. SimilarAveFilter splits image rows into bands, one
 * thread per band running SimilarAveFilterInner5. That method compares 5x5 patches with
 * median5diffs and keeps a per-thread cache in posse_caches, so a difference already computed for
 * the mirrored offset is reused.
 */
package sellemex.tools;

import java.util.Arrays;

public class SimFilter
{
	
	long m_totaltime = 0;
	public void Sim3D(final short[][] srcdata,final int xs3, final int ys3,final int zs3,final int range)
	{
		final int xs = xs3;
		final int ys = ys3;
		final int zs = zs3;
		final short[][] data = srcdata;
		// Results go to a separate buffer so that neighbourhoods read for other voxels still see
		// unfiltered values; data is overwritten only after every thread has joined.
		final short[][] newdata = new short[srcdata.length][srcdata[0].length];
		
		long st = System.nanoTime();
		long et = System.nanoTime();
		
		final int putki2[] = new int[27];
		int CPUcount = Runtime.getRuntime().availableProcessors();
		final Thread[] threads = new Thread[CPUcount];
		final int rollo = 27000;
		for(int t = 0;t < CPUcount;t++)
		{
			final int zstart,zstop;
			// Each thread gets zs/CPUcount slices and the last one also takes the remainder; e.g.
			// zs=10 on 4 CPUs gives 0-2, 2-4, 4-6 and 6-10.
			zstart = (t==0  ? 0:(zs/CPUcount)*t);
			zstop = (t==CPUcount-1 ? zs:(zs/CPUcount)*(t+1));
			System.out.println("ZSTART:" + zstart+":ZSTOP:"+zstop);
			threads[t] = new Thread(new Runnable(){
				
				public void run()
				{
					// Each thread needs its own 27-entry buffer because inner3D overwrites it with
					// the reference neighbourhood for every voxel.
					int [] putki = new int[27];
					for(int z = zstart;z < zstop;z++)
					{
						totalzs++;
						if(totalzs % 5 == 0)
						{
							// Remaining-time estimate: elapsed nanoseconds divided by slices begun
							// gives the time per slice, which is multiplied by the slices left and
							// divided by 1e9 for seconds.
							long totalt = (System.nanoTime()-st);
							float perz = (float)totalt/totalzs;
							float rema = ((zs-totalzs)*perz)/1000000000.0f;
							System.out.println("." + totalzs + "/" + zs +":"+ rema + " s");
						}
						else
						{
							System.out.print("." + totalzs + "/" + zs);
						}
						for(int y = 0;y < ys;y++)
						{	
							for(int x = 0;x < xs;x++)
							{
								newdata[z][x+y*xs] = inner3D(z, y, x, putki, data, xs, ys, zs,27000,range);
							}
						}
					}
				}
			});
			threads[t].start();	
		}
		for(int t = 0;t < CPUcount;t++)
		{
			try
			{
				threads[t].join();	
			}
			catch (InterruptedException ex1)
			{
			}
		}
		for(int z = 0;z < zs;z++)
		{
			System.arraycopy(newdata[z], 0, data[z], 0, data[z].length);
		}	
	}
	
	
	/**
	 * Count of z slices begun by Sim3D threads, used only for the progress output.
	 */
	int totalzs = 0;
	/**
	 * Gathers the 3x3x3 neighbourhood of (x,y,z) into putki2, with cells outside the volume stored
	 * as 0. It then scores every other voxel within range on each axis by the summed absolute
	 * difference of its neighbourhood against that buffer, keeps the 20 lowest scores and returns
	 * their weighted mean. Candidate cells outside the volume are skipped but still advance put2,
	 * so each cell stays paired with the matching buffer entry.
	 */
	private short inner3D(int z,int y, int x,int[] putki2,short[][] data,int xs,int ys,int zs,int rollo,int range)
	{
		int[] putki = putki2;
		int minzz,maxzz;
		int minyy,maxyy;
		int minxx,maxxx;
		int zz,yy,xx;
		int put=0;
		minzz = z - 1;
		maxzz = z + 1;
		minyy = y - 1;
		maxyy = y + 1;
		minxx = x - 1;
		maxxx = x + 1;
		for(zz = minzz;zz <= maxzz;zz++)
		{
			for(yy = minyy;yy <= maxyy;yy++)
			{
				for(xx = minxx;xx <= maxxx;xx++)
				{
					if( zz >= 0 && zz < zs &&
						yy >= 0 && yy < ys &&
						xx >= 0 && xx < xs  )
					{
						putki[put] = data[zz][xx+yy*xs];
					}
					else
					{
						putki[put] = 0;
					}
					put++;
				}
			}
		}		
		int trackpos = 20;
		int[] minsums = new int[trackpos];
		int[] minz = new int[trackpos];
		int[] miny = new int[trackpos];
		int[] minx = new int[trackpos];
		// Unfilled slots keep this large sum, so any real score ranks ahead of them, and at the
		// end they get a negative weight and are ignored.
		for(int i = 0;i < minsums.length;i++)minsums[i] = 999999999;
	
		int minzz3;
		int maxzz3;
		int minyy3;
		int maxyy3;
		int minxx3;
		int maxxx3;
		int put2,sum;
		int minzz1,maxzz1;
		int minyy1,maxyy1;
		int minxx1,maxxx1;
		int zzz,yyy,xxx;
		minzz3 = z - range;
		maxzz3 = z + range;
		minyy3 = y - range;
		maxyy3 = y + range;
		minxx3 = x - range;
		maxxx3 = x + range;
		int yyyxs;
		for(zz = minzz3;zz <= maxzz3;zz++)
		{
			if(zz < 0 || zz >= zs)continue;
			for(yy = minyy3;yy <= maxyy3;yy++)
			{
				if(yy < 0 || yy >= ys)continue;
				for(xx = minxx3;xx <= maxxx3;xx++)
				{
					if(xx < 0 || xx >= xs)continue;
					if(zz != z || yy !=y || xx != x)
					{
						put2 = 0;
						sum = 0;
						minzz1 = zz - 1;
						maxzz1 = zz + 1;
						minyy1 = yy - 1;
						maxyy1 = yy + 1;
						minxx1 = xx - 1;
						maxxx1 = xx + 1;
						for(zzz = minzz1;zzz <= maxzz1;zzz++)
						{										
							for(yyy = minyy1;yyy <= maxyy1;yyy++)
							{	
								yyyxs = yyy*xs;
								for(xxx = minxx1;xxx <= maxxx1;xxx++)
								{
									if( zzz >= 0 && zzz < zs &&
										yyy >= 0 && yyy < ys &&
										xxx >= 0 && xxx < xs  )
									{
										int d = putki[put2]-data[zzz][xxx+yyyxs];
										if(d < 0)d=-d;
										sum += d;
									}
									put2++;
								}
							}
						}

						// Insertion into a list sorted ascending: worse entries shift down one
						// slot and the last is dropped; a score equal to an existing one goes
						// after it.
						for(int i = 0;i < trackpos;i++)
						{
							if(sum < minsums[i] )
							{
								for(int j = trackpos-1;j > i;j--)
								{
									minsums[j] = minsums[j-1];
									minx[j] = minx[j-1];
									miny[j] = miny[j-1];
									minz[j] = minz[j-1];
								}
								minsums[i] = sum;
								minx[i] = xx;
								miny[i] = yy;
								minz[i] = zz;
								break;
							}
						}
					}
				}
			}
		}
		// The voxel itself weighs rollo, and each kept match weighs rollo minus its score when
		// that is positive. E.g. value 100 plus one match of score 7000 and value 200: (27000*100
		// + 20000*200)/(27000+20000) = 6700000/47000 = 142.
		long summer = rollo*data[z][x+y*xs];
		long counter = rollo;
		for(int i = 0;i < trackpos;i++)
		{
			int wei = (rollo-minsums[i]);
			if(wei > 0)
			{
				summer += wei*data[minz[i]][minx[i]+miny[i]*xs];
				counter += wei;
			}
		}
		return (short)(summer/counter);
	}

	/**
	 * One difference cache per thread index, kept between calls so that a run with the same sizes
	 * zero-fills it instead of reallocating.
	 */
	short[][][][] posse_caches;
	/**
	 * Filters sdata into ddata, with medianSize as the patch width and searchrange as the
	 * half-width of the search window; use_threading false runs a single band. Returns only after
	 * every band thread has joined.
	 */
	public void SimilarAveFilter(final short sdata[],final short ddata[],final int w, final int h,int threshold,int medianSize, final int mode, final int searchrange,boolean use_threading)
	{
		long totaltime = 0;
		int m_CPUcount = Runtime.getRuntime().availableProcessors();
		if(use_threading == false)
		{
			m_CPUcount = 1;
		}
		final int CPUcount = m_CPUcount;
		final long totaltimes[] = new long[CPUcount];
		int starty,stopy;
		// Band height; the last band also takes the remainder, e.g. h=100 on 3 threads gives rows
		// 0-33, 33-66 and 66-100.
		int l = h/CPUcount;
		Thread[] ts = new Thread[CPUcount];
		// The cache array is sized on the first call and grown when a later call uses more
		// threads than it has slots.
		if(posse_caches == null || posse_caches.length < CPUcount)
		{
			posse_caches = new short[m_CPUcount][][][];
		}
		for(int c = 0;c < CPUcount;c++)
		{
			starty = l*c;
			stopy = (c<CPUcount-1?starty+l:h);
			final int t = c;
			final int _medianSize = medianSize;
			final int _searchrange = searchrange;
			final int starty2 = starty;
			final int stopy2 = stopy;
			ts[c] = new Thread(new Runnable(){
				public void run()
				{
					totaltimes[t] = SimilarAveFilterInner5(sdata,ddata,w,h,threshold,starty2,stopy2,t,_medianSize, _searchrange);
				}
			});
			ts[c].start();
		}
		for(int c = 0;c < CPUcount;c++)
		{
			try
			{
				ts[c].join();
			}
			catch (InterruptedException ex)
			{
			}
			totaltime += totaltimes[c];
		}
		// Mean per-thread time: summed nanoseconds divided by the thread count in integer
		// arithmetic, then by 1e6 for milliseconds.
		System.out.println("total processing time:" + (float)(totaltime/CPUcount/1000000.0) + " ms");
	}	

	/**
	 * Filters rows starty..stopy and returns the nanoseconds spent after setup. Each pixel whose
	 * patch fits inside the image is compared with every patch in its search window; the trackpos
	 * smallest differences are kept and a weighted mean is written. Pixels that got no weight keep
	 * whatever ddata already held.
	 */
	private long SimilarAveFilterInner5(final short sdata[],final short ddata[],final int w, final int h,int threshold,int starty,int stopy,int t,int medianSize, int searchrange)
	{
		
		int y;

		int[] interm = new int[w*h];
		
		int kernelsize = medianSize;
		int km = kernelsize/2;
		// Pixels per patch; max_difference scales with it, e.g. 25*2048 = 51200 for a 5x5 patch.
		int rollo = kernelsize*kernelsize;
		int[] medbuf = new int[rollo];

		// Side of the square search window, e.g. 7 for searchrange 3; trackpos keeps twice that
		// many best matches and search_posses counts the offsets.
		int max_dist_weight = searchrange+searchrange+1;
		int max_difference = rollo*2048;
		
		int trackpos = max_dist_weight*2;
		

		int search_posses = max_dist_weight*max_dist_weight;
			

		int oldstopy = stopy;
		// The band is widened by the search radius plus the patch half-width plus one, so patches
		// at search positions past the band edge read copied values. E.g. searchrange 3 and km 2
		// turn band 33-66 into 27-72, and the copy range below adds the same margin again (rows
		// 21-78), clamped to the image.
		if(stopy < h)stopy = stopy + searchrange+km+1;
		if(stopy > h)stopy = h;
		int oldstarty = starty;
		if(starty > 0)starty = starty-searchrange-km-1;
		if(starty < 0)starty = 0;
		
		int top = w*h;
		int starti= (starty-searchrange-km-1)*w;
		if(starti < 0)starti = 0;
		int stopi= (stopy+searchrange+km+1)*w;
		if(stopi > top)stopi = top;
		for(int i = starti;i < stopi;i++)
		{
		    interm[i] = (sdata[i]);
		}
		
		long[] summerimage = new long[w*h];
		long[] counterimage = new long[w*h];
		
		int i;
	
		int[] mindiff = new int[trackpos];
		int[] minx = new int[trackpos];
		int[] miny = new int[trackpos];

				
		int cachehits = 0;
		int cachemisses = 0;
		
		// Rows actually filtered: the first band starts at km and the last stops at h-km so that
		// every patch lies inside the image; inner bands keep their own bounds.
		int cstarty = (oldstarty==0?km:oldstarty);
		int cstopy = (oldstopy==h?h-km:oldstopy);
		//Per-thread cache of patch differences: [row][column][search offset]
		final short[][][] posse_cache = posse_caches[t];
		short[][][] pc = posse_cache;
		// Reallocated when the row count, width or depth differs; otherwise it is cleared, because
		// a stored 0 means "not computed". The depth holds only the offsets from the centre onward
		// in scan order, since the other half is found mirrored at pixels processed earlier.
		if(pc == null || pc.length != cstopy-cstarty || (pc.length > 0 && (pc[0].length != w || pc[0][0].length != search_posses/2+1)))
		{
			System.out.println("Allocating match cache:" + (((cstopy-cstarty)*w*(search_posses/2+1))*2) + " bytes");
			pc = new short[cstopy-cstarty][w][search_posses/2+1];
			posse_caches[t] = pc;
		}
		else
		{
			for(i = 0;i < posse_cache.length;i++)
			{
				for(int j = 0;j < posse_cache[i].length;j++)
				{
					Arrays.fill(posse_cache[i][j], (short)0);
				}
			}
		}
		
		int posse_index,cs;
	
		int xx,yy;
		
		int yy_range_start,yy_range_stop;
		int xx_range_start,xx_range_stop;
		int x_mask_start,y_mask_start,xx_mask_start;
	
		int yyyw,firstrow;
		// Index of the centre offset; only offsets at or after it are stored, e.g. searchrange 1
		// gives 9 offsets, centre 4 and depth 5.
		int posse_index_offset = search_posses/2;
		long totalstart = System.nanoTime();
		int cachey,cacheposx,cacheposy,cache_look_pos,cache_store_pos,cachey_line;
		
		int diff;
		
		int maxiestdiff = 0;
		for(y = cstarty;y < cstopy;y++)
		{
			if(y%10 == 0)
			{
			}
			cachey_line = y-cstarty;
			for(int x = km;x < w-km;x++)
			{	
				
				y_mask_start 	= y - km;
				yy_range_start 	= y - searchrange;
				yy_range_stop 	= y + searchrange;
				x_mask_start 	= x - km;
				xx_range_start 	= x - searchrange;
				xx_range_stop 	= x + searchrange;
				
				//Copy the kernel around (x,y) into medbuf
				int index = 0;
				yyyw = (y_mask_start)*w;
				// cs += w-5 jumps from the end of one patch row to the start of the next;
				// median5diffs reads this same 5x5 layout.
				if(medianSize == 5)//Optimized version
				{
					cs = yyyw+x_mask_start;medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					cs += (w-5);
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					cs += (w-5);
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					cs += (w-5);
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					cs += (w-5);
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
					medbuf[index++] = interm[cs++];
				}
		    
				for(int j = 0;j < trackpos;j++)
				{
					mindiff[j] = 999999999;
					minx[j] = 0;
					miny[j] = 0;
				}

				posse_index = 0;//Keeps track of position in search
			
				
				//Loop through the search range, skipping positions outside the image
				for(yy = yy_range_start;yy <= yy_range_stop;yy++)
				{	
					// Skipped rows and columns still advance posse_index, so it always equals the
					// offset's row-major index in the window, which the cache slots depend on.
					if(yy < km || yy >= h-km)
					{
						posse_index+=max_dist_weight;
						continue;
					}
					for(xx = xx_range_start;xx <= xx_range_stop;xx++)
					{	
						if(xx < km || xx >= w-km || (yy == y && xx == x))
						{
							posse_index++;
							continue;
						}
						
						xx_mask_start = xx-km;

						yyyw = (yy-km)*w;

						diff = 0;
						
						// Mirror lookup: the difference from (x,y) to (xx,yy) equals the one
						// stored when pixel (xx,yy) was compared with offset (x-xx, y-yy). E.g.
						// with searchrange 1 and candidate (x-1,y-1): cacheposx = cacheposy = 2
						// and cache_look_pos = 2*3+2-4 = 4, the slot written for that pixel at
						// posse_index 8. Candidates not processed yet still read 0 and are
						// computed.
						cachey = yy-cstarty;
						cacheposx = x-xx+searchrange;
						cacheposy = y-yy+searchrange;
						if(cachey >= 0 && cachey < pc.length && cacheposx >= 0 && cacheposy >= 0 && cacheposx < max_dist_weight && cacheposy < max_dist_weight)
						{
							cache_look_pos = cacheposy*max_dist_weight+cacheposx-(posse_index_offset);
						
							if(cache_look_pos >= 0)
							{
								diff = pc[cachey][xx][cache_look_pos];
							}
							if(diff == 0)
							{
								firstrow = (xx_mask_start)+yyyw;
								diff = median5diffs(medbuf,interm,firstrow,w);
							}
						}
						else
						{
							firstrow = (xx_mask_start)+yyyw;
							diff = median5diffs(medbuf,interm,firstrow,w);
						}
						cache_store_pos = posse_index-posse_index_offset;
						if(cache_store_pos >= 0)
						{
							if(diff > maxiestdiff)
							{
								maxiestdiff = diff;
							}
							// Clamped so it fits the short cache; the ranking below also uses the
							// clamped value.
							if(diff > Short.MAX_VALUE)
							{
								diff = Short.MAX_VALUE;
							}
							pc[cachey_line][x][cache_store_pos] = (short)(diff);
						}
						// A difference of 0 is never ranked and values at or above max_difference
						// are dropped; the rest go into the ascending list the same way as in
						// inner3D.
						if(diff > 0)
						{	
							if(diff < max_difference)
							{
								for(i = 0;i < trackpos;i++)
								{
									if(diff < mindiff[i] )
									{													
										for(int j = trackpos-1;j > i;j--)
										{
											mindiff[j] = mindiff[j-1];
											minx[j] = minx[j-1];
											miny[j] = miny[j-1];
										}										
										mindiff[i] = diff;
										minx[i] = xx;
										miny[i] = yy;

										
										break;
									}
								}
							}		
							diff = 0;
						}
						posse_index++;
					}
					
					
				}
						long trackposmi;
						int posyx = y*w + x;
						// The pixel itself weighs max_difference; a match weighs max_difference
						// minus diff squared over 2048, computed in long so the square cannot
						// overflow. For 5x5, diff 4096 gives 51200 - 8192 = 43008, and a diff of
						// 10240 or more gives no weight; unfilled slots at 999999999 come out
						// negative and are skipped.
						long maxtrackw = max_difference;
						summerimage[posyx] += interm[posyx]*maxtrackw;
						counterimage[posyx] += maxtrackw;
						{
							for(i = 0;i < trackpos;i++)
							{
								trackposmi = maxtrackw-((long)mindiff[i]*mindiff[i]/2048);
								
								if(trackposmi > 0)
								{
									summerimage[posyx] += interm[miny[i]*w+minx[i]]*trackposmi;
									counterimage[posyx] += trackposmi;
								}
							}
						}
						
			}
		}
		System.out.println("maxiest diff:" + maxiestdiff);
		// Only the thread's own band rows are written, so threads never write the same ddata
		// entries even though their read ranges overlap.
		for(y = oldstarty;y < oldstopy;y++)
		{
			for(int x = 0;x < w;x++)
			{
				if(counterimage[x+y*w] > 0)
				{
					if(summerimage[x+y*w] < 0)System.out.print("?");
					ddata[x+y*w] = (short)(summerimage[x+y*w]/counterimage[x+y*w]);
				}	
			}
		}
		long totaltimex = System.nanoTime() - totalstart;
		return totaltimex;
	}

	/**
	 * Sum of absolute differences between the 25 values in medbuf and the 5x5 window of interm
	 * whose top-left index is firstrow, with rows w apart.
	 */
	private int median5diffs(int[] medbuf,int[] interm,int firstrow,int w)
	{
		int diff = 0;
		int d;

		d = medbuf[0]-interm[firstrow];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[1]-interm[firstrow+1];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[2]-interm[firstrow+2];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[3]-interm[firstrow+3];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[4]-interm[firstrow+4];
		if(d < 0)d=-d;
		diff += d;
		
		int secondrow = firstrow+w; 
		d = medbuf[5]-interm[secondrow];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[6]-interm[secondrow+1];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[7]-interm[secondrow+2];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[8]-interm[secondrow+3];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[9]-interm[secondrow+4];
		if(d < 0)d=-d;
		diff += d;
		
		int thirdrow = secondrow+w;
		d = medbuf[10]-interm[thirdrow];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[11]-interm[thirdrow+1];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[12]-interm[thirdrow+2];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[13]-interm[thirdrow+3];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[14]-interm[thirdrow+4];
		if(d < 0)d=-d;
		diff += d;
		
		int fourthrow = thirdrow+w;
		d = medbuf[15]-interm[fourthrow];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[16]-interm[fourthrow+1];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[17]-interm[fourthrow+2];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[18]-interm[fourthrow+3];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[19]-interm[fourthrow+4];
		if(d < 0)d=-d;
		diff += d;
		
		int fifthrow = fourthrow+w;
		d = medbuf[20]-interm[fifthrow];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[21]-interm[fifthrow+1];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[22]-interm[fifthrow+2];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[23]-interm[fifthrow+3];
		if(d < 0)d=-d;
		diff += d;
		d = medbuf[24]-interm[fifthrow+4];
		if(d < 0)d=-d;
		diff += d;	
		return diff;
	}
	
}
