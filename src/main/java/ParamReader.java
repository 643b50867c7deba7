/**
 * Reads named values from parameter text or from the player and splits strings into fields and
 * tokens. getParam uses findParam on a query string when one is given, and player.getParameter
 * otherwise; both results pass through removeLastFive. findParam scans {name=value} groups and
 * trims them with stripSpaces. parseToken reads one brace-, quote- or space-delimited token and is
 * what HotspotList parses records with, while inBounds tests a point against the player size
 * copied at construction.
 */
public class ParamReader {
    public FisheyePlayer player;
    public int width;
    public int height;

    public ParamReader(FisheyePlayer fp)
    {
	player=fp;
	// Copied once, so inBounds keeps using the size the player had when this reader was built.
	width=player.width;
	height=player.height;
    }



    public String findParam(String str, String name)
    {
	int pos, pos0;
	String s;
	
	if (str==null || name==null)
	    return null;
	pos0=0;
	for (;;) {
	    // Each pass finds the next '{' at or after pos0, and pos0 then moves to its '}', so groups
	    // are read left to right; a missing brace of either kind ends the search with null.
	    if ((pos=str.indexOf('{',pos0))>=0) {
		if ((pos0=str.indexOf('}',pos))>=0) {
		    s=stripSpaces(str.substring(pos+1,pos0));
		    // The trimmed group must start with the name directly followed by '=': for name "fov",
		    // "{ fov=70 }" gives "70", but "{fov = 70}" does not match because it starts "fov ". A
		    // value of only spaces strips to null.
		    if (s!=null && s.startsWith(name+"="))
			return removeLastFive(stripSpaces(s.substring(s.indexOf('=')+1)));
		}
		else return null;
	    }
	    else return null;
	}
    }


    

    /**
     * Counts separators to skip n fields: fieldAt(1,"a,b,c",',') gives "b", fieldAt(3,"a,b,c",',')
     * gives null, and a string with no separator is field 0.
     */
    public final String fieldAt(int n, String str, char sep)   //extract the n-th field from string
    {
	int pos;
	int end;
	
	if (str==null)
	    return null;
	
	pos=0;
	
	for (int i=0;i<n;i++) {
	    end=str.indexOf(sep,pos);
	    if (end==-1)
		return null;
	    pos=end+1;
	}

	end=str.indexOf(sep,pos);
	if (end==-1)
	    return str.substring(pos);
	else
	    return str.substring(pos,end);

    }



   

    /**
     * Returns the index of the closing '}' or quote, or of the whitespace that ends a bare token,
     * or the length if none; sb then holds only the token text. When pos is already at the end, sb
     * is left unchanged.
     */
    public int parseToken(int pos, String str, StringBuffer sb)
    {
	int pos0;
	int l;
	int l0;
	
	pos0=pos;
	l=str.length();
	if (pos>=l) return pos;
	if (str.charAt(pos)=='{') {     // read a brace-enclosed token 
	    // An opener as the last character yields an empty token.
	    if (++pos==l) {
		sb.setLength(0);
		return pos;
	    }
	    pos0=pos;
	    while  (pos<l && str.charAt(pos)!='}') pos++;
	    if (pos<l) {
		// Inserting at 0 and cutting back to the token length drops whatever sb held before.
		sb.insert(0,str.substring(pos0,pos));
		l0=str.substring(pos0,pos).length();
		sb.setLength(l0);
	    }
	    else {
		sb.insert(0,str.substring(pos0));
		l0=str.substring(pos0).length();
		sb.setLength(l0);
	    }
	    return pos;
	}
	if (str.charAt(pos)=='\'') {  // read a quote-enclosed token
	    if (++pos==l) {
		sb.setLength(0);
		return pos;
	    }
	    pos0=pos;
	    while  (pos<l && str.charAt(pos)!='\'') pos++;
	    if (pos<l) {
		sb.insert(0,str.substring(pos0,pos));
		l0=str.substring(pos0,pos).length();
		sb.setLength(l0);
	    }
	    else {
		sb.insert(0,str.substring(pos0));
		l0=str.substring(pos0).length();
		sb.setLength(l0);
	    }
	    return pos;
	}                                     //     reads an un-enclosed token
	while  (pos<l && !isSpace(str.charAt(pos))) pos++;
	if (pos<l) {
	    sb.insert(0,str.substring(pos0,pos));
	    l0=str.substring(pos0,pos).length();
	    sb.setLength(l0);
	}
	else {
	    sb.insert(0,str.substring(pos0));
	    l0=str.substring(pos0).length();
	    sb.setLength(l0);
	}
	return pos;
    }



    
    
    public final int countFields (String str,char sep)   //count fields separated by sep in str
    {
	int pos,num;

	if (str==null)
	    return 0;
	
	pos=0;
	// Fields are separators plus one: "a,,b" gives 3 and "" gives 1.
	num=1;                //there is always at least 1 field
	
	for (;;) {
	    pos=str.indexOf(sep,pos);
	    if (pos==-1) break;
	    else {
		num++;
		pos++;
	    }
	}
	return num;
    }
    
    
    public boolean isSpace(char c)
    {                                                  
	return (c==' ' || c=='\r' || c=='\n' || c=='\t');
    }



    public boolean inBounds(int x, int y)
    {
	return (x>=0 && y>=0 && x<width && y<height);
    }

    public String getParam(String query, String pname)
    {
	String s;

	if (query==null)
	    {

		// With no query string the value comes from the player's parameters; with one, only the
		// query is searched.
		if ((s=removeLastFive(player.getParameter(pname)))!=null) 
		    return s;
	    }
	else
	    {

		if ((s=findParam(query,pname))!=null) 
		    return s;
	    }

	return null;
    }




    public String removeLastFive(String s)
    {
	if (s==null) return null;
	int pos=0;
	int l=s.length();
	// Strings shorter than six characters return as given.
	if (l<6) return s;
	StringBuffer sb=new StringBuffer(0);
	int i;
	// The loop copies the first l-5 characters and the substring appends the remaining five, so
	// "abcdefg" comes back as "abcdefg".
	for (i=0;i<l-5;i++) {
	    sb.append(s.charAt(i));
	}
	sb.append(s.substring(i,l));
	return sb.toString();
    }
	

    public String stripSpaces(String s)
    {
	if (s==null) return null;
	int bpos=0;
	int epos;
	int l=s.length();
	epos=l-1;
	while(bpos<l && isSpace(s.charAt(bpos))) bpos++;
	// An all-whitespace or empty string gives null, not "".
	if (bpos==l) return null;
	while(epos>=0 && isSpace(s.charAt(epos))) epos--;
	if (epos>=0 && epos>=bpos) return s.substring(bpos,epos+1);
	else return null;

    }


}
