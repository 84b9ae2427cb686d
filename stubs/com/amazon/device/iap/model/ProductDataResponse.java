// Stand-in for the Amazon purchasing SDK's product data answer: status and products by SKU.
package com.amazon.device.iap.model;

import java.util.Map;

public class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus status, Map<String, Product> productData) {
        this.status = status;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() { return status; }
    public Map<String, Product> getProductData() { return productData; }
}
