/*
 * One entry in a coin ranking, tied to a device by Tid. It has a helper that finds a device's
 * entry in a list.
 */
package com.solronix.finemileagelog.model.safecoin;

import java.io.Serializable;
import java.util.List;

public class RankItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int Rank;
	public int RNum;
	public String CTypeID;
	public String Tid;
	public String CarName;
	public long mCoin; 
	
	/**
	 * Does a linear scan and returns the first entry whose Tid equals tid. It returns null for a
	 * null or empty list or when nothing matches. Each entry's Tid must be non-null, because
	 * equals is called on it.
	 */
	public static RankItem getRankItem(List<RankItem> rankItems, String tid) {
		if (rankItems == null || rankItems.size() == 0)
			return null;
		
		RankItem rankItem;
		for (RankItem ri : rankItems) {
			rankItem = ri;
			
			if (rankItem.Tid.equals(tid))
				return rankItem;
		}
		
		return null;
	}
	
}
