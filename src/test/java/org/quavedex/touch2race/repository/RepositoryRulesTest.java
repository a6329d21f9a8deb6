/*
 * Checks, through RaceService and the race, participant and event repositories, what they leave in
 * Firestore for an event: entries, roles, results, balances and the queries behind the event
 * lists. Tests call a repository or service, then idle() to run what was queued on the main
 * looper, and only then read documents back with read() or a query. Most tests work on event e1
 * through event(), and racer() turns a stored participant back into the Racer that the repository
 * calls take, with its key set. Callbacks are collected into lists, so a test can check how often
 * each one answered and with which error.
 */
package org.quavedex.touch2race.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.RoleAssignment;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Data rules the race jobs rest on, run through the repositories against the Firestore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryRulesTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Runs every task queued on the main looper. The tests call this after each write or
     * repository call and before asserting on the outcome, so that queued callbacks and listener
     * deliveries have already run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DocumentReference event(String id) {
        return db.collection(EventCollectionName.collectionName()).document(id);
    }

    /**
     * Takes the result without waiting. getResult on a Task that has not completed throws
     * IllegalStateException, so this relies on the read being complete as soon as get returns.
     */
    private DocumentSnapshot read(DocumentReference ref) {
        return ref.get().getResult();
    }

    /**
     * toObject gives null for a document that does not exist, so an unregistered uid fails here
     * with a NullPointerException. The document id goes into the Racer through key before the
     * Racer is passed to RaceRepository.
     */
    private Racer racer(String eventId, String uid) {
        DocumentSnapshot doc = read(event(eventId).collection("participants").document(uid));
        Racer r = doc.toObject(Racer.class);
        r.key(doc.getId());
        return r;
    }

    @Test
    public void raceDayStartsFinishesAndMarksTheRestDnfOrDns() {
        // Registers uids a, b and c as parties of e1. Below, b is the racer started without
        // finishing and c the one never started.
        for (String uid : Arrays.asList("a", "b", "c")) {
            RaceService.create().registerParty("e1", new Racer(), uid, null);
        }
        idle();
        assertEquals(RoleTypes.PARTICIPANT, read(event("e1").collection("roles").document("c")).getString("role"));

        RaceRepository race = new RaceRepository("e1");
        // Only a and b are started. c is never started and is the case expected to get DNS.
        race.startParticipants(Arrays.asList(racer("e1", "a"), racer("e1", "b")), null);
        idle();
        Racer a = racer("e1", "a");
        assertEquals(Racer.STAGE_DISTANCE, a.getStage());
        assertEquals("0__o_", a.getSequenceStart());

        // The finish is set 61 000 ms after the start time read back from the store, so the result
        // time checked below, the difference of the two, is 61 000.
        a.setFinishTime(new Timestamp(new Date(a.getStartTime().toDate().getTime() + 61_000)));
        race.finishParticipant(a, null);
        idle();
        assertEquals(Racer.STAGE_FINISHED, racer("e1", "a").getStage());

        List<Throwable> errors = new ArrayList<>();
        // Each callback appends its error. Equality with [null, null] below shows that both
        // answered exactly once and without error.
        race.markDidNotFinish((r, e) -> errors.add(e));
        race.markDidNotStart((r, e) -> errors.add(e));
        idle();
        assertEquals(Arrays.asList(null, null), errors);

        DocumentSnapshot resultA = read(event("e1").collection("results").document("a"));
        assertEquals(61_000L, (long) resultA.getLong("time"));
        assertNull(resultA.getString("status"));
        assertEquals("DNF", read(event("e1").collection("results").document("b")).getString("status"));
        assertEquals("DNS", read(event("e1").collection("results").document("c")).getString("status"));
    }

    // A roll back whose batch fails answers once, with the error; a disqualification that is done
    // answers too.
    @Test
    public void rollBackAndDisqualifyAnswerOnce() {
        Map<String, Object> finished = new HashMap<>();
        finished.put("time", 61_000L);
        // Only the result document exists; participant a is never registered in this test.
        event("e1").collection("results").document("a").set(finished);
        idle();
        List<Throwable> answers = new ArrayList<>();
        RaceRepository race = new RaceRepository("e1");
        // No participant document to update, so the batch fails.
        race.resetResult("a", (r, e) -> answers.add(e));
        idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0) != null);

        // Cleared so that the next check counts only the answers of disqualify.
        answers.clear();
        race.disqualify("a", (r, e) -> answers.add(e));
        idle();
        assertEquals(Arrays.asList((Throwable) null), answers);
    }

    @Test
    public void participantWithoutAccountGetsOneIdForEntryAndRoleAndIsRemovedWithBoth() {
        // With a null uid the service chooses the document id itself. The test reads that id back
        // from the only participant and expects the same id under roles.
        RaceService.create().registerParty("e1", new Racer(), null, null);
        idle();
        QuerySnapshot participants = event("e1").collection("participants").get().getResult();
        assertEquals(1, participants.size());
        String id = participants.getDocuments().get(0).getId();
        Racer racer = participants.getDocuments().get(0).toObject(Racer.class);
        assertEquals(Racer.STAGE_START, racer.getStage());
        assertTrue(racer.getSequenceNum() < 0);
        RoleAssignment role = read(event("e1").collection("roles").document(id)).toObject(RoleAssignment.class);
        assertEquals(RoleTypes.PARTICIPANT, role.getRole());

        RaceService.create().removeParticipant("e1", id, null);
        idle();
        assertFalse(read(event("e1").collection("participants").document(id)).exists());
        assertFalse(read(event("e1").collection("roles").document(id)).exists());
    }

    @Test
    public void balanceAddsPaymentsAndSubtractsReturnsOfOneParticipant() {
        // For p1 the sum is 20.0 + 5.5 − 5.5 = 20, and the 99.0 of p2 must not count.
        addTransaction("p1", "PAYMENT", 20.0);
        addTransaction("p1", "PAYMENT", 5.5);
        addTransaction("p1", "RETURN", 5.5);
        addTransaction("p2", "PAYMENT", 99.0);
        BigDecimal[] balance = new BigDecimal[1];
        new ParticipantRepository("e1").loadBalance("p1", (b, e) -> balance[0] = b);
        idle();
        // Compared with compareTo rather than equals, since BigDecimal.equals also compares scale
        // and a sum such as 20.0 would not equal 20.
        assertEquals(0, new BigDecimal("20").compareTo(balance[0]));
    }

    /**
     * Adds one transaction with a generated id. The amount is stored as a double and the date is
     * the current time; the returned task is not waited on.
     */
    private void addTransaction(String participant, String type, double amount) {
        Map<String, Object> t = new HashMap<>();
        t.put("participant", participant);
        t.put("type", type);
        t.put("amount", amount);
        t.put("transactionDate", Timestamp.now());
        event("e1").collection("transactions").add(t);
    }

    /** The queries behind the start screen (public events from a date) and "my events" (roles). */
    @Test
    public void publicEventsFromADateAndEventsByRole() {
        // The base time of 1 000 000 000 000 ms is also day 0 of addEvent, so the query below
        // takes events from day 0 on.
        Date from = new Date(1_000_000_000_000L);
        // past (day −1) falls before the bound, and private fails the isPublic filter. Only soon
        // (day 1) and late (day 2) match at first.
        addEvent("past", true, -1);
        addEvent("late", true, 2);
        addEvent("soon", true, 1);
        addEvent("private", false, 1);
        event("soon").collection("roles").document("u1").set(new RoleAssignment("u1", RoleTypes.OWNER));
        event("private").collection("roles").document("u1").set(new RoleAssignment("u1", RoleTypes.PARTICIPANT));
        event("late").collection("roles").document("u2").set(new RoleAssignment("u2", RoleTypes.OWNER));

        List<List<String>> seen = new ArrayList<>();
        // Selects public events starting at or after the bound, ordered by startAt. The listener
        // records each change of each snapshot as its type, id and new index.
        db.collection("events").whereEqualTo("isPublic", true).orderBy("startAt")
                .whereGreaterThanOrEqualTo("startAt", new Timestamp(from))
                .addSnapshotListener((snapshot, e) -> {
                    List<String> ids = new ArrayList<>();
                    for (DocumentChange c : snapshot.getDocumentChanges()) {
                        ids.add(c.getType() + " " + c.getDocument().getId() + " " + c.getNewIndex());
                    }
                    seen.add(ids);
                });
        idle();
        addEvent("first", true, 0);
        idle();
        // The first snapshot adds soon at index 0 and late at index 1. first, on day 0, equals the
        // bound, so the >= filter includes it, and it sorts ahead of soon, hence index 0. The
        // second snapshot lists only that change.
        assertEquals(Arrays.asList(Arrays.asList("ADDED soon 0", "ADDED late 1"), Arrays.asList("ADDED first 0")), seen);

        List<String> mine = new ArrayList<>();
        // A collection-group query over every roles subcollection, matched on the id field. u1
        // holds OWNER in soon and PARTICIPANT in private, so both events count whatever the role,
        // while u2's role in late does not.
        for (DocumentSnapshot role : db.collectionGroup("roles").whereEqualTo("id", "u1").get().getResult().getDocuments()) {
            // A role document's parent is the roles collection, whose parent is the event
            // document, so this yields the event id.
            mine.add(role.getReference().getParent().getParent().getId());
        }
        // Sorted into natural order so that the check does not depend on the order in which the
        // query returns roles.
        mine.sort(null);
        assertEquals(Arrays.asList("private", "soon"), mine);
    }

    private void addEvent(String id, boolean isPublic, int daysFromStart) {
        // daysFromStart is multiplied by a long, so the product is computed as a long. Day 2 gives
        // 1 000 000 000 000 + 172 800 000 = 1 000 172 800 000 ms.
        Event e = new Event(id, null, new Timestamp(new Date(1_000_000_000_000L + daysFromStart * 86_400_000L)),
                new GeoPoint(0, 0));
        e.setIsPublic(isPublic);
        event(id).set(e);
    }
}
