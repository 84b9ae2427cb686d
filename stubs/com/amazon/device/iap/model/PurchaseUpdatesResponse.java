// Stand-in for the Amazon purchasing SDK's owned-items answer: status, one page of receipts, more to come.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
    /**
     * Only SUCCESSFUL here; Amazon's SDK also has FAILED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() { return status; }
    public List<Receipt> getReceipts() { return receipts; }
    public boolean hasMore() { return hasMore; }
}
