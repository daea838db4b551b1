/*
 * Drives the router list screen under Robolectric and checks what its list shows. Each test starts
 * from the activity built in openWithSearch, then reads the list through brands(), which idles the
 * main looper first so results posted after a query change are in before anything is counted.
 * Search tests call openSearch before typing, because the test expects a query set on a collapsed
 * search to leave all six rows. PlainEntries swaps the resources so the router array resolves to a
 * framework array of plain strings, which drives the error path.
 */
package com.jaldelio.wifirouter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.jaldelio.wifirouter.R;
import com.jaldelio.wifirouter.model.RouterData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouterDatabaseActivityTest {

    /**
     * Replaced in anEntryThatIsNoArrayReferenceShowsError with a PlainEntries instance, so
     * brands() always reads whichever activity was built last.
     */
    private RouterDatabaseActivity activity;
    private SearchView searchView;

    @Before
    public void openWithSearch() {
        activity = Robolectric.buildActivity(RouterDatabaseActivity.class).setup().get();
        // Idles the main looper so anything posted while the activity was created has run before
        // the tests read its screen.
        shadowOf(Looper.getMainLooper()).idle();
        searchView = activity.searchView;
    }

    /** Taps the search action, then the search view's icon, as the user does before typing. */
    private MenuItem openSearch() {
        // searchItem is a private field of the activity, so it is read by reflection; if that
        // field is renamed, this call fails at run time.
        MenuItem searchItem = ReflectionHelpers.getField(activity, "searchItem");
        // expandActionView returns false when the expansion is refused, so this assert stops the
        // test here instead of letting the later filter checks fail.
        assertTrue(searchItem.expandActionView());
        searchView.setIconified(false);
        return searchItem;
    }

    /**
     * Returns the brand of each adapter row in adapter order. Every item must be a RouterData, or
     * the cast throws.
     */
    private List<String> brands() {
        // Without this idle, the adapter could still hold the results from before the last query
        // change.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.allRouterData)).getAdapter();
        List<String> brands = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            brands.add(((RouterData) adapter.getItem(i)).brand);
        return brands;
    }

    @Test
    public void listsEveryRouterOfTheArrayWithItsLogin() {
        // The six brands appear in resource order. Row 1 is the second brand, and the test expects
        // its password line to read "password".
        assertEquals(Arrays.asList("TP-Link", "Netgear", "D-Link", "Linksys", "ASUS", "Huawei"), brands());
        ListView list = activity.findViewById(R.id.allRouterData);
        // getView with a null convertView inflates a fresh row for position 1, so the text can be
        // read without laying the list out.
        TextView password = list.getAdapter().getView(1, null, list).findViewById(R.id.password);
        assertEquals("Password : password", password.getText().toString());
    }

    @Test
    public void typingFiltersByBrandOrModelInAnyCaseOnceTheSearchIsOpen() {
        // The search is not open yet, so this query leaves all six rows.
        searchView.setQuery("asus", false);
        assertEquals(6, brands().size());

        openSearch();
        searchView.setQuery("netgear", false);
        assertEquals(Arrays.asList("Netgear"), brands());
        // "WRT" appears in none of the six brands, so the single match shows that models are
        // searched too.
        searchView.setQuery("WRT", false);
        assertEquals(Arrays.asList("Linksys"), brands());
        searchView.setQuery("no such router", false);
        assertEquals(Arrays.asList(), brands());
        // An empty query brings the full list back.
        searchView.setQuery("", false);
        assertEquals(6, brands().size());
    }

    @Test
    public void submittingClosesTheSearchAndFilters() {
        MenuItem searchItem = openSearch();
        // Passing true as the second argument submits the query. The test expects the submit to
        // collapse the item and clear the query text, while the filter stays applied.
        searchView.setQuery("asus", true);
        assertFalse(searchItem.isActionViewExpanded());
        assertEquals("", searchView.getQuery().toString());
        assertEquals(Arrays.asList("ASUS"), brands());
    }

    /** Reads a framework array of plain strings, none an array reference, as the router list. */
    public static class PlainEntries extends RouterDatabaseActivity {
        /**
         * Built on the first call and reused after that, so every later getResources call returns
         * the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Reuses the base assets, metrics and configuration, so only obtainTypedArray
                // behaves differently from the real resources.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public TypedArray obtainTypedArray(int id) {
                        // Only the router array id is redirected; any other id passes through
                        // unchanged.
                        return super.obtainTypedArray(id == R.array.routersData ? android.R.array.phoneTypes : id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void anEntryThatIsNoArrayReferenceShowsError() {
        // Replaces the activity built in @Before, so brands() below reads the list of this one.
        activity = Robolectric.buildActivity(PlainEntries.class).setup().get();
        // The test expects a toast reading Error and an empty list, not a crash.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(0, brands().size());
    }
}
