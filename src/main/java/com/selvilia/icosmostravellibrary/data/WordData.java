/*
 * Holds one word in four languages plus an audio id and a picture id; all six strings start empty
 * and setContent overwrites them together.
 */
package com.selvilia.icosmostravellibrary.data;

public class WordData {
	
	public String 	m_sTChName;
	public String 	m_sSChName;
	public String 	m_sJpnName;
	public String 	m_sEngName;
	public String	m_sEngAudioID;
	public String	m_sPictureID;
	
	
	public WordData() {
		m_sTChName = "";
		m_sSChName = "";
		m_sJpnName = "";
		m_sEngName = "";	
		m_sEngAudioID = "";
		m_sPictureID = "";
    }
	
    /**
     * Arguments are stored as given, so a null argument replaces the empty default.
     */
    public void setContent(String sTChName, String sSChName, String sJpnName, String sEngName, String sEngAudioID, String sPictureID) {
    	m_sTChName = sTChName;
    	m_sSChName = sSChName;
    	m_sJpnName = sJpnName;
    	m_sEngName = sEngName;
    	m_sEngAudioID = sEngAudioID;
    	m_sPictureID = sPictureID;
    }		
}
