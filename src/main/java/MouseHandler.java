/*
 * Turns mouse events into player state: drag points, tracking mode, zoom factor and hand cursor.
 * mouseEnter and mouseMove switch the hand cursor by testing the point with the player's parameter
 * reader, mouseDown and mouseDrag start tracking with a zoom chosen by the modifier keys, and
 * mouseUp and mouseExit end it. Each handler writes fields on the shared player and relies on it
 * to redraw.
 */
import java.awt.Event;

public class MouseHandler {

    public FisheyePlayer player;
    public ParamReader reader;
    
    public MouseHandler(FisheyePlayer fp)
    {
       	player=fp;
       	// May still be null here; mouseEnter and mouseMove fetch it again before use.
       	reader=player.paramParser;
    }



    public boolean mouseDown(Event evt, int x, int y)
    {


    	// A press inside the view while a motion is still running only stops it and records the
    	// drag point, without starting tracking.
    	if(x>=0 && x<player.width && y>=0 && y<player.height && player.motionEndFrame>player.frameCount) {       //stop scrolling

    	    player.stopThread(player.commandThread);
    	    player.commandThread = null;
    	    // A press on a toolbar entry cancels the command thread but lets the motion continue.
    	    if (player.toolbarHandler.hitTest(x,y)==-1) 
    		player.stopMotion();

    	    player.dragX=x;
    	    player.dragY=y;
    	    return true;
    	}



    	if (!player.trackingMode  && player.handCursorEnabled) {
    	    player.dragX=x;
    	    player.dragY=y;
    	    player.trackingMode = true;
    	    // Shift zooms in by 3% per step (fov times 1/1.03), Control zooms out by 3%, otherwise no zoom.
    	    if(evt.shiftDown())
    		player.zoomFactor = 1/1.03;
    	    else if(evt.controlDown())
    		player.zoomFactor = 1.03;
    	    else player.zoomFactor = 1;
    	    player.repaint();
    	    player.updateHover(x,y);
    	}
    	player.dragStartX=x;
    	player.dragStartY=y;
    	return true;



    }

    



    public boolean mouseDrag(Event evt, int x, int y)
    {


    	player.dragStartX=x;
    	player.dragStartY=y;



    	if(player.handCursorEnabled) {
    	    player.trackingMode = true;
    	    if(evt.shiftDown())
    		player.zoomFactor = 1/1.03;
    	    else if(evt.controlDown())
    		player.zoomFactor = 1.03;
    	    else player.zoomFactor = 1;
    	    player.updateCursor();
    	}
    	player.repaint();

    	return true;


    }




    public boolean mouseEnter(Event evt, int x, int y)
    {


    	// Without a reader the event is reported as not handled.
    	if(reader==null)
    	    reader=player.paramParser;
    	if(reader==null) return false;

    	player.interactive = true;


    	if(reader.inBounds(x,y))
    	    player.handCursorEnabled = true;    
    	else
    	    player.handCursorEnabled = false;
    	player.updateHover(x,y);
    	return true;


    }

    


    public boolean mouseExit(Event evt, int x, int y)
    {


	
	
    	// Leaving the view ends tracking and resets zoom so nothing keeps moving with the mouse
    	// gone.
    	player.handCursorEnabled = false;
    	player.interactive = false;
    	player.trackingMode = false;
    	player.zoomFactor = 1;

	
	player.updateCursor();
	
    	return true;


    }




    public boolean mouseMove(Event evt, int x, int y)
    {



    	if(reader==null)
    	    reader=player.paramParser;
    	if(reader==null) return false;


    	if(reader.inBounds(x,y))
    	    player.handCursorEnabled = true;    
    	else
    	    player.handCursorEnabled = false;


	
    	// The drag point follows the mouse only while the pointer is over the view.
    	if(player.interactive) {
    	    player.dragStartX=x;
    	    player.dragStartY=y;
    	}


    	player.updateHover(x,y);
    	return true;


    }

    


    public boolean mouseUp(Event evt, int x, int y)
    {


    	player.dragStartX=x;
    	player.dragStartY=y;
    	player.trackingMode = false;
    	player.zoomFactor = 1;


    	if (player.playing) {     

    	    // Opens every hovered toolbar entry, only if some entry was hit and the toolbar is
    	    // shown.
    	    if (player.toolbarHandler.hitIndex >= 0
    		&& player.toolbarVisible
    		) {
    		for (int i=0; i<player.toolbarHandler.count; i++) {
    		    if(player.toolbarHandler.hovered[i])
    			player.toolbarHandler.openLink(i);
    		}
    	    }

    	    player.updateHover(x,y);
	    
    	    player.selectedSpot=player.toolbarHandler.hitIndex;
    	    player.hoveredSpot=player.toolbarHandler.hitIndex;
	    
	    
    	}
    
    	return true;


    }

















}
