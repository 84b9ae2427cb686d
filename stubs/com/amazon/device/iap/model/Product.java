// Stand-in for the Amazon purchasing SDK's product listing: SKU and localized price.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
