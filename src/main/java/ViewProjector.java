/**
 * Turns a pan, tilt and field of view into the rotation matrices used to map screen pixels to
 * panorama coordinates, with lookup tables for fast integer angles and lengths. initTables must
 * run after player.gridWidth is known and before atanScaled or hypot, because it also sets
 * halfScale and fullScale. setView builds matrix, scales its first two rows by the focal length
 * and rounds it into intMatrix; copyMatrix copies that into cachedMatrix. unproject rebuilds
 * matrix unscaled, so it overwrites what setView left there until setView runs again.
 */
public class ViewProjector {
    public FisheyePlayer player;
    public int[] atanTable;           
    public int[] intMatrix;
    public double[] matrix;
    public int halfScale, fullScale;
    public int[] hypotTable;
    public double[] tiltRotation;
    public double[] panRotation;
    public double pi;
    public double[] result;
    public int[] cachedMatrix;           

    public double rad;



    public ViewProjector(FisheyePlayer fp)
    {
	player=fp;
	int tabSize    = 4096;
	pi=Math.PI;
	rad=2*pi/360;
	atanTable      = new int[tabSize+1];
	hypotTable     = new int[tabSize+1];
	matrix         = new double[16];
	intMatrix      = new int[16];
	tiltRotation   = new double[16];
	panRotation    = new double[16];
	result         = new double[2];
	cachedMatrix   = new int[12];           
    }
    


    /**
     * Angle of (dx,dy) measured from the +dy axis, in units where half a turn is fullScale and a
     * right angle is halfScale. Index dx*4096/(dx+dy) maps back to atan(dx/dy): dx=dy=1 gives
     * index 2048, x=0.5, atan(1), which is 32*gridWidth. Other quadrants reuse the same table by
     * sign flips and an offset of fullScale.
     */
    public final int atanScaled(int dx, int dy)
    {
	if (dy>0) {
	    if (dx>0) return atanTable[(dx<<12)/(dy+dx)];
	    else return -atanTable[(-dx<<12)/(dy-dx)];
	}
	if (dy<0) {
	    if (dx<0) return atanTable[(dx<<12)/(dy+dx)]-fullScale;
	    else return -atanTable[(-dx<<12)/(dy-dx)]+fullScale;
	}
	if (dx>0) return halfScale; else return -halfScale;
    }




    /**
     * Length of (x1,y1) from sqrt(1+r*r) with r the smaller over the larger side, in 12-bit fixed
     * point: x=4, y=3 gives index 3072, table value 5120, and 4*5120>>12 = 5. Equal sides take the
     * else branch at index 4096, the table's extra last entry. Each side must stay below 2^19 so
     * the shift fits an int.
     */
    public final int hypot(int x1, int y1)
    {
       	
	int x=Math.abs(x1);
	int y=Math.abs(y1);

	if (x>y) {
	    return (x*hypotTable[(y<<12)/x])>>12;
	}
	else if (y==0) {
	    return 0;
	}
	else {
	    return (y*hypotTable[(x<<12)/y])>>12;   
	}
    }


	
    /**
     * Result is the tilt rotation times the pan rotation, both row-major 3x3.
     */
    public final void buildMatrix(double tilt, double pan, double[] rmatrix)
    {
	setRotations(tilt,pan);
	multiply(tiltRotation, panRotation, rmatrix);
    }

	
 
    /**
     * Divides only the first two rows, those multiplied by the screen offsets.
     */
    public void scaleMatrix(double scale)
    {
	matrix[0] /= scale;
	matrix[1] /= scale;
	matrix[2] /= scale;
	matrix[3] /= scale;
	matrix[4] /= scale;
	matrix[5] /= scale;
    }




    /** initialize atan and hypot tables */ 
    public void initTables() 
    {
	int tabSize    = 4096;
	double scale   = 256;
	int width      = player.gridWidth;
	double d       = 1.0/(1<<12);
	double D       = width/(2.*pi);
	double x=0;
	int i;

	// The atan table tops out at scale*pi/2 = 64*gridWidth, so halfScale is a right angle and
	// fullScale (128*gridWidth) half a turn in those units.
	halfScale = (width<<6);
	fullScale = width<<7;
	scale *= D;
	for (i=0; i<tabSize; i++) {
	    atanTable[i] = (int)(scale*Math.atan(x/(1-x))+0.5);
	    hypotTable[i] = (int)(Math.sqrt(1 + x*x)*(1<<12));
	    x += d;
	}
	// Entry 4096 is filled outside the loop because x/(1-x) has no finite value at x=1.
	atanTable[i] = (int)((scale*pi/2.) + 0.5);
	hypotTable[i] = (int)(Math.sqrt(2)*(1<<12));
    }




