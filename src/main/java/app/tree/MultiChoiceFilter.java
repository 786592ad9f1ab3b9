/*
 * Shows a list of options, each with a set of chosen integer values, and lets the user edit those
 * values in a multi-choice dialog. setup stores the choices and option map, adds a divider and
 * linear layout, and builds an OptionAdapter. The adapter's constructor merges the map with
 * selections saved in SharedPreferences and fills the shared options list that rows and dialogs
 * index into. Each tick in a dialog edits that option's selected set in place, saves all options
 * as JSON when a prefs key is set, notifies any listener and refreshes the rows. reset clears the
 * saved data and rebuilds the adapter from the stored map.
 */
package app.tree;

import com.evdelin.app.upnpcast.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ContentApplication;

import app.util.JsonUtils;
import app.util.Logger2;
import app.util.PrefsHelper;


/**
 * 
 * Uses a RecyclerView that displays a set of Strings and their associated set of
 * user selections.  When user clicks on one of the RecyclerView items, a dialog
 * of result choices is displayed.
 * 
 */
public class MultiChoiceFilter
{
  private final static String TAG = Logger2.getTag(MultiChoiceFilter.class);

  /**
   * A null key turns off saving and clearing and makes restoreSelections hand back the given map;
   * otherwise the key is appended to the preferences name, so each key has its own stored dataset.
   */
  private final String prefsKey;
  
  /**
   * Replaced each time an OptionAdapter is constructed; adapter positions and dialog lookups index
   * into it, and its order follows the restored map's insertion order.
   */
  private List options; // options shown in the list
  /**
   * Each Pair's first value must be an Integer, since the dialog listener casts it; the list order
   * sets both the dialog rows and the order of labels in each row's summary.
   */
  private List choices; // pairs of selectable value and label
  /**
   * Kept from setup so reset can build a fresh adapter from it; keys are option ids.
   */
  private LinkedHashMap optionMap;
  private RecyclerView recyclerView;
  private RecyclerView.LayoutManager layoutManager;
  private RecyclerView.Adapter adapter;
  /**
   * Called after every saveSelections that passes the null-key check and after every reset.
   */
  private OnChangeListener listener;
      
  /**
   * Notified when the selections are saved or reset.
   *
   */
  public interface OnChangeListener
  {
    public void onChanged();
  }
  
  public MultiChoiceFilter(final String prefsKey)
  {
    this.prefsKey = prefsKey;
  }

  /**
   * The selected set is mutable and the dialog adds to and removes from it directly, so whoever
   * holds an Option sees those edits.
   */
  public static class Option
  {
    private final String id;
    private Set selected;
    private final String label;

    public Option(String id, String label, Set selected)
    {
      this.id = id;
      this.label = label;
      this.selected = selected;
    }

    /**
     * A string to be used as a unique identifier.
     * 
     * @return a string
     */
    public String getId()
    {
      return id;
    }

    /**
     * Get the Set of selected choice values.
     */
    public Set getSelected()
    {
      return selected;
    }

    /**
     * The text shown for this option.
     * 
     * @return the label
     */
    public String getLabel()
    {
      return label;
    }

  }

  /**
   * Only the selected set is duplicated, so dialog edits to the copy leave the source option's set
   * untouched; id and label strings are shared.
   */
  private static Option copyOption(final Option option)
  {
    return new Option(option.getId(), option.getLabel(), new HashSet(option.getSelected()));
  }

  /**
   * Returns the raw JSON last saved for this key, or an empty string when nothing has been saved.
   */
  public static String getSavedDataset(Context context, final String prefsKey)
  {
    SharedPreferences sp = getPrefs(context, prefsKey);
    return "" + sp.getString("dataset", "");
  }

