/*
 * Small static helpers for a report layer: parseField and splitTokens scan text with a character
 * state machine to find field references written as @name, :name or @"quoted name", and trimBefore
 * shortens the caller's StringBuffer after a field. The rest read and write whole files, XOR
 * bytes, replace substrings, escape XML and re-decode strings. decodeString records failures in
 * the shared errorLog buffer.
 */
package com.calvitro.maxreport.event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ByteTransform {
  
  	/** Kopiere text bis zum ersten Feld (@name, :name oder @"name") nach buffer,
  	 * schneide text hinter dem Feld ab und liefere den Feldnamen; ohne Feld null */
  	public static String parseField(StringBuffer text,StringBuffer buffer) {
  		if (text==null) return null;
  		int state=0;
  		int col=text.length();
  		StringBuffer sb=new StringBuffer();
  	  int indexSB=0;
  	  buffer.setLength(0);
  		
      for (int i=0;i<col ;i++ ) {
      	char ch=text.charAt(i);
      	switch (state) {
  			case 0: switch (ch) {
  					case '@': 
  					case ':': 
  					      state=1;
  					      sb.setLength(0);
  					      break;
  					  // A double-quoted literal is copied into buffer without its quotes, so @ or
  					  // : inside it does not start a field; indexSB marks where the literal
  					  // begins.
  					  case '"': indexSB=buffer.length();
  					            state=3;
  					            break;  					
  			  	default: 
  			  	   buffer.append(ch);
  			  } ;break;
  			case 1: switch (ch) {
  					case '"': state=2;break;
  					// The terminating character is kept in text, so the caller still sees it; "@"
  					// followed directly by a non-name character returns an empty name.
  					default: if (!Character.isLetterOrDigit(ch) && ch!='_') {
  						         trimBefore(text,i);
  								   return sb.toString();
  					         } else
  						       sb.append(ch); 					
  			  } ;break;
  			case 2: switch (ch) {
  					case '"': 
  				   	    // Cuts behind the closing quote, so the quote itself is dropped from text.
  				   	    trimBefore(text,i+1);
  						    return sb.toString();  					      
  			  	default: sb.append(ch);
  			  	           break;   			  	
  			  } ;break;
  			case 3: switch (ch) {
  					case '"':  // Doppelte Hochkomma
  					      // An empty literal "" yields one literal quote character, because
  					      // nothing was appended since the opening quote.
  					      if (indexSB==buffer.length()) buffer.append('"');
  						                 state=0; break;
  			  	default: 
  			  	   buffer.append(ch);
  			  } ;break;
  			} ;
      }
      // A bare name running to the end of text is still a field; text becomes empty.
      if (state==1) {
  				trimBefore(text,col);
  				return sb.toString();
      }
      if (state==3) {
  			// An unclosed literal gets its opening quote back at indexSB. An unclosed @"... falls
  			// through to null.
  			buffer.insert(indexSB,'"');          
  			}
      return null;
  	}
  
  	/** Schneide die ersten i Zeichen ab, und speichere den Rest in text */
  	public static void trimBefore(StringBuffer text,int i) {
  		// Indices past the length make substring throw StringIndexOutOfBoundsException.
  		String help=text.toString();
  		help=help.substring(i);
  		text.setLength(0);
      int c=help.length();
      for (int k=0;k<c;k++) 
      		text.append(help.charAt(k));
  	}
  	
  	/** Zerlege
  	 * <pre>
  	 * 2003:15:22 hallo > "15","22"
  	 * @iso:language ger > "iso","language"
  	 * </pre>
  	 */	 
    public static Vector splitTokens(String text) {
     
    		Vector vec=new Vector(10);
    		if (text==null || text.trim().length()==0) return vec;
  
    		int state=0;
    		StringBuffer sb=new StringBuffer();
  
    		int col=text.length();
        for (int i=0;i<col ;i++ ) { 
        	char ch=text.charAt(i);
        	switch (state) {
  				case 0: switch (ch) {
  						case '@': 
  						case ':': 
  						      state=1;
  						      sb.setLength(0);
  						      break;
  						  // Single-quoted regions are skipped, so markers inside them are ignored.
  						  case '\'':
  						  	   state=3;
  						  	   break;					
  				  } ;break;
  				case 1: switch (ch) {
  						case '"': state=2;break;
  						default: if (!Character.isLetterOrDigit(ch) && ch!='_') {
  						         state=0;
  							     vec.addElement(sb.toString());
  							     // The terminator may itself start the next field: for "2003:15:22
  							     // hallo" the second ':' ends "15" and, re-read in state 0, starts
  							     // "22". The result is "15","22"; text outside fields is dropped.
  							     i--; // Wiederhole die Auswertung dieses Zeichens ein zweites Mal
  					         } else
  						       sb.append(ch);				
  				  } ;break;
  				case 2: switch (ch) {
  						case '"': state=0;
  						      vec.addElement(sb.toString());
  				  	           break;  			  		
  				  	default: sb.append(ch);
  				  } ;break; 					  	
  				case 3: switch (ch) {
  						case '\'': 
  							state=0;
  							break;
  						}
  						break;
  				} ;
        }
  			// A name still open at the end is added; an open single-quoted region adds nothing.
  			if (state!=0 && state!=3) {
  				vec.addElement(sb.toString());
  			}
    		return vec;
    }
  			
    /**    Lies die Bytes einer Datei in ein byte-Array ein */
    public static byte[] readFileBytes(String fileName) throws IOException {
    	File file=new File(fileName);
    	long len=file.length();
    	byte[] b=new byte[(int) len];
    	FileInputStream fis=new FileInputStream(file);
    	int gelesen=fis.read(b);
    	// A single read that returns fewer bytes than the file length is reported as an
    	// IOException.
    	if (gelesen!=len) throw new IOException("Only read "+gelesen+" of "+len+" for "+file);
    	fis.close();
    	return b;
    }
      
     /**    Schreibe ein byte-Array in eine Datei */
    public static void writeFileBytes(String fileName, byte[] b) throws IOException {
    	FileOutputStream fos=new FileOutputStream(fileName);
    	fos.write(b);
    	fos.close();
    }
      
    /**    Verschluessele byte-Array mit Xor und key */
    public static byte[] xorBytes(byte[] b, int key) {
    	long len=b.length;
    	byte[] b2=new byte[(int) len];
    	try {
  	       Integer iKey=new Integer(key);
  			   short  shKey=iKey.shortValue();
      	   for (int i=0;i<len;i++) {
      	       byte bb=b[i];
      	      // Only bits 8 to 15 of key are used: key 0x1234 XORs every byte with 0x12. Applying
      	      // it twice restores the input.
      	      bb^=(shKey>>8);
      	      b2[i]=bb;
      	     }   
      } 
      catch (Exception e) {System.out.println(e);}      
    	return b2;
    }
  
   	/**    Ersetze in text alle pattern durch replacement*/
   	public static String replaceAll(String text, String pattern, String replacement) {
    		int p;
    		StringBuffer buffer=new StringBuffer(text.length()*4);
    		// Plain, non-regex matching; replaced text is not rescanned, so
    		// replaceAll("aaa","aa","b") gives "ba".
    		while ((p=text.indexOf(pattern))>=0) {
    			buffer.append(text.substring(0,p));
    			buffer.append(replacement);
    			text=text.substring(p+pattern.length());
    		}
    		buffer.append(text);            
    		return buffer.toString();    
   	}
  
   	/**    Ersetze Zeichen, so dass XML-Text daraus werden kann*/
   	public static String escapeXml(String text) {
  		  if (text==null) return null;
  			// & must go first, or the & of the later entities would be escaped again, giving
  			// "&amp;lt;".
  			text=replaceAll(text,"&","&amp;");
  			text=replaceAll(text,"\"","&quot;");
  			text=replaceAll(text,"<","&lt;");
  			text=replaceAll(text,">","&gt;");
  			text=replaceAll(text,"\'","&apos;");
  			return text;
   	}
  
   	/**    Kodiere text mit fromEncoding und lies die Bytes als toEncoding; Codierungen wie ISO8859-1, UTF-8*/
   	public static String decodeString(String text,String fromEncoding,String toEncoding) {
  		if (text==null) return text; 
  		if (fromEncoding==null) return text;
  		if (toEncoding==null) return text;
  			
  			try {
  			   // Reinterprets characters: "ä" encoded as UTF-8 and read as ISO8859-1 becomes "Ã¤".
  			   byte[] bytes=text.getBytes(fromEncoding);
  			   String hString=new String(bytes,toEncoding);
  			   return hString;
        }
         catch (Exception ex) {
  			   // An unknown encoding name is only logged here; the original text is returned
  			   // unchanged.
  			   errorLog.append("    coding switch error    ");
         }     
         return text;
   	}
  	
  	private static int seedA=52845;
    private static int seedB=22719;
     
    /**
     * Static and shared by all callers; it only ever grows, since nothing shown clears it.
     */
    public static StringBuffer errorLog=new StringBuffer("");  
}
