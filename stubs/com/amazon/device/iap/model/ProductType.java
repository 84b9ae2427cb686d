// Stand-in for the Amazon purchasing SDK's product kinds.
package com.amazon.device.iap.model;

/**
 * Only ENTITLED here; Amazon's SDK also has CONSUMABLE and SUBSCRIPTION.
 */
public enum ProductType { ENTITLED }
