// Stand-in for the Amazon purchasing SDK's receipt: the SKU bought and its product kind.
package com.amazon.device.iap.model;

public class Receipt {
    private final String sku;
    private final ProductType productType;

    public Receipt(String sku, ProductType productType) {
        this.sku = sku;
        this.productType = productType;
    }

    public String getSku() { return sku; }
    public ProductType getProductType() { return productType; }
}
