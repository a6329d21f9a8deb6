/*
 * Resolves a layout resource id and its inflated root view to the generated binding object for
 * that layout. A static SparseIntArray translates each of nine layout resource ids into a small
 * index. getDataBinder switches on that index, checks the root view's tag against the one string
 * accepted for that layout, and constructs the matching binding with the given component. Layouts
 * absent from the table fall through to null, and collectDependencies supplies the library mapper
 * that the data binding runtime can consult alongside this one.
 */
package app.racetime.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;

import app.racetime.R;

import app.timeslot.ActivityAddAthleteBinding;
import app.timeslot.ActivityCategoryFormBinding;
import app.timeslot.ActivityRegfeeSettingsBindingImpl;
import app.timeslot.ActivityTipsBinding;
import app.timeslot.DialogCheckpointBindingImpl;
import app.timeslot.FragmentEventDetailsBinding;
import app.timeslot.FragmentEventsListBinding;
import app.timeslot.FragmentResultsBinding;
import app.timeslot.FragmentStartListMassBinding;

import java.util.ArrayList;
import java.util.List;

public class AppDataBinderMapper extends DataBinderMapper {
    /**
     * Indices start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 stays free
     * to mean an unknown layout; each value must be unique and match one case label in
     * getDataBinder.
     */
    private static final int LAYOUT_ACTIVITYADDATHLETE = 1;
    private static final int LAYOUT_ACTIVITYCATEGORYFORM = 2;
    private static final int LAYOUT_ACTIVITYREGFEESETTINGS = 3;
    private static final int LAYOUT_ACTIVITYTIPS = 4;
    private static final int LAYOUT_DIALOGCHECKPOINT = 5;
    private static final int LAYOUT_FRAGMENTEVENTDETAILS = 6;
    private static final int LAYOUT_FRAGMENTEVENTSLIST = 7;
    private static final int LAYOUT_FRAGMENTRESULTS = 8;
    private static final int LAYOUT_FRAGMENTSTARTLISTMASS = 9;

    // Maps layout resource ids to the internal layout indices used below.
    private static final SparseIntArray layoutIds = new SparseIntArray(9);

    static {
        // Each put must pair a layout with the index whose case in getDataBinder builds that layout's binding;
        // a mismatched pair yields the wrong binding class or an invalid-tag exception.
        layoutIds.put(R.layout.activity_add_athlete, LAYOUT_ACTIVITYADDATHLETE);
        layoutIds.put(R.layout.activity_category_form, LAYOUT_ACTIVITYCATEGORYFORM);
        layoutIds.put(R.layout.activity_regfee_settings, LAYOUT_ACTIVITYREGFEESETTINGS);
        layoutIds.put(R.layout.activity_tips, LAYOUT_ACTIVITYTIPS);
        layoutIds.put(R.layout.dialog_checkpoint, LAYOUT_DIALOGCHECKPOINT);
        layoutIds.put(R.layout.fragment_event_details, LAYOUT_FRAGMENTEVENTDETAILS);
        layoutIds.put(R.layout.fragment_events_list, LAYOUT_FRAGMENTEVENTSLIST);
        layoutIds.put(R.layout.fragment_results, LAYOUT_FRAGMENTRESULTS);
        layoutIds.put(R.layout.fragment_start_list_mass, LAYOUT_FRAGMENTSTARTLISTMASS);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 fits the single dependency added next; a new list and a new mapper instance
        // are built on every call.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutResId) {
        // A layout id not in the table, such as one from another module, yields 0, so the > 0 test
        // skips straight to the final return of null instead of throwing.
        int localizedLayoutId = layoutIds.get(layoutResId);
        if(localizedLayoutId > 0) {
            // The tag is read only for known layouts; a root view without one cannot be matched to
            // a variant, so the lookup fails with a RuntimeException rather than returning null.
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIVITYADDATHLETE: {
                    // Calling equals on the literal means a non-String tag simply fails the match
                    // instead of throwing a cast error; only this exact string is accepted, and
                    // any other tag reaches the IllegalArgumentException carrying the received
                    // value.
                    if ("layout/activity_add_athlete_0".equals(tag)) {
                        return new ActivityAddAthleteBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_add_athlete is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYCATEGORYFORM: {
                    if ("layout/activity_category_form_0".equals(tag)) {
                        return new ActivityCategoryFormBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_category_form is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYREGFEESETTINGS: {
                    if ("layout/activity_regfee_settings_0".equals(tag)) {
                        return new ActivityRegfeeSettingsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_regfee_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYTIPS: {
                    if ("layout/activity_tips_0".equals(tag)) {
                        return new ActivityTipsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_tips is invalid. Received: " + tag);
                }
                case  LAYOUT_DIALOGCHECKPOINT: {
                    if ("layout/dialog_checkpoint_0".equals(tag)) {
                        return new DialogCheckpointBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_checkpoint is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTEVENTDETAILS: {
                    if ("layout/fragment_event_details_0".equals(tag)) {
                        return new FragmentEventDetailsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_event_details is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTEVENTSLIST: {
                    if ("layout/fragment_events_list_0".equals(tag)) {
                        return new FragmentEventsListBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_events_list is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTRESULTS: {
                    if ("layout/fragment_results_0".equals(tag)) {
                        return new FragmentResultsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_results is invalid. Received: " + tag);
                }
                case  LAYOUT_FRAGMENTSTARTLISTMASS: {
                    if ("layout/fragment_start_list_mass_0".equals(tag)) {
                        return new FragmentStartListMassBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_start_list_mass is invalid. Received: " + tag);
                }
            }
        }
        // Reached only for layouts missing from layoutIds, since each of the nine known indices
        // either returns a binding or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutResId) {
        // A null or empty array returns null before any lookup, so views[0] below is never read
        // from an empty array.
        if(views == null || views.length == 0) {
            return null;
        }
        // The same table lookup as the single-view overload: an unknown layout gives 0 and skips
        // the tag check entirely.
        int localizedLayoutId = layoutIds.get(layoutResId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is examined; for a known layout an untagged first view
            // throws just as an untagged root does in the single-view overload.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
