/*
 * Holds one popular area's title and the URLs its map screen downloads. The fields are set once in
 * the constructor and exposed only through package-private getters, with no setters.
 */
package com.norvato.android.populararea;

public class PopularAreaUrls{
	 private String title;
	 private String trafficMapUrl;
	 private String trafficTimeUrl;
	 private String noTrafficMapUrl;	
	 private String imageUrl;
	 private String timeUrl;
	 /**
	  * All arguments are positional strings, so swapping two URLs still compiles and silently
	  * loads the wrong resource.
	  */
	 public PopularAreaUrls(String title,String trafficMapUrl,String trafficTimeUrl,String noTrafficMapUrl
			 ,String noTrafficTimeUrl,String imageUrl,String timeUrl){
		 this.title = title;
		 this.trafficMapUrl = trafficMapUrl;
		 this.trafficTimeUrl = trafficTimeUrl;
		 this.noTrafficMapUrl = noTrafficMapUrl;
		 this.imageUrl = imageUrl;
		 this.timeUrl = timeUrl;		 		 
	 }
	 
	 String getTrafficTimeUrl(){
		 return this.trafficTimeUrl;
	 }
	
	 String getTrafficMapUrl(){
		 return this.trafficMapUrl;
	 }
	 String getTitle(){
		 return this.title;
	 }
	 String getTimeUrl(){
		 return this.timeUrl;
	 }
	 String getImageUrl(){
		 return this.imageUrl;
	 }
	 String getNoTrafficMapUrl(){
		 return this.noTrafficMapUrl;
	 }
}
