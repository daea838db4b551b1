/*
 * Lists the built-in router records and filters them from a search box in the action bar. onCreate
 * turns a resource array of array ids into RouterData objects, hands them to RouterListAdapter and
 * keeps the adapter's filter. The menu's SearchView then feeds query text to that filter through
 * SearchQueryListener. Filtering relies on onCreate having run first, which the activity lifecycle
 * ensures because the options menu is built after it.
 */
package com.jaldelio.wifirouter.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;

import com.jaldelio.wifirouter.Home;
import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.adapter.RouterListAdapter;
import com.jaldelio.wifirouter.model.RouterData;

import java.util.ArrayList;

public class RouterDatabaseActivity extends AppCompatActivity {

    ArrayList<RouterData> routers = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    RouterListAdapter routerAdapter;
    ListView routerList;

    private TypedArray routerDataArray;

    private Filter routerFilter;
    private MenuItem searchItem;
    SearchView searchView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // check the theme preference, then apply the stored theme
        Home.initThemePreference(this);
        SharedPreferences prefs = getSharedPreferences(Home.themeKey, MODE_PRIVATE);
        if (prefs.getString(Home.themeKey, "dark").equals("dark")) {
            setTheme(R.style.DarkTheme);
        } else if (prefs.getString(Home.themeKey, "light").equals("light")) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_router_database);

        // banner ad view
        LinearLayout adContainer = findViewById(R.id.adContainer);

        routerList = findViewById(R.id.allRouterData);
        // Each entry of routersData is itself the id of a string array; an entry that is not a
        // resource reference yields 0 from getResourceId.
        routerDataArray = getResources().obtainTypedArray(R.array.routersData);

        String[][] routerData = new String[routerDataArray.length()][];
        for (int i = 0; i < routerData.length; i++) {
            int resId = routerDataArray.getResourceId(i, 0);
            if (resId > 0) {
                routerData[i] = getResources().getStringArray(resId);
                // Only the first four strings of each inner array are used, so every inner array
                // needs at least four or this line throws.
                RouterData router = new RouterData(routerData[i][0], routerData[i][1], routerData[i][2], routerData[i][3]);
                routers.add(router);
            } else {
                // A bad entry is skipped with a toast, which leaves routerData[i] null and makes
                // the list one item shorter.
                Toast.makeText(RouterDatabaseActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        }
        // The typed array must not be read after recycle, so this call comes after the loop.
        routerDataArray.recycle();

        routerAdapter = new RouterListAdapter(RouterDatabaseActivity.this, routers);

        routerList.setAdapter(routerAdapter);
        routerList.setTextFilterEnabled(true);

        routerFilter = routerAdapter.getFilter();
    }

    // search view
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.router_database, menu);

        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchQueryListener(searchItem));
        return super.onCreateOptionsMenu(menu);
    }

    private class SearchQueryListener implements SearchView.OnQueryTextListener {
        MenuItem menuItem;

        public SearchQueryListener(MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting closes the search box and applies the final query, so the filtered list
            // stays in place after the field is gone.
            if (!searchView.isIconified()) {
                searchView.setIconified(true);
            }
            MenuItemCompat.collapseActionView(menuItem);
            if (routerFilter != null) {
                routerFilter.filter(s);
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Text changes while the box is iconified are ignored, so the last applied filter
            // stays.
            if (routerFilter != null && !searchView.isIconified()) {
                routerFilter.filter(s);
            }
            return true;
        }
    }
}
