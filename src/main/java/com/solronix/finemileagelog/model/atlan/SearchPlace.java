/*
 * Serializable result of a place search: counters for the whole result and the current page, plus
 * the list of PlaceItem entries. The constructor creates the list before calling initData, because
 * initData clears it.
 */
package com.solronix.finemileagelog.model.atlan;

import com.solronix.finemileagelog.model.BaseJsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchPlace extends BaseJsonObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int TotCnt;
	public int ItemCnt;
	public int SchType;
	public int CurPgNo;
	public List<PlaceItem> Item;
	
	public SearchPlace() {
		Item = new ArrayList<PlaceItem>();
		initData();
	}
	
	public void initData() {
		this.TotCnt = 0;
		this.ItemCnt = 0;
		this.SchType = 0;
		this.CurPgNo = 0;
		this.Item.clear();
	}
	
	/**
	 * Gives back the item at index, or null if the list is null or index is past its end; a
	 * negative index is not checked and goes straight to List.get.
	 */
	public PlaceItem getPlaceItemByIndex(int index) {
		if (Item != null && index < Item.size()) {
			return Item.get(index);
		}
		
		return null;
	}
}
