/*
 * Checks the generated binding classes against real inflated layouts under Robolectric. Each test
 * inflates through a themed inflater, binds a model, idles the main looper so the pending binding
 * pass runs, and then reads or edits the views. A model value reaches its view only after that
 * idle, so every check that follows a model change comes after one.
 */
package app.timeslot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import app.racetime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.event.progress.results.ProgressViewModel;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's data-binding classes on the data-binding runtime of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    private static LayoutInflater inflater() {
        // Wraps the application in the app theme, so the theme attributes used by these layouts
        // resolve against it and not against the bare application context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        return LayoutInflater.from(context);
    }

    @Test
    public void categoryFormShowsTheNameAndWritesEditsBack() {
        View root = inflater().inflate(R.layout.activity_category_form, null, false);
        ActivityCategoryFormBinding binding = new ActivityCategoryFormBinding(null, root);
        ParticipantCategory category = new ParticipantCategory();
        category.setName("Juniors");

        binding.setViewModel(category);
        // Right after setViewModel the field is still empty; the name appears only once the looper
        // has run the pending binding pass.
        assertEquals("", binding.nameInput.getText().toString());
        shadowOf(getMainLooper()).idle();
        assertEquals("Juniors", binding.nameInput.getText().toString());

        // Typing into the field reaches the model with no idle in between, so the view-to-model
        // direction is applied at once.
        binding.nameInput.setText("Seniors");
        assertEquals("Seniors", category.getName());
    }

    @Test
    public void checkpointDialogsRadiusLayoutHoldsTheRadiusInput() {
        DialogCheckpointBinding binding = DialogCheckpointBinding.inflate(inflater());
        // Checks the same instance, not an equal one: the EditText inside radiusLayout is the very
        // view the binding exposes as radiusInput.
        assertSame(binding.radiusInput, binding.radiusLayout.getEditText());
    }

    @Test
    public void resultsLayoutShowsTheWarningOnceTheFlagChanges() {
        // Through DataBindingUtil and the app's mapper, as ResultsFragment inflates it.
        ProgressBindingBase binding = ProgressBindingBase.inflate(inflater(), null, false);
        // The base class's inflate hands back the concrete binding for the inflated layout, here
        // the results fragment's.
        assertTrue(binding instanceof FragmentResultsBinding);
        ProgressViewModel state = new ProgressViewModel();
        binding.setState(state);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, binding.serviceFeeWarning.getVisibility());

        // Only this flag is raised: the service-fee warning follows it, while the past-date
        // warning stays hidden.
        state.showLoading.set(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, binding.serviceFeeWarning.getVisibility());
        assertEquals(View.GONE, binding.pastDateWarning.getVisibility());
    }
}
