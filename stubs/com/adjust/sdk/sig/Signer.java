/*
 * Stand-in for com.adjust.sdk.sig.Signer, the class of Adjust's signature library (an AAR whose native
 * code runs only on a device). It belongs to the Adjust backend stand-in: the SDK refuses to start
 * without this class and calls it by reflection. It adds no signature, which only the real backend checks.
 */
package com.adjust.sdk.sig;

import android.content.Context;

import java.util.Map;

public class Signer {

    public void onResume() {
    }

    public void sign(Context context, Map<String, String> parameters, Map<String, String> extraParameters,
                     Map<String, String> signature) {
    }
}
