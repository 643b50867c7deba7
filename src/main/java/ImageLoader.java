/*
 * Loads images, first as bytes through the player and otherwise through the player's own image
 * loading with a URL relative to its document base. Each path waits on a MediaTracker so images
 * are fully loaded on return. loadImageWithProgress passes the progress bar's shared array to
 * loadBytes, sets it to 100 after decoding, and falls back to loadImage.
 */
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

public class ImageLoader {

    public FisheyePlayer player;
    
    public ImageLoader(FisheyePlayer fp)
    {
	player=fp;
    }

    

    public Image decodeImage(byte[] rawimage)
    {
	if (rawimage==null) return null;

	Toolkit tk=Toolkit.getDefaultToolkit();
	Image img=tk.createImage(rawimage);
	MediaTracker mt = new MediaTracker(player);

	mt.addImage(img,0);	
	// Blocks until decoding ends; an interruption returns null.
	try{mt.waitForAll();}
	catch (InterruptedException e) {return null;}

	return img;
    }
    
    public Image loadImage(String imageName)
    {
	byte[] rawimage=null;

	if ((rawimage=player.loadBytes(imageName,null))!=null) {
	    Image img=decodeImage(rawimage);
	    rawimage=null;
	    if (img!=null) return img;	//return image if successful
	}

	try {           
	    URL url = new URL(player.getDocumentBase(),imageName);
	    Image img = player.getImage(url);  
	    MediaTracker mt = new MediaTracker(player);

	    mt.addImage(img,0);	
	    mt.waitForAll();

	    // A width of 0 or less means the image did not load.
	    if(img == null || img.getWidth(null)<=0)
		return null;
	    else 
		return img;  
	}
	catch (Exception e) {return null;}

    }




    public Image loadImageWithProgress(String imageName)
    {
	byte[] rawimage=null;

	player.loadingPainter.progress[0]=0;

	if ((rawimage=player.loadBytes(imageName,player.loadingPainter.progress))!=null) {


	    Image img=decodeImage(rawimage);	

	    player.loadingPainter.progress[0]=100;
	    player.repaint();

	    rawimage=null;
	    if (img!=null) return img;	//return image if successful
	}

	// A failed byte load or decode retries without progress updates.
	return loadImage(imageName);
    }


}
