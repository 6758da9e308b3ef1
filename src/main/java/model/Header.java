/*
 * Serializable message header holding a code and a text.
 */
package model;

import java.io.Serializable;

public class Header implements Serializable {
	private String code;
	private String text;
	
	/**
	 * Sets only code; text stays null.
	 */
	public Header(String code, String text) {
		this.code = code;		
	}
	
	public String getText() {
		return text;
	}

	public String getCode() {
		return code;
	}
	
	
	/**
	 * ans and version are accepted but not stored.
	 */
	public Header(String ans, String code, String text, String version) {
		super();
		this.code = code;
		this.text = text;
	}
	
}
