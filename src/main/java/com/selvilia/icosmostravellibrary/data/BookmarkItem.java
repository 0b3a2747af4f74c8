/*
 * Bookmark record holder whose constructor sets every string empty and iSelect to zero.
 */
package com.selvilia.icosmostravellibrary.data;

public class BookmarkItem {
	
	public String	sPrimaryKey;
	public String 	sData;
	public Integer 	iSelect;
	public String	sCreateTime;
	
	public BookmarkItem() {
		sPrimaryKey = "";
		sData = "";
		iSelect = 0;
		sCreateTime = "";
	}
}
