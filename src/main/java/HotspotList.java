import java.util.Vector;

/**
 * Holds clickable rectangles, each with a link, in parallel arrays indexed by entry. Raw record
 * strings collect in rawEntries; parseAll sizes the arrays to that count and parses each record,
 * and hitTest then marks which entries contain a point. openLink passes an entry's url and target
 * to the player, and the overlay methods toggle the player's toolbar flag and repaint.
 */
public class HotspotList {

    public FisheyePlayer player;
    public Vector rawEntries;
    public int left[], right[], top[], bottom[];
    public String[] urls;
    public String[] targets;
    public boolean[] hovered;
    public int count;
    public int hitIndex;
    public ParamReader parser;
    
    public HotspotList(FisheyePlayer fp)
    {
	player=fp;
	parser=player.paramParser;
	hitIndex=-1;
	initEntries();
    }


    synchronized public void hideOverlay()
    {
	player.toolbarVisible = false;
	player.repaint();
    }


    /**
     * A point inside several entries returns the highest index, and every matching entry gets its
     * hovered flag set. y may fall between top and bottom in either order, but x must satisfy left
     * <= x <= right. Entries without a url never match.
     */
    public final int hitTest(int x, int y)
    {
	int newHitIndex=-1;

	for (int i=0;i<count;i++) {
	    if (urls[i]!=null && x>=left[i] && x<= right[i] && 
		((y>=top[i] && y<=bottom[i]) || 
		 (y>=bottom[i] && y<=top[i]))) {
		hovered[i]=true;
		if (i>newHitIndex)
		    newHitIndex=i;
	    }
	    else
		hovered[i]=false;
	}
	return newHitIndex;
    }


    /**
     * A record is letters followed by tokens, such as "x10 X50 y5 Y20 {page.html}": x, X, y, Y set
     * the edges and '{' the url. Bare tokens end at whitespace, so values need spaces between
     * them. Other characters are skipped, and a non-numeric edge value throws
     * NumberFormatException out of parseAll.
     */
    public void parseEntry(String str, int n)  //parses a single record
    {

	int pos;
	int l;
	StringBuffer sb;

	pos=0;
	l=str.length();
	sb=new StringBuffer();



 	// Resetting first means fields missing from the record read as 0 or null.
 	left[n]=0;
	right[n]=0;
	top[n]=0;
	bottom[n]=0;
	urls[n]=null;
	targets[n]=null;
	hovered[n]=false;


	while(pos<l) {   //while not at end of hotspot string
	    char param=str.charAt(pos++);
	    switch (param) {
	    case 'x':
		pos=parser.parseToken(pos,str,sb);
		left[n]=Integer.parseInt(sb.toString());
		break;
	    case 'X':
		pos=parser.parseToken(pos,str,sb);
		right[n]=Integer.parseInt(sb.toString());
		break;
	    case 'y':
		pos=parser.parseToken(pos,str,sb);
		top[n]=Integer.parseInt(sb.toString());
		break;
	    case 'Y':
		pos=parser.parseToken(pos,str,sb);
		bottom[n]=Integer.parseInt(sb.toString());
		break;
	    case '{':
		// Steps back so parseToken sees the '{' and reads up to the '}'.
		pos=parser.parseToken(pos-1,str,sb);
		urls[n]=sb.toString();    
		break;
	    }
	}



    }




    synchronized public void showOverlay()
    {
	player.toolbarVisible = true;
	player.repaint();
    }


    synchronized public void toggleOverlay()
    {
	player.toolbarVisible = !player.toolbarVisible;
	player.repaint();
    }

    

    public void openLink(int x)
    {
	if (x>=0 && x<count)
	    player.openUrl(urls[x],targets[x]);
	
    }


    public void allocate(int num)
    {
	try {
	    left=new int[num];
	    right=new int[num];
	    top=new int[num];
	    bottom=new int[num];
	    urls=new String[num];
	    targets=new String[num];
	    hovered=new boolean[num];
	    // count is set last, after every array exists.
	    count=num;
	}
	catch(Exception e) {
	    count=0;
	    }

    }


    public void initEntries()
    {
	rawEntries=new Vector();
    }


    public void parseAll()
    {

	// With no records the arrays from a previous call are kept.
	if (rawEntries.size()>0) {
	    allocate(rawEntries.size());
	    for (int i=0;i<count;i++) {
		parseEntry((String)rawEntries.elementAt(i),i);
	    }
	}

    }



}
