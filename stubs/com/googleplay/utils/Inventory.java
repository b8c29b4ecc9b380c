/*
 * Stand-in for the Google Play billing helper's inventory (billing service, not rebuilt): the
 * purchases the account owns and has not consumed.
 */
package com.googleplay.utils;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases = new ArrayList<>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
