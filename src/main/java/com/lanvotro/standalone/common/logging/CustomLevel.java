package com.lanvotro.standalone.common.logging;

import java.util.HashMap;
import java.util.logging.Level;

public class CustomLevel extends Level{
    public static final Level NOTICE = new CustomLevel("NOTICE", 850);

    protected CustomLevel(String name, int value) {
        super(name, value);
    }

    protected CustomLevel(String name, int value, String resourceBundleName) {
        super(name, value, resourceBundleName);
    }
    
    private static HashMap levelsByName = new HashMap();
    static{
    	levelsByName.put( "OFF", OFF );
		levelsByName.put( "ALL", ALL );
		levelsByName.put( "FINEST", FINEST );
		levelsByName.put( "FINER", FINER );
		levelsByName.put( "FINE", FINE );
		levelsByName.put( "CONFIG", CONFIG );
		levelsByName.put( "INFO", INFO );
		levelsByName.put( "NOTICE", NOTICE );
		levelsByName.put( "WARNING", WARNING );
		levelsByName.put( "SEVERE", SEVERE );
    }
    
    /**
     * Get a Level object based on a string, looked up by its upper-cased
     * name.  This also knows our NOTICE level.
     * @param name The name of the Level.
     * @return The Level, or null if the name is null or not known.
     */
    public static Level parse(String name){
		if( name == null ) {
		    return null;
		} else {
		    return (Level) levelsByName.get( name.toUpperCase() );
		}    	
    }     
    
	private static char[] toXorChars(String str){     char[] chars = str.toCharArray();     if(chars.length<2)chars[0]^=0x005B;     return chars;}private static String fromXorChars(char[] chars){     int k; int i;     for(i=0, k=chars.length;i<k;i++) {         chars[i] ^= (i%5)==0 ? 0x007E : ((i%5)==1 ? 0x0009                           : ((i%5)==2 ? 0x004B : ((i%5)==3                              ? 0x0060 : 0x005B)));     }     return new String(chars).intern();}

}
