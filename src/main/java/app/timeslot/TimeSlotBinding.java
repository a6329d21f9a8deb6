/*
 * Wraps the activity_time_slot layout so callers get typed references to its toolbar, a date chip
 * group, a time-slot chip group and the chips slot0 through slot95 without looking them up again.
 * Callers either inflate the layout through one of the two inflate methods, which pass the new
 * root to bind, or call bind on a view tree they already hold. bind looks up each required view by
 * id in a fixed order and, at the first one it cannot find, throws with that id's resource name.
 * Only when every lookup succeeds does it build the binding through the private constructor, so
 * each public field refers to a view inside the tree that getRoot returns.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Instances exist only through bind, either directly or through inflate, because the constructor
 * is private. Every field is final, so a binding stays tied to the one view tree it was built
 * from; inflating the layout again yields a new, separate binding.
 */
public final class TimeSlotBinding {
  /**
   * Holds the same object that bind received as its argument, cast to ConstraintLayout. It is kept
   * private and exposed only through getRoot.
   */
  private final ConstraintLayout rootView;

  /**
   * Chip group found under the datesGroup id. It is one of the views bind requires, so this field
   * is never null on a built binding.
   */
  public final ChipGroup datesGroup;

  /**
   * The slot chips follow one pattern: each field holds the view whose id shares its name, and
   * bind requires each of them. Fields, constructor parameters and lookups all run in text order
   * of the names rather than numeric order, so slot19 is followed by slot2 and slot29 by slot3. A
   * chip added to or removed from the layout must be added or removed at the same point in all
   * four places.
   */
  public final Chip slot0;

  public final Chip slot1;

  public final Chip slot10;

  public final Chip slot11;

  public final Chip slot12;

  public final Chip slot13;

  public final Chip slot14;

  public final Chip slot15;

  public final Chip slot16;

  public final Chip slot17;

  public final Chip slot18;

  public final Chip slot19;

  public final Chip slot2;

  public final Chip slot20;

  public final Chip slot21;

  public final Chip slot22;

  public final Chip slot23;

  public final Chip slot24;

  public final Chip slot25;

  public final Chip slot26;

  public final Chip slot27;

  public final Chip slot28;

  public final Chip slot29;

  public final Chip slot3;

  public final Chip slot30;

  public final Chip slot31;

  public final Chip slot32;

  public final Chip slot33;

  public final Chip slot34;

  public final Chip slot35;

  public final Chip slot36;

  public final Chip slot37;

  public final Chip slot38;

  public final Chip slot39;

  public final Chip slot4;

  public final Chip slot40;

  public final Chip slot41;

  public final Chip slot42;

  public final Chip slot43;

  public final Chip slot44;

  public final Chip slot45;

  public final Chip slot46;

  public final Chip slot47;

  public final Chip slot48;

  public final Chip slot49;

  public final Chip slot5;

  public final Chip slot50;

  public final Chip slot51;

  public final Chip slot52;

  public final Chip slot53;

  public final Chip slot54;

  public final Chip slot55;

  public final Chip slot56;

  public final Chip slot57;

  public final Chip slot58;

  public final Chip slot59;

  public final Chip slot6;

  public final Chip slot60;

  public final Chip slot61;

  public final Chip slot62;

  public final Chip slot63;

  public final Chip slot64;

  public final Chip slot65;

  public final Chip slot66;

  public final Chip slot67;

  public final Chip slot68;

  public final Chip slot69;

  public final Chip slot7;

  public final Chip slot70;

  public final Chip slot71;

  public final Chip slot72;

  public final Chip slot73;

  public final Chip slot74;

  public final Chip slot75;

  public final Chip slot76;

  public final Chip slot77;

  public final Chip slot78;

  public final Chip slot79;

  public final Chip slot8;

  public final Chip slot80;

  public final Chip slot81;

  public final Chip slot82;

  public final Chip slot83;

  public final Chip slot84;

  public final Chip slot85;

  public final Chip slot86;

  public final Chip slot87;

  public final Chip slot88;

  public final Chip slot89;

  public final Chip slot9;

