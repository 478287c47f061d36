/*
 * Holds static license-related settings: two arrays of encoded string chunks, error message texts,
 * a numeric default, and server host, port and alias fields that can be changed. Three small
 * static methods report the registration state, whether the encoded label is set, and a default
 * response text. The public static fields are the only state these methods share.
 */
package com.calvitro.codec.util;

public class LicenseConfig {
     
     public final static String encodedLabel = "MTI3LjAuMC4x";
    public final static boolean featureEnabled = true ;
    public final static boolean featureDisabled = false ;
     
    /**
     * Each element is two literals joined at compile time; this array and encodedChunksB have the
     * same five-element length and an identical first element.
     */
    public final static String[] encodedChunksA = {
		    	    	
       "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+" + "PwwLPVNkcW5zdUJpYG9mZEhv",

       "Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAsh" + "IT1MYHlTZHFuc3VyIXNkcW5z",

       "dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa9" + "7bPjy6ax3aK7xuq97bPoxfu0",

       "xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0u" + "c2RxbnN1RWRyYj8MCyEhPS5M",

       "YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFu" + "c3VCaWBvZmRIb2duPw=="

       
    };  
	
    
    public final static String[] encodedChunksB = {
    	    	
       "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+" + "PwwLPVNkcW5zdUJpYG9mZEhv",

       "Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAsh" + "IT1MYHlTZHFuc3VyIXNkcW5z",

       "dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJz" + "YHhKaDk2TU1oeHBkdjJKTjd5",
       "KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4" + "eE1kMHlMa3V3UTZKM3Jobnh0",
       "ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxg" + "eVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="

       
    };  
	
    
     public final static  String ipErrorMessage = "Error IP address，trial edition only allow visit use ip address:127.0.0.1 !" ;
     public final static  String dllErrorMessage = "Error! Can not find class:MaxReportLicense.Dll,please check your system setting path:\n\n or your softdog setup error!" ;
     public final static  String softdogErrorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	 
     public final static int defaultLimit = 190;
	 
     /**
      * Unlike the constants above, these three are not final, so any code can reassign them at run
      * time and every reader sees the change.
      */
     public static String serverHost  = "127.0.0.1";
	 public static String serverPort = "8080";
	 public static String serverAlias = "ccsw";
		 
		
		/**
		 * Public, non-final and shared by every caller of the class.
		 */
		public static int counter = 0;

	 	 
	 /**
	  * Always returns false, whatever the other fields hold.
	  */
	 public static boolean isRegistered() { 
		 return false;
	 }
	 
	 /**
	  * Always true, because the field is a final constant initialized to a non-null literal.
	  */
	 public static boolean hasEncodedLabel(){
		return  (LicenseConfig.encodedLabel != null) ;
	 }
	 
	 
	 /**
	  * 取得默认的信息响应文本
	  * @return
	  */
	    public static String getDefaultText(){
	    	// Returns the empty string rather than null, so callers can concatenate or check
	    	// length without a null test.
	    	return "";
	    }

}
