/*
 * Shows a screen with one button that buys a fixed subscription product through BillingManager,
 * which is bound in onCreate and unbound in onDestroy. The "type" and "userId" intent extras are
 * handed to BillingManager.setBillingToken before binding. Pressing the button shows a thank-you
 * dialog if BillingManager already reports a subscription, and otherwise requests payment. A
 * successful billing result with request code 1001 is parsed, stored in preferences, posted once
 * with Retrofit to a fixed endpoint, and then the dialog is shown. Its OK button sets RESULT_OK
 * and finishes.
 */
package com.solvivik.uwz.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solvivik.uwz.MyApplication;
import com.solvivik.uwz.R;
import com.solvivik.uwz.model.PurchaseResponse;
import com.solvivik.uwz.util.BillingManager;
import com.solvivik.uwz.util.RetrofitClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SubscriptionActivity lets the user start a subscription purchase
 */
public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Overwritten in onCreate from the intent, and null when the starter sent no "type" extra, as
     * MainActivity's settings tab does.
     */
    private String type = "";
    private String userId = "";
    private Button btnSubscription;

    public static final String PUSH_SUBSCRIPTION_SUBSCRIPTION = "subscription";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final int BILLING_REQUEST_CODE = 1001;
    public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_TIME = "purchaseTime";
    public static final String PURCHASE_TOKEN = "purchaseToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        // The Up arrow is handled by onSupportNavigateUp, which just finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        type = getIntent().getStringExtra("type");
        userId = getIntent().getStringExtra("userId");
        BillingManager.get().setBillingToken(userId, type);
        BillingManager.get().bindService(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        BillingManager.get().unbindService(this);
        super.onDestroy();
    }

    public void checkForSubscription() {
        if (BillingManager.get().checkIfUserSubscribed()) {
            showDialog();
        } else {
            // Always buys this one fixed product id. The type extra affects only the
            // setBillingToken call.
            BillingManager.get().payForSubscription(this, "test_uwz_weekly_one_location");
        }
    }

    private void showDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SubscriptionActivity.this);
        // Not cancelable, so the OK button is the only way out, and that way always sets RESULT_OK
        // and finishes.
        alert.setCancelable(false);
        alert.setTitle("title");
        alert.setMessage("thanks for purchase");
        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        alert.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BILLING_REQUEST_CODE) {
            // a cancelled purchase may come back without data
            String result = data != null ? data.getStringExtra(INAPP_PURCHASE_DATA) : null;
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject purchaseData = new JSONObject(result);
                    long purchaseTime = purchaseData.optLong(PURCHASE_TIME);
                    String purchaseToken = purchaseData.optString(PURCHASE_TOKEN);
                    String productId = purchaseData.optString(PRODUCT_ID);
                    MyApplication.get().getPreferenceHelper().setPurchaseTime(purchaseTime);
                    // Posts to a fixed endpoint rather than a URL supplied by a page.
                    sendPurchaseData(purchaseToken, productId,  "http://dev.weather-app.example/api/payment/in-app/");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing fails, and then the dialog confirms the purchase.
                MyApplication.get().getPreferenceHelper().setPremiumUser(true);
                MyApplication.get().getPreferenceHelper().setLastPurchaseCheckTime(System.currentTimeMillis());
                showDialog();
            }
        }
    }

    private void sendPurchaseData(String token,String productId,String purchaseUrl) {

        String uniqueId = MyApplication.get().getPreferenceHelper().getUserIdAndGoogleAnalyticsId();
        // A single attempt with no retry: both callbacks only log, and nothing on screen changes.
        RetrofitClient.getAPIService(purchaseUrl).postPurchaseData(purchaseUrl, productId, uniqueId, token, "com.solvivik.uwz", "google").enqueue(new Callback<PurchaseResponse>() {
            @Override
            public void onResponse(Call<PurchaseResponse> call, Response<PurchaseResponse> response) {
                Log.d("onResponse", "" + response);
            }

            @Override
            public void onFailure(Call<PurchaseResponse> call, Throwable t) {
                Log.d("onFailure", "" + t.getMessage());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initViews() {

        btnSubscription = findViewById(R.id.btnSubscription);
        btnSubscription.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Only the subscription button is wired to this listener.
        switch (view.getId()) {
            case R.id.btnSubscription:
                checkForSubscription();
                break;
        }
    }

}
