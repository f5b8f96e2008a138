package com.nortaria.timesheet.purchase;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.reports.ChartListener;
import com.nortaria.timesheet.reports.ReportCalculator;

/**
 * The upgrade screen every gate falls back to. It shows the current plan and one button per
 * product of ProductIds; a button asks the billing helpers (reports/ReportCalculator for the
 * subscriptions, reports/ChartListener for the one-time purchase) to connect and read the
 * purchases again. A plan counts as bought only when they report it purchased. They have no call
 * that opens the store's payment dialog, so nothing can be paid for here.
 */
public class PurchaseActivity extends AppCompatActivity {

    /**
     * Own helpers: this screen also opens from widgets and notifications, when no MainActivity
     * exists. They are disposed in onDestroy.
     */
    private ReportCalculator subscriptions;
    private ChartListener onetime;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.upgrade));

        statusView = (TextView) findViewById(R.id.purchase_status);
        subscriptions = new ReportCalculator(this);
        onetime = new ChartListener(this);
        showPlans();
    }

    /**
     * Fills the current plan and one button per product; bought products are shown as such and
     * can't be bought again.
     */
    private void showPlans() {
        ((TextView) findViewById(R.id.current_plan)).setText(
                getString(R.string.purchase_current_plan) + " " + new TrialManager().getPlanName());

        LinearLayout planList = (LinearLayout) findViewById(R.id.plan_list);
        planList.removeAllViews();
        for (String sku : ProductIds.getSubscriptionSkus())
            planList.addView(createPlanButton(sku, true));
        for (String sku : ProductIds.getOnetimeSkus())
            planList.addView(createPlanButton(sku, false));
    }

    private Button createPlanButton(final String sku, final boolean subscription) {
        Button button = new Button(this);
        button.setTag(sku);
        if (isPurchased(sku, subscription)) {
            button.setText(getPlanLabel(sku) + " (" + getString(R.string.purchase_bought) + ")");
            button.setEnabled(false);
        } else {
            button.setText(getPlanLabel(sku));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase(sku, subscription);
                }
            });
        }
        return button;
    }

    private boolean isPurchased(String sku, boolean subscription) {
        return subscription ? subscriptions.isPurchased(sku) : onetime.isPurchased(sku);
    }

    /**
     * The helpers run the step only once the billing service has connected (a failed setup never
     * calls back, so the first message stays). Then the purchases are read again: the plan counts
     * as bought only if the store reports it; the billing stand-in reports nothing bought.
     */
    private void startPurchase(final String sku, final boolean subscription) {
        statusView.setText(getString(R.string.purchase_unavailable));
        Runnable afterConnect = new Runnable() {
            @Override
            public void run() {
                if (subscription)
                    subscriptions.querySubscriptions();
                else
                    onetime.queryInAppPurchases();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPlans();
                        if (isPurchased(sku, subscription)) {
                            statusView.setText(getString(R.string.purchase_done));
                            setResult(RESULT_OK);
                        } else {
                            statusView.setText(getString(R.string.purchase_not_bought));
                        }
                    }
                });
            }
        };
        if (subscription)
            subscriptions.startConnection(afterConnect);
        else
            onetime.startConnection(afterConnect);
    }

    private String getPlanLabel(String sku) {
        switch (sku) {
            case "pro":
                return getString(R.string.sku_pro);
            case "pro_annual":
                return getString(R.string.sku_pro_annual);
            case "pro_half_price":
                return getString(R.string.sku_pro_half_price);
            case "pro_half_price_annual":
                return getString(R.string.sku_pro_half_price_annual);
            case "standard":
                return getString(R.string.sku_standard);
            case "standard_annual":
                return getString(R.string.sku_standard_annual);
            case "basic_onetime":
                return getString(R.string.sku_basic_onetime);
            default:
                return sku;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        subscriptions.dispose();
        onetime.dispose();
        super.onDestroy();
    }
}
