// Stand-in for the Play billing library's ProxyBillingActivity: the store's purchase screen, which always comes back canceled.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Started with BUY_INTENT and result_receiver. No purchase completes here: it sends "user
 * canceled" (1) through the receiver and finishes.
 */
public class ProxyBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultReceiver receiver = getIntent().getParcelableExtra("result_receiver");
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 1);
        receiver.send(1, result);
        finish();
    }
}
