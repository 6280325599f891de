/*
 * Tests RefreshSet, which the "mode" extra sets to edit either the freeway settings (refresh on,
 * cycle) or the subscribe settings (refresh on, cycle, autofollow). setUp seeds PrefStore with
 * different values per mode so that a write to the wrong mode shows. refreshbutton1 saves only the
 * shown mode, sets the static refreshRequested flag and finishes with result 1. refreshbutton2
 * finishes with RESULT_CANCELED and saves nothing.
 */
package com.norvato.android.traffic.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import traffic.web.PrefStore;

/** The refresh settings as FreewayActivity (mode freeway) and SubscribeListInfo (mode subscribe) open them. */
@RunWith(RobolectricTestRunner.class)
public class RefreshSetTest {
    /**
     * refreshRequested is static and survives between tests, so it is cleared here.
     */
    @Before
    public void setUp() {
        // PrefStore needs a Context before any getter or setter is used.
        PrefStore.init(Robolectric.buildActivity(Activity.class).get());
        PrefStore.setFreewayRefresh(false);
        // The freeway cycle is 2 and the subscribe cycle is 1, so a cycle written into the wrong
        // mode changes an asserted value.
        PrefStore.setFreewayCycle(2);
        PrefStore.setSubscribeRefresh(true);
        PrefStore.setSubscribeCycle(1);
        PrefStore.setSubscribeAutofollow(true);
        RefreshSet.refreshRequested = false;
    }

    private static RefreshSet open(String mode) {
        Intent intent = new Intent().setClassName("com.norvato.android.traffic.plus", RefreshSet.class.getName()).putExtra("mode", mode);
        // setup() runs the activity through create, start and resume, so the views already hold
        // the stored values.
        return Robolectric.buildActivity(RefreshSet.class, intent).setup().get();
    }

    @Test
    public void freewaySettingsAreShownStoredAndHandedBack() {
        RefreshSet set = open("freeway");
        CheckBox on = set.findViewById(R.id.checkBox1);
        Spinner interval = set.findViewById(R.id.spinner1);
        assertFalse(on.isChecked());
        // The spinner's position is the stored cycle index, here 2.
        assertEquals(2, interval.getSelectedItemPosition());
        // The interval spinner is not clickable while refresh is off; ticking the box makes it
        // clickable.
        assertFalse(interval.isClickable());
        on.performClick();
        assertTrue(interval.isClickable());
        interval.setSelection(3);
        set.findViewById(R.id.refreshbutton1).performClick();
        assertTrue(PrefStore.isFreewayRefresh());
        assertEquals(3, PrefStore.getFreewayCycle());
        assertTrue(RefreshSet.refreshRequested);
        // 1 is the value of Activity.RESULT_FIRST_USER; the save button finishes with it.
        assertEquals(1, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());
        assertEquals("the other mode is untouched", 1, PrefStore.getSubscribeCycle());
    }

    @Test
    public void subscribeModeStoresOnlyItsOwnAndCancelStoresNothing() {
        RefreshSet set = open("subscribe");
        // In subscribe mode the freeway box is not clickable, yet setChecked below still ticks it
        // in code, and the save must ignore it.
        assertFalse(((CheckBox) set.findViewById(R.id.checkBox1)).isClickable());
        ((CheckBox) set.findViewById(R.id.checkBoxSbuscribe)).performClick();
        ((CheckBox) set.findViewById(R.id.checkBoxAutoFollow)).performClick();
        ((Spinner) set.findViewById(R.id.spinnerSubscribe)).setSelection(0);
        ((CheckBox) set.findViewById(R.id.checkBox1)).setChecked(true);
        // Saving flips subscribe refresh and autofollow from their seeded true to false and stores
        // cycle 0.
        set.findViewById(R.id.refreshbutton1).performClick();
        assertFalse(PrefStore.isSubscribeRefresh());
        assertFalse(PrefStore.isSubscribeAutofollow());
        assertEquals(0, PrefStore.getSubscribeCycle());
        assertFalse("the freeway box is not saved in subscribe mode", PrefStore.isFreewayRefresh());
        assertEquals(1, shadowOf(set).getResultCode());

        // The flag is cleared so the cancel check below can only pass if cancel leaves it false.
        RefreshSet.refreshRequested = false;
        set = open("freeway");
        ((CheckBox) set.findViewById(R.id.checkBox1)).performClick();
        // The freeway box was ticked above, but cancel must leave the stored value false.
        set.findViewById(R.id.refreshbutton2).performClick();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
        assertFalse(RefreshSet.refreshRequested);
        assertFalse(PrefStore.isFreewayRefresh());
    }
}
