/*
 * Writes event membership to Firestore. Each participant has a document under the event's
 * "participants" collection and a role document with the same id under "roles". Registering sets
 * the racer's ordering and stage fields first, then writes both documents. Removal deletes both
 * documents in one batch. The class also builds a shareable short invite link for an event and the
 * FirebaseUI sign-in intent.
 */
package org.quavedex.touch2race.core;

import android.content.Intent;
import android.net.Uri;

import app.racetime.R;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;

import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.RoleAssignment;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;

public class RaceService{

    public static RaceService create() {
        return new RaceService();
    }

    /**
     * A null eventId is logged to Crashlytics, and the method returns without writing anything or
     * calling onSuccess. Otherwise the racer object is changed in place before it is written.
     */
    public void registerParty(String eventId, Racer racer, String userId, OnCompleteListener onSuccess) {
        if (eventId == null) {
            FirebaseCrashlytics.getInstance().log("Method registerParty is called w/o event ID");
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // let it be the first order
        racer.setSequence("_o_");
        String startSequence = 1 + "_" + "_o_";
        racer.setSequenceStart(startSequence);
        // The negated clock time makes later registrations get smaller values. For example, 1000
        // ms gives -1000 and 2000 ms gives -2000.
        racer.setSequenceNum(System.currentTimeMillis() * -1L);
        racer.setStage(Racer.STAGE_START);

        final DocumentReference event = firestore
                .collection(EventCollectionName.collectionName())
                .document(eventId);

        // Without a user id, Firestore generates the participant id. The role document can only be
        // written after the add succeeds, because the id is not known before that.
        if (userId == null) {
            Task<DocumentReference> result = event
                .collection("participants")
                // create new one with auto generated id
                .add(racer);

            result.addOnSuccessListener(rs -> {
                String id = rs.getId();
                RoleAssignment role = new RoleAssignment(id, RoleTypes.PARTICIPANT);

                event.collection("roles")
                    .document(id)
                    .set(role)
                        .addOnFailureListener(CrashReporter::reportError);
            });

            result.addOnFailureListener(CrashReporter::reportError);
            if (onSuccess != null) {
                // This is a completion listener, so onSuccess also runs when the add fails. It
                // does not wait for the role write.
                result.addOnCompleteListener(onSuccess);
            }
        } else {
            // With a user id, the participant document and the role document are written as two
            // separate, non-atomic writes, and onSuccess tracks only the participant write.
            Task<Void> result = event
                .collection("participants")
                // maintain same user id
                .document(userId)
                .set(racer);

            result.addOnFailureListener(CrashReporter::reportError);
            if (onSuccess != null) {
                result.addOnCompleteListener(onSuccess);
            }

            RoleAssignment role = new RoleAssignment(userId, RoleTypes.PARTICIPANT);

            event.collection("roles")
                .document(userId)
                .set(role)
                    .addOnFailureListener(CrashReporter::reportError);

            // subscribe to the event's messaging topic
            FirebaseMessaging.getInstance().subscribeToTopic(eventId);
        }
    }

    /**
     * Returns the pending Task, so the caller gets the short link asynchronously. The event id
     * forms the deep link path and is also the analytics campaign, so invites can be grouped per
     * event.
     */
    public static Task<ShortDynamicLink> createInviteLink(String eventId, String teamName) {
        DynamicLink.Builder builder =
                FirebaseDynamicLinks.getInstance()
                        .createDynamicLink()
                        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder("app.racetime")
                                .setMinimumVersion(51).build())
                        .setLink(Uri.parse("https://events.site.example/#/event/" + eventId))
                        .setDomainUriPrefix("https://events.site.example/s")
                        // social
                        .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
                                    .setTitle(teamName)
                                    .build())
                        .setGoogleAnalyticsParameters(new DynamicLink.GoogleAnalyticsParameters.Builder()
                                    // to group
                                    .setCampaign(eventId)
                                    // medium
                                    .setMedium("social")
                                    // source
                                    .setSource("deep-link")
                                    .build());

        return builder.buildShortDynamicLink();
    }

    /**
     * Batching the two deletes means the participant and role documents are removed together or
     * not at all. onSuccess is called only if the commit succeeds.
     */
    public void removeParticipant(String eventId, String participantId, OnSuccessListener<Void> onSuccess) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        WriteBatch batch = firestore.batch();

        DocumentReference ref = firestore
                .collection(EventCollectionName.collectionName())
                .document(eventId)
                    .collection("participants")
                    .document(participantId);
        batch.delete(ref);

        ref = firestore
                .collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("roles")
                .document(participantId);

        batch.delete(ref);

        Task<Void> result = batch.commit();

        result.addOnFailureListener(CrashReporter::reportError);
        if (onSuccess != null) {
            result.addOnSuccessListener(onSuccess);
        }
    }

    /**
     * Offers email, Google and phone sign-in, in that order, styled with the app's auth theme.
     */
    public static Intent createAuthIntent() {
        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.PhoneBuilder().build());

        return AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setTosAndPrivacyPolicyUrls("https://site.example/", "https://site.example/privacyPolicy")
                .setTheme(R.style.AppAuthTheme)
                .build();
    }

}
