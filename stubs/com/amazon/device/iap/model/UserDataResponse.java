// Stand-in for the Amazon purchasing SDK's user data answer; the store reads nothing from it.
package com.amazon.device.iap.model;

public class UserDataResponse {
}
