package org.quavedex.touch2race.event.registration;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Racer;

/**
 * Base of the registration screens: completes a registration and goes back to the event.
 */
public abstract class BaseRegistrationActivity extends AppCompatActivity {

    /**
     * Registers the signed-in user as a participant of the event (participant and role documents,
     * topic subscription), then returns to the event once the participant is written.
     */
    protected void completeRegistration(String eventKey, Racer participant) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        RaceService.create().registerParty(eventKey, participant, user.getUid(), task -> {
            Intent up = getParentActivityIntent();
            if (up != null) {
                startActivity(up);
            }
            finish();
        });
    }

    /**
     * The event screen under these screens, reached again with its key; the screens above it
     * close and its instance on the back stack is kept.
     */
    @Override
    public Intent getParentActivityIntent() {
        Intent up = super.getParentActivityIntent();
        if (up != null) {
            String key = Utils.prefixWithPackage("EVENT_KEY");
            up.putExtra(key, getIntent().getStringExtra(key));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return up;
    }
}
