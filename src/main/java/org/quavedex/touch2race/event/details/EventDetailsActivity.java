/*
 * Hosts one event in a two-page pager, the details page and the participants page, which get the
 * event from the shared EventViewModel and not from arguments. The view model is keyed from the
 * intent's EVENT_KEY before the pages are restored. The USER_ROLE extra is read again on every
 * use, so the register button, the race-day menu item and every intent built by eventIntent follow
 * its current value. Signing out removes that extra and recreates the screen.
 */
package org.quavedex.touch2race.event.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;

import app.racetime.R;
import app.timeslot.ActivityEventDetailsBinding;

import com.google.firebase.auth.FirebaseAuth;

import org.quavedex.touch2race.BaseActivity;
import org.quavedex.touch2race.HelpActivity;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.event.progress.EventProgressActivity;
import org.quavedex.touch2race.event.racer.RacerActivity;
import org.quavedex.touch2race.event.registration.RegInformationActivity;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.service.TraceService;

/**
 * One event: its details page and its participants page. The user's role in the event
 * (USER_ROLE) decides what can be edited and where the race-day item leads.
 */
public class EventDetailsActivity extends BaseActivity {

    private ActivityEventDetailsBinding binding;
    private EventViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super, which restores the pages that read the view model.
        viewModel = new ViewModelProvider(this).get(EventViewModel.class);
        viewModel.setEventKey(getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
        super.onCreate(savedInstanceState);
        // An intent carrying the action "stop_trace" also stops TraceService; the screen is built
        // as usual after that.
        if ("stop_trace".equals(getIntent().getStringExtra(Utils.prefixWithPackage("_action")))) {
            stopService(new Intent(this, TraceService.class));
        }
        binding = ActivityEventDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The page count is fixed at two: position 0 is the details page and any other position is
        // the participants page. With this behaviour only the page on screen reaches the resumed
        // state.
        binding.pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? EventDetailsFragment.newInstance() : EventParticipantsFragment.newInstance();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // Team members run the event; everyone else may register (or change a registration).
        binding.registerButton.setVisibility(RoleTypes.isTeamMember(getRole()) ? View.GONE : View.VISIBLE);
        binding.registerButton.setOnClickListener(view -> startActivity(eventIntent(RegInformationActivity.class)));
        // The title follows the live event document; a null value leaves the current title in
        // place.
        viewModel.event.observe(this, event -> {
            if (event != null) setTitle(event.getTitle());
        });
    }

    /**
     * Read from the intent on each call and never cached. Once sign-out removes the extra, this
     * returns null, so the register button shows and the race item leads to registration.
     */
    private String getRole() {
        return getIntent().getStringExtra(Utils.prefixWithPackage("USER_ROLE"));
    }

    /**
     * The new screen gets this screen's event key and role, so it works on the same event with the
     * same role.
     */
    private Intent eventIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
        intent.putExtra(Utils.prefixWithPackage("USER_ROLE"), getRole());
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The login item signs in when no user is signed in and signs out otherwise, dropping the
        // role extra before the screen is rebuilt.
        if (id == R.id.menu_login) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                startSignIn();
            } else {
                FirebaseAuth.getInstance().signOut();
                getIntent().removeExtra(Utils.prefixWithPackage("USER_ROLE"));
                recreate();
            }
        } else if (id == R.id.menu_participants) {
            binding.pager.setCurrentItem(1);
        } else if (id == R.id.menu_race) {
            // Team members go to race progress, participants to the racer screen, and anyone else
            // to registration. EVENT_TYPE is null while the event has not loaded.
            if (RoleTypes.isTeamMember(getRole())) {
                Event event = viewModel.event.getValue();
                Intent intent = eventIntent(EventProgressActivity.class);
                intent.putExtra(Utils.prefixWithPackage("EVENT_TYPE"), event != null ? event.getEventType() : null);
                startActivity(intent);
            } else if (RoleTypes.PARTICIPANT.equals(getRole())) {
                startActivity(eventIntent(RacerActivity.class));
            } else {
                startActivity(eventIntent(RegInformationActivity.class));
            }
        } else if (id == R.id.menu_help) {
            startActivity(new Intent(this, HelpActivity.class)
                    .putExtra(Utils.prefixWithPackage("topic"), "event_details"));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Items handled here return true; unknown ones fall through to the superclass.
        return true;
    }
}
