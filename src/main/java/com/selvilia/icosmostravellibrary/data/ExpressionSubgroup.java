/*
 * Titled subgroup of sentences, constructed with an empty title and an empty list to append to.
 */
package com.selvilia.icosmostravellibrary.data;

import java.util.ArrayList;
import java.util.List;

public class ExpressionSubgroup {
	
	public String 	m_sTitle;	
	public List<SentenceData>	arraySentence;
	
	public ExpressionSubgroup() {		
		m_sTitle = "";
		arraySentence = new ArrayList<SentenceData>();
    }		
}
