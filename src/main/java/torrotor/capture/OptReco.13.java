package torrotor.capture;
import java.awt.image.ImageObserver;

public class OptReco implements ImageObserver {

  /**
   * Bicubic sample at fractional (xdd, ydd) from a 4x4 neighbourhood starting one pixel up-left of
   * the integer part. Callers must keep xdd and ydd at least 1 from the low edge and 3 from the
   * high edge, or the row/column index leaves the array.
   */
  public static double interp(double xdd,double ydd,int [][] data) {
    int oy1=(int)ydd;
    double dy=ydd-oy1;
    int ox1=(int)xdd;
    double dx=xdd-ox1;
    double k1,k2;
    double p_g=0;
    double dyy=dy+1;
    for(int n=-1;n<3;n++) {
      // dyy runs dy+1, dy, dy-1, dy-2 over the four rows, which is the distance of each row from
      // the sample point; dxx does the same for the columns.
      k1=cs_kernel(dyy); 
      double dxx=dx+1;
      int yoff=oy1+n;
      int xoff=ox1-1;
      // Every tap is divided by 4, so the result is the kernel-weighted sum scaled down by a
      // factor of 4, not a plain interpolated value.
      k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[yoff][++xoff]/4; 
      --dyy;
      }
    return p_g;
    }

