package org.quavedex.touch2race.core;

import android.content.Intent;
import android.net.Uri;

import app.racetime.R;

import com.google.firebase.firestore.h_2;
import com.google.firebase.firestore.j0;
import com.google.firebase.firestore.o_2;
import com.google.firebase.h.a_2;
import com.google.firebase.h.b_2;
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
     * With a null event ID nothing is written and onSuccess is never called.
     */
    public void registerParty(String eventId, Racer racer, String userId, com.google.android.gms.tasks.c_2 onSuccess) {
        if (eventId == null) {
            com.google.firebase.crashlytics.c_2.a().c("Method registerParty is called w/o event ID");
            return;
        }

        o_2 firestore = o_2.i();

        // let it be the first order
        racer.setSequence("_o_");
        // Gives "1__o_".
        String startSequence = 1 + "_" + "_o_";
        racer.setSequenceStart(startSequence);
        // Negated, so a racer registered 1000 ms later gets a value 1000 lower.
        racer.setSequenceNum(System.currentTimeMillis() * -1L);
        racer.setStage(Racer.STAGE_START);

        final h_2 event = firestore
                .b(EventCollectionName.collectionName())
                .z(eventId);

        // Without a user ID the participant gets a generated ID. Its role is written under that
        // same ID only after the add succeeds. onSuccess follows the participant write only, and
        // no topic subscription happens here.
        if (userId == null) {
            com.google.android.gms.tasks.g_2<h_2> result = event
                .f("participants")
                // create new one with auto generated id
                .x(racer);

            result.i(rs -> {
                String id = rs.l();
                RoleAssignment role = new RoleAssignment(id, RoleTypes.PARTICIPANT);

                event.f("roles")
                    .z(id)
                    .t(role)
                        .f(CrashReporter::reportError);
            });

            result.f(CrashReporter::reportError);
            if (onSuccess != null) {
                result.c(onSuccess);
            }
        } else {
            // With a user ID the participant and role writes run side by side; onSuccess follows
            // only the participant write.
            com.google.android.gms.tasks.g_2<Void> result = event
                .f("participants")
                // maintain same user id
                .z(userId)
                .t(racer);

            result.f(CrashReporter::reportError);
            if (onSuccess != null) {
                result.c(onSuccess);
            }

            RoleAssignment role = new RoleAssignment(userId, RoleTypes.PARTICIPANT);

            event.f("roles")
                .z(userId)
                .t(role)
                    .f(CrashReporter::reportError);

            // subscribe to the event's messaging topic
            FirebaseMessaging.a().g(eventId);
        }
    }

    /**
     * eventId is both the deep-link target and the campaign name; teamName becomes the social
     * title.
     */
    public static com.google.android.gms.tasks.g_2<com.google.firebase.h.g_2> createInviteLink(String eventId, String teamName) {
        b_2 builder =
                com.google.firebase.h.e_2.c()
                        .a()
                        .b(new a_2.a_3("app.racetime")
                                .b(51).a())
                        .e(Uri.parse("https://events.site.example/#/event/" + eventId))
                        .c("https://events.site.example/s")
                        // social
                        .f(new com.google.firebase.h.d_2.a_2()
                                    .b(teamName)
                                    .a())
                        .d(new com.google.firebase.h.c_2.a_2()
                                    // to group
                                    .b(eventId)
                                    // medium
                                    .c("social")
                                    // source
                                    .d("deep-link")
                                    .a());

        return builder.a();
    }

    /**
     * Participant and role documents share one ID, as registerParty writes them, so both are
     * queued in one batch and committed by a single call.
     */
    public void removeParticipant(String eventId, String participantId, com.google.android.gms.tasks.e_2 onSuccess) {
        o_2 firestore = o_2.i();

        j0 batch = firestore.a();

        h_2 ref = firestore
                .b(EventCollectionName.collectionName())
                .z(eventId)
                    .f("participants")
                    .z(participantId);
        batch.b(ref);

        ref = firestore
                .b(EventCollectionName.collectionName())
                .z(eventId)
                .f("roles")
                .z(participantId);

        batch.b(ref);

        com.google.android.gms.tasks.g_2<Void> result = batch.a();

        result.f(CrashReporter::reportError);
        // Failures are only reported; onSuccess is never told of them.
        if (onSuccess != null) {
            result.i(onSuccess);
        }
    }

    public static Intent createAuthIntent() {
        // Choose authentication providers
        List<com.firebase.ui.auth.c_2.d_2> providers = Arrays.asList(
                new com.firebase.ui.auth.c_2.d_2.e_2().b(),
                new com.firebase.ui.auth.c_2.d_2.d_3().b(),
                new com.firebase.ui.auth.c_2.d_2.c_3().b());

        return com.firebase.ui.auth.c_2.f()
                .c()
                .c(providers)
                .e("https://site.example/", "https://site.example/privacyPolicy")
                .d(R.style.AppAuthTheme)
                .a();
    }

}
