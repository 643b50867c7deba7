/**
 * Pauses the calling thread for a number of milliseconds, ignoring interruption, and keeps the
 * player's renderer and image loader as read at construction.
 */
public class Sleeper {


    public FisheyeRenderer renderer;
    public ImageLoader imageLoader;
    public FisheyePlayer player;

    public Sleeper(FisheyePlayer fp)
    {
	player=fp;
	renderer=player.renderer;
	imageLoader=player.imageLoader;
    }



    /**
       sleeps for a given number of mSec.
    */
    public void pause(int ms)

	{
			
	    try{Thread.sleep(ms);}
	    catch (InterruptedException e) {}
	    
	    
	}




}
