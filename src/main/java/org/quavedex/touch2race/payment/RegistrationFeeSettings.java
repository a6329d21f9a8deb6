/*
 * An Android screen for editing an event's registration fee: overall amount, percentage discount
 * with an end date, fee behaviour, and an optional fee for each participant category. onCreate
 * starts two independent Firestore reads, one for the event's billing settings document and one
 * for its categories, and fills the form as each arrives. The settings object, the categoryFees
 * map and the currency are shared between the load callbacks, the spinner listener and
 * saveSettings. Pressing the done menu item runs saveSettings, which validates the fields, copies
 * them into the settings object and writes everything in one batch before closing the screen.
 */
package org.quavedex.touch2race.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import app.racetime.R;
import app.timeslot.ActivityRegfeeSettingsBinding;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import org.quavedex.touch2race.dialog.DatePickerDialogFragment;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Surcharge;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class RegistrationFeeSettings extends AppCompatActivity {

    private String eventId;

    private ActivityRegfeeSettingsBinding binding;

    /**
     * Null until the settings read succeeds; the radio listener and saveSettings both do nothing
     * while it is null.
     */
    private Surcharge settings;

    /**
     * Chosen from the intent's country code or the saved state, and replaced by the stored
     * currency code once the settings document loads.
     */
    private Currency currency;

    /**
     * Maps each category key to its fee, where null means no fee. Every loaded category is
     * pre-filled here, so a save writes the fee of every category, not only the edited ones.
     */
    private Map<String, Double> categoryFees = new HashMap<>();

    /**
     * Key of the category whose fee the price field currently shows. The spinner listener uses it
     * to store that field's text under the right key before switching.
     */
    private String selectedCategoryKey;

    private ArrayList<ParticipantCategory> categories;
    private ArrayAdapter<ParticipantCategory> categoryAdapter;
    private DateFormat dateFormat;
    private NumberFormat numberFormat;
    /**
     * US format, so amounts always use a dot for decimals and a comma for grouping whatever the
     * device locale is. Its maximum fraction digits follow the currency.
     */
    private NumberFormat usNumberFormat;

    /**
     * Returns null for empty text and for text that does not parse; parse errors are also
     * reported. NumberFormat.parse reads only the leading number, so "12.5x" yields 12.5, and
     * "1,234.5" as shown by format yields 1234.5.
     */
    private Double parseAmount(String value) {
        Double amount = null;
        if (TextUtils.isEmpty(value))
            return null;

        try {
            Number num = usNumberFormat.parse(value);
            if (null != num) {
                amount = num.doubleValue();
            }
        } catch (ParseException e) {
            CrashReporter.reportError(e);
        }

        return amount;
    }

    /**
     * Hide or show the per-category fee controls
     * @param visible true if the category fee controls should be visible
     */
    private void setCategoryFeeFieldsVisible(boolean visible) {
        if (visible) {
            binding.layoutCategoryPrice.setVisibility(View.VISIBLE);
            binding.listCategories.setVisibility(View.VISIBLE);
            binding.textOverrideCats.setVisibility(View.VISIBLE);
            binding.textCurrencyCode2.setVisibility(View.VISIBLE);
        } else {
            binding.layoutCategoryPrice.setVisibility(View.GONE);
            binding.listCategories.setVisibility(View.GONE);
            binding.textOverrideCats.setVisibility(View.GONE);
            binding.textCurrencyCode2.setVisibility(View.GONE);
        }
    }

    /**
     * Any field error stops the save and leaves the screen open with error marks. On success the
     * batch is committed and the screen finishes when it completes, whether the write succeeded or
     * not.
     */
    public void saveSettings() {
        // Nothing to save until the settings document has loaded.
        if (null == settings) return;
        // The currency is stored with the settings so a later load shows the same currency,
        // whatever the intent's country code is.
        settings.setCurrencyCode(currency.getCurrencyCode());

        String fee = Objects.requireNonNull(binding.editPrice.getText()).toString();
        Double amount = parseAmount(fee);
        // The amount is set before any check, so the in-memory settings keep an unparsable fee as
        // null even when the save is then stopped.
        settings.setAmount(amount);

        boolean hasErrors = false;
        if (!TextUtils.isEmpty(fee) && amount == null) {
            binding.editPrice.setError(getString(R.string.registration_fee_err_bad_format));
            hasErrors = true;
        }

        String discountStr = Objects.requireNonNull(binding.editDiscount.getText()).toString();
        try {
            Integer discount = null;
            if (!TextUtils.isEmpty(discountStr)) {
                discount = Integer.valueOf(discountStr);
            }

            // Only whole numbers from 0 to 100 are accepted; for example "150" is marked as not a
            // percentage, while "abc" falls into the format error below.
            if (null != discount && !(discount >= 0 && discount <= 100)) {
                binding.editDiscount.setError(getString(R.string.registration_fee__err_not_percents));
                hasErrors = true;
            } else {
                settings.setDiscount(discount);
            }
        } catch (NumberFormatException e) {
            binding.editDiscount.setError(getString(R.string.registration_fee_err_bad_format));
            hasErrors = true;
        }

        String discountUntilStr = Objects.requireNonNull(binding.beforeDate.getText()).toString();
        try {
            Date date = dateFormat.parse(discountUntilStr);
            if (null != date) {
                settings.setDiscountUntil(new Timestamp(date));
            }
        } catch (ParseException e) {
            // An empty or unreadable date clears the discount end. This does not stop the save; it
            // only warns when a discount is set.
            settings.setDiscountUntil(null);
            if (null != settings.getDiscount()) {
                Toast.makeText(this, R.string.registration_fee_err_missing_date, Toast.LENGTH_LONG).show();
            }
        }

        // The category fee is checked only after the other fields pass, so its error mark appears
        // only once they are valid.
        if (hasErrors) {
            return;
        }

        // save fee for selected category
        String categoryFeeStr = Objects.requireNonNull(binding.editCategoryPrice.getText()).toString();
        Double categoryFee = parseAmount(categoryFeeStr);
        if (!TextUtils.isEmpty(categoryFeeStr) && categoryFee == null) {
            binding.editCategoryPrice.setError(getString(R.string.registration_fee_err_bad_format));
            return;
        }
        // The spinner listener stores a fee only when the selection changes, so the fee still in
        // the field for the current category is put into the map here.
        ParticipantCategory selectedCategory = (ParticipantCategory) binding.listCategories.getSelectedItem();
        if (null != selectedCategory) {
            categoryFees.put(selectedCategory.key(), categoryFee);
        }

        binding.progressBar.setVisibility(View.VISIBLE);

        FirebaseFirestore fireStore = FirebaseFirestore.getInstance();
        WriteBatch writeBatch = fireStore.batch();
        DocumentReference eventDoc = fireStore.collection(EventCollectionName.collectionName()).document(eventId);
        // set replaces the whole billing settings document with the current object.
        writeBatch.set(eventDoc.collection("billing").document("settings"), settings);

        if (categoryFees.size() > 0) {
            for (String catId: categoryFees.keySet()) {
                // Each category fee is written with update, which requires the category document
                // to exist; the batch commits all writes or none. A null fee writes null to the
                // field.
                writeBatch.update(eventDoc.collection("categories").document(catId),
                        "registrationFee", categoryFees.get(catId));
            }
        }

        // Bound to this activity, so the callback is not run after it is destroyed. Failures are
        // only reported before the screen closes.
        writeBatch.commit().addOnCompleteListener(this, task -> {
            binding.progressBar.setVisibility(View.INVISIBLE);
            Exception e = task.getException();
            if (null != e) {
                CrashReporter.reportError(e);
            }
            finish();
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_regfee_settings);
        binding.setLifecycleOwner(this);

        Locale locale = getResources().getConfiguration().locale;

        setSupportActionBar(binding.toolbar);
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The first launch takes the event key and country from the intent; a recreated activity
        // reads the values saved by onSaveInstanceState.
        if (null == savedInstanceState) {
            Intent intent = getIntent();
            eventId = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
            String countryCode = intent.getStringExtra(Utils.prefixWithPackage("COUNTRY_CODE"));
            // The currency is derived from the country, for example country "GB" gives GBP;
            // without a country code it falls back to USD.
            currency = null != countryCode ? Currency.getInstance(new Locale("en", countryCode)) : Currency.getInstance("USD");
        } else {
            eventId = savedInstanceState.getString("eventId");
            String currencyCode = savedInstanceState.getString("currencyCode");
            currency = null != currencyCode ? Currency.getInstance(currencyCode) : Currency.getInstance("USD");
        }

        dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        numberFormat = NumberFormat.getNumberInstance(locale);
        usNumberFormat = NumberFormat.getNumberInstance(Locale.US);
        // A currency with 2 default fraction digits limits formatted amounts to two decimals.
        usNumberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        binding.textCurrencyCode1.setText(currency.getCurrencyCode());
        binding.textCurrencyCode2.setText(currency.getCurrencyCode());
        // The category controls stay hidden until at least one category loads.
        setCategoryFeeFieldsVisible(false);

        binding.radioGroup.setOnCheckedChangeListener((radioGroup, id) -> {
            // update fee settings based on selected button
            if (null == settings) return;

            // Loading the settings checks the matching radio button, which fires this listener
            // again with the behaviour already stored; an id not listed here leaves the behaviour
            // unchanged.
            switch (id) {
                case R.id.radioDisabled:
                    settings.setBehaviour("DISABLED");
                    break;
                case R.id.radioMandatory:
                    settings.setBehaviour("MANDATORY");
                    break;
                case R.id.radioOptional:
                    settings.setBehaviour("OPTIONAL");
                    break;
            }
        });

        binding.listCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // On the first selection no key is stored yet, so nothing is saved; an empty or
                // parsable fee in the field is kept for the previous category before the new one
                // is shown.
                ParticipantCategory category = categoryAdapter.getItem(i);
                if (null == category) return;

                // store previously selected category fees in a map so we can save all of them
                if (null != selectedCategoryKey && !selectedCategoryKey.equals(category.key())) {
                    String feeStr = Objects.requireNonNull(binding.editCategoryPrice.getText()).toString();
                    // A fee that does not parse leaves the category's fee as it was.
                    if (TextUtils.isEmpty(feeStr) || null != parseAmount(feeStr)) {
                        categoryFees.put(selectedCategoryKey, parseAmount(feeStr));
                    }
                }

                selectedCategoryKey = category.key();

                // The fee is shown in US format so parseAmount can read it back unchanged.
                Double fee = categoryFees.get(category.key());
                binding.editCategoryPrice.setText(fee == null ? null : usNumberFormat.format(fee));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        FirebaseFirestore fireStore = FirebaseFirestore.getInstance();
        DocumentReference settingsDocument = fireStore.collection(EventCollectionName.collectionName()).document(eventId)
                .collection("billing").document("settings");

        binding.progressBar.setVisibility(View.VISIBLE);

        Task<DocumentSnapshot> settingsSnapshotTask = settingsDocument.get();
        settingsSnapshotTask.addOnSuccessListener(this, snapshot -> {
            if (snapshot.exists()) {
                // The stored currency code, when present, overrides the intent's currency, and the
                // formatter and both currency labels are updated to match.
                settings = snapshot.toObject(Surcharge.class);
                String storedCurrencyCode = settings.getCurrencyCode();
                if (null != storedCurrencyCode) {
                    currency = Currency.getInstance(storedCurrencyCode);
                    usNumberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
                    binding.textCurrencyCode1.setText(currency.getCurrencyCode());
                    binding.textCurrencyCode2.setText(currency.getCurrencyCode());
                }

            } else {
                settings = new Surcharge();
            }
            // Hands the settings object to the data-bound layout as its model.
            binding.setModel(settings);

            // A behaviour other than the three known values leaves every radio button unchecked.
            if ("DISABLED".equals(settings.getBehaviour())) {
                binding.radioDisabled.setChecked(true);
            } else if ("MANDATORY".equals(settings.getBehaviour())) {
                binding.radioMandatory.setChecked(true);
            } else if ("OPTIONAL".equals(settings.getBehaviour())) {
                binding.radioOptional.setChecked(true);
            }

            Double amount = settings.getAmount();
            binding.editPrice.setText(amount == null ? null : usNumberFormat.format(amount));

            Integer discount = settings.getDiscount();
            // The discount is shown in the device locale, while the price fields use US format.
            binding.editDiscount.setText(discount == null ? null : numberFormat.format(discount));

            Timestamp discountUntil = settings.getDiscountUntil();
            if (null != discountUntil) {
                binding.beforeDate.setText(dateFormat.format(discountUntil.toDate()));
            }
        });

        settingsSnapshotTask.addOnFailureListener(this, e -> {
            CrashReporter.reportError(e);
            Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_SHORT).show();
            finish();
        });

        // Only the settings read controls the progress bar; the categories read runs alongside and
        // does not affect it.
        settingsSnapshotTask.addOnCompleteListener(this, task -> binding.progressBar.setVisibility(View.INVISIBLE));

        // Runs independently of the settings read, so either may finish first.
        Task<QuerySnapshot> categoriesTask = fireStore.collection(EventCollectionName.collectionName()).document(eventId).collection("categories").get();
        categoriesTask.addOnSuccessListener(this, snapshot -> {
            if (!snapshot.isEmpty()) {
                List<DocumentSnapshot> documents = snapshot.getDocuments();
                categories = new ArrayList<>(documents.size());
                for (DocumentSnapshot document : documents) {
                    ParticipantCategory category = document.toObject(ParticipantCategory.class);
                    if (null != category) {
                        category.key(document.getId());
                        categories.add(category);
                        Double fee = category.getRegistrationFee();
                        // A category without a fee is stored as null, which a save writes back as
                        // null.
                        categoryFees.put(category.key(), fee);
                    }
                }

                if (categories.size() > 0) {
                    categoryAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, categories);
                    categoryAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    binding.listCategories.setAdapter(categoryAdapter);

                    // Shown only when at least one document converted to a category; an empty
                    // collection leaves the controls hidden.
                    setCategoryFeeFieldsVisible(true);
                }

            }
        });

        // A failed category read is only reported; the screen stays usable without the category
        // fee fields.
        categoriesTask.addOnFailureListener(this, CrashReporter::reportError);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.opts_registration_fee, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.menu_done == item.getItemId()) {
            saveSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("eventId", eventId);
        // Only the event key and currency code are kept across recreation; the settings and
        // categories are read again in onCreate.
        outState.putString("currencyCode", currency.getCurrencyCode());
        super.onSaveInstanceState(outState);
    }

    public void onSelectDate(View view) {
        DatePickerDialogFragment
                .newInstance(Calendar.getInstance(), c -> {
                    // Written in the same short locale format that saveSettings parses, so a
                    // picked date always reads back; the picker opens on today.
                    binding.beforeDate.setText(dateFormat.format(c.getTime()));
                })
                .show(getSupportFragmentManager(), "datePicker");

    }
}
