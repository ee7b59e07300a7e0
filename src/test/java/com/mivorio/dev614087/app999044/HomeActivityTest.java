/*
 * Builds HomeActivity and checks that its list shows one row per entry in home_section_titles.
 * Tapping the last row must start the activity whose class name sits at the same index in the
 * parallel home_section_classes array.
 */
package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheSectionsAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] titles = home.getResources().getStringArray(R.array.home_section_titles);
        String[] classes = home.getResources().getStringArray(R.array.home_section_classes);
        // The ListView is taken as the first child of the content view, so the activity must set
        // the list itself as its content.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(titles.length, list.getAdapter().getCount());
        int last = titles.length - 1;
        assertEquals(titles[last], list.getAdapter().getItem(last));
        // Position and id are both the index, so the click handler may look up the class by either
        // one.
        list.performItemClick(null, last, last);
        assertEquals(classes[last],
                Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
