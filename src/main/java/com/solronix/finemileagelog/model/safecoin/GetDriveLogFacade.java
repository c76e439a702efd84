/*
 * Loads a key's drive log list from the server as DriveLogData entries. A static block builds the
 * chain, calls setNetworkChain on it and creates the shared instance. The chain sends a REQB001
 * request to the base URL that API.getURL_14807 returns and maps each entry of the "data" array
 * with Gson. The private saveCsv writes rows from a JSON array to a CSV file on external storage.
 */
package com.solronix.finemileagelog.model.safecoin;

import android.os.Environment;

import au.com.bytecode.opencsv.CSVWriter;

import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriveLogFacade extends DataFacade<GetDriveLogFacade.Parameter, LinkedList<DriveLogData>> {
	private static final String TAG = "GetDriveLogFacade";
	
	public static GetDriveLogFacade instance;
	
	static {
		DataChain<Parameter, LinkedList<DriveLogData>> driveLogChain = new DataChain<Parameter, LinkedList<DriveLogData>>() {
			@Override
			protected LinkedList<DriveLogData> getData(Parameter param) throws NetworkException, JSONException {
				JSONObject json = API.get("REQB001" + "?KEY=" + param.fuckey, API.getURL_14807());
				
				// getJSONArray throws JSONException if "data" is missing, so a reply without it
				// fails instead of giving an empty list.
				JSONArray jArray = json.getJSONArray("data");
				LinkedList<DriveLogData> driveLogs = new LinkedList<DriveLogData>();
				
				for(int i=0;i<jArray.length();i++){
					JSONObject driveLogJsonObject = jArray.getJSONObject(i);
					
					Gson gson = new Gson();
					DriveLogData driveLog = gson.fromJson(driveLogJsonObject.toString(), DriveLogData.class);
					
					// Adding at index i appends, since the list has exactly i items at that point,
					// so the log keeps the server's order.
					driveLogs.add(i,driveLog);
		          }
				return driveLogs;
			}
		};
		
		driveLogChain.setNetworkChain();
		instance = new GetDriveLogFacade(driveLogChain);
	};
	
	public static GetDriveLogFacade getInstance() {
		return instance;
	}
	
	/**
	 * Writes one CSV row per array element with the element's Id, value and name, into
	 * DriveLog/test1.csv under external storage. Any exception is printed and the rest of the
	 * write is dropped.
	 */
	private void saveCsv(JSONArray jsonArray){

		JSONObject jsonObject = null;
		
		try{
		String str_sdcard_path= Environment.getExternalStorageDirectory().getAbsolutePath();
		String str_logs_dirname = str_sdcard_path +"/DriveLog/";

			File dir = new File(str_logs_dirname);
			if (!dir.exists())
			{
				// mkdir creates only the last folder; it relies on the storage root already
				// existing.
				dir.mkdir();
			}
			
			File outFile = new File(str_logs_dirname, "test1.csv");

			// write data.
			if (!outFile.exists())
			{
				outFile.createNewFile();
			}
			if (outFile.exists())
			{
				// FileWriter without an append flag empties the file first, so each call replaces
				// what an earlier call wrote.
				CSVWriter csvWriter = new CSVWriter(new FileWriter(outFile), ',');

				int jsonArrayLen = jsonArray.length();
				
				String[][] strList_nextLine = new String[jsonArrayLen][];

				for(int i=0;i<jsonArrayLen;i++){
					jsonObject = (JSONObject)jsonArray.get(i);
		        	
		        	int jsonStringArrayLen =jsonObject.length();
					// The row length equals the object's key count, so keys beyond three leave
					// null slots. An object with fewer than three keys throws and ends the write
					// through the outer catch.
					String[] jsonStringArray = new String[jsonStringArrayLen];
					
					jsonStringArray[0] = jsonObject.getString("Id");
					jsonStringArray[1] = jsonObject.getString("value");
					jsonStringArray[2] = jsonObject.getString("name");
					
					strList_nextLine[i] = jsonStringArray;
					csvWriter.writeNext(strList_nextLine[i]);
		        }
				
				csvWriter.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
	}

	
	public GetDriveLogFacade(DataChain<Parameter, LinkedList<DriveLogData>> chain) {
		super(chain);
	}
	
	
	/**
	 * Carries the KEY value for the REQB001 request in fuckey.
	 */
	public static class Parameter implements Serializable {
		private static final long serialVersionUID = 1L;

		public String fuckey;
	}

}
