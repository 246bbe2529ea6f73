/*
 * Push message layout with public fields: ids, placement and template strings, an array of action
 * buttons and one content block, whose nested types describe colors, fonts and text.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

public class PushData {
	public String creativeId;
	public String dismissEvent;
	public String eventId;
	public String placement;
	public String taskId;
	public String template;

	/**
	 * Starts as an empty array and a fresh Content, so these fields are non-null until reassigned.
	 */
	public Action[] actions = new Action[0];
	public boolean constrainWidths = false;

	public Content content = new Content();

	public static class Action {
		public MsgColor background;
		public int cornerRadius = 0;
		public MsgFont font;
		public String label;
		public String link;
		public String event;
	}

	public static class MsgColor {
		public boolean border;
		public String borderColor;
		public String color;
	}

	public static class Content {
		public MsgColor background;
		public String body;
		public MsgFont bodyFont;
		public String graphic;
		public MsgColor graphicBorder;
		public String title;
		public MsgFont titleFont;
	}

	public static class MsgFont {
		public String color;
		public int size;
		public String style;
	}

}
