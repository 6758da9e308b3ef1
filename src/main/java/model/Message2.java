/*
 * Serializable message record with a header, title, subtitle, body and priority.
 */
package model;

import java.io.Serializable;

public class Message2 implements Serializable {
	private Header header;
	private String title;
	private String subtitle;
	private String body;
	private int priority;

	/**
	 * Leaves every field null and priority at 0. body has no setter, so it can be set only through
	 * the full constructor.
	 */
	public Message2() {
	}


	public Header getHeader() {
		return header;
	}

	public String getTitle() {
		return title;
	}


	public int getPriority() {
		return priority;
	}

	public String getBody() {
		return body;
	}
	
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * body2 is accepted but not kept.
	 */
	public Message2(Header header, String title, String subtitle, String body, String body2, int priority) {
		super();
		this.header = header;
		this.title = title;
		this.subtitle = subtitle;
		this.body = body;
		this.priority = priority;
	}


	public void setHeader(Header header) {
		this.header = header;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


}
