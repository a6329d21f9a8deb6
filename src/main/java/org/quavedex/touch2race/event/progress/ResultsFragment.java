/*
 * Shows an event's results list, runs team actions from the options menu (marking DNF/DNS, opening
 * the results PDF) and sells the "subs_full_year" subscription through Play Billing. onCreate
 * reads the event key and role from the host intent and asks StripeClient whether the event is
 * paid. onCreateView attaches the adapter and a ResultsAllowedLiveData, whose value together with
 * paid picks which view-model flags are set. onStart connects a BillingClient and caches the
 * product details that the subscribe button later launches, and onStop ends the connection.
 * Finished purchases come back through onPurchasesUpdated, which registers each one with
 * UserAccount before acknowledging it.
 */
package org.quavedex.touch2race.event.progress;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.racetime.R;

import app.timeslot.ProgressBindingBase;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;

import org.quavedex.touch2race.ActivityHostFragment;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.event.progress.results.ProgressViewModel;
import org.quavedex.touch2race.event.progress.results.ResultsAdapter;
import org.quavedex.touch2race.event.progress.results.ResultsAllowedLiveData;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.payment.stripe.StripeClient;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.UserAccount;
import org.quavedex.touch2race.repository.RaceRepository;

import java.util.Collections;
import java.util.List;

public class ResultsFragment extends ActivityHostFragment implements PurchasesUpdatedListener {

    private ResultsAdapter adapter;
    /**
     * Package-private because PurchaseAcknowledgeListener anchors its snackbars on
     * binding.snackbarAnchor; it is set in onCreateView.
     */
    ProgressBindingBase binding;
    private String eventKey;
    private String userRole;
    private ProgressViewModel viewModel;

    private StripeClient paymentRepository = new StripeClient();

    private BillingClient billingClient;
    /**
     * Null until the SKU query started in onStart returns an OK result containing
     * "subs_full_year"; the subscribe button passes it to the billing flow as it is.
     */
    private SkuDetails productDetails;
    /**
     * Stays false until fetchSubscriptionActive returns a non-null value; a null result keeps the previous
     * value.
     */
    private Boolean paid = Boolean.FALSE;

