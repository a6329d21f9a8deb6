/*
 * Works out the registration fee, shows it, and collects it with Stripe. onCreate reads the event,
 * participant, payment settings, recipient account and category from the intent extras. It shows
 * the event's amount at once and replaces it with the category fee when the categories load.
 * Paying goes through pay(), which gets a customer and a payment intent, and then through the
 * Stripe confirmation, whose result comes back in onActivityResult. Only a succeeded intent, or
 * the skip button, calls completeRegistration.
 */
package org.quavedex.touch2race.event.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import app.racetime.R;
import app.timeslot.RegPaymentBinding;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.StripeIntent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Surcharge;
import org.quavedex.touch2race.payment.stripe.StripeEphemeralKeyProvider;
import org.quavedex.touch2race.payment.stripe.StripeClient;
import org.quavedex.touch2race.repository.EventRepository;

/**
 * Registration step that asks for the registration fee: pay through Stripe, or skip when the fee
 * is optional. A confirmed payment, or a skip, completes the registration.
 */
public class RegPaymentActivity extends BaseRegistrationActivity {

    private RegPaymentBinding binding;
    private View payButton;
    private String eventKey;
    private Racer participant;
    private Surcharge settings;
    private String stripeUserId;
    private Currency currency;
    private BigDecimal fee;
    private Stripe stripe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = RegPaymentBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        // Every value is taken from the intent extras; any extra that is missing comes back as
        // null.
        participant = intent.getParcelableExtra(Utils.prefixWithPackage("participant"));
        settings = intent.getParcelableExtra(Utils.prefixWithPackage("paymentSettings"));
        stripeUserId = intent.getStringExtra(Utils.prefixWithPackage("stripeUserId"));
        String categoryId = intent.getStringExtra(Utils.prefixWithPackage("categoryId"));
        Event event = intent.getParcelableExtra(Utils.prefixWithPackage("event"));
        // Missing settings become an empty Surcharge, and a missing currency code falls back to
        // USD, so fee() and the formatter always have something to work with.
        if (settings == null) {
            settings = new Surcharge();
        }
        currency = Currency.getInstance(settings.getCurrencyCode() != null ? settings.getCurrencyCode() : "USD");

        binding.title.setText(event != null ? event.getTitle() : null);
        binding.description.setText(settings.getMessage());
        payButton = binding.getRoot().findViewById(R.id.button_pay);
        payButton.setOnClickListener(v -> pay());
        binding.skipButton.setOnClickListener(v -> completeRegistration(eventKey, participant));
        // The event's own amount is shown first; an empty category fee leaves it in place.
        showFee(null);

        // A category fee, when the category has one, stands for the event's amount.
        if (categoryId != null) {
            // The loop has no break, so if several categories share the key, the last match sets
            // the fee. A load error leaves the event amount shown.
            EventRepository.loadCategories(eventKey, (list, error) -> {
                if (list != null) {
                    for (ParticipantCategory category : list) {
                        if (categoryId.equals(category.key())) {
                            showFee(category.getRegistrationFee());
                        }
                    }
                }
            });
        }

        PaymentConfiguration.init(getApplicationContext(), getString(R.string.stripe_publishable_key));
        stripe = new Stripe(getApplicationContext(), getString(R.string.stripe_publishable_key));
    }

    /**
     * Shows the fee; with nothing to pay the pay button is off and the step can be skipped, as it
     * can when the fee is optional.
     */
    private void showFee(Double categoryFee) {
        // The current time is passed in, so fee() stays a pure function that can be tested with
        // any date.
        fee = fee(settings, categoryFee, new Date());
        boolean payable = fee != null && fee.signum() > 0;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        binding.amount.setText(payable ? format.format(fee) : null);
        payButton.setEnabled(payable);
        // Example: with no amount, fee is null, the amount text is blank, pay is disabled and skip
        // shows. With 30.0 under a required behaviour, only pay is available.
        binding.skipButton.setVisibility(!payable || Surcharge.BHVR_OPTIONAL.equals(settings.getBehaviour())
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The fee: the category fee if set, else the event's amount, less the discount percentage up
     * to the end of the discount's last day. Null when neither amount is set.
     */
    static BigDecimal fee(Surcharge settings, Double categoryFee, Date now) {
        Double amount = categoryFee != null ? categoryFee : settings.getAmount();
        if (amount == null) {
            return null;
        }
        BigDecimal fee = BigDecimal.valueOf(amount);
        Integer discount = settings.getDiscount();
        Timestamp until = settings.getDiscountUntil();
        // The discount applies only when both the percentage and the end date are set. Example: an
        // amount of 40.0 with a discount of 25 gives 40.0 × 75 = 3000.0, and dividing by 100 gives
        // 30.0. Dividing by 100 always has an exact result, so no rounding mode is needed.
        if (discount != null && until != null) {
            Calendar end = Calendar.getInstance();
            end.setTime(until.toDate());
            // The check runs against the end of the discount's last day, so a payment late on that
            // day still gets the discount.
            if (!now.after(CalendarUtils.endOfDay(end).getTime())) {
                fee = fee.multiply(BigDecimal.valueOf(100 - discount)).divide(BigDecimal.valueOf(100));
            }
        }
        return fee;
    }

    /**
     * Customer, ephemeral key and payment intent from the payments server, then the Stripe
     * confirmation, whose result arrives in onActivityResult.
     */
    private void pay() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        // The button stays off while the requests are in flight; showFailure turns it back on.
        payButton.setEnabled(false);
        // The fee is turned into the currency's smallest unit for Stripe. For USD, with 2 fraction
        // digits, 30.0 becomes 30.00 and then 3000. For a currency with 0 fraction digits, 1234.5
        // rounds half up to 1235.
        long minorUnits = fee.setScale(currency.getDefaultFractionDigits(), RoundingMode.HALF_UP)
                .movePointRight(currency.getDefaultFractionDigits()).longValue();
        StripeClient client = new StripeClient();
        client.fetchCustomerId(user.getUid(), (customerId, error) -> {
            if (error != null) {
                showFailure(R.string.msg_unexpected_error);
                return;
            }
            // The customer session has to be set up for this customer before the payment intent is
            // created and confirmed.
            CustomerSession.initCustomerSession(getApplicationContext(), new StripeEphemeralKeyProvider(customerId));
            client.createPaymentIntent(customerId, minorUnits, currency.getCurrencyCode(), stripeUserId,
                    (secret, intentError) -> {
                        if (intentError != null) {
                            showFailure(R.string.msg_unexpected_error);
                            return;
                        }
                        // The intent's client secret is confirmed here; Stripe reports the outcome
                        // through onActivityResult and not through a callback.
                        stripe.confirmPayment(this, ConfirmPaymentIntentParams.create(secret));
                    });
        });
    }

    private void showFailure(int message) {
        payButton.setEnabled(true);
        Snackbar.make(binding.getRoot(), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to Stripe's result handler. An intent in any state other
        // than Succeeded shows "not paid" and lets the user try again.
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(PaymentIntentResult result) {
                if (result.getIntent().getStatus() == StripeIntent.Status.Succeeded) {
                    completeRegistration(eventKey, participant);
                } else {
                    showFailure(R.string.reg_payment__not_paid);
                }
            }

            @Override
            public void onError(Exception e) {
                showFailure(R.string.msg_unexpected_error);
            }
        });
    }
}
