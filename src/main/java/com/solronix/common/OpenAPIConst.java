/*
 * Constants for the Daum local geo API: two API keys, the address-to-coordinate URL, a host path
 * and the name of the detailed reverse-geocoding method.
 */
package com.solronix.common;

public class OpenAPIConst
{
	public static final String DAUM_API_KEY = "YOUR_DAUM_API_KEY";
	public static final String DAUM_REVERSE_GEOCODER_URL = "http://apis.daum.net/local/geo/addr2coord";
	
	public static final String DAUM_LOCAL_API_KEY = "YOUR_DAUM_LOCAL_API_KEY"; 
	public static final String DAUM_LOCAL_API_HOST = "apis.daum.net/local/geo/"; 
	
	public static final String DAUM_DETAIL_REVERSE_GEOCODER_METHOD_NAME = "coord2detailaddr"; 
}
