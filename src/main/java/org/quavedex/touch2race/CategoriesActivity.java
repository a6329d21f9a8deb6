/*
 * One activity serves two screens for an event's categories, chosen by the intent action. Without
 * ACTION_EDIT or ACTION_INSERT it shows a live list of the event's categories collection, ordered
 * by sequence number, and starts a new instance of itself to edit or add one. With either action
 * it shows a name form whose done item writes the category: a new document when it has no key,
 * otherwise an update of the name field alone. count carries the list size into the add form,
 * where it becomes the new category's sequence number.
 */
package org.quavedex.touch2race;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import app.racetime.R;
import app.timeslot.ActivityCategoryFormBinding;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.repository.EventCollectionName;

/**
 * The categories of an event (EVENT_KEY) in sequenceNum order. A row opens the name form of that
 * category (ACTION_EDIT with the category), the add item opens it empty (ACTION_INSERT).
 */
public class CategoriesActivity extends AppCompatActivity {

    /**
     * The event's categories subcollection. It is resolved once in onCreate from EVENT_KEY and
     * shared by the list listener and the save.
     */
    private CollectionReference categories;
    /**
     * Set only in list mode, and removed in onDestroy.
     */
    private ListenerRegistration registration;
    /**
     * Non-null only in form mode; onCreateOptionsMenu relies on that to pick the menu.
     */
    private ActivityCategoryFormBinding form;
    private ParticipantCategory category;
    /**
     * Updated on every snapshot, so the add item always passes the latest list size.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventKey = getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        categories = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                .document(eventKey).collection("categories");
        String action = getIntent().getAction();
        if (Intent.ACTION_EDIT.equals(action) || Intent.ACTION_INSERT.equals(action)) {
            form = DataBindingUtil.setContentView(this, R.layout.activity_category_form);
            form.setLifecycleOwner(this);
            category = getIntent().getParcelableExtra(Utils.prefixWithPackage("category"));
            if (category == null) {
                category = new ParticipantCategory();
                // A new category takes the count passed by the list, so a list showing three
                // categories gives sequence number 3; a missing extra gives 0.
                category.setSequenceNum((long) getIntent().getIntExtra(Utils.prefixWithPackage("count"), 0));
            }
            form.setViewModel(category);
            setSupportActionBar(form.toolbar);
        } else {
            setContentView(R.layout.activity_categories);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ListView list = findViewById(R.id.list);
            // ArrayAdapter shows each item's toString in the stock single-line row.
            ArrayAdapter<ParticipantCategory> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            list.setAdapter(adapter);
            // The edit intent carries the clicked category itself, so the form starts with its
            // current name and key.
            list.setOnItemClickListener((parent, view, position, id) -> startActivity(formIntent(Intent.ACTION_EDIT)
                    .putExtra(Utils.prefixWithPackage("category"), adapter.getItem(position))));
            // The listener is called with the current results and again on each change. On an
            // error it reports and returns, so the list keeps its last contents.
            registration = categories.orderBy(ParticipantCategory.FD_SEQUENCE_NUM).addSnapshotListener((snapshot, e) -> {
                if (e != null) {
                    CrashReporter.reportError(e);
                    return;
                }
                // The adapter is rebuilt from the full snapshot each time rather than patched.
                adapter.clear();
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                    ParticipantCategory item = document.toObject(ParticipantCategory.class);
                    // The document id is stored on the item, so the form can later update that
                    // document instead of adding a new one.
                    item.key(document.getId());
                    adapter.add(item);
                }
                count = adapter.getCount();
                findViewById(R.id.emptyText).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Targets this same activity and copies EVENT_KEY, so the form works on the same event's
     * collection.
     */
    private Intent formIntent(String action) {
        return new Intent(this, CategoriesActivity.class).setAction(action)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), getIntent().getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(form != null ? R.menu.opts_registration_fee : R.menu.opts_categories, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_add_category) {
            startActivity(formIntent(Intent.ACTION_INSERT).putExtra(Utils.prefixWithPackage("count"), count));
        } else if (id == R.id.menu_done) {
            // Leading and trailing spaces are dropped, so a name of only spaces counts as empty.
            String name = String.valueOf(form.nameInput.getText()).trim();
            if (TextUtils.isEmpty(name)) {
                form.nameInput.setError(getString(R.string.categories__name_required));
                return true;
            }
            category.setName(name);
            // Only a category that came from the list carries a key. In that case just the name
            // field is written, leaving sequenceNum and any other stored fields as they are.
            if (category.key() == null) {
                categories.add(category).addOnFailureListener(CrashReporter::reportError);
            } else {
                categories.document(category.key()).update(ParticipantCategory.FD_NAME, name)
                        .addOnFailureListener(CrashReporter::reportError);
            }
            // The activity closes at once without waiting for the write, and a failed write is
            // only passed to CrashReporter.
            finish();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (registration != null) {
            registration.remove();
        }
        super.onDestroy();
    }
}
