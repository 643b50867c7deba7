/*
 * Keeps a list of sound clips that starts as file names and is swapped for loaded clips. loadClips
 * resolves each String entry against the player's document base and puts the clip in its place,
 * leaving the name where loading throws. playClip plays an entry only once it has been loaded.
 */
import java.applet.AudioClip;
import java.net.URL;
import java.util.Vector;

public class SoundList {

    public FisheyePlayer player;
    public Vector clips;

    public SoundList(FisheyePlayer fp)
    {
	player=fp;
	clips=new Vector();
    }


    synchronized public void playClip(int clipno)
    {

	// Indexes past the end are ignored.
	if (clipno>=clips.size()) return;

	// Entries still holding a name, or null, play nothing.
	if (clips.elementAt(clipno)!=null)
	    if (clips.elementAt(clipno) instanceof AudioClip) {
		((AudioClip)clips.elementAt(clipno)).play();
	    }
    }


    public void loadClips(FisheyePlayer fp)
    {

	int i;
	
	for (i=0;i<clips.size();i++) {

	    if (clips.elementAt(i)!=null)
		if (clips.elementAt(i) instanceof String) {

		    String s=(String)clips.elementAt(i);

		    try {           
			URL url = new URL(fp.getDocumentBase(),s);
			clips.setElementAt(fp.getAudioClip(url),i);
		    }
		    catch (Exception e) {}

		}

	} 
    }



}
