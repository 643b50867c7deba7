/**
 * Parses a compact option string into a FisheyePlayer's view limits and starting view, then
 * initializes its projector and navigator. Each option is a letter followed by a value that the
 * player's ParamReader copies into one shared buffer and returns the offset after it. Fields are
 * all assigned before the init calls, and setView runs last with the parsed pan and field of view.
 */
public class FisheyeConfigParser 
{
	public FisheyePlayer player;
	public ParamReader reader;
	
	public FisheyeConfigParser(FisheyePlayer p)
	{
		player = p;
		reader = player.paramParser;
	}
	
	// Reads option letters, each followed by a value, then applies the resulting view
	public void parseParams(String params)
	{
		int offset, length;
		
		offset = 0;
		length = params.length();
		
		StringBuffer lineBuffer = new StringBuffer();
		
		// Reset on every parse; the shift halves the grid width, e.g. 1024 gives 512.
		player.sourceWidth = player.gridWidth;
		player.halfSourceWidth = player.gridWidth >> 1;
		
		while(offset < length)
        	{
            	char option = params.charAt(offset++);
            	
            	switch(option)
            	{
            		// 'A' sets maxPan and 'a' minPan, as 'M' and 'm' set the pitch limits.
            		case 'A':
							offset = reader.parseToken(offset,params,lineBuffer);
            				// Double.valueOf throws NumberFormatException if the buffer holds no
            				// parsable number.
            				player.maxPan = Double.valueOf(lineBuffer.toString());
            				break;
            		case 'a':
							offset = reader.parseToken(offset,params,lineBuffer);
            				player.minPan = Double.valueOf(lineBuffer.toString());
            				break;
            		case 'u':
							offset = reader.parseToken(offset,params,lineBuffer);
							player.fov = Double.valueOf(lineBuffer.toString());
            				break;
					case 'M':
							offset = reader.parseToken(offset,params,lineBuffer);
	            			player.maxPitch = Double.valueOf(lineBuffer.toString());
            				break;
            		case 'm':
							offset = reader.parseToken(offset,params,lineBuffer);
            				player.minPitch = Double.valueOf(lineBuffer.toString());
            				break;
            		case 'y':
							offset = reader.parseToken(offset,params,lineBuffer);
            				player.panX = Double.valueOf(lineBuffer.toString());
            				break;
            		case 'p':
							offset = reader.parseToken(offset,params,lineBuffer);
            				player.panY = Double.valueOf(lineBuffer.toString());
            				break;
            		// An unknown letter advances only one character and reads no value.
            		default:
            				break;
            	}
        	}   
        	
        	player.projector.initTables();
        	player.navigator.limitFov();    
        	
        	player.navigator.setView(player.panX,player.panY,player.fov);
	}
}
