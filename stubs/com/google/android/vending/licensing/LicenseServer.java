// Stand-in for the licence server behind the expansion-file download: it logs what it is asked
// with and always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class LicenseServer {
    public static boolean allows(Context context, String publicKey, byte[] salt) {
        Log.i("LicenseServer", "refused " + context.getPackageName() + " key " + publicKey
                + " salt " + Arrays.toString(salt));
        return false;
    }
}
