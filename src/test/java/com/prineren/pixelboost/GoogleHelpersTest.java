/*
 * Tests GoogleHelpers against a PlayStoreBilling object registered as the billing service. Each
 * test drives the helpers, calls GameHost.idle() so queued work runs, then compares the ordered
 * engine callbacks recorded in ShadowPixelboostLib.received. Where a test checks consumption, it
 * also compares the billing object's own received log. setUp builds the same store before every
 * test: two priced products, two consumable SKUs and one purchasable SKU.
 */
package com.prineren.pixelboost;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velteno.host.GameHost;
import com.velteno.host.HostTestRunner;
import com.velteno.host.PlayStoreBilling;
import com.velteno.host.ShadowGoogleHelpers;
import com.velteno.host.ShadowPixelboostLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class GoogleHelpersTest {
    private PlayStoreBilling billing;

    @Before
    public void setUp() {
        GameHost.resetRecords();
        // Every test reads this billing object's catalogue, ownership and received log, so it is
        // registered afresh before the game starts.
        billing = new PlayStoreBilling().register();
        billing.catalogue.put("coins_100", "$0.99");
        billing.catalogue.put("no_ads", "$2.99");
        // "gems" is marked consumable but is not priced in the catalogue, so the second test can
        // check that a consumable the player does not own fails.
        ShadowGoogleHelpers.consumables.addAll(asList("coins_100", "gems"));
        ShadowGoogleHelpers.purchasables.add("coins_100");
        GameHost.startGame();
        // startGame itself sends callbacks to the engine, such as onResume(); clearing the record
        // here leaves only what each test causes.
        ShadowPixelboostLib.received.clear();
    }

    @Test
    public void refreshSkusReportsCatalogueProductsThenRestoresOwnedItems() {
        // no_ads is owned before init, so refreshSkus must report it as purchased after it reports
        // the catalogue prices.
        billing.own("no_ads", "token-1");
        GoogleHelpers.init();
        GoogleHelpers.addSku("coins_100");
        GoogleHelpers.addSku("no_ads");
        GoogleHelpers.addSku("not_on_sale");
        GoogleHelpers.refreshSkus();
        GameHost.idle();

        // The order is: the products in the order they were added, then the owned items.
        // not_on_sale has no price in the catalogue, so it gets no callback.
        assertEquals(asList("onProductReceived(coins_100, $0.99)", "onProductReceived(no_ads, $2.99)",
                "onProductPurchased(no_ads)"), ShadowPixelboostLib.received);
        assertTrue(GoogleHelpers.isBillingSupported());
    }

    @Test
    public void handlePurchaseConsumesConsumablesGrantsOthersAndFailsTheRest() {
        billing.own("coins_100", "token-1");
        // The first call consumes token-1 and grants coins_100. The repeat call gets result 8 from
        // the billing object instead of 0 and is reported as failed.
        GoogleHelpers.handlePurchase("coins_100", "token-1");
        GoogleHelpers.handlePurchase("coins_100", "token-1");
        // no_ads is not consumable, so it is granted without any consume call. gems is consumable
        // but not owned, so it fails.
        GoogleHelpers.handlePurchase("no_ads", "token-2");
        GoogleHelpers.handlePurchase("gems", "token-3");
        GameHost.idle();

        assertEquals(asList("onProductPurchased(coins_100)", "onProductPurchaseFailed(coins_100)",
                "onProductPurchased(no_ads)", "onProductPurchaseFailed(gems)"), ShadowPixelboostLib.received);
        // The first entry in the billing log is skipped. The two consume calls follow it, and only
        // the first one returns 0.
        assertEquals(asList("consumePurchase(token-1) -> 0", "consumePurchase(token-1) -> 8"), billing.received.subList(1, 3));
    }

    @Test
    public void purchaseGoesThroughTheBuyScreenAndOnlyAPaidOneIsGranted() {
        // Only the next purchase is paid. The second buy screen is answered without payment.
        billing.payNextPurchase("token-1");
        GoogleHelpers.purchase("coins_100");
        GameHost.idle();
        billing.answerBuyScreen(PixelboostHelpers.mainActivity);
        GameHost.idle();
        GoogleHelpers.purchase("coins_100");
        GameHost.idle();
        // The unpaid buy screen reports onProductPurchaseFailed() with no SKU. A SKU missing from
        // the catalogue fails with its name.
        billing.answerBuyScreen(PixelboostHelpers.mainActivity);
        GoogleHelpers.purchase("not_on_sale");
        GameHost.idle();

        assertEquals(asList("onProductPurchased(coins_100)", "onProductPurchaseFailed()",
                "onProductPurchaseFailed(not_on_sale)"), ShadowPixelboostLib.received);
        assertTrue(billing.received.contains("consumePurchase(token-1) -> 0"));
    }
}
