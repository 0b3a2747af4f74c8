/*
 * Holds one dialog's title, picture id and ordered sentence list; the constructor starts each one
 * empty.
 */
package com.selvilia.icosmostravellibrary.data;

import java.util.ArrayList;
import java.util.List;

public class DialogData {
	
	public String 	m_sTitle;	
	public String	m_sPictureID;
	public List<SentenceData>	arraySentence;
	
	public DialogData() {		
		m_sTitle = "";
		m_sPictureID = "";
		arraySentence = new ArrayList<SentenceData>();
    }		
}
