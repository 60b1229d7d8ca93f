package torrotor.capture;

import javax.vecmath.Point3d;

/**
 * Locally optimal projection. It pulls a subset of the input points toward theta-weighted averages
 * of all inputs, while a repulsion term spreads them apart.
 */
public class LOP {

class Point
{
    double p[] = new double[3];
    Point()
    {
    }
    Point(double p1,double p2,double p3)
    {
        p[0] = p1;
        p[1] = p2;
        p[2] = p3;
    }
    /**
     * Changes this point in place. So calling mult on a stored input point would also rescale
     * that point itself.
     */
    Point plus(Point p)
    {
        this.p[0] += p.p[0];
        this.p[1] += p.p[1];
        this.p[2] += p.p[2];
        return this;
    }
    Point mult(double r)
    {
        this.p[0] *= r;
        this.p[1] *= r;
        this.p[2] *= r;
        return this;
    }
};
Point mult(double r,Point p)
{
    return new Point(p.p[0]*r,p.p[1]*r,p.p[2]*r);
}
Point mult(Point p,double r)
{
    return new Point(p.p[0]*r,p.p[1]*r,p.p[2]*r);
}
Point minus(Point p1, Point p2)
{
    return new Point(p1.p[0] - p2.p[0], p1.p[1] - p2.p[1], p1.p[2] - p2.p[2]);
}
double dist(Point p1,Point p2)
{
    return Math.sqrt((p1.p[0]-p2.p[0])*(p1.p[0]-p2.p[0]) + (p1.p[1]-p2.p[1])*(p1.p[1]-p2.p[1]) + (p1.p[2]-p2.p[2])*(p1.p[2]-p2.p[2]));
}

double cx,cy,cz;
int iteration;
int active;
char inputFileName[] = new char[256];

// Raw input points
Point raw_data[];
Point X[][] = new Point[2][];
double v[];
double h; // parameter of theta(r)
double u; // parameter of iteration
int pointsnumber;
int projectionsize;
boolean flag[];
double bbox[] = new double[6];

/**
 * The h passed in is overwritten by read_data, which works it out from the bounding box. Ratio
 * must be 1 or more, and it picks every ratio-th input point.
 */
void init(char input[],double h,double u,int iteration,int ratio,Point3d[] inputpoints)
{
    this.h = h;
    this.u = u;
    this.iteration = iteration;
    read_data(inputpoints); // load input points
    projectionsize = pointsnumber/ratio; //  Get lopsize for subset
    X[0] = new Point[projectionsize];
    X[1] = new Point[projectionsize];
    flag = new boolean[projectionsize];
    for(int i=0;i<projectionsize;i++) {
        X[0][i] = new Point(); // Initialize Xi, copy from some input points
        X[0][i].p[0] = raw_data[i*ratio].p[0];
        X[0][i].p[1] = raw_data[i*ratio].p[1];
        X[0][i].p[2] = raw_data[i*ratio].p[2];
        flag[i] = true;
    }

    System.out.println("Calc distances:"+pointsnumber+":"+(pointsnumber*pointsnumber));

    v = new double[pointsnumber];

    // v[i] measures local density: 1 plus theta to every other input point. This is O(n²) in the
    // number of points.
    for (int i=0;i<pointsnumber;i++) {
        v[i] = 1.0;
        for (int j=0;j<pointsnumber;j++)
            if (i!=j)
                v[i] += theta(dist(raw_data[i], raw_data[j])); // point i to the other pointsnumber-1 points distance
                if(i%100==0){System.out.print(".");}
            }

    System.out.println("Calc distances2:"+projectionsize+":"+(projectionsize*pointsnumber));

    double ptheta[] = new double[pointsnumber]; // Store theta(r) of theta function theta (| | Xi - Pi | |) between point i to non-projection Xi point

        // Makes X[0] the seed set, so the first averaged positions go to X[1], the active set.
        active = 1;
        for (int j=0;j<projectionsize;j++) // Get a projection point
		{
            double theta_sum = 0;
            int k;
            for (k=0;k<pointsnumber;k++) // Point i to Distance of subset point i Determine the value of theta
			{
                ptheta[k] = theta(dist(raw_data[k], X[1-active][j])); //判断第j个目标点是否满足条件
                theta_sum += ptheta[k];
            }
            System.out.print(":" + new Double(ptheta[0]).toString() + ":" + new Double(ptheta[1]).toString() + ":" + new Double(ptheta[2]).toString() + ":" + new Double(theta_sum).toString() + ":"+raw_data[j].p[0]+","+raw_data[j].p[1]+","+raw_data[j].p[2]+";");
            if(j%10==9){System.out.println(".");}
            // Handling projection points
            X[active][j] = new Point(0,0,0);
            for (k=0;k<pointsnumber;k++)
                X[active][j].plus(mult(raw_data[k], ptheta[k]/theta_sum));   // theta-weighted average of all input points
        }
}

void read_data(Point3d[] inputpoints)
{
    int vsize=inputpoints.length;
    raw_data=new Point[vsize];
    pointsnumber = vsize;

    bbox[0] = bbox[2] = bbox[4] = 1e30; bbox[1] = bbox[3] = bbox[5] = -1e30;
    for (int i=0;i<vsize;i++) {
        raw_data[i] = new Point(inputpoints[i].x,inputpoints[i].y,inputpoints[i].z);
        bbox[0] = Math.min(bbox[0], raw_data[i].p[0]);
        bbox[1] = Math.max(bbox[1], raw_data[i].p[0]);
        bbox[2] = Math.min(bbox[2], raw_data[i].p[1]);
        bbox[3] = Math.max(bbox[3], raw_data[i].p[1]);
        bbox[4] = Math.min(bbox[4], raw_data[i].p[2]);
        bbox[5] = Math.max(bbox[5], raw_data[i].p[2]);
    }
    cx = (bbox[0] + bbox[1])/2; cy = (bbox[2] + bbox[3])/2; cz = (bbox[4] + bbox[5])/2;
    // h is 4 times the square root of the squared bounding box diagonal divided by the point
    // count. For a 10x10x10 box and 300 points, h = 4*sqrt(300/300) = 4.
    h = 4 * Math.sqrt(((bbox[1]-bbox[0])*(bbox[1]-bbox[0]) + (bbox[3]-bbox[2])*(bbox[3]-bbox[2]) + (bbox[5]-bbox[4])*(bbox[5]-bbox[4])) / pointsnumber);
}

/**
 * One step: reads X[active], writes X[1-active], then swaps them. Attraction is weighted by v, and
 * repulsion by w times u.
 */
void doLOPOnce()
{
    int i=0,j=0,k=0;
    double alpha[] = new double[pointsnumber];
    double beta[] = new double[projectionsize];
    double w[] = new double[projectionsize];

    for(j=0;j<projectionsize;j++) {
        w[j] = 1;
        for(k=0;k<projectionsize;k++) if(j!=k)
            w[j] += theta(dist(X[active][j], X[active][k]));
    }

    for(j=0;j<projectionsize;j++) {
        double alpha_sum = 0.0;
        for (k=0;k<pointsnumber;k++)
		{
            double d = dist(X[active][j],raw_data[k]);
			 //Point i to Distance of points containing projection points (ie projection points j) non-subset point i
            alpha[k] = theta(d)/d;
            alpha[k] *= v[k];
            alpha_sum += alpha[k];
        }
        double beta_sum = 0.0;
        for(k=0;k<projectionsize;k++) 
		if(k!=j) {
			 //点集i到除去包含投影点(即投影点j)的点集非i的点
            double d = dist(X[active][j],X[active][k]); //点i到除去i的点集其他点的距离  
            beta[k] = theta(d)*Math.abs(peta_pr(d))/d; 
            beta[k] *= w[k];
            beta_sum += beta[k];
        }
        X[1-active][j] = new Point(0,0,0);

        // Near-zero sums skip that term, so the point keeps only the other term's contribution, or
        // stays at the origin.
        if (Math.abs(alpha_sum) < 1e-10);
        else
            for (k=0;k<pointsnumber;k++)
                X[1-active][j].plus(mult(raw_data[k], alpha[k]/alpha_sum));

        if (Math.abs(beta_sum) < 1e-10);
        else
            for(k=0;k<projectionsize;k++) if(k!=j)
                X[1-active][j].plus(minus(X[active][j],X[active][k]).mult(u*beta[k]/beta_sum));

		// Marks a point as sparse when almost nothing lies within reach of its neighbours, that is
		// w just above 1.
		if(w[j]<(1+0.0001))
			flag[j]=false; //false: sparse region, true: dense region.
		else
			flag[j]=true;
    }

    active = 1 - active;
}

final double E = 2.718281828;
final double PI = 3.1415926535;

double theta(double r)
{
    // Gaussian function
    return Math.pow(E,-16*r*r/(h*h)); // normal distribution
    // W1 (r) = e ^ { - 16 r ^ 2 / h ^ 2 }
}
double eta(double r)
{
    return -r;
}
double peta_pr(double r)
{
    //derivative of eta
    return -1;
}

Point3d[] getData() {
    Point3d[] points = new Point3d[X[active].length];
    for(int i=0;i<points.length;i++) {
        points[i] = new Point3d(X[active][i].p[0], X[active][i].p[1], X[active][i].p[2]);
    }
    return points;
}

void write_data(char output[])
{
}
};
