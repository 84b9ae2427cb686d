/*
 * Parses one details JSON string. A missing productId or price throws JSONException, which
 * querySkuDetails passes up and queryInventoryAsync reports as -1001.
 */
package com.dg.puzzlebrothers.mahjong.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's store listing, from the details JSON. */
public class SkuDetails {
	private String m_sku;
	private String m_price;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		m_sku = o.getString("productId");
		m_price = o.getString("price");
	}

	public String getSku() { return m_sku; }
	public String getPrice() { return m_price; }
}