  /*
   * Returns the options with the selections saved in prefs, plus copies of any
   * options that have no saved entry.
   */
  public static LinkedHashMap restoreSelections(Context context, final String prefsKey, final LinkedHashMap optionMap)
  {
    // With a null prefsKey this returns the caller's map itself, so dialog edits change the selected
    // sets of the caller's Option objects.
    LinkedHashMap options = null;

    if (prefsKey == null)
      return optionMap;

    // Any failure while reading or parsing, such as malformed JSON or a missing field, is logged
    // and the caller's own map is returned instead.
    try
    {
      final String dataset;
      final SharedPreferences sp;

      sp = getPrefs(context, prefsKey);
      // Null when nothing has been saved yet, including right after reset cleared the preferences.
      dataset = sp.getString("dataset", null);

      // Update option struct's list of selected values with those saved in user Prefs,
      // but keep the rest of the current option information.

      if (dataset == null) // may be null, e.g. if prefs deleted in the meanwhile
        options = new LinkedHashMap(10);
      else
        options = parseSavedOptions(optionMap, dataset);

      // Append any new options that are missing in prefs.

      Option option = null;

      // Unsaved options go after the saved ones, in optionMap order; e.g. optionMap a,b,c with
      // saved items c,a yields c,a,b.
      for (Iterator i = optionMap.values().iterator(); i.hasNext();)
      {
        Option o = (Option) i.next();

        // Copying gives these options their own selected sets, so dialog edits don't reach the
        // caller's Option objects.
        if (!options.containsKey(o.getId()))
        {
          option = copyOption(o);
          options.put(o.getId(), option);
        }
      }

    }
    catch (Exception e)
    {
      Logger2.error(TAG, "ERVC[277]" + e.toString());
      options = optionMap;
    }

    return options;
  }

  /**
   * Reads the shape toJson writes, {"items":[{"id":...,"selected":[...]}]}, taking each label from
   * the current option and the selection from the saved entry. A missing "items" or "id" throws
   * JSONException, and a top-level value that isn't an object fails the cast; restoreSelections
   * catches both. A repeated id replaces the earlier entry's value but keeps its first position,
   * as LinkedHashMap does.
   */
  private static LinkedHashMap parseSavedOptions(final LinkedHashMap optionMap, final String savedDatasetJSON) throws JSONException
  {
    LinkedHashMap options = new LinkedHashMap(10);
    final JSONTokener jsonTokener = new JSONTokener(savedDatasetJSON);
    final JSONObject jsonObjectCurr = (JSONObject) jsonTokener.nextValue();
    final JSONArray jsonArray = jsonObjectCurr.getJSONArray("items");
    final int length = jsonArray.length();

    for (int k = 0; k < length; k++)
    {
      final JSONObject jsonObjectArray = jsonArray.getJSONObject(k);
      final String id = jsonObjectArray.getString("id");
      final Option option;

      Set selected = JsonUtils.optIntSet(jsonObjectArray, "selected");

      option = (Option) optionMap.get(id);

      // Saved entries for options that no longer exist are dropped.
      if (option != null)
        options.put(id, new Option(id, option.getLabel(), selected));
    }
    return options;
  }

  private static SharedPreferences getPrefs(Context context, final String prefsKey)
  {
    final SharedPreferences sp;

    // The prefix plus the key is the name passed to PrefsHelper, so two filters with different
    // keys don't share data.
    sp = PrefsHelper.getPrefs(context, "_5894_srvc_" + prefsKey);
    return sp;
  }

  /**
   * Writes the whole options list, not just the changed option. The write uses apply(), which
   * commits asynchronously. The listener is still notified when serialization fails, but not when
   * there is no prefs key.
   */
  private void saveSelections(Context context, final List options)
  {
    final String dataset;

    if (this.prefsKey == null)
      return;
    
    try
    {
      dataset = MultiChoiceFilter.toJson(options);
      getPrefs(context, this.prefsKey).edit().putString("dataset", dataset).apply();
    }
    catch (JSONException e)
    {
      Logger2.error(TAG, "Error saving prefs: " + e.toString());
    }
     
    if (listener != null)
      listener.onChanged();
  }

