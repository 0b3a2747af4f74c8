/*
 * Holds one category's id and four language names; setContent replaces all four names in one call.
 */
package com.selvilia.icosmostravellibrary.data;

public class ContentCategory {

	public int 		m_iCategoryID;
	public String 	m_sTChName;
	public String 	m_sSChName;
	public String 	m_sJpnName;
	public String 	m_sEngName;		

	/**
	 * Names start empty, while m_iCategoryID keeps the int default of zero until assigned.
	 */
	public ContentCategory() {
		m_sTChName = "";
		m_sSChName = "";
		m_sJpnName = "";
		m_sEngName = "";	
    }

    public void setContent(String sTChName, String sSChName, String sJpnName, String sEngName) {
    	m_sTChName = sTChName;
    	m_sSChName = sSChName;
    	m_sJpnName = sJpnName;
    	m_sEngName = sEngName;
    }
}
