/*
 * Form screen for one participant that edits through two view models. EventViewModel's title and
 * subtitle are bound to the layout, while ParticipantViewModel loads and saves the record for the
 * event and category given as intent extras. On first creation the participant's name and bib are
 * mirrored into title and subtitle. On the done item they are copied back and saved, with the
 * intent action choosing insert or update.
 */
package org.quavedex.touch2race;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import app.racetime.R;
import app.timeslot.ActivityAddAthleteBinding;

import org.quavedex.touch2race.core.Utils;

/**
 * Adds (ACTION_INSERT) or edits (ACTION_EDIT) a participant of an event: the name as the title
 * and the bib as the subtitle.
 */
public class AthleteActivity extends AppCompatActivity {

    private ActivityAddAthleteBinding binding;
    private EventViewModel viewModel;
    private ParticipantViewModel participant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_athlete);
        binding.setLifecycleOwner(this);
        viewModel = new ViewModelProvider(this).get(EventViewModel.class);
        binding.setViewModel(viewModel);
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        participant = new ViewModelProvider(this).get(ParticipantViewModel.class);
        // Event and category ids are set on every creation, including recreation, before any load
        // or save; a missing extra gives null.
        participant.setEventId(intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
        participant.setCategoryId(intent.getStringExtra(Utils.prefixWithPackage("CURRENT_CATEGORY_ID")));
        // Observers and the load run only on a fresh start. After recreation, ViewModelProvider
        // returns the retained view models, so the user's edits in title and subtitle are not
        // overwritten by a second load.
        if (savedInstanceState == null) {
            participant.name.observe(this, viewModel.title::setValue);
            participant.bib.observe(this, viewModel.subtitle::setValue);
            participant.loadParticipant(intent.getStringExtra(Utils.prefixWithPackage("PARTICIPANT_KEY")));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.opts_registration_fee, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            // An empty or null name keeps the activity open with an error on the field, and
            // returning true marks the item as handled.
            if (TextUtils.isEmpty(viewModel.title.getValue())) {
                binding.titleInput.setError(getString(R.string.athlete__name_required));
                return true;
            }
            participant.name.setValue(viewModel.title.getValue());
            participant.bib.setValue(viewModel.subtitle.getValue());
            // The flag is true only for ACTION_INSERT; ACTION_EDIT or any other action passes
            // false. finish follows at once, without waiting for the save.
            participant.saveParticipant(Intent.ACTION_INSERT.equals(getIntent().getAction()));
            finish();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
