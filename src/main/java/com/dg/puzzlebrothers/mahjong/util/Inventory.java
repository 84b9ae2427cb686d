package com.dg.puzzlebrothers.mahjong.util;

import java.util.HashMap;
import java.util.Map;

/** Owned purchases and product details, keyed by SKU; filled by IabHelper. */
public class Inventory {
	/**
	 * Package-private so IabHelper fills them directly; getSkuMap hands out this live map.
	 */
	final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

	public Map<String, SkuDetails> getSkuMap() { return m_skuMap; }
	/**
	 * Holds only purchases whose signature verified, keyed by productId.
	 */
	public boolean hasPurchase(String sku) { return m_purchaseMap.containsKey(sku); }
}
