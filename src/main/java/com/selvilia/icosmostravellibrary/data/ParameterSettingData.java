/*
 * Holds playback and display settings behind plain getters and setters that store values without
 * any range or consistency checks.
 */
package com.selvilia.icosmostravellibrary.data;

public class ParameterSettingData {
	
	/**
	 * The three boolean options are independent of each other, and nothing here enforces any
	 * combination of them.
	 */
	private boolean 	m_bBackgroundPlay;	
	private boolean 	m_bAutoRecyclePlay;
	private boolean 	m_bAutoPlayNext;
	private int 		m_iPlaySpeed;		
	private int 		m_iTransLanguage;
	private int 		m_iFontSize;
	
	public boolean get_bBackgroundPlay() {
		return m_bBackgroundPlay;
	}
	public void set_bBackgroundPlay(boolean _bBackgroundPlay) {
		this.m_bBackgroundPlay = _bBackgroundPlay;
	}
	public boolean get_bAutoRecyclePlay() {
		return m_bAutoRecyclePlay;
	}
	public void set_bAutoRecyclePlay(boolean _bAutoRecyclePlay) {
		this.m_bAutoRecyclePlay = _bAutoRecyclePlay;
	}
	public boolean get_bAutoPlayNext() {
		return m_bAutoPlayNext;
	}
	public void set_bAutoPlayNext(boolean _bAutoPlayNext) {
		this.m_bAutoPlayNext = _bAutoPlayNext;
	}	
	public int get_iPlaySpeed() {
		return m_iPlaySpeed;
	}
	public void set_iPlaySpeed(int _iPlaySpeed) {
		this.m_iPlaySpeed = _iPlaySpeed;
	}
	public int get_iTransLanguage() {
		return m_iTransLanguage;
	}
	public void set_iTransLanguage(int _iTransLanguage) {
		this.m_iTransLanguage = _iTransLanguage;
	}
	public int get_iFontSize() {
		return m_iFontSize;
	}
	public void set_iFontSize(int _iFontSize) {
		this.m_iFontSize = _iFontSize;
	}
	
	/**
	 * The empty constructor leaves every flag false and every int zero, so callers must set each
	 * value they rely on.
	 */
	public ParameterSettingData() {}	
}