    public final void setView(double fov, double pan, double tilt, int width)
    {
	double fovRad = fov*rad;
	// f is the focal length in pixels for that horizontal field of view.
	double f      = width/(2*Math.tan(fovRad/2.0));
	buildMatrix(tilt*rad, pan*rad, matrix);
	scaleMatrix(f);
	// 436906.67 is 131072/0.3, so fields of view at or below 0.3 radians use the scale of 0.3.
	computeInt(fovRad<=0.3 ? 436906.67 : (1<<17)/fovRad);

    }




    public final double[] unproject(int xx, int yy, int cW, int cH, int gW, int gH, double pan, double tilt, double fov)
    {
	
	double xcenter = gW/2.0;
	double ycenter = gH/2.0;
	double scale   = gW/(pi*2.0);

	// Focal length rounded to a whole pixel.
	double f       = (int) (cW/(2*Math.tan(fov*rad/2.0)) + 0.5);

	double x, y, z;
	int dx,dy;

       	buildMatrix(tilt*rad, pan*rad, matrix);

	dx=xx-cW/2;
	dy=yy-cH/2;
	// Screen offsets multiply the first two matrix rows and f the third, giving a direction
	// vector.
	x = matrix[6]*f + matrix[3]*(double)dy + matrix[0]*(double)dx;
	y = matrix[7]*f + matrix[4]*(double)dy + matrix[1]*(double)dx;
	z = matrix[8]*f + matrix[5]*(double)dy + matrix[2]*(double)dx;
	
   	
	// Longitude and latitude of that direction, scaled by gW/(2*pi) and moved to the source
	// centre.
	result[0] = scale*Math.atan2(x ,z) + xcenter;
	result[1] = scale*Math.atan2(y, Math.sqrt(z*z + x*x)) + ycenter;
	return result;

    }





    /**
     * tiltRotation turns about the x axis by tilt and panRotation about the y axis by pan; only the
     * nine entries multiply reads are set.
     */
    public void setRotations(double tilt, double pan)
    {

	tiltRotation[0] = 1;
	tiltRotation[1] = 0;
	tiltRotation[2] = 0;
	tiltRotation[3] = 0;
	tiltRotation[4] = Math.cos(tilt);
	tiltRotation[5] = Math.sin(tilt);
	tiltRotation[6] = 0;
	panRotation[0] = Math.cos(pan);
	panRotation[1] = 0;
	panRotation[2] = -Math.sin(pan);
	panRotation[3] = 0;
	panRotation[4] = 1;
	panRotation[5] = 0;
	panRotation[7] = 0;
	tiltRotation[7] = -tiltRotation[5];
	tiltRotation[8] = tiltRotation[4];
	panRotation[8] = panRotation[0];
	panRotation[6] = -panRotation[2];
    
    }


    /**
     * Rounds each entry half up after scaling.
     */
    public void computeInt(double scale)
    {
	intMatrix[0] = (int)Math.floor(scale*matrix[0]+0.5);
	intMatrix[1] = (int)Math.floor(scale*matrix[1]+0.5);
	intMatrix[2] = (int)Math.floor(scale*matrix[2]+0.5);
	intMatrix[3] = (int)Math.floor(scale*matrix[3]+0.5);
	intMatrix[4] = (int)Math.floor(scale*matrix[4]+0.5);
	intMatrix[5] = (int)Math.floor(scale*matrix[5]+0.5);
	intMatrix[6] = (int)Math.floor(scale*matrix[6]+0.5);
	intMatrix[7] = (int)Math.floor(scale*matrix[7]+0.5);
	intMatrix[8] = (int)Math.floor(scale*matrix[8]+0.5);
    }


    public final void multiply(double[] a, double[] b, double[] c)
    {
	int i, j;

	for (i=0; i<3; i++) {
	    for (j=0;j<3;j++) {
		// Row i of a times column j of b.
		c[i*3+j] = a[i*3]*b[j] + a[i*3+1]*b[j+3] + a[i*3+2]*b[j+6];
	    }
	}
    }


    public void copyMatrix()
    {
	cachedMatrix[0] = intMatrix[0];
	cachedMatrix[1] = intMatrix[1];
	cachedMatrix[2] = intMatrix[2];
	cachedMatrix[3] = intMatrix[3];
	cachedMatrix[4] = intMatrix[4];
	cachedMatrix[5] = intMatrix[5];
	cachedMatrix[6] = intMatrix[6];
	cachedMatrix[7] = intMatrix[7];
	cachedMatrix[8] = intMatrix[8];
    }


}
