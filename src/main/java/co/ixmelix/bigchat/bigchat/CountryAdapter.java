/*
 * Backs a searchable list of countries where each row shows a country's name and its code with a
 * leading plus sign. A filter narrows the rows as the user types. The constructor keeps its own
 * copy of the full list in originalList, and every filter pass searches that copy rather than the
 * rows currently shown, so a query can narrow the list and clearing it widens it again. Filtering
 * runs on the Filter's worker thread, and the results come back on the UI thread, where they
 * replace the adapter's rows.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryItem> implements Filterable {

    private Context context;
    private int resource;
    private ArrayList<CountryItem> countryList;
    /**
     * Full, unfiltered list, copied once in the constructor; filtering reads it but nothing here
     * changes it.
     */
    private ArrayList<CountryItem> originalList;
    private CountryFilter filter;

    public CountryAdapter(Context context, int resource, List<CountryItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        this.countryList = new ArrayList<>();
        this.countryList.addAll(objects);
        this.originalList = new ArrayList<>();
        this.originalList.addAll(objects);
    }

    public View getView(int position, View view, ViewGroup parent) {
        View v = view;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates normal_list_cell whatever layout id was passed to the constructor, and only
            // when no recycled view is handed in.
            v = vi.inflate(R.layout.normal_list_cell, null);
        }

        CountryItem p = getItem(position);

        if (p != null) {
            TextView itemname = v.findViewById(R.id.normal_list_cell_first_line);
            TextView itemcode = v.findViewById(R.id.normal_list_cell_second_line);

            if (itemname != null) {
                itemname.setText(p.name);
            }

            if (itemcode != null) {
                itemcode.setText("+" + p.code);
            }
        }

        return v;
    }

    /**
     * The filter is created on the first call and the same instance is returned after that.
     */
    public Filter getFilter() {
        if (filter == null)
            filter = new CountryFilter();
        return filter;
    }

    //Filter
    private class CountryFilter extends Filter {

        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                String constraintStr = constraint.toString().toLowerCase();
                ArrayList<CountryItem> filterItems = new ArrayList<>();

                for (CountryItem item : originalList) {
                    // A name matches case-insensitively anywhere and a code only as a prefix:
                    // "ger" keeps Germany, and "4" keeps a code of 44 but not 34.
                    if (item.name.toLowerCase().contains(constraintStr) || item.code.startsWith(constraintStr)) {
                        filterItems.add(item);
                    }
                }

                result.count = filterItems.size();
                result.values = filterItems;
            } else {
                // A null or empty constraint restores the whole original list.
                synchronized (this) {
                    result.values = originalList;
                    result.count = originalList.size();
                }
            }

            return result;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            countryList = (ArrayList<CountryItem>) results.values;
            notifyDataSetChanged();
            // Rows are rebuilt by clearing and re-adding each result, because getItem reads the
            // adapter's own list, not countryList.
            clear();
            for (int i = 0, l = countryList.size(); i < l; i++) {
                add(countryList.get(i));
            }

            notifyDataSetInvalidated();
        }
    }
}