  /**
   * Same as the 2D version, but data is a flat row-major array of row width w. Index (row r,
   * column c) is r*w + c.
   */
  public static double interp(double xdd,double ydd,int [] data,int w) {
    int oy1=(int)ydd;
    double dy=ydd-oy1;
    int ox1=(int)xdd;
    double dx=xdd-ox1;
    double k1,k2;
    double p_g=0;
    double dyy=dy+1;
    for(int n=-1;n<3;n++) {
      k1=cs_kernel(dyy); 
      double dxx=dx+1;
      int yoff=(oy1+n)*w;
      int xoff=yoff+ox1-1;
      k2=k1*cs_kernel(dxx); p_g+=k2*data[xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[++xoff]/4; 
      --dxx; k2=k1*cs_kernel(dxx); p_g+=k2*data[++xoff]/4; 
      --dyy;
      }
    return p_g;
    }

  /**
   * Bilinear sample on a flat row-major array. offs1 is the top-left pixel and offs3 the
   * bottom-right, so xdd must stay below sizex-1 and ydd below the last row.
   */
  public static double interpBIL(double xdd,double ydd,int [] data,int sizex) {
    int noxif=(int)xdd;
    int noyif=(int)ydd;
    double xd=xdd-noxif;
    double yd=ydd-noyif;
    int offs1=sizex*noyif+noxif;
    int offs3=offs1+sizex+1;
    double omyd=1-yd;
    return ((data[offs1  ]*omyd + data[offs3-1]*  yd )*(1-xd) +
            (data[offs1+1]*omyd + data[offs3  ]*  yd )*(xd  ) );
    }
    
  /**
   * Lanczos kernel with a = 3: PIOVER3 is pi/3, and the support is |x| <= 3 because xx <= 9 is
   * tested. At x = 0 it returns 1, avoiding 0/0.
   */
  static double Lanczos(double x) {
    double PIOVER3=1.0471975511965976;
    double Z=0.91189065278104;
    double xx=x*x;
    if(xx==0) {
      return 1;
      }
    else if(xx<=9) {
      double s=Math.sin(PIOVER3*x);
      double ss=s*s;
      // sin^2(pi x/3)*(Z - 1.2158...*sin^2) stands in for the product of the two sine terms of the
      // kernel, with Z and the multiplier as fixed constants.
      double binomial=(double)(Z-1.2158542037080533*ss);
      return (double)(ss*binomial)/xx;
      }
    else {
      return 0;
      }
    }

public void interInner2() {
  }

  // Expands one source row of id1 into a 4x4 block row of biggerA using fixed-point interpolation weights
public void interInner(int wi, int he, int y, int bw, int[] id1, 
int[] biggerA) {
  int A=0,B=0,C=0,D=0,E=0,F=0,G=0,H=0,I=0,J=0,K=0,L=0,M=0,N=0,O=0,P=0,Q=0,R=0,S=0,T=0,U=0,V=0,W=0,X=0;
  int wm1=wi-1,wm2=wi-2,wm3=wi-3;
  int hm1=he-1,hm2=he-2,hm3=he-3;
  int yA=(y/4);
  int yoffA=yA*wi;
  int yoffmA1=yoffA-wi;
  int yoffmA2=yoffmA1-wi;
  int yoffpA1=yoffA+wi;
  int yoffpA2=yoffpA1+wi;
  int yoffpA3=yoffpA2+wi;
  int a,b,c,d,e,f,g,h,i,j,k,n,p,q,r;
  int xA,xyoffA;
  int yoffB=y*bw;
  int xyoffB;
  for(int x=0;x<bw;x+=4) {
    xA=(x>>2);
    xyoffA=yoffA+xA;
    J=id1[xyoffA];
    // Neighbours past the image border fall back to the centre pixel J, which repeats the centre
    // rather than clamping to the edge pixel.
    if(yA>1&&xA>1) A=id1[yoffmA2+xA-2]; else A=J;
    if(yA>1) B=id1[yoffmA2+xA]; else B=J;
    if(yA>1&&xA<wm3) C=id1[yoffmA2+xA+3]; else C=J;
    if(yA>0&&xA>0) D=id1[yoffmA1+xA-1]; else D=J;
    if(yA>0) E=id1[yoffmA1+xA]; else E=J;
    if(yA>0&&xA<wm1) F=id1[yoffmA1+xA+1]; else F=J;
    if(yA>0&&xA<wm2) G=id1[yoffmA1+xA+2]; else G=J;
    if(xA>1) H=id1[yoffA+xA-2]; else H=J;
    if(xA>0) I=id1[yoffA+xA-1]; else I=J;
    if(xA<wm1) K=id1[yoffA+xA+1]; else K=J;
    if(xA<wm2) L=id1[yoffA+xA+2]; else L=J;
    if(xA<wm3) M=id1[yoffA+xA+3]; else M=J;
    if(yA<hm1&&xA>0) N=id1[yoffpA1+xA-1]; else N=J;
    if(yA<hm1) O=id1[yoffpA1+xA]; else O=J;
    if(yA<hm1&&xA<wm1) P=id1[yoffpA1+xA+1]; else P=J;
    if(yA<hm1&&xA<wm2) Q=id1[yoffpA1+xA+2]; else Q=J;
    if(yA<hm2&&xA>0) R=id1[yoffpA2+xA-1]; else R=J;
    if(yA<hm2) S=id1[yoffpA2+xA]; else S=J;
    if(yA<hm2&&xA<wm1) T=id1[yoffpA2+xA+1]; else T=J;
    if(yA<hm2&&xA<wm2) U=id1[yoffpA2+xA+2]; else U=J;
    if(yA<hm3&&xA>1) V=id1[yoffpA3+xA-2]; else V=J;
    if(yA<hm3) W=id1[yoffpA3+xA]; else W=J;
    if(yA<hm3&&xA<wm3) X=id1[yoffpA3+xA+3]; else X=J;
    // Weights sum to 128 in every formula (e.g. 111+37+3-15-10+2 = 128), so >>7 divides by 128 and
    // +64 rounds. Results can go below 0 or above the input range, since no clamping is done.
    a=(111*J+37*K +3*H-15*I-10*L+2*M+64)>>7;
    b=(78*J+78*K+3*H-17*I-17*L+3*M+64)>>7;
    c=(37*J+111*K+2*H-10*I-15*L+3*M+64)>>7;
    d=(111*J+37*O +3*B-15*E-10*S+2*W+64)>>7;
    h=(78*J+78*O+3*B-17*E-17*S+3*W+64)>>7;
    n=(37*J+111*O+2*B-10*E-15*S+3*W+64)>>7;
    e=(111*J+37*P +3*A-15*D-10*U+2*X+64)>>7;
    g=(111*K+37*O +3*C-15*G-10*R+2*V+64)>>7;
    p=(111*O+37*K +2*C-10*G-15*R+3*V+64)>>7;
    r=(111*P+37*J +2*A-10*D-15*U+3*X+64)>>7;
    // Diagonal-offset cells are averaged from already-interpolated values with rounding:
    // (e+g+1)>>1.
    f=((e+g+1)>>1);
    i=(e+p+1)>>1;
    k=(g+r+1)>>1;
    q=(r+p+1)>>1;
    // Centre of the block: 4*22 + 8*5 = 128, again normalised by >>7.
    j=(22*J+22*K+22*O+22*P + 5*(I+L+N+Q+E+S+F+T)+64)>>7;
    xyoffB=yoffB+x;
	biggerA[xyoffB++]=J;
    biggerA[xyoffB++]=a;
    biggerA[xyoffB++]=b;
    biggerA[xyoffB]=c;
	// After the fourth write the index sits at column x+3; adding bw-3 moves to column x of the
	// next output row.
	xyoffB+=bw-3;
	
	biggerA[xyoffB++]=d;
	biggerA[xyoffB++]=e;
	biggerA[xyoffB++]=f;
	biggerA[xyoffB]=g;
	xyoffB+=bw-3;
	
    biggerA[xyoffB++]=h;
	biggerA[xyoffB++]=i;
	biggerA[xyoffB++]=j;
	biggerA[xyoffB]=k;
	xyoffB+=bw-3;
	
	biggerA[xyoffB++]=n;
	biggerA[xyoffB++]=p;
	biggerA[xyoffB++]=q;
	biggerA[xyoffB]=r;
    }
  }

/**
 * Exhaustive SAD block match. For each x it looks for the best match of the (2*sfir+1)^2 patch of
 * sid1 inside sid2 within +-gridsize. Shifts are doubled and written to a 2x2 block, because the
 * output grid has twice the resolution.
 */
private void fullSearch(int y,int sw,int w,int xmax,int ymax,int sfir,int gridsize,
	int []spatchA,int []spatchB,int []sid1,int []sid2,
	int []xshiftimage,int []yshiftimage) {
  int ystart=y-sfir;
  int ystop=y+sfir;
  int ystart2=y-gridsize<sfir?sfir:y-gridsize;
  int ystop2=y+gridsize>=ymax?ymax-1:y+gridsize;
  int kernelrow=sfir+sfir+1;
  int yoff=y*2*w;
  int pcA;
  for(int x=sfir;x<xmax;x++) {
    int xstart=x-sfir;
	int xstart2=x-gridsize<sfir?sfir:x-gridsize; 
    int xstop2=x+gridsize>=xmax?xmax-1:x+gridsize; 
    pcA=0;
    for(int yy=ystart;yy<=ystop;yy++) {
      int yyoff=yy*sw+xstart;
	  int i=kernelrow;
      while(--i>=0) {
        spatchA[pcA++]=sid1[yyoff++];
        }
      }
    int minx=x;
	int miny=y;
     // A sentinel larger than any expected SAD, so the first candidate always wins.
     int mind=999999999;
	int yyoffss=(ystart2-sfir)*sw;
	for(int y2=ystart2;y2<=ystop2;y2++) {
    for(int x2=xstart2;x2<=xstop2;x2++) {
      int ssum=0;
      int x2start=x2-sfir;
      pcA=0;
	  int yyoff=yyoffss;
	  int i=kernelrow;
	  while(--i>=0) {
	    int yyoffsss=yyoff+x2start;
		int j=kernelrow;
        while(--j>=0) {
          int v=sid2[yyoffsss++]-spatchA[pcA++];
          if(v<0) v=-v;
          ssum+=v;
          }
		yyoff+=sw;
        }
      if(ssum<mind) {
        mind=ssum;
        minx=x2;
        miny=y2;
		}
	  }
    yyoffss+=sw;
	}
    
    // Shift is reference minus match, scaled by 2 to full-resolution pixels; for example minx =
    // x-3 gives xshift = 6.
    int xshift=(x-minx)*2;
    int yshift=(y-miny)*2;
	int xyoff=yoff+x*2;
	xshiftimage[xyoff]=xshift;
	xshiftimage[xyoff+1]=xshift;
	// w here is the full-resolution row width, so xyoff+w is the next full-resolution row.
	xshiftimage[xyoff+w]=xshift;
	xshiftimage[xyoff+w+1]=xshift;
	yshiftimage[xyoff]=yshift;
	yshiftimage[xyoff+1]=yshift;
	yshiftimage[xyoff+w]=yshift;
	yshiftimage[xyoff+w+1]=yshift;
    }
  }

private void diamondSearchBigger(int x,int y,int w,int h,int fir,int []patchA,int []id1,int []id2,
                          int []xshiftimage,int []yshiftimage) {
  int big_ystart,big_ystop;
  int xyoff=y*w+x;
  int pcA=0;
  int kernelrow=fir+fir+1;
  big_ystart=y-fir;
  big_ystop=y+fir;
  int big_xstart=x-fir;
  for(int yy=big_ystart;yy<=big_ystop;yy++) {
    int yyoff=yy*w+big_xstart;
	int i=kernelrow;
    while(--i>=0) {
      patchA[pcA++]=id1[yyoff++];
      }
    }
  // Cross of four neighbours plus centre (index 2) around the current stored match.
  int xoffsets[]={0,-1,0,1,0};
  int yoffsets[]={-1,0,0,0,1};
  int i,ssum,v;
  int minx=xshiftimage[xyoff];
  int miny=yshiftimage[xyoff];
  int mind=999999999;
  /* select minimum cum dif around center */
  int centery=miny;
  int centerx=minx;
  for(i=0;i<5;i++) {
    ssum=0;
    int ystart3=centery+yoffsets[i]-fir;
    int ystop3=ystart3+kernelrow;
    int xstart3=centerx+xoffsets[i]-fir;
    int xstop3=xstart3+kernelrow;
    pcA=0;
    for(int y2=ystart3;y2<ystop3;y2++) {
      // Out-of-image taps are skipped, and pcA is not advanced for them, so near borders the
      // remaining id2 taps pair with shifted patch entries and the sums cover fewer pixels.
      if(y2<0||y2>=h) continue;
      for(int x2=xstart3;x2<xstop3;x2++) {
        if(x2<0||x2>=w) continue;
        int v2=id2[y2*w+x2];
        v=v2-patchA[pcA++];
        if(v<0) v=-v;
        ssum+=v;
        }
      }
    if(ssum<mind) {
      mind=ssum;
      minx=centerx+xoffsets[i];
      miny=centery+yoffsets[i];
      }
    }
  xshiftimage[xyoff]=minx;
  yshiftimage[xyoff]=miny;
    
  }

/**
 * Diamond search: steps of 2 in a large diamond for at most maxc rounds, then one small
 * single-pixel cross refinement around the best point, with the results stored like fullSearch.
 */
private void diamondSearch(int y,int sw,int sh,int w,int h,int xmax,int ymax,int sfir,int fir,
                          int gridsize,
	                      int []spatchA,int []patchA,int []sid1,int []sid2,int []id1,int []id2,
                          int []xshiftimage,int []yshiftimage) {
  int ystart=y-sfir;
  int ystop=y+sfir;
  int ystart2=y-gridsize<sfir?sfir:y-gridsize;
  int ystop2=y+gridsize>=ymax?ymax-1:y+gridsize;
  int skernelrow=sfir+sfir+1;
  int kernelrow=fir+fir+1;
  int yoff=y*2*w;
  int i;
  int pcA;
  for(int x=sfir;x<xmax;x++) {
    int xstart=x-sfir;
	int xstart2=x-gridsize<sfir?sfir:x-gridsize; 
    int xstop2=x+gridsize>=xmax?xmax-1:x+gridsize; 
    pcA=0;
    for(int yy=ystart;yy<=ystop;yy++) {
      int yyoff=yy*sw+xstart;
	  i=skernelrow;
      while(--i>=0) {
        spatchA[pcA++]=sid1[yyoff++];
        }
      }
      
    int minx=x;
    int miny=y;
    int mind=999999999;
    int xoffsets2[]={0,-2,0,2,0};
    int yoffsets2[]={-2,0,0,0,2};
    int maxc=10;
    int c=0;      
    int centerx=x;
    int centery=y;
    int mindi=0;
    while(true) {
      boolean foundmin=false;
      int ssum,v;
      for(i=0;i<5;i++) {
        ssum=0;
        int ystart3=centery+yoffsets2[i]-sfir;
        int ystop3=ystart3+skernelrow;
        int xstart3=centerx+xoffsets2[i]-sfir;
        int xstop3=xstart3+skernelrow;
        pcA=0;
        // After the first round the centre was already scored, so it is not evaluated again.
        if(c>0&&i==2) continue; // skip center in big diamond
        for(int y2=ystart3;y2<ystop3;y2++) {
          if(y2<0||y2>=sh) continue;
          for(int x2=xstart3;x2<xstop3;x2++) {
            if(x2<0||x2>=sw) continue;
            v=sid2[y2*sw+x2]-spatchA[pcA++];
            if(v<0) v=-v;
            ssum+=v;
            }
          }
        if(ssum<mind) {
          mind=ssum;
          minx=centerx+xoffsets2[i];
          miny=centery+yoffsets2[i];
          mindi=i;
          foundmin=true;
          }
        }
      // Stops when nothing improved, when the centre stayed best, or after maxc moves.
      if(!foundmin||mindi==2||++c>=maxc) break;
      centerx+=xoffsets2[mindi];
      centery+=yoffsets2[mindi];
      }
    centery=miny;
    centerx=minx;
    int xoffsets[]={0,-1,1,0};
    int yoffsets[]={-1,0,0,1};
    for(i=0;i<4;i++) {
      int ssum=0;
      int ystart3=centery+yoffsets[i]-sfir;
      int ystop3=ystart3+skernelrow;
      int xstart3=centerx+xoffsets[i]-sfir;
      int xstop3=xstart3+skernelrow;
      pcA=0;
      for(int y2=ystart3;y2<ystop3;y2++) {
        if(y2<0||y2>=sh) continue;
        for(int x2=xstart3;x2<xstop3;x2++) {
          if(x2<0||x2>=sw) continue;
          int v=sid2[y2*sw+x2]-spatchA[pcA++];
          if(v<0) v=-v;
          ssum+=v;
          }
        }
      if(ssum<mind) {
        mind=ssum;
        minx=centerx+xoffsets[i];
        miny=centery+yoffsets[i];
        mindi=i;
        }
      }
    int xshift=(x-minx)*2;
    int yshift=(y-miny)*2;
	int xyoff=yoff+x*2;
	xshiftimage[xyoff]=xshift;
	xshiftimage[xyoff+1]=xshift;
	xshiftimage[xyoff+w]=xshift;
	xshiftimage[xyoff+w+1]=xshift;
	yshiftimage[xyoff]=yshift;
	yshiftimage[xyoff+1]=yshift;
	yshiftimage[xyoff+w]=yshift;
	yshiftimage[xyoff+w+1]=yshift;
    }
  }

public static void main(String []args) {
  if(args.length<1) return;
  new OptReco(args);
  } 
  
}
