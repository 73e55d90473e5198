// Stand-in of the cashier app's payment activity, which runs only on the POS device. Used by the
// tests alone. It takes no payment: every request is answered unpaid, with its amt and order_no.
package com.newland.caishen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent reply = new Intent();
        reply.putExtra("reason", "stand-in: no payment taken");
        reply.putExtra("amt", request.getStringExtra("amt"));
        reply.putExtra("order_no", request.getStringExtra("order_no"));
        setResult(RESULT_CANCELED, reply);
        finish();
    }
}
