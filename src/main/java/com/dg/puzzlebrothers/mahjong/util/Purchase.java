package com.dg.puzzlebrothers.mahjong.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned or just-bought item, from the store's purchase JSON and its signature. */
public class Purchase {
	private String m_json;
	private String m_signature;
	private String m_sku;

	public Purchase(String json, String signature) throws JSONException {
		m_json = json;
		m_signature = signature;
		// Malformed JSON or a missing productId throws JSONException, so every Purchase has a SKU.
		m_sku = new JSONObject(json).getString("productId");
	}

	public String getSku() { return m_sku; }
	/**
	 * Prints the full purchase JSON and its signature.
	 */
	public String toString() { return "Purchase: " + m_json + " signature " + m_signature; }
}
