package com.ralnoro.mkt.mobile.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SASCollectorEvent {

	private String eventKey;
	private Map<String, String> attributes;
	private List<Map<String, String>> cartItems;


	/**
	 *
	 * @param eventKey The event name
	 * @param attributes A name/value pair.
	 */
	public SASCollectorEvent(String eventKey, Map<String, String> attributes) {
		this.eventKey = eventKey;
		this.attributes = attributes;	
		this.cartItems = new ArrayList<Map<String,String>>();
	}

	public SASCollectorEvent(String eventKey) {
		this.eventKey = eventKey;
		this.attributes = null;
		this.cartItems = new ArrayList<Map<String,String>>();		
	}
	
	public SASCollectorEvent() {
		this.eventKey = null;
		this.attributes = null;
		this.cartItems = new ArrayList<Map<String,String>>();		
	}

	public void addAttribute(String key, String value) {
		if(this.attributes == null)
			this.attributes = new HashMap<String, String>();

		this.attributes.put(key, value);
	}

	public void setAttributes(HashMap<String, String> inputAttributes) {
		this.attributes = new HashMap<String, String>(inputAttributes);
	}

	/**
	 *
	 * Store the attributes for a cart item as key/value pairs.
	 *
	 * @param cartItem A map of the cart properties.
	 * @return The cart item index.
	 */
	public int addCartItem(Map<String, String> cartItem) {
		cartItems.add(cartItem);
		return cartItems.size() - 1;
	}

	/**
	 *
	 * Remove a single cart item from the collection.
	 *
	 * @param index Remove a single cart item at the given index.
	 */
	public void removeCartItems(int index) {
		if (index >= 0 && index < cartItems.size()) {
			cartItems.remove(index);
		}
	}

	/**
	 * Clear cart attributes.
	 */
	public void clearCartItems() {
		cartItems.clear();
	}

	@Override
	public String toString() {
		return String.format("%s %s %s", this.eventKey, this.attributes, this.cartItems);
	}

	public Map<String, String> getAttributes() { return this.attributes; }
	public List<Map<String, String>> getCartItems() { return this.cartItems; }
	public String getEventKey() { return this.eventKey; }
	public void setEventKey(String key) { this.eventKey = key; }
}
