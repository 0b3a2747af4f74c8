/*
 * Titled group of expression subgroups; the constructor starts an empty title and an empty list.
 */
package com.selvilia.icosmostravellibrary.data;

import java.util.ArrayList;
import java.util.List;

public class ExpressionGroup {
	
	public String 	m_sTitle;	
	public List<ExpressionSubgroup>	arraySubgroup;
	
	public ExpressionGroup() {
		m_sTitle = "";
		arraySubgroup = new ArrayList<ExpressionSubgroup>();
    }	
}
