/*
 * Contract for a feature module: handleRequest does the work and may throw FeatureException, and
 * destroy releases it. The result hooks do nothing by default, so only handlers that need them
 * override them.
 */
package com.velnetix.merchant.bridge.handler;

import android.content.Intent;

import com.velnetix.merchant.bridge.exception.FeatureException;
import com.velnetix.merchant.bridge.model.BridgeRequest;

public interface FeatureHandler {
    void handleRequest(BridgeRequest request) throws FeatureException;
    void destroy();

    default void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

    }
}
