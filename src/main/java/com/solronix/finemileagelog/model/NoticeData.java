/*
 * Serializable notice record whose number, link, type, title and key default to empty strings
 * rather than null, and which prints itself as JSON.
 */
package com.solronix.finemileagelog.model;

import java.io.Serializable;

public class NoticeData extends BaseJsonObject implements Serializable {
	private static final long serialVersionUID = 1L;
	public String no = "";
	public String link = "";
	public String type = "";
	public String title = "";
	public String key = "";

}
