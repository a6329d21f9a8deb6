/*
 * Robolectric tests of event registration. The flow runs from the details screen's register button
 * through RegInformationActivity, the category step and the payment step, and the tests also cover
 * withdrawal, slot picking for a slotted time trial and the static fee rule. One PaymentsServer is
 * started for the whole class, and its URL is published through the payments.url system property
 * for the payment calls. Before each test, a user is signed in and an organiser, event E1 and the
 * user's record are written to Firestore. Assertions read documents back with read, and check
 * started activities, toasts, dialogs and messaging topic subscriptions.
 */
package org.quavedex.touch2race.event.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.racetime.R;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.stripe.android.view.PaymentRelayActivity;

import example.payments.PaymentsServer;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.model.Surcharge;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration for an event, from the details screen's intent to the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Shared by every test; started once in startServer and stopped once in stopServer.
     */
    private static PaymentsServer server;
    private FirebaseFirestore db;
    private String uid;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() then reports the address actually
        // bound.
        server = PaymentsServer.start(0);
        System.setProperty("payments.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps this server's URL from reaching test classes that run later
        // in the same JVM.
        System.clearProperty("payments.url");
    }

    /**
     * Every test starts from a MASS_START event created by org1, an organiser record and the
     * signed-in user's email record. Tests that need more add documents or overwrite these.
     */
    @Before
    public void setUp() {
        db = FirebaseFirestore.getInstance();
        uid = FirebaseAuth.getInstance().signInLocally("Ann Racer", "ann@example.org").getUid();
        put("events/E1", "title", "Hill climb", "createdBy", "org1", "eventType", "MASS_START");
        put("users/org1", "name", "Organiser");
        put("users/" + uid, "email", "ann@example.org");
    }

    /**
     * Builds a map from alternating key and value arguments and writes it with set, which replaces
     * the whole document, then idles. Rewriting events/E1 therefore drops setUp's fields, as the
     * slotted test does.
     */
    private void put(String path, Object... keyValues) {
        db.document(path).set(Utils.toMap(keyValues));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (the payments calls run on OkHttp's threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep, about 5 seconds, idling each round so
        // main-thread callbacks can run. The final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns null if the get has not succeeded after one idle, so callers that call exists on the
     * result would fail with an exception.
     */
    private DocumentSnapshot read(String path) {
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        db.document(path).get().addOnSuccessListener(s -> out[0] = s);
        idle();
        return out[0];
    }

    /**
     * Targets the class by name inside the app.racetime package and carries only the event key,
     * with no role extra.
     */
    private static Intent eventIntent(Class<?> screen) {
        return new Intent().setClassName("app.racetime", screen.getName())
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), "E1");
    }

    /**
     * Runs the full setup lifecycle and idles so the screen's loads settle; callers take the
     * activity with get().
     */
    private ActivityController<RegInformationActivity> openRegistration() {
        ActivityController<RegInformationActivity> controller =
                Robolectric.buildActivity(RegInformationActivity.class, eventIntent(RegInformationActivity.class)).setup();
        idle();
        return controller;
    }

    /**
     * Gives the organiser an account id and writes fee settings of 12.5 EUR. The behaviour
     * argument decides, as the optional and mandatory tests show, whether the payment screen
     * offers skip.
     */
    private void setFeeSettings(String behaviour) {
        put("users/org1", "stripeUserId", "acct_org1");
        put("events/E1/billing/settings", "behaviour", behaviour, "amount", 12.5, "currencyCode", "EUR",
                "message", "Entry fee");
    }

    /**
     * Happy path with no categories and no fee settings. The form is prefilled from the signed-in
     * user, and submit writes the participant and the role document. It also subscribes to the
     * event's topic, then returns to the details screen with the event key and finishes.
     */
    @Test
    public void registersWithoutCategoriesOrFees() {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class,
                eventIntent(EventDetailsActivity.class)).setup().get();
        idle();
        details.findViewById(R.id.registerMe).performClick();
        Intent register = shadowOf(details).getNextStartedActivity();
        RegInformationActivity activity = Robolectric.buildActivity(RegInformationActivity.class, register).setup().get();
        idle();
        TextView name = activity.findViewById(R.id.display_name);
        assertEquals("Ann Racer", name.getText().toString());
        // Editing the field checks that the stored name is the edited value, not the account name.
        name.setText("Ann R.");

        activity.findViewById(R.id.submit).performClick();
        idle();

        DocumentSnapshot participant = read("events/E1/participants/" + uid);
        assertTrue(participant.exists());
        assertEquals("Ann R.", participant.getString("name"));
        assertEquals("PARTICIPANT", read("events/E1/roles/" + uid).getString("role"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("E1"));
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("E1", back.getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
        assertTrue(activity.isFinishing());
    }

    /**
     * Three refusals in a row. A RACETEAM role closes the screen with a toast. A blank name shows
     * the layout error and writes nothing. After signOut, the screen closes with the sign-in
     * toast.
     */
    @Test
    public void refusesSignedOutUsersTeamMembersAndEmptyNames() {
        put("events/E1/roles/" + uid, "role", "RACETEAM");
        RegInformationActivity member = openRegistration().get();
        assertTrue(member.isFinishing());
        assertEquals(member.getString(R.string.msg_registration_impossible), ShadowToast.getTextOfLatestToast());

        put("events/E1/roles/" + uid, "role", "PARTICIPANT");
        RegInformationActivity activity = openRegistration().get();
        ((TextView) activity.findViewById(R.id.display_name)).setText("  ");
        activity.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(activity.getString(R.string.msg_display_name_required),
                ((TextInputLayout) activity.findViewById(R.id.display_name_layout)).getError().toString());
        assertFalse(read("events/E1/participants/" + uid).exists());

        FirebaseAuth.getInstance().signOut();
        assertTrue(openRegistration().get().isFinishing());
        assertEquals(activity.getString(R.string.msg_signin_required), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Mandatory fee and two categories, the second carrying its own 5.0 fee. The category step
     * refuses to continue until a row is picked, then passes c2 to payment, which shows that
     * amount and hides skip. The relay activity is only created and its result fed back, and the
     * test expects that to leave the registration unpaid.
     */
    @Test
    public void categoriesThenPaymentThatEndsUnpaid() throws Exception {
        setFeeSettings(Surcharge.BHVR_MANDATORY);
        put("events/E1/categories/c1", "name", "Open", "sequenceNum", 1);
        put("events/E1/categories/c2", "name", "Juniors", "sequenceNum", 2, "registrationFee", 5.0);

        RegInformationActivity info = openRegistration().get();
        info.findViewById(R.id.submit).performClick();
        idle();
        Intent toCategory = shadowOf(info).getNextStartedActivity();
        assertEquals(RegCategoryActivity.class.getName(), toCategory.getComponent().getClassName());

        RegCategoryActivity category = Robolectric.buildActivity(RegCategoryActivity.class, toCategory).setup().get();
        idle();
        category.findViewById(R.id.submit).performClick();
        // Submitting before any row is picked starts nothing.
        assertNull(shadowOf(category).getNextStartedActivity());
        android.widget.ListView list = category.findViewById(R.id.list);
        // Position 1 is the second category in sequenceNum order; the categoryId assertion below
        // confirms it is c2.
        list.performItemClick(null, 1, 1);
        category.findViewById(R.id.submit).performClick();
        Intent toPayment = shadowOf(category).getNextStartedActivity();
        assertEquals(RegPaymentActivity.class.getName(), toPayment.getComponent().getClassName());
        assertEquals("c2", toPayment.getStringExtra(Utils.prefixWithPackage("categoryId")));

        RegPaymentActivity payment = Robolectric.buildActivity(RegPaymentActivity.class, toPayment).setup().get();
        idle();
        assertEquals("Hill climb", ((TextView) payment.findViewById(R.id.title)).getText().toString());
        // Only checks that the amount text contains 5, leaving the number format and currency
        // symbol open.
        assertTrue(((TextView) payment.findViewById(R.id.amount)).getText().toString().contains("5"));
        assertEquals(View.GONE, payment.findViewById(R.id.button_skip).getVisibility());

        // Clears earlier starts so the peek inside await only sees what the pay click starts.
        shadowOf(payment).clearNextStartedActivities();
        payment.findViewById(R.id.button_pay).performClick();
        // Pay leads to calls on the local payments server off the main thread, so await polls
        // until a start-for-result appears.
        await(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
        Intent relayIntent = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals(PaymentRelayActivity.class.getName(), relayIntent.getComponent().getClassName());
        ActivityController<PaymentRelayActivity> relay = Robolectric.buildActivity(PaymentRelayActivity.class, relayIntent).create();
        // Hands the relay's result code and intent back to the payment screen as if the relay had
        // finished and returned.
        shadowOf(payment).receiveResult(relayIntent, shadowOf(relay.get()).getResultCode(),
                shadowOf(relay.get()).getResultIntent());
        idle();

        // Unpaid means the pay button is usable again, the screen stays open and no participant
        // document exists.
        assertTrue(payment.findViewById(R.id.button_pay).isEnabled());
        assertFalse(payment.isFinishing());
        assertFalse(read("events/E1/participants/" + uid).exists());
    }

    /**
     * Two phases. With an optional fee, submit leads to payment carrying the organiser's account,
     * and skip completes the registration. With a positive transaction balance recorded, a new
     * submit goes straight to the details screen.
     */
    @Test
    public void paymentFollowsFeeSettingsAndBalance() {
        // No categories, fees set, nothing paid: to payment, with the organiser's account.
        setFeeSettings(Surcharge.BHVR_OPTIONAL);
        RegInformationActivity info = openRegistration().get();
        info.findViewById(R.id.submit).performClick();
        idle();
        Intent toPayment = shadowOf(info).getNextStartedActivity();
        assertEquals(RegPaymentActivity.class.getName(), toPayment.getComponent().getClassName());
        assertEquals("acct_org1", toPayment.getStringExtra(Utils.prefixWithPackage("stripeUserId")));

        // An optional fee can be skipped, which completes the registration.
        RegPaymentActivity payment = Robolectric.buildActivity(RegPaymentActivity.class, toPayment).setup().get();
        assertEquals(View.VISIBLE, payment.findViewById(R.id.button_skip).getVisibility());
        payment.findViewById(R.id.button_skip).performClick();
        idle();
        assertTrue(read("events/E1/participants/" + uid).exists());
        assertTrue(payment.isFinishing());

        // Paid 20, returned 5: a positive balance completes without the payment step.
        put("events/E1/transactions/t1", "participant", uid, "type", "PAYMENT", "amount", 20.0,
                "transactionDate", Timestamp.now());
        put("events/E1/transactions/t2", "participant", uid, "type", "RETURN", "amount", 5.0,
                "transactionDate", Timestamp.now());
        // Deleting the participant makes the user unregistered again while both transactions
        // remain. The balance 20 - 5 = 15 is therefore what lets submit bypass payment.
        db.document("events/E1/participants/" + uid).delete();
        idle();
        RegInformationActivity again = openRegistration().get();
        // Clears the activities started while opening, so the check below sees only what submit
        // starts.
        shadowOf(again).clearNextStartedActivities();
        again.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(EventDetailsActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(read("events/E1/participants/" + uid).exists());
    }

    /**
     * A paid participant withdrawing gets a caution dialog first, and nothing is removed until its
     * positive button is clicked. Then the participant and role documents are removed and the
     * topic subscription ends.
     */
    @Test
    public void withdrawRemovesRegistrationAfterCautionWhenPaid() {
        put("events/E1/participants/" + uid, "name", "Ann");
        put("events/E1/roles/" + uid, "role", "PARTICIPANT");
        put("events/E1/transactions/t1", "participant", uid, "type", "PAYMENT", "amount", 10.0,
                "transactionDate", Timestamp.now());
        RegInformationActivity activity = openRegistration().get();

        activity.findViewById(R.id.withdraw).performClick();
        idle();
        AlertDialog caution = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(caution);
        assertTrue(read("events/E1/participants/" + uid).exists());
        caution.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(read("events/E1/participants/" + uid).exists());
        assertFalse(read("events/E1/roles/" + uid).exists());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("E1"));
    }

    /**
     * A slotted virtual time trial spanning two calendar days, with another participant already
     * holding slot 96 + 37. Submitting without a slot writes nothing. In the picker, choosing the
     * second day disables slot 37, and picking slot 38 returns 96 + 38, which submit then stores
     * as slotNum.
     */
    @Test
    public void slottedTimeTrialNeedsSlotPickedFromFreeOnes() {
        Calendar from = Calendar.getInstance();
        from.set(2030, Calendar.MAY, 4, 9, 0);
        Calendar thru = (Calendar) from.clone();
        // validThru one day after validFrom gives the two day chips counted in the picker.
        thru.add(Calendar.DAY_OF_YEAR, 1);
        // put uses set, so this replaces setUp's event document wholesale rather than merging into
        // it.
        put("events/E1", "title", "Virtual TT", "createdBy", "org1", "eventType", "TIME_TRIAL",
                "enableGpsHelper", true, "enableVirtual", true, "enableSlotted", true,
                "validFrom", new Timestamp(from.getTime()), "validThru", new Timestamp(thru.getTime()));
        put("events/E1/participants/other", "name", "Bob", "slotNum", 96 + 37);

        RegInformationActivity info = openRegistration().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.timeSlotSection).getVisibility());
        info.findViewById(R.id.submit).performClick();
        idle();
        assertFalse(read("events/E1/participants/" + uid).exists());

        info.findViewById(R.id.timeSlotSection).performClick();
        idle();
        // The section starts the picker for a result; its intent is reused so receiveResult below
        // matches that request.
        Intent toSlots = shadowOf(info).getNextStartedActivityForResult().intent;
        TimeSlotActivity slots = Robolectric.buildActivity(TimeSlotActivity.class, toSlots).setup().get();
        idle();
        com.google.android.material.chip.ChipGroup days = slots.findViewById(R.id.datesGroup);
        assertEquals(2, days.getChildCount());
        days.getChildAt(1).performClick();
        assertFalse(slots.findViewById(R.id.slot37).isEnabled());
        Chip slot = slots.findViewById(R.id.slot38);
        slot.performClick();
        assertEquals(96 + 38, shadowOf(slots).getResultIntent().getIntExtra(Utils.prefixWithPackage("slotNum"), -1));

        shadowOf(info).receiveResult(toSlots, Activity.RESULT_OK, shadowOf(slots).getResultIntent());
        // A non-empty slot label shows the result was applied to the form before submit.
        assertTrue(((TextView) info.findViewById(R.id.timeSlot)).getText().toString().length() > 0);
        info.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(Long.valueOf(96 + 38), read("events/E1/participants/" + uid).getLong("slotNum"));
    }

    /**
     * Calls the static fee rule directly. Amount 20 with 25 percent off gives 15 late on
     * discountUntil's own day, so the discount covers that whole day. The day after, a category
     * fee of 8 replaces the amount with no discount. With neither an amount nor a category fee,
     * the result is null.
     */
    @Test
    public void feeTakesCategoryAmountAndDiscountUntilItsLastDay() {
        Surcharge settings = new Surcharge();
        settings.setAmount(20.0);
        settings.setDiscount(25);
        Calendar until = Calendar.getInstance();
        until.set(2030, Calendar.MAY, 4, 0, 0, 0);
        settings.setDiscountUntil(new Timestamp(until.getTime()));
        Calendar lastDay = (Calendar) until.clone();
        lastDay.set(Calendar.HOUR_OF_DAY, 22);
        Calendar after = (Calendar) until.clone();
        after.add(Calendar.DAY_OF_YEAR, 1);

        // compareTo ignores BigDecimal scale, so 15 and 15.00 both count as equal here, unlike
        // with equals.
        assertEquals(0, new BigDecimal("15").compareTo(RegPaymentActivity.fee(settings, null, lastDay.getTime())));
        assertEquals(0, new BigDecimal("8").compareTo(RegPaymentActivity.fee(settings, 8.0, after.getTime())));
        settings.setAmount(null);
        assertNull(RegPaymentActivity.fee(settings, null, new Date()));
    }

    /**
     * A participant pointing at a category id that does not exist, in an event with no categories,
     * must not close the category step.
     */
    @Test
    public void categoryStepSurvivesAnEventWithoutCategories() {
        put("events/E1/participants/" + uid, "name", "Ann", "categoryId", "gone");
        RegCategoryActivity category = Robolectric.buildActivity(RegCategoryActivity.class,
                eventIntent(RegCategoryActivity.class)).setup().get();
        idle();
        assertFalse(category.isFinishing());
    }

    /**
     * Done clicked right after create, before the settings have loaded, must not finish the
     * screen. After loading, a non-numeric category price shows the format error and leaves the
     * stored 5.0 fee unchanged.
     */
    @Test
    public void feeSettingsWaitForTheirLoadAndKeepACategoryFeeOnBadInput() {
        put("events/E1/categories/c1", "name", "Open", "sequenceNum", 1, "registrationFee", 5.0);
        ActivityController<org.quavedex.touch2race.payment.RegistrationFeeSettings> controller = Robolectric.buildActivity(
                org.quavedex.touch2race.payment.RegistrationFeeSettings.class,
                eventIntent(org.quavedex.touch2race.payment.RegistrationFeeSettings.class)).create();
        org.quavedex.touch2race.payment.RegistrationFeeSettings fees = controller.get();
        shadowOf(fees).clickMenuItem(R.id.menu_done);
        // The remaining lifecycle steps run only after the early click, so that click happens
        // before start and resume.
        controller.start().postCreate(null).resume().visible();
        idle();
        assertFalse(fees.isFinishing());
        TextView categoryFee = fees.findViewById(R.id.editCategoryPrice);
        categoryFee.setText("abc");
        shadowOf(fees).clickMenuItem(R.id.menu_done);
        idle();
        assertEquals(fees.getString(R.string.registration_fee_err_bad_format), categoryFee.getError().toString());
        // Compared with a tolerance of 1e-9, since the stored value is a double.
        assertEquals(5.0, read("events/E1/categories/c1").getDouble("registrationFee"), 1e-9);
    }

    /**
     * An ephemeral-key request with a null first argument is expected to fail with 400 from the
     * local server. The failure must reach onKeyUpdateFailure; its callback comes off the main
     * thread, so await polls.
     */
    @Test
    public void ephemeralKeyFailureReachesTheListener() throws Exception {
        // -1 means no callback yet; a one-element array lets the anonymous listener write the
        // result.
        int[] failure = {-1};
        new org.quavedex.touch2race.payment.stripe.StripeClient().fetchEphemeralKey(null, "2020-03-02",
                new com.stripe.android.EphemeralKeyUpdateListener() {
                    @Override
                    public void onKeyUpdate(String stripeResponseJson) {
                    }

                    @Override
                    public void onKeyUpdateFailure(int responseCode, String message) {
                        failure[0] = responseCode;
                    }
                });
        await(() -> failure[0] != -1);
        assertEquals(400, failure[0]);
    }
}