    private void submitDnfDns() {
        binding.loadingIndicator.setVisibility(View.VISIBLE);
        // Requests still running; the indicator is hidden once both have finished
        int[] pendingRequests = {2};

        RaceRepository repository = new RaceRepository(eventKey);

        // The counter lives in a one-element array because the lambdas cannot assign a captured
        // local. Starting at 2, the first callback to arrive leaves 1 and the indicator stays
        // visible; the second brings it to 0 and hides it, in either order and whether or not a
        // request failed.
        repository.markDidNotFinish((unused, ex) -> {
            pendingRequests[0] -= 1;
            if (pendingRequests[0] <= 0)
                binding.loadingIndicator.setVisibility(View.INVISIBLE);

            if (ex != null)
                Snackbar.make(binding.getRoot(), R.string.msg_unexpected_error, Snackbar.LENGTH_LONG)
                        .show();
        });

        repository.markDidNotStart((unused, ex) -> {
            pendingRequests[0] -= 1;
            if (pendingRequests[0] <= 0)
                binding.loadingIndicator.setVisibility(View.INVISIBLE);
            if (ex != null) {
                Snackbar.make(binding.getRoot(), R.string.msg_unexpected_error, Snackbar.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Acts only for the owner role, and then drives the view model's showEmpty flag; for any other
     * role the call does nothing.
     */
    private void setOwnerActionsEnabled(boolean enabled) {
        if (RoleTypes.OWNER.equals(userRole))
            viewModel.showEmpty.set(enabled);
    }

    /**
     * Uses the same owner-only guard as setOwnerActionsEnabled, but this one drives showLoading.
     */
    private void setMemberActionsEnabled(boolean enabled) {
        if (RoleTypes.OWNER.equals(userRole))
            viewModel.showLoading.set(enabled);
    }

    private void exportResultsPdf() {
        // The address is the server_name string plus the EventResults.pdf path, with the event key
        // as the eventId query parameter; a null key is appended as the text "null" by string
        // concatenation.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                getString(R.string.server_name) +
                "/EventResults.pdf?eventId=" + eventKey));

        // resolveActivity guards startActivity, which throws when no app handles the view intent.
        // The fallback snackbar is skipped if the fragment has no view.
        if (intent.resolveActivity(host.getPackageManager()) != null)
            startActivity(intent);
        else if (getView() != null) {
            Snackbar.make(getView(), R.string.msg_no_pdf_browser, Snackbar.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two team action ids are handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_add_dnf_dns:
                submitDnfDns();
                return true;
            case R.id.menu_export:
                exportResultsPdf();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new client is built on every start and replaces the field. The fragment itself is the
        // purchases listener, so results of launchBillingFlow arrive in onPurchasesUpdated.
        BillingClient.Builder builder = BillingClient.newBuilder(host);
        builder.setListener(this);
        builder.enablePendingPurchases();

        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Asks only for the "subs_full_year" subscription. The callback keeps the entry
                // whose SKU matches and leaves productDetails unchanged on any other code or a
                // null list.
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setType(BillingClient.SkuType.SUBS);
                builder.setSkusList(Collections.singletonList("subs_full_year"));

                SkuDetailsParams params = builder.build();
                billingClient.querySkuDetailsAsync(params, (result, details) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && details != null) {
                        for (SkuDetails productDetail : details) {
                            if ("subs_full_year".equals(productDetail.getSku()))
                                productDetails = productDetail;
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only reported; the client and productDetails are left as they
                // are.
                CrashReporter.reportError(new IllegalStateException());
            }
        });
    }

    /** Letting the adapter go ends its results listener with the view. */
    @Override
    public void onDestroyView() {
        binding.resultsList.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // The connection is ended and the field cleared only when the client reports ready;
        // otherwise the reference stays until the next onStart replaces it.
        if (billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }

        super.onStop();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // A null purchase list skips every branch, including the cancel and error handling below.
        if (purchases != null) {

            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:

                    // Only unacknowledged PURCHASED entries for "subs_full_year" lead to work;
                    // other SKUs and already acknowledged purchases are passed over.
                    for (Purchase purchase : purchases) {
                        if ("subs_full_year".equals(purchase.getSku())) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (!purchase.isAcknowledged()) {
                                    // The purchase is registered with UserAccount.addSubscription before it
                                    // is acknowledged. If registration reports an error, no
                                    // acknowledgement is sent.
                                    UserAccount.addSubscription(purchase.getOrderId(), (p, ex) -> {

                                        if (ex != null) {
                                            return;
                                        }

                                        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                                        builder.setPurchaseToken(purchase.getPurchaseToken());
                                        AcknowledgePurchaseParams params = builder.build();

                                        // Inside the lambda, this still means the fragment, so the
                                        // listener can reach its binding. billingClient is read
                                        // when the registration callback runs, not when the
                                        // purchase arrived.
                                        billingClient.acknowledgePurchase(params, new PurchaseAcknowledgeListener(this));

                                        paymentRepository.fetchSubscriptionActive(eventKey, (isPaid, error) -> {
                                        });
                                    });
                                }
                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                // Pending purchases need no action here
                            }
                        }
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    // A user cancel only logs an analytics event with no parameters; no message is
                    // shown.
                    FirebaseAnalytics
                            .getInstance(requireContext())
                            .logEvent("racetime_payment_cancelled",
                                    null);
                    break;
                default:
                    // Every other response code is recorded in Crashlytics with the billing debug
                    // message and shown as a payment error.
                    FirebaseCrashlytics.getInstance().recordException(new Exception(billingResult.getDebugMessage()));
                    Snackbar.make(binding.snackbarAnchor,
                            R.string.msg_payment_error,
                            Snackbar.LENGTH_SHORT)
                            .show();

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics
                .getInstance(host);

        setHasOptionsMenu(true);

        // Both extras are read under keys passed through Utils.prefixWithPackage; either may be
        // null when the intent lacks it, and a null eventKey skips the paid lookup below.
        eventKey = host.getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        userRole = host.getIntent().getStringExtra(Utils.prefixWithPackage("USER_ROLE"));

        viewModel = new ViewModelProvider(this).get(ProgressViewModel.class);

        if (eventKey != null)
            paymentRepository.fetchSubscriptionActive(eventKey, (p, ex) -> {
                if (p != null) paid = p;

                // The flags are set here only when results are known to be hidden. If
                // resultsAllowed has no value yet or is true, the observer in onCreateView makes
                // the choice instead. For example, paid true with resultsAllowed false gives
                // showLoading false and showEmpty true for an owner.
                Boolean resultsAllowed = viewModel.resultsAllowed.getValue();

                if (resultsAllowed != null && !resultsAllowed) {
                    if (paid) {
                        setMemberActionsEnabled(false);
                        setOwnerActionsEnabled(true);
                    } else {
                        setMemberActionsEnabled(true);
                        setOwnerActionsEnabled(false);
                    }
                }
            });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // isTeamMember picks between the two menu resources; onOptionsItemSelected handles the
        // menu_add_dnf_dns and menu_export ids.
        if (RoleTypes.isTeamMember(userRole))
            inflater.inflate(R.menu.opts_results, menu);
        else
            inflater.inflate(R.menu.opts_results_ro, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        binding = ProgressBindingBase.inflate(inflater, container, false);
        binding.setLifecycleOwner(this);
        binding.setState(viewModel);

        View view = binding.getRoot();

        binding.resultsList.setHasFixedSize(false);
        binding.resultsList.setLayoutManager(new LinearLayoutManager(host));
        adapter = new ResultsAdapter(eventKey, userRole);
        binding.resultsList.setAdapter(adapter);

        // A fresh ResultsAllowedLiveData replaces the view model's previous one on each view
        // creation. It is observed with the view lifecycle, so an observer from an earlier view
        // does not outlive that view.
        viewModel.resultsAllowed = new ResultsAllowedLiveData(eventKey);

        viewModel.resultsAllowed.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean showAll) {
                adapter.setShowAll(showAll);

                // There are three outcomes. Results shown turns both actions off. Results hidden
                // and paid gives showLoading false and showEmpty true. Hidden and unpaid gives the
                // reverse. Both setters act only for owners.
                if (showAll) {
                    setMemberActionsEnabled(false);
                    setOwnerActionsEnabled(false);
                } else {
                    if (paid) {
                        setMemberActionsEnabled(false);
                        setOwnerActionsEnabled(true);
                    } else {
                        setMemberActionsEnabled(true);
                        setOwnerActionsEnabled(false);
                    }
                }
            }
        });

        // The results collection is read once, only to know when loading ends: the indicator is
        // hidden on completion, success or failure, and the documents are not used. With an empty
        // key the indicator is left as it is.
        if (!TextUtils.isEmpty(eventKey)) {
            FirebaseFirestore.getInstance()
               .collection(EventCollectionName.collectionName())
               .document(eventKey)
               .collection("results")
               .get()
               .addOnCompleteListener(command -> binding.loadingIndicator.setVisibility(View.INVISIBLE));
        }

        binding.subscribeButton.setOnClickListener(v -> {
            // Launching needs a ready client. A launch result other than OK and a client that is
            // not ready both report an IllegalStateException and show the generic error.
            if (billingClient.isReady()) {
                BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
                paramsBuilder.setSkuDetails(productDetails);

                BillingFlowParams params = paramsBuilder.build();
                BillingResult result = billingClient.launchBillingFlow(requireActivity(), params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    CrashReporter.reportError(new IllegalStateException());
                    Snackbar.make(requireView(), R.string.msg_unexpected_error, Snackbar.LENGTH_SHORT)
                            .show();
                }
            } else {
                CrashReporter.reportError(new IllegalStateException());
                Snackbar.make(requireView(), R.string.msg_unexpected_error, Snackbar.LENGTH_SHORT)
                        .show();
            }
        });

        return view;
    }
}
