/*
 * Covers the launch gates of MainActivity: clearing the consent preferences brings up the consent
 * dialog, declining it finishes the activity, and clearing only the onboarding preferences starts
 * OnboardingActivity. It also walks the main tabs and checks which screen each row of
 * MoreServicesActivity starts.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: consent, onboarding once, the main page's tabs; job 14: the more-services page. */
public class LaunchTest extends AppTest {

    @Test public void consentThenOnboardingThenTabs() {
        // Clearing this file undoes the consent mark made in setup, so the consent dialog appears
        // again.
        context().getSharedPreferences("tordadex_privacy", 0).edit().clear().commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No tab labels may show before consent is given.
        assertFalse(shows(root(a), "首页"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Consent.hasConsented(a));
        waitFor(() -> shows(root(a), "拍照估重"));
        a.selectTab(1);
        waitFor(() -> shows(root(a), "我的牛群"));
        tap(root(a), "识别");
        waitFor(() -> shows(root(a), "牛脸库"));
        // Tapping the "我的" tab and then switching back to tab 0 checks that the home content is
        // rebuilt after the tab changes.
        tap(root(a), "我的");
        a.selectTab(0);
        assertTrue(shows(root(a), "一拍知道牛多重"));
    }

    @Test public void declineConsentCloses() {
        context().getSharedPreferences("tordadex_privacy", 0).edit().clear().commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test public void onboardingShowsOnce() {
        // Only the onboarding preferences are cleared and consent stays marked, so the first
        // activity started is onboarding.
        context().getSharedPreferences("tordadex_onboarding", 0).edit().clear().commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void moreServicesOpensEachService() {
        MoreServicesActivity a = start(MoreServicesActivity.class);
        String[] rows = {"拍照估重", "牛脸识别", "数一数", "保险服务", "金融服务", "充值"};
        Class<?>[] screens = {CameraActivity.class, RecognizeActivity.class, CountActivity.class,
                InsuranceActivity.class, FinanceActivity.class, RechargeActivity.class};
        // Rows and screens are paired by index, and getNextStartedActivity removes each intent it
        // returns, so each pass of the loop sees only the intent its own tap started.
        for (int i = 0; i < rows.length; i++) {
            tap(root(a), rows[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
