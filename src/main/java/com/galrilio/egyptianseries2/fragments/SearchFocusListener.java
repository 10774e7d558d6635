/*
 * Focus listener for the series search text field that calls HomeActivity.resetToolbar whenever
 * the field is not focused; it checks the field's own focus state rather than the hasFocus
 * argument.
 */
package com.galrilio.egyptianseries2.fragments;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.galrilio.egyptianseries2.activities.HomeActivity;

class SearchFocusListener implements View.OnFocusChangeListener {

    final SearchView.SearchAutoComplete searchView;
    final SeriesFragment fragment;


    SearchFocusListener(SeriesFragment fragment, SearchView.SearchAutoComplete searchView)
    {
        this.fragment=fragment;
        this.searchView=searchView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if(!searchView.isFocused())
            HomeActivity.getInstance().resetToolbar();
    }
}
