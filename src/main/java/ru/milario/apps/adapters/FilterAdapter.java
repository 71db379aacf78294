/*
 * Shows song titles in a list that can be narrowed by a text query through getFilter. originalData
 * holds the full list and filteredData the list shown. Both start as the same list object, and
 * each filter pass replaces filteredData with a new list. Each matching SongData records its index
 * in originalData in listPos, and getRealPosition uses it to map a shown position back to that
 * index while a query is active. Each pass ends by calling mCallbackFilter, which must be set
 * before filtering.
 */
package ru.milario.apps.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.milario.apps.R;
import ru.milario.apps.entity.SongData;

@SuppressLint("InflateParams")
public class FilterAdapter extends BaseAdapter {
    public Handler.Callback mCallbackFilter;
    private LayoutInflater mInflater;
    private List<SongData> originalData = null;
    private List<SongData> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();

    public FilterAdapter(Context context, List<SongData> data) {
        this.filteredData = data;
        this.originalData = data;
        mInflater = LayoutInflater.from(context);
    }

    public Filter getFilter() {
        return mFilter;
    }

    public void clear() {
        // Both lists are cleared because after a filter pass they are separate objects.
        originalData.clear();
        filteredData.clear();
        notifyDataSetChanged();
    }

    public int getRealPosition(int pos) {
        // Example: with originalData [A, B, C] and a query matching only C, shown position 0 maps
        // to listPos 2; with no active query, position 0 stays 0.
        if (!mFilter.isActive) return pos;
        return getItem(pos).listPos;
    }

    public int getCount() {
        return filteredData.size();
    }

    public SongData getItem(int position) {
        return filteredData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_filter, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.list_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(filteredData.get(position).title);
        return convertView;

    }

    static class ViewHolder {
        TextView text;
    }

    @SuppressLint("DefaultLocale")
    private class ItemFilter extends Filter {
        boolean isActive = false;

        protected FilterResults performFiltering(CharSequence filterText) {
            // The lower-cased query is matched as a case-insensitive substring of the title.
            String query = filterText.toString().toLowerCase();
            // Android's Filter runs performFiltering on a worker thread, so originalData is read
            // off the UI thread here.
            int count = originalData.size();
            ArrayList<SongData> rsltData = new ArrayList<>(count);
            if (query.isEmpty()) {
                // An empty query copies every entry without touching listPos, which is fine
                // because getRealPosition ignores listPos while the filter is inactive.
                rsltData.addAll(originalData);
            } else {
                for (int idx = 0; idx < count; idx++) {
                    SongData data = originalData.get(idx);
                    if (data.title.toLowerCase().contains(query)) {
                        // listPos is written into the shared SongData, so it always holds the
                        // index from the latest non-empty query.
                        data.listPos = idx;
                        rsltData.add(data);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = rsltData;
            results.count = rsltData.size();
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            filteredData = (ArrayList<SongData>) results.values;
            // Set with the list it belongs to: an empty query turns the filter off, and
            // getRealPosition then passes positions through unchanged.
            isActive = constraint.length() > 0;
            notifyDataSetChanged();
            // The callback gets no message, only notice that the new results are shown.
            mCallbackFilter.handleMessage(null);
        }
    }
}
