package com.nortaria.timesheet.purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The product ids (SKUs) on sale, as reports/ReportChecker tells them apart: the pro and standard
 * plans are subscriptions (monthly and annual, pro also at half price), basic is a one-time
 * purchase.
 */
public class ProductIds {

    /** Loaded by reports/ReportCalculator with the billing type "subs". */
    public static List<String> getSubscriptionSkus() {
        return new ArrayList<>(Arrays.asList("pro", "pro_annual", "pro_half_price",
                "pro_half_price_annual", "standard", "standard_annual"));
    }

    /** Loaded by reports/ChartListener with the billing type "inapp". */
    public static List<String> getOnetimeSkus() {
        return new ArrayList<>(Arrays.asList("basic_onetime"));
    }
}
