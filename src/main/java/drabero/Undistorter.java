package drabero;

import static tallelio.MAT.*;

import java.awt.image.BufferedImage;
import java.util.Map;

import tallelio.MAT;

/** utility for undistorting images based on camera calibration data
 * 
 * <p>Uses the pinhole model with radial and tangential distortion: for every pixel of the
 * rectified image the distorted source position is computed once, and the image is then
 * resampled by bilinear interpolation of the four neighbouring source pixels.</p>
 */
public class Undistorter {
	private MAT w_lu, w_ru, w_ld, w_rd;
	private MAT ind_lu, ind_ru, ind_ld, ind_rd, ind_new;
	
	// Compute the distorted point coordinates
	public static MAT apply_distortion(MAT x, MAT k) {
		int length_k = MAT.length(k);
		// Shorter coefficient lists are treated as if the missing higher-order terms were zero, so
		// k.get(5) below is always defined.
		if(length_k<5) {
			k = MAT.MAT(k,$,zeros(new Number[] { 5 - length_k, 1 })); // Pad the coefficients with zeros up to five
		}
		
		int n = (int) scalar(size(x,2));
	
		// r2 is the squared radius of each normalized point, one column per point.
		MAT r2 = x.get(1,$).$power(2).plus(x.get(2,$).$power(2));
		
		// Add on the second and third order (for cubic)
		MAT r4 = r2.$power(2);
		MAT r6 = r2.$power(3);
		
		// Evaluate the distortion
		MAT cdist = k.get(1).times(r2).plus(k.get(2).times(r4).plus(k.get(5).times(r6)).plus(1));
		MAT xd1 = x.$times( ones(2,1).times(cdist) ); // Isotropic scaling by the distortion model
		reshape(MAT(cdist, $, cdist), 2*n, 1).times(ones(1,3));

		// Add on the tangential terms
		MAT a1 = MAT(2).$times( x.get(1,$).$times( x.get(2,$) ) );
		MAT a2 = r2.plus(MAT(2).times( x.get(1,$).$power(2) ));
		MAT a3 = r2.plus(MAT(2).times( x.get(2,$).$power(2) ));
		MAT delta_x = MAT(k.get(3).times(a1).plus(k.get(4).times(a2)), $,
				k.get(3).times(a3).plus(k.get(4).times(a1)));
		
		return xd1.plus(delta_x);
	}

	void setUpRectification(int nc, int nr, MAT R, MAT f, MAT c, MAT k, MAT alpha, MAT KK_new) {		
		// For every pixel of the rectified image, find where it comes from in the distorted input image

		// [mx,my] is the coordinate grid for the output image
		MAT[] t = meshgrid( range(1,nc), range(1,nr) );
		MAT mx = t[0];
		MAT my = t[1];
		MAT px = reshape( mx.transp(), nc*nr, 1 );
		MAT py = reshape( my.transp(), nc*nr, 1 );

		// Back-project the output pixels to normalized rays and rotate them
		MAT rays = MAT.inv(KK_new).times( MAT(px.minus(1).transp(), $, MAT(py.minus(1)).transp(), $, ones(1,length(px)) ) );
		MAT rays2 = R.transp().times(rays);
		// Dividing by the third row puts every ray on the z=1 plane; a ray with zero z yields an
		// infinite or NaN value, which the bounds test then drops.
		MAT x = MAT(rays2.get(1,$).$divide(rays2.get(3,$)), $, rays2.get(2,$).$divide(rays2.get(3,$)));
		
		// Distort and project back into the input image
		MAT xd = apply_distortion(x,k);
		MAT px2 = f.get(1).times(xd.get(1,$).plus(alpha .times (xd.get(2,$)))).plus(c.get(1));
		MAT py2 = f.get(2).times(xd.get(2,$)).plus(c.get(2));
		MAT px_0 = floor(px2), py_0 = floor(py2);
		py_0.plus(1);
		
		// keep only points whose 2x2 neighbourhood lies inside the input image
		MAT good_points = MAT.find(MAT.apply(px_0, py_0, new MAT.Func (){
			@Override public double func(double x, double y) {
				// Both x and x+1 (and y and y+1) must be valid 0-based pixels, so the upper bounds
				// are nc-2 and nr-2 rather than nc-1 and nr-1.
				return (x>=0 && x<=nc-2  && y>=0 && y<=nr-2 ) ? 1:0;
			}
		} ));
		
		// Restrict all values to only these good results: 
		px2 = px2.get(good_points);
		py2 = py2.get(good_points);
		px_0 = px_0.get(good_points);
		py_0 = py_0.get(good_points);
 
		// Fractional parts in [0,1) give the bilinear weights, and the four weights always sum to
		// 1.
		MAT alpha_x = px2.minus(px_0);
		MAT alpha_y = py2.minus(py_0);
		
		//Weighted average of neighbor pixels.//
		//The weightings are the appropriate sub-areas, such that if the pixel is centered the averaging is even//
		w_lu = (MAT(1).minus(alpha_y)).$times(MAT(1).minus(alpha_x));
		w_ru = (MAT(1).minus(alpha_y)).$times(alpha_x);
		w_ld = alpha_y.$times(MAT(1).minus(alpha_x));
		w_rd = alpha_y.$times(alpha_x);

		// Column-major linear indices of the four neighbouring input pixels
		ind_lu = px_0.times(nr).plus(py_0).plus(1);
		ind_ru = px_0.plus(1).times(nr).plus(py_0).plus(1);
		ind_ld = px_0.times(nr).plus(py_0.plus(1)).plus(1);
		ind_rd = px_0.plus(1).times(nr).plus(py_0.plus(1)).plus(1);

		// Linear indices of the output pixels that receive a value
		ind_new = (px.get(good_points)).minus(1).times(nr).plus((py.get(good_points)));
	}
	