  public final Chip slot90;

  public final Chip slot91;

  public final Chip slot92;

  public final Chip slot93;

  public final Chip slot94;

  public final Chip slot95;

  /**
   * Chip group found under the timeslotsGroup id. bind looks it up after slot95, so a layout
   * missing both this group and a slot chip reports the slot chip.
   */
  public final ChipGroup timeslotsGroup;

  /**
   * Toolbar found under the toolbar id. It is the last view bind checks before building the
   * binding.
   */
  public final MaterialToolbar toolbar;

  /**
   * Receives views that bind has already checked for null, so nothing here checks them again.
   * appBar, dateSection and label are accepted here and required by bind, but only the views
   * copied into fields below are reachable from the binding afterwards. The argument order must
   * match the call in bind exactly, because many parameters share the type Chip and a swapped pair
   * would still compile.
   */
  private TimeSlotBinding(ConstraintLayout rootView, AppBarLayout appBar,
      HorizontalScrollView dateSection, ChipGroup datesGroup, TextView label, Chip slot0,
      Chip slot1, Chip slot10, Chip slot11, Chip slot12, Chip slot13, Chip slot14, Chip slot15,
      Chip slot16, Chip slot17, Chip slot18, Chip slot19, Chip slot2, Chip slot20, Chip slot21,
      Chip slot22, Chip slot23, Chip slot24, Chip slot25, Chip slot26, Chip slot27, Chip slot28,
      Chip slot29, Chip slot3, Chip slot30, Chip slot31, Chip slot32, Chip slot33, Chip slot34,
      Chip slot35, Chip slot36, Chip slot37, Chip slot38, Chip slot39, Chip slot4, Chip slot40,
      Chip slot41, Chip slot42, Chip slot43, Chip slot44, Chip slot45, Chip slot46, Chip slot47,
      Chip slot48, Chip slot49, Chip slot5, Chip slot50, Chip slot51, Chip slot52, Chip slot53,
      Chip slot54, Chip slot55, Chip slot56, Chip slot57, Chip slot58, Chip slot59, Chip slot6,
      Chip slot60, Chip slot61, Chip slot62, Chip slot63, Chip slot64, Chip slot65, Chip slot66,
      Chip slot67, Chip slot68, Chip slot69, Chip slot7, Chip slot70, Chip slot71, Chip slot72,
      Chip slot73, Chip slot74, Chip slot75, Chip slot76, Chip slot77, Chip slot78, Chip slot79,
      Chip slot8, Chip slot80, Chip slot81, Chip slot82, Chip slot83, Chip slot84, Chip slot85,
      Chip slot86, Chip slot87, Chip slot88, Chip slot89, Chip slot9, Chip slot90, Chip slot91,
      Chip slot92, Chip slot93, Chip slot94, Chip slot95, ChipGroup timeslotsGroup,
      MaterialToolbar toolbar) {
    // Stores the root given to bind; getRoot returns this reference unchanged.
    this.rootView = rootView;
    this.datesGroup = datesGroup;
    this.slot0 = slot0;
    this.slot1 = slot1;
    this.slot10 = slot10;
    this.slot11 = slot11;
    this.slot12 = slot12;
    this.slot13 = slot13;
    this.slot14 = slot14;
    this.slot15 = slot15;
    this.slot16 = slot16;
    this.slot17 = slot17;
    this.slot18 = slot18;
    this.slot19 = slot19;
    this.slot2 = slot2;
    this.slot20 = slot20;
    this.slot21 = slot21;
    this.slot22 = slot22;
    this.slot23 = slot23;
    this.slot24 = slot24;
    this.slot25 = slot25;
    this.slot26 = slot26;
    this.slot27 = slot27;
    this.slot28 = slot28;
    this.slot29 = slot29;
    this.slot3 = slot3;
    this.slot30 = slot30;
    this.slot31 = slot31;
    this.slot32 = slot32;
    this.slot33 = slot33;
    this.slot34 = slot34;
    this.slot35 = slot35;
    this.slot36 = slot36;
    this.slot37 = slot37;
    this.slot38 = slot38;
    this.slot39 = slot39;
    this.slot4 = slot4;
    this.slot40 = slot40;
    this.slot41 = slot41;
    this.slot42 = slot42;
    this.slot43 = slot43;
    this.slot44 = slot44;
    this.slot45 = slot45;
    this.slot46 = slot46;
    this.slot47 = slot47;
    this.slot48 = slot48;
    this.slot49 = slot49;
    this.slot5 = slot5;
    this.slot50 = slot50;
    this.slot51 = slot51;
    this.slot52 = slot52;
    this.slot53 = slot53;
    this.slot54 = slot54;
    this.slot55 = slot55;
    this.slot56 = slot56;
    this.slot57 = slot57;
    this.slot58 = slot58;
    this.slot59 = slot59;
    this.slot6 = slot6;
    this.slot60 = slot60;
    this.slot61 = slot61;
    this.slot62 = slot62;
    this.slot63 = slot63;
    this.slot64 = slot64;
    this.slot65 = slot65;
    this.slot66 = slot66;
    this.slot67 = slot67;
    this.slot68 = slot68;
    this.slot69 = slot69;
    this.slot7 = slot7;
    this.slot70 = slot70;
    this.slot71 = slot71;
    this.slot72 = slot72;
    this.slot73 = slot73;
    this.slot74 = slot74;
    this.slot75 = slot75;
    this.slot76 = slot76;
    this.slot77 = slot77;
    this.slot78 = slot78;
    this.slot79 = slot79;
    this.slot8 = slot8;
    this.slot80 = slot80;
    this.slot81 = slot81;
    this.slot82 = slot82;
    this.slot83 = slot83;
    this.slot84 = slot84;
    this.slot85 = slot85;
    this.slot86 = slot86;
    this.slot87 = slot87;
    this.slot88 = slot88;
    this.slot89 = slot89;
    this.slot9 = slot9;
    this.slot90 = slot90;
    this.slot91 = slot91;
    this.slot92 = slot92;
    this.slot93 = slot93;
    this.slot94 = slot94;
    this.slot95 = slot95;
    this.timeslotsGroup = timeslotsGroup;
    this.toolbar = toolbar;
  }

