/*
 * Builds the home list in code from two parallel string arrays. home_section_titles gives the row
 * labels, and home_section_classes gives the fully qualified activity class for the same position,
 * so both arrays must keep the same order and length.
 */
package com.mivorio.dev614087.app999044;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections by their titles and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_section_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = getResources().getStringArray(R.array.home_section_classes)[position];
        // setClassName pairs the name with this app's package; an entry with no matching activity
        // makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, name));
    }
}
