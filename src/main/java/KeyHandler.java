/*
 * Maps key presses to player actions while the player is active. Arrow keys move the view, '-',
 * 'z', 'Z' zoom out, '+', 'a', 'A' zoom in, 'n' and 'N' change page, and 'h', 't', 's' with their
 * capitals hide, toggle or show the overlay. 'i' and 'v' write to the status line.
 */
import java.awt.Event;

public class KeyHandler {

    public FisheyePlayer player;
    
    public KeyHandler(FisheyePlayer fp)
    {
       	player=fp;
    }


    public boolean handleKey(Event evt, int key)
    {




    	// The key is still reported handled when the player is inactive.
    	if(!player.active) return true;

    	switch (key) {


    	case Event.UP:
    	    player.moveUp();
    	    break;

    	case Event.DOWN:
    	    player.moveDown();
    	    break;

    	case Event.LEFT:
    	    player.moveLeft();
    	    break;

    	case Event.RIGHT:
    	    player.moveRight();
    	    break;

    	case '-':
    	case 'z':
    	case 'Z':
    	    player.zoomOut();
    	    break;
	    
    	case '+':
    	case 'a':
    	case 'A':
    	    player.zoomIn();
    	    break;
	    
    	case 'i':
    	case 'I':
    	    player.showStatus("Fisheye Player V1.2 Copyright 2002 (C) Example Corp");
    	    break;
	    
    	case 'v':
    	    // Each value is cut to two decimals toward zero: 12.345 shows as 12.34, -12.345 as
    	    // -12.34.
    	    player.showStatus( "pan = "+(((int)(player.panX*100))/100.0)+"°; tilt = "+(((int)(player.panY*100))/100.0)+"°; fov = "+(((int)(player.fov*100))/100.0)+"°");
    	    break;
	    
    	case 'n':
    	    player.nextPage();
    	    break;
	    
    	case 'N':
    	    player.previousPage();
    	    break;

    	case 'h':
    	case 'H':
    	    player.toolbarHandler.hideOverlay();
    	    break;

    	case 't':
    	case 'T':
    	    player.toolbarHandler.toggleOverlay();
    	    break;

    	case 's':
    	case 'S':
    	    player.toolbarHandler.showOverlay();
    	    break;


    	}
	
    	return true;
    }






}
