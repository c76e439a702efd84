/*
 * Fetches the boot image details for one device. A static block builds the chain and the shared
 * instance. The chain's getData sends a REQ0013 request with the caller's tid and this phone's MAC
 * address as BSSID, then maps the reply onto BootImageData with Gson.
 */
package com.solronix.finemileagelog.model.decoratenavi;

import com.solronix.common.Utils;
import com.solronix.finemileagelog.FineRemoconApp;
import com.solronix.finemileagelog.model.DataChain;
import com.solronix.finemileagelog.model.DataFacade;
import com.solronix.network.API;
import com.solronix.network.NetworkException;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BootImageDataFacade extends DataFacade<BootImageDataFacade.Parameter, BootImageData> {
	public static BootImageDataFacade instance;
	
	static {
		DataChain<BootImageDataFacade.Parameter, BootImageData> bootImageChain = new DataChain<BootImageDataFacade.Parameter, BootImageData>() {
			@Override
			protected BootImageData getData(final BootImageDataFacade.Parameter param) throws NetworkException, JSONException {
				// Overwrites any mac the caller set, so only tid is really taken from the caller.
				// The mac stays in param after the call returns.
				param.mac = Utils.getMACAddress(FineRemoconApp.getApp());
				JSONObject json = API.get("REQ0013" + "?TID=" + param.tid + "&" + "BSSID=" + param.mac);
				
				Gson gson = new Gson();
				// A reply missing a field leaves that field at its Java default, for example
				// imgsize 0.
				BootImageData data = gson.fromJson(json.toString(), BootImageData.class);
				
				return data;
			}
		};
		
		instance = new BootImageDataFacade(bootImageChain);
	};
	
	public BootImageDataFacade(DataChain<Parameter, BootImageData> chain) {
		super(chain);
	}
	
	public static BootImageDataFacade getInstance() {
		return instance;
	}
	
	/**
	 * Callers need to set only tid, because mac is filled in during the request.
	 */
	public static class Parameter implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public String tid;
		public String mac;
	}
}