  /**
   * Builds parallel label and flag arrays from choices. For example, choices [(1,"A"),(2,"B")]
   * with selected {2} give labels [A,B] and flags [false,true].
   */
  private void showSelectionDialog(final Option option)
  {
    final Context context = recyclerView.getContext();
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle("Select Options");

    final int size = choices.size();
    final String[] labels = new String[size];
    final boolean[] selected = new boolean[size];

    // Create lists of labels and flags based on available choices.

    for (int k = 0; k < size; k++)
    {
      Pair pair = (Pair) choices.get(k);
      labels[k] = (String) pair.second;

      // A choice with a null value always starts unchecked.
      if (pair.first != null)
        selected[k] = option.getSelected().contains(pair.first);
    }

    // Runs each time user checks / unchecks one of the options in the dialog.

    builder.setMultiChoiceItems
    (labels, selected, new DialogInterface.OnMultiChoiceClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, final int whichButton, final boolean isChecked)
      {
        // whichButton is the row index into choices, so the same Pair order used to build the
        // arrays maps it back to its value.
        final Integer val = (Integer) ((Pair) MultiChoiceFilter.this.choices.get(whichButton)).first;

        if (isChecked)
          option.getSelected().add(val);
        else
          option.getSelected().remove(val);

        // The edit is saved at once. The selected set belongs to an Option in the options list, so
        // saving that list captures the change. Neither dialog button commits or reverts anything.
        MultiChoiceFilter.this.saveSelections(ContentApplication.getAppContext(), MultiChoiceFilter.this.options);

        // Rebinding refreshes each row's summary text with the new selection.
        if
        (
             (MultiChoiceFilter.this.recyclerView != null)
          && (MultiChoiceFilter.this.recyclerView.getAdapter() != null)
        )
          MultiChoiceFilter.this.recyclerView.getAdapter().notifyDataSetChanged();
      }
    });

    // The empty listener still gives the dialog a dismissing button; selections were already saved
    // on each tick.
    builder.setPositiveButton(context.getString(R.string.dialogButtonLabel), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, final int whichButton)
      {
      }
    });

    builder.setNegativeButton(context.getString(R.string.dialogSecondaryButtonLabel), null);

    builder.create().show();
  }

  /**
   * For example, one option with id "x" and selection {3} becomes
   * {"items":[{"id":"x","selected":[3]}]}. Each selected value is cast to Integer while iterating.
   */
  private static String toJson(final List options) throws JSONException
  {
    final JSONObject jsonObjectCurr;

    JSONArray array = new JSONArray();

    for (Option option : (List<Option>) options)
    {
      JSONObject object = new JSONObject();

      object.put("id", option.getId());

      JSONArray optionsArray = new JSONArray();

      for (Integer selection : (Set<Integer>) option.getSelected())
        optionsArray.put(selection);

      object.put("selected", optionsArray);
      array.put(object);
    }

    jsonObjectCurr = new JSONObject();
    jsonObjectCurr.put("items", array);

    return jsonObjectCurr.toString();
  }

  /**
   * Inner class, so it reads and replaces the outer filter's options, choices and prefsKey rather
   * than keeping its own copies.
   */
  public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder>
  {

    public OptionAdapter(Context context, LinkedHashMap optionMap)
    {
      // Constructing an adapter replaces the outer options list, so any older adapter's positions
      // now refer to the new list.
      optionMap = MultiChoiceFilter.restoreSelections(context, MultiChoiceFilter.this.prefsKey, optionMap);
      MultiChoiceFilter.this.options = new ArrayList(optionMap.values());
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder
    {
      public TextView labelView;
      public TextView summaryView;
      public View selectorView;

      public OptionViewHolder(View itemView, TextView labelView, TextView summaryView, View selectorView)
      {
        super(itemView);
        this.labelView = labelView;
        this.summaryView = summaryView;
        this.selectorView = selectorView;
      }
    }

    /**
     * The summary follows the choices order, not the set's order. For example, choices
     * [(1,A),(2,B),(3,C)] with selected {2,1} show "[A, B]".
     */
    public void bindOption(final OptionViewHolder holder, final int index)
    {
      final Option option = (Option) MultiChoiceFilter.this.options.get(index);
      final Set selected;
      final StringBuilder currentSelectionsSB;

      holder.labelView.setText(option.getLabel());
      selected = option.getSelected();
      currentSelectionsSB = new StringBuilder("[");
      String delim = "";
      for (Pair choice2 : (List<Pair>) MultiChoiceFilter.this.choices)
        if (selected.contains(choice2.first))
        {
          currentSelectionsSB.append(delim);
          currentSelectionsSB.append((String) choice2.second);
          delim = ", ";
        }

      // A length of 1 means only the opening bracket was written, so no choice matched and the
      // none label goes between the brackets.
      if (currentSelectionsSB.length() == 1)
        currentSelectionsSB.append(ContentApplication.getAppContext().getString(R.string.noneSelectedLabel));
      currentSelectionsSB.append("]");
      holder.summaryView.setText(currentSelectionsSB.toString());
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_item, parent, false);

      final TextView labelView = (TextView) view.findViewById(R.id.optionLabel);
      final TextView summaryView = (TextView) view.findViewById(R.id.optionSummary);
      final View selectorView = view.findViewById(R.id.optionSelector);
      final OptionViewHolder holder = new OptionViewHolder(view, labelView, summaryView, selectorView);

      // The selector and the summary open the same dialog. The position is read at click time, so
      // the option matches the row's current place in the list.
      holder.selectorView.setOnClickListener
      (
        new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            final Option option = (Option) MultiChoiceFilter.this.options.get(holder.getAdapterPosition());
            MultiChoiceFilter.this.showSelectionDialog(option);
          }
        }
      );
      holder.summaryView.setOnClickListener
      (
        new View.OnClickListener()
        {
          @Override
          public void onClick(final View v)
          {
            final Option option = (Option) MultiChoiceFilter.this.options.get(holder.getAdapterPosition());
            MultiChoiceFilter.this.showSelectionDialog(option);
          }
        }
      );
      return holder;
    }

    @Override
    public int getItemCount()
    {
      final int count;
      count = MultiChoiceFilter.this.options.size();
      return count;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position)
    {
      bindOption(holder, position);
    }

  }

  /**
   * Must run before any row is tapped or reset is called, since both rely on recyclerView, choices
   * and optionMap set here.
   */
  public void setup(FragmentActivity activity, RecyclerView recyclerView, final List choices, LinkedHashMap optionMap)
  {
    // Set choices that are available to pick from.

    this.optionMap = optionMap;
    this.choices = choices;

    // Set list view to use divider.
    
    this.recyclerView = recyclerView;
    this.recyclerView.addItemDecoration(new DividerDecoration(activity.getApplicationContext()));

    // Set recycler view layout type.

    this.layoutManager = new LinearLayoutManager(activity);
    this.recyclerView.setLayoutManager(this.layoutManager);

    // Set recycler view data adapter.

    this.adapter = new OptionAdapter(activity, optionMap);
    this.recyclerView.setAdapter(this.adapter);
  }

  /**
   * With a prefs key, clearing first makes the new adapter start from copies of optionMap's
   * selections. With a null key, the map itself is reused, so earlier dialog edits remain.
   */
  public void reset(final Context context)
  {
    if (this.prefsKey != null)
      getPrefs(context, this.prefsKey).edit().clear().apply();

    this.adapter = new OptionAdapter(context, this.optionMap);
    this.recyclerView.setAdapter(this.adapter);

    if (this.listener != null)
      this.listener.onChanged();
  }

  public void setListener(OnChangeListener listener)
  {
    this.listener = listener;
  }

}
