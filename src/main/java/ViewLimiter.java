/**
 * Clamps a requested view to the player's pan and pitch limits before storing it. setView wraps
 * pan into -180..180, keeps the vertical edge of the view inside the pitch range, calls
 * clampEdges, and then either stores pan, tilt and fov on the player and repaints or stops motion
 * if a limit is still broken. limitFov shrinks the field of view until its vertical extent fits
 * the pitch range.
 */
public class ViewLimiter {

    public FisheyePlayer player;
    public ViewProjector projection;
    public int width, height;

    public ViewLimiter(FisheyePlayer fp)
    {
	player=fp;
	width=player.width;
	height=player.height;
    }



    /** Reverses the automatic pan motion when a border of the panorama comes into view, and
     * returns pan moved so that the view's edge stands on that border.
     */
    public double clampEdges(double pan, double tilt, double fov)
    {
	
	double[] result;
	double lX,rX,dX;

	//check if there is any outside border
	if (player.maxPan==180 && player.minPan==-180) return pan;

	// Samples the left and right pixels of the bottom row when tilt is at or below 0 and of the
	// top row otherwise, in source coordinates.
	result=projection.unproject(0,player.panY<=0 ? player.height-1 : 0,player.width,player.height,player.gridWidth,player.halfSourceWidth, pan,tilt,fov);
	lX=result[0];
	result=projection.unproject(player.width-1,player.panY<=0 ? player.height-1 : 0,player.width,player.height,player.gridWidth,player.halfSourceWidth, pan,tilt,fov);
	rX=result[0];

	dX=rX-lX;

	// A view wider than the allowed pan range is left alone.
	if (dX>(player.maxPan-player.minPan)/360.0*player.gridWidth) return pan;
	
	if (lX<((player.minPan+180)/360)*player.gridWidth) {
	    // A running motion reverses its horizontal speed on reaching a pan limit.
	    if (player.motionEndFrame>player.frameCount) player.panVelocityX*=-1;
	    pan+=player.minPan-((lX/player.gridWidth*360.0)-180);
	}
	if (rX>((player.maxPan+180)/360)*player.gridWidth) {
	    if (player.motionEndFrame>player.frameCount) player.panVelocityX*=-1;
	    pan-=(rX/player.gridWidth*360.0)-180-player.maxPan;
	}
	return pan;
    }    



    /**
     * Half the vertical field of view in degrees for the horizontal fov and view shape: a square
     * view with fov 90 gives atan(1)*114.59/2 = 45.
     */
    public double halfVerticalFov(double fov)
    {
	double baseDistance = 114.59155902616465;   // 360/pi
	return Math.atan(height/ (double)width *Math.tan(fov/2.0D *Math.PI/180D))*baseDistance/2;
    }



    public void setView(double pan, double tilt, double fov)
    {
	double d;
	double range=player.maxPitch - player.minPitch;

	projection=player.projector;

	pan=wrapAngle(pan);

	d=halfVerticalFov(fov);
	
	// Unless the limit is 90 or -90, tilt keeps half the vertical view inside it: maxPitch 60 and
	// d 20 cap tilt at 40. At 90 or -90 only the centre is capped.
	if (tilt>player.maxPitch-d && player.maxPitch!=90) tilt=player.maxPitch-d;
        else if (tilt>player.maxPitch) tilt=player.maxPitch;

	else if (tilt<player.minPitch+d && player.minPitch!=-90) tilt=player.minPitch+d;
        else if (tilt<player.minPitch) tilt=player.minPitch;

	pan=clampEdges(pan,tilt,fov);


	// Any limit still broken cancels the change and stops motion instead of storing it.
	if(((2*d)>range) || fov>player.maxFov || fov<player.minFov || fov>(player.maxPan-player.minPan) || tilt>player.maxPitch || tilt<player.minPitch || pan>player.maxPan || pan<player.minPan) {
	    player.stopMotion();
	    return;
	}

	player.panX = pan;
	player.panY = tilt;
	player.fov = fov;
	player.needsRedraw = true;
	player.repaint();
    }


    /**
     * Adds or subtracts whole turns: 190 gives -170 and 540 gives 180.
     */
    public double wrapAngle(double angle)
    {
	while (angle>180.) angle-=360.;
	while (angle<-180.) angle+=360.;
	return angle;
    }



    public void limitFov()
    {
	double range, fovRadians;
	double baseDistance=114.59155902616465;   // 360/pi

	// Each pass divides fov by 1.03 while the full vertical view, in degrees, exceeds the pitch
	// range.
	while(true) {
	    fovRadians=player.fov/2.0*Math.PI/180.0;
	    range = player.maxPitch - player.minPitch;
	    if (baseDistance*Math.atan(player.height / (double) player.width *Math.tan(fovRadians))>range)
		player.fov /= 1.03;
	    else break;
	}

    }

}
