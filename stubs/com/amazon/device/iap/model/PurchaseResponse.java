// Stand-in for the Amazon purchasing SDK's purchase answer: status and the receipt, if any.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, ALREADY_PURCHASED, FAILED }

    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() { return status; }
    public Receipt getReceipt() { return receipt; }
}