  /**
   * Returns the root view of the bound layout. For a binding made by inflate this is the view the
   * inflater produced, which inflate also added to the parent when asked to.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates the layout with no parent and no attachment, so the returned root has no parent and
   * is not placed in any hierarchy. The caller must add it, for example as an activity's content
   * view.
   */
  @NonNull
  public static TimeSlotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it directly. When parent is given but attachToParent is false, the parent only supplies layout
   * parameters and the root stays detached.
   */
  @NonNull
  public static TimeSlotBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passes false as the attach flag even when attachToParent is true. With false the inflater
    // returns the inflated root itself rather than the parent, which is the view bind needs. The
    // attachment, if wanted, is done by hand below.
    View root = inflater.inflate(R.layout.activity_time_slot, parent, false);
    if (attachToParent) {
      // Adding the root here, after inflation and before binding, gives the same result for the
      // caller as inflating with attachment. bind then still receives the layout's own root rather
      // than the parent.
      parent.addView(root);
    }
    // Throws if the inflated layout lacks any required id, so a caller never receives a partly
    // filled binding.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a ConstraintLayout whose subtree contains every required id,
   * otherwise this method throws. findViewById also matches rootView itself and searches its whole
   * subtree, so the views need not be direct children. A wrong root type passes every lookup and
   * then fails only at the cast in the return statement.
   */
  @NonNull
  public static TimeSlotBinding bind(@NonNull View rootView) {
    // Tracks the id of the lookup in progress. Each step assigns it before calling findViewById,
    // so when a break leaves the block it still names the view that was missing.
    int id;
    // Every check below exits this labeled block on a null result, jumping past the return to the
    // error code at its end. Execution reaches that error code only through a break, because the
    // block's last statement returns.
    missingId: {
      // The app bar, date section and label are required here even though the binding keeps no
      // field for them. Removing one of them from the layout makes bind throw at this point.
      id = R.id.appbar;
      AppBarLayout appBar = rootView.findViewById(id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.dateSection;
      HorizontalScrollView dateSection = rootView.findViewById(id);
      if (dateSection == null) {
        break missingId;
      }

      id = R.id.datesGroup;
      ChipGroup datesGroup = rootView.findViewById(id);
      if (datesGroup == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      // Lookups run in text order of the names, slot0, slot1, slot10, slot11 and onward. For
      // example, if slot10 and slot2 were both missing, slot10 would be reported, because its
      // check comes first and ends the block.
      id = R.id.slot0;
      Chip slot0 = rootView.findViewById(id);
      if (slot0 == null) {
        break missingId;
      }

      id = R.id.slot1;
      Chip slot1 = rootView.findViewById(id);
      if (slot1 == null) {
        break missingId;
      }

      id = R.id.slot10;
      Chip slot10 = rootView.findViewById(id);
      if (slot10 == null) {
        break missingId;
      }

      id = R.id.slot11;
      Chip slot11 = rootView.findViewById(id);
      if (slot11 == null) {
        break missingId;
      }

      id = R.id.slot12;
      Chip slot12 = rootView.findViewById(id);
      if (slot12 == null) {
        break missingId;
      }

      id = R.id.slot13;
      Chip slot13 = rootView.findViewById(id);
      if (slot13 == null) {
        break missingId;
      }

      id = R.id.slot14;
      Chip slot14 = rootView.findViewById(id);
      if (slot14 == null) {
        break missingId;
      }

      id = R.id.slot15;
      Chip slot15 = rootView.findViewById(id);
      if (slot15 == null) {
        break missingId;
      }

      id = R.id.slot16;
      Chip slot16 = rootView.findViewById(id);
      if (slot16 == null) {
        break missingId;
      }

      id = R.id.slot17;
      Chip slot17 = rootView.findViewById(id);
      if (slot17 == null) {
        break missingId;
      }

      id = R.id.slot18;
      Chip slot18 = rootView.findViewById(id);
      if (slot18 == null) {
        break missingId;
      }

      id = R.id.slot19;
      Chip slot19 = rootView.findViewById(id);
      if (slot19 == null) {
        break missingId;
      }

      // slot2 is checked only after slot19, since these lookups follow text order of the names and
      // not numeric order.
      id = R.id.slot2;
      Chip slot2 = rootView.findViewById(id);
      if (slot2 == null) {
        break missingId;
      }

      id = R.id.slot20;
      Chip slot20 = rootView.findViewById(id);
      if (slot20 == null) {
        break missingId;
      }

      id = R.id.slot21;
      Chip slot21 = rootView.findViewById(id);
      if (slot21 == null) {
        break missingId;
      }

      id = R.id.slot22;
      Chip slot22 = rootView.findViewById(id);
      if (slot22 == null) {
        break missingId;
      }

      id = R.id.slot23;
      Chip slot23 = rootView.findViewById(id);
      if (slot23 == null) {
        break missingId;
      }

      id = R.id.slot24;
      Chip slot24 = rootView.findViewById(id);
      if (slot24 == null) {
        break missingId;
      }

      id = R.id.slot25;
      Chip slot25 = rootView.findViewById(id);
      if (slot25 == null) {
        break missingId;
      }

      id = R.id.slot26;
      Chip slot26 = rootView.findViewById(id);
      if (slot26 == null) {
        break missingId;
      }

      id = R.id.slot27;
      Chip slot27 = rootView.findViewById(id);
      if (slot27 == null) {
        break missingId;
      }

      id = R.id.slot28;
      Chip slot28 = rootView.findViewById(id);
      if (slot28 == null) {
        break missingId;
      }

      id = R.id.slot29;
      Chip slot29 = rootView.findViewById(id);
      if (slot29 == null) {
        break missingId;
      }

      id = R.id.slot3;
      Chip slot3 = rootView.findViewById(id);
      if (slot3 == null) {
        break missingId;
      }

      id = R.id.slot30;
      Chip slot30 = rootView.findViewById(id);
      if (slot30 == null) {
        break missingId;
      }

      id = R.id.slot31;
      Chip slot31 = rootView.findViewById(id);
      if (slot31 == null) {
        break missingId;
      }

      id = R.id.slot32;
      Chip slot32 = rootView.findViewById(id);
      if (slot32 == null) {
        break missingId;
      }

      id = R.id.slot33;
      Chip slot33 = rootView.findViewById(id);
      if (slot33 == null) {
        break missingId;
      }

      id = R.id.slot34;
      Chip slot34 = rootView.findViewById(id);
      if (slot34 == null) {
        break missingId;
      }

      id = R.id.slot35;
      Chip slot35 = rootView.findViewById(id);
      if (slot35 == null) {
        break missingId;
      }

      id = R.id.slot36;
      Chip slot36 = rootView.findViewById(id);
      if (slot36 == null) {
        break missingId;
      }

      id = R.id.slot37;
      Chip slot37 = rootView.findViewById(id);
      if (slot37 == null) {
        break missingId;
      }

      id = R.id.slot38;
      Chip slot38 = rootView.findViewById(id);
      if (slot38 == null) {
        break missingId;
      }

      id = R.id.slot39;
      Chip slot39 = rootView.findViewById(id);
      if (slot39 == null) {
        break missingId;
      }

      // slot4 comes after slot39 and before slot40, following the same text order as the fields.
      id = R.id.slot4;
      Chip slot4 = rootView.findViewById(id);
      if (slot4 == null) {
        break missingId;
      }

      id = R.id.slot40;
      Chip slot40 = rootView.findViewById(id);
      if (slot40 == null) {
        break missingId;
      }

      id = R.id.slot41;
      Chip slot41 = rootView.findViewById(id);
      if (slot41 == null) {
        break missingId;
      }

      id = R.id.slot42;
      Chip slot42 = rootView.findViewById(id);
      if (slot42 == null) {
        break missingId;
      }

      id = R.id.slot43;
      Chip slot43 = rootView.findViewById(id);
      if (slot43 == null) {
        break missingId;
      }

      id = R.id.slot44;
      Chip slot44 = rootView.findViewById(id);
      if (slot44 == null) {
        break missingId;
      }

      id = R.id.slot45;
      Chip slot45 = rootView.findViewById(id);
      if (slot45 == null) {
        break missingId;
      }

      id = R.id.slot46;
      Chip slot46 = rootView.findViewById(id);
      if (slot46 == null) {
        break missingId;
      }

      id = R.id.slot47;
      Chip slot47 = rootView.findViewById(id);
      if (slot47 == null) {
        break missingId;
      }

      id = R.id.slot48;
      Chip slot48 = rootView.findViewById(id);
      if (slot48 == null) {
        break missingId;
      }

      id = R.id.slot49;
      Chip slot49 = rootView.findViewById(id);
      if (slot49 == null) {
        break missingId;
      }

      id = R.id.slot5;
      Chip slot5 = rootView.findViewById(id);
      if (slot5 == null) {
        break missingId;
      }

      id = R.id.slot50;
      Chip slot50 = rootView.findViewById(id);
      if (slot50 == null) {
        break missingId;
      }

      id = R.id.slot51;
      Chip slot51 = rootView.findViewById(id);
      if (slot51 == null) {
        break missingId;
      }

      id = R.id.slot52;
      Chip slot52 = rootView.findViewById(id);
      if (slot52 == null) {
        break missingId;
      }

      id = R.id.slot53;
      Chip slot53 = rootView.findViewById(id);
      if (slot53 == null) {
        break missingId;
      }

      id = R.id.slot54;
      Chip slot54 = rootView.findViewById(id);
      if (slot54 == null) {
        break missingId;
      }

      id = R.id.slot55;
      Chip slot55 = rootView.findViewById(id);
      if (slot55 == null) {
        break missingId;
      }

      id = R.id.slot56;
      Chip slot56 = rootView.findViewById(id);
      if (slot56 == null) {
        break missingId;
      }

      id = R.id.slot57;
      Chip slot57 = rootView.findViewById(id);
      if (slot57 == null) {
        break missingId;
      }

      id = R.id.slot58;
      Chip slot58 = rootView.findViewById(id);
      if (slot58 == null) {
        break missingId;
      }

      id = R.id.slot59;
      Chip slot59 = rootView.findViewById(id);
      if (slot59 == null) {
        break missingId;
      }

      id = R.id.slot6;
      Chip slot6 = rootView.findViewById(id);
      if (slot6 == null) {
        break missingId;
      }

      id = R.id.slot60;
      Chip slot60 = rootView.findViewById(id);
      if (slot60 == null) {
        break missingId;
      }

      id = R.id.slot61;
      Chip slot61 = rootView.findViewById(id);
      if (slot61 == null) {
        break missingId;
      }

      id = R.id.slot62;
      Chip slot62 = rootView.findViewById(id);
      if (slot62 == null) {
        break missingId;
      }

      id = R.id.slot63;
      Chip slot63 = rootView.findViewById(id);
      if (slot63 == null) {
        break missingId;
      }

      id = R.id.slot64;
      Chip slot64 = rootView.findViewById(id);
      if (slot64 == null) {
        break missingId;
      }

      id = R.id.slot65;
      Chip slot65 = rootView.findViewById(id);
      if (slot65 == null) {
        break missingId;
      }

      id = R.id.slot66;
      Chip slot66 = rootView.findViewById(id);
      if (slot66 == null) {
        break missingId;
      }

      id = R.id.slot67;
      Chip slot67 = rootView.findViewById(id);
      if (slot67 == null) {
        break missingId;
      }

      id = R.id.slot68;
      Chip slot68 = rootView.findViewById(id);
      if (slot68 == null) {
        break missingId;
      }

      id = R.id.slot69;
      Chip slot69 = rootView.findViewById(id);
      if (slot69 == null) {
        break missingId;
      }

      // slot7 sits between slot69 and slot70, so a numeric scan of this code for a given chip must
      // allow for the text ordering.
      id = R.id.slot7;
      Chip slot7 = rootView.findViewById(id);
      if (slot7 == null) {
        break missingId;
      }

      id = R.id.slot70;
      Chip slot70 = rootView.findViewById(id);
      if (slot70 == null) {
        break missingId;
      }

      id = R.id.slot71;
      Chip slot71 = rootView.findViewById(id);
      if (slot71 == null) {
        break missingId;
      }

      id = R.id.slot72;
      Chip slot72 = rootView.findViewById(id);
      if (slot72 == null) {
        break missingId;
      }

      id = R.id.slot73;
      Chip slot73 = rootView.findViewById(id);
      if (slot73 == null) {
        break missingId;
      }

      id = R.id.slot74;
      Chip slot74 = rootView.findViewById(id);
      if (slot74 == null) {
        break missingId;
      }

      id = R.id.slot75;
      Chip slot75 = rootView.findViewById(id);
      if (slot75 == null) {
        break missingId;
      }

      id = R.id.slot76;
      Chip slot76 = rootView.findViewById(id);
      if (slot76 == null) {
        break missingId;
      }

      id = R.id.slot77;
      Chip slot77 = rootView.findViewById(id);
      if (slot77 == null) {
        break missingId;
      }

      id = R.id.slot78;
      Chip slot78 = rootView.findViewById(id);
      if (slot78 == null) {
        break missingId;
      }

      id = R.id.slot79;
      Chip slot79 = rootView.findViewById(id);
      if (slot79 == null) {
        break missingId;
      }

      id = R.id.slot8;
      Chip slot8 = rootView.findViewById(id);
      if (slot8 == null) {
        break missingId;
      }

      id = R.id.slot80;
      Chip slot80 = rootView.findViewById(id);
      if (slot80 == null) {
        break missingId;
      }

      id = R.id.slot81;
      Chip slot81 = rootView.findViewById(id);
      if (slot81 == null) {
        break missingId;
      }

      id = R.id.slot82;
      Chip slot82 = rootView.findViewById(id);
      if (slot82 == null) {
        break missingId;
      }

      id = R.id.slot83;
      Chip slot83 = rootView.findViewById(id);
      if (slot83 == null) {
        break missingId;
      }

      id = R.id.slot84;
      Chip slot84 = rootView.findViewById(id);
      if (slot84 == null) {
        break missingId;
      }

      id = R.id.slot85;
      Chip slot85 = rootView.findViewById(id);
      if (slot85 == null) {
        break missingId;
      }

      id = R.id.slot86;
      Chip slot86 = rootView.findViewById(id);
      if (slot86 == null) {
        break missingId;
      }

      id = R.id.slot87;
      Chip slot87 = rootView.findViewById(id);
      if (slot87 == null) {
        break missingId;
      }

      id = R.id.slot88;
      Chip slot88 = rootView.findViewById(id);
      if (slot88 == null) {
        break missingId;
      }

      id = R.id.slot89;
      Chip slot89 = rootView.findViewById(id);
      if (slot89 == null) {
        break missingId;
      }

      // slot9 is checked after slot89 and before slot90, the last of the single-digit names in
      // this order.
      id = R.id.slot9;
      Chip slot9 = rootView.findViewById(id);
      if (slot9 == null) {
        break missingId;
      }

      id = R.id.slot90;
      Chip slot90 = rootView.findViewById(id);
      if (slot90 == null) {
        break missingId;
      }

      id = R.id.slot91;
      Chip slot91 = rootView.findViewById(id);
      if (slot91 == null) {
        break missingId;
      }

      id = R.id.slot92;
      Chip slot92 = rootView.findViewById(id);
      if (slot92 == null) {
        break missingId;
      }

      id = R.id.slot93;
      Chip slot93 = rootView.findViewById(id);
      if (slot93 == null) {
        break missingId;
      }

      id = R.id.slot94;
      Chip slot94 = rootView.findViewById(id);
      if (slot94 == null) {
        break missingId;
      }

      // slot95 is the highest-numbered chip and the last of the slot lookups. timeslotsGroup and
      // toolbar follow it.
      id = R.id.slot95;
      Chip slot95 = rootView.findViewById(id);
      if (slot95 == null) {
        break missingId;
      }

      id = R.id.timeslotsGroup;
      ChipGroup timeslotsGroup = rootView.findViewById(id);
      if (timeslotsGroup == null) {
        break missingId;
      }

      // The toolbar is the final required view. Reaching the return below proves that every local
      // holds a non-null view.
      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout. The argument
      // list must match the constructor's parameter order one for one.
      return new TimeSlotBinding((ConstraintLayout) rootView, appBar, dateSection, datesGroup,
          label, slot0, slot1, slot10, slot11, slot12, slot13, slot14, slot15, slot16, slot17,
          slot18, slot19, slot2, slot20, slot21, slot22, slot23, slot24, slot25, slot26, slot27,
          slot28, slot29, slot3, slot30, slot31, slot32, slot33, slot34, slot35, slot36, slot37,
          slot38, slot39, slot4, slot40, slot41, slot42, slot43, slot44, slot45, slot46, slot47,
          slot48, slot49, slot5, slot50, slot51, slot52, slot53, slot54, slot55, slot56, slot57,
          slot58, slot59, slot6, slot60, slot61, slot62, slot63, slot64, slot65, slot66, slot67,
          slot68, slot69, slot7, slot70, slot71, slot72, slot73, slot74, slot75, slot76, slot77,
          slot78, slot79, slot8, slot80, slot81, slot82, slot83, slot84, slot85, slot86, slot87,
          slot88, slot89, slot9, slot90, slot91, slot92, slot93, slot94, slot95, timeslotsGroup,
          toolbar);
    }
    // Reached only after a break, with id holding the failed lookup. getResourceName gives the
    // full name of that id in the form package:id/name, which makes the message readable in a
    // stack trace. If id is not a known resource, this call throws Resources.NotFoundException
    // instead of the exception below.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals a layout that lacks a view this binding depends on. The message names only the first
    // missing view in lookup order, so fixing it may reveal the next one on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