	/** Rectifies an image based on the provided calibration data
	 * 
	 * @param image the (NON-rectified) input image. It must be the same size as the original images the
	 * undistortion was calibrated from.
	 * @param type the image type of the returned image
	 * @return the rectified (no longer distorted) image.
	 */
	public BufferedImage undistortImage(BufferedImage image, int type) {
		MAT Irgb[] = BufferedImage2MAT(image);
		
		// Interpolate each of the three colour channels separately
		for(int i=0; i < 3; i++) {
			MAT I = Irgb[i];
			// Starting from a copy of the input leaves pixels whose source falls outside the image
			// unchanged rather than blank.
			MAT Irec = MAT(I);
			Irec.set(ind_new, w_lu.$times( I.get(ind_lu)).plus( w_ru.$times( I.get(ind_ru)) ).plus ( w_ld.$times( I.get(ind_ld)) ).plus( w_rd.$times( I.get(ind_rd)) ));
			Irgb[i] = Irec;
		}
		return MAT2BufferedImage(type, Irgb);
	}
	
	public Undistorter( Map<String,MAT> map) {
		this(
				(int) scalar(map.get("nx")), (int) scalar(map.get("ny")), 
				map.get("fc"), map.get("cc"), map.get("kc"), map.get("alpha_c")
				);
	}
	/**
	 * Precomputes the pixel mapping for images of the given size.
	 * 
	 * @param nx image width in pixels
	 * @param ny image height in pixels
	 * @param fc [fx;fy] the focal lengths in pixels
	 * @param cc [cx;cy] principal point coordinates in pixels
	 * @param kc (k1,k2,p1,p2,k3) the radial and tangential distortion coefficients
	 * @param alpha_c the skew coefficient
	 */
	public Undistorter(int nx, int ny, MAT fc, MAT cc, MAT kc, MAT alpha_c){
		MAT KK = MAT(
				fc.get(1), alpha_c.times(fc.get(1)), cc.get(1), $, 0,
				fc.get(2), cc.get(2), $, 0, 0, 1
				);
		// Camera matrix of the rectified image
		MAT dist_amount = MAT(1);
		MAT fc_new = dist_amount.times(fc);
		MAT KK_new = MAT(
				fc_new.get(1), alpha_c.times(fc_new.get(1)), cc.get(1), $, 0,
				fc_new.get(2), cc.get(2), $, 0, 0, 1
				);
		// An identity rotation means the rectified image keeps the original viewing direction.
		setUpRectification(nx,ny,eye(3),fc,cc,kc,alpha_c,KK_new);
	}
	
}
