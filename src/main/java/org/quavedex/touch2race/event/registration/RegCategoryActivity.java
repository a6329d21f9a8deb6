/*
 * Lets a signed-in user pick one category for an event registration, then either hands off to the
 * payment step or finishes registration. onCreate reads the event key, racer and payment settings
 * from the intent and loads the event's categories into a single-choice list. It then loads the
 * stored participant to pre-check its saved category. The submit button enables only after a
 * category is tapped or a saved one is found. onSubmit picks the next step from the payment
 * settings, and continueRegistration carries the event, the stripeUserId and the chosen category
 * forward.
 */
package org.quavedex.touch2race.event.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import app.racetime.R;

import app.timeslot.ActivityRegCategoryBinding;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Surcharge;
import org.quavedex.touch2race.repository.EventRepository;
import org.quavedex.touch2race.repository.ParticipantRepository;
import org.quavedex.touch2race.core.Utils;

public class RegCategoryActivity extends BaseRegistrationActivity {

    private ActivityRegCategoryBinding binding;
    private String eventKey;
    private ParticipantRepository repository;
    private ArrayAdapter<ParticipantCategory> adapter;
    private Racer participant;
    /**
     * Payment settings passed in by the previous step. Null or a DISABLED behaviour means no
     * payment step follows.
     */
    private Surcharge paymentSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityRegCategoryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        // The repository only exists when the intent carries an event key.
        if (eventKey != null) {
            repository = new ParticipantRepository(eventKey);
        }
        participant = intent.getParcelableExtra(Utils.prefixWithPackage("participant"));
        paymentSettings = intent.getParcelableExtra(Utils.prefixWithPackage("paymentSettings"));
        // Any behaviour other than DISABLED, including an unset one, means a payment step follows,
        // so the button reads Next.
        if (paymentSettings != null && !"DISABLED".equals(paymentSettings.getBehaviour())) {
            binding.submit.setText(R.string.common_next);
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            Toast.makeText(this, R.string.msg_signin_required, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Single choice, so getCheckedItemPosition in continueRegistration yields the one selected
        // row.
        binding.list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Loads categories first, then the participant, so the adapter exists before a saved
        // category is looked for in it. If the category list comes back null, adapter stays null
        // and no saved category is looked for.
        EventRepository.loadCategories(eventKey, ((entities, error) -> {
            if (error != null) {
                Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (entities != null) {
                adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_single_choice, entities);
                binding.list.setAdapter(adapter);
            }
            // A participant load error is ignored and leaves the racer from the intent in place.
            repository.loadParticipant(user.getUid(), (participant, participantError) -> {
                if (participantError != null) {
                    return;
                }
                if (participant != null) {
                    // The loaded participant replaces the one passed in the intent, so later
                    // category comparisons use the stored record.
                    this.participant = participant;

                    String catKey = participant.getCategoryId();
                    if (catKey == null) {
                        return;
                    }
                    if (adapter == null) {
                        return;
                    }
                    // Linear search by category key. The first match is checked, so with duplicate
                    // keys the earliest row wins.
                    for (int pos = 0; pos < adapter.getCount(); pos++) {
                        ParticipantCategory cat = adapter.getItem(pos);
                        if (cat != null && catKey.equals(cat.key())) {
                            binding.list.setItemChecked(pos, true);
                            binding.submit.setEnabled(true);
                            break;
                        }
                    }
                }
            });
        }));

        // We should have participant category before submit becomes enabled
        binding.list.setOnItemClickListener(((parent, view, position, id) -> {
            binding.submit.setEnabled(true);
        }));
    }

    /**
     * Target 1 leads to the payment screen, while target 2 completes registration from here.
     */
    public void onSubmit(View view) {
        if (paymentSettings != null && !"DISABLED".equals(paymentSettings.getBehaviour())) {
            continueRegistration(1);
        } else {
            continueRegistration(2);
        }
    }

    private void continueRegistration(int target) {
        Intent intent = new Intent();

        intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
        intent.putExtra(Utils.prefixWithPackage("event"),
                (Event) getIntent().getParcelableExtra(Utils.prefixWithPackage("event")));

        // The id is forwarded only when present and non-empty, so otherwise the payment step
        // receives no such extra at all.
        String stripeKey = Utils.prefixWithPackage("stripeUserId");
        String stripeUserId = getIntent().getStringExtra(stripeKey);
        if (!TextUtils.isEmpty(stripeUserId)) {
            intent.putExtra(stripeKey, stripeUserId);
        }

        // Don't allow user to continue with no category when we have category
        // list.
        if (adapter != null) {

            // Reached only with a category list. Without one the selection check is skipped and
            // the participant keeps its current category.
            int checkedPos = binding.list.getCheckedItemPosition();
            if (checkedPos == ListView.INVALID_POSITION) {
                Snackbar.make(findViewById(R.id.coordinator),
                        getResources().getString(R.string.msg_category_required),
                        Snackbar.LENGTH_SHORT).show();
                return;
            }
            ParticipantCategory cat = adapter.getItem(checkedPos);
            if (cat != null) {
                // Choosing the category the participant already has changes nothing, so the screen
                // returns up the task without saving or paying, whichever target was asked for.
                if (cat.key().equals(participant.getCategoryId())) {
                    NavUtils.navigateUpFromSameTask(this);
                    return;
                }
                // The category is written onto the racer object and also passed as its own extra
                // for the next step.
                participant.setCategoryId(cat.key());
                intent.putExtra(Utils.prefixWithPackage("categoryId"), cat.key());
            }
        }
        // Completion receives the racer with its new category. The payment route instead carries
        // the racer and the payment settings in the intent.
        if (target == 2) {
            completeRegistration(eventKey, participant);
        } else {
            intent.putExtra(Utils.prefixWithPackage("paymentSettings"), paymentSettings);
            intent.putExtra(Utils.prefixWithPackage("participant"), participant);

            // Go to RegPaymentActivity
            intent.setClass(this, RegPaymentActivity.class);
            startActivity(intent);
        }
    }
}
