/*
 * Backs a searchable list of routers. allRouters holds every entry and is never changed here.
 * shownRouters starts as the same list, and each filter result replaces it, so getCount, getItem
 * and getView read the current subset. A query takes effect only when publishResults swaps in the
 * new list and notifies observers.
 */
package com.jaldelio.wifirouter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.model.RouterData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lists routers with their factory logins; its filter keeps those whose brand or model matches. */
public class RouterListAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final ArrayList<RouterData> allRouters;
    private List<RouterData> shownRouters;

    public RouterListAdapter(Context context, ArrayList<RouterData> routers) {
        this.context = context;
        this.allRouters = routers;
        this.shownRouters = routers;
    }

    @Override
    public int getCount() {
        return shownRouters.size();
    }

    @Override
    public RouterData getItem(int position) {
        return shownRouters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so one router can get a different id after
        // a new query.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. Otherwise it inflates a new row without
        // attaching it, and the parent list attaches it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.router_list_item, parent, false);
        RouterData router = getItem(position);
        ((TextView) view.findViewById(R.id.brand)).setText(router.brand);
        ((TextView) view.findViewById(R.id.model)).setText("Model : " + router.model);
        ((TextView) view.findViewById(R.id.username)).setText("Username : " + router.username);
        ((TextView) view.findViewById(R.id.password)).setText("Password : " + router.password);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes the empty string, which every brand and model
                // contains, so clearing the search restores all routers. Matching ignores case:
                // the query "Pro" becomes "pro" and matches a model "XPRO-2" once that is
                // lowercased to "xpro-2".
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                List<RouterData> matches = new ArrayList<>();
                // Each pass scans the full list, not the current subset, so a query can widen the
                // results as well as narrow them.
                for (RouterData router : allRouters) {
                    if (router.brand.toLowerCase(Locale.ROOT).contains(query)
                            || router.model.toLowerCase(Locale.ROOT).contains(query))
                        matches.add(router);
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The unchecked cast holds because performFiltering stores only a list of
                // RouterData in values.
                shownRouters = (List<RouterData>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
