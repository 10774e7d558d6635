package com.galrilio.egyptianseries2.fragments;

import androidx.appcompat.widget.SearchView;

/**
 * Query listener of the series search box. The suggestions list filters the titles itself and a
 * picked suggestion opens the series, so the query events are left to the SearchView.
 */
class SearchQueryListener implements SearchView.OnQueryTextListener {

    final SeriesFragment fragment;


    SearchQueryListener(SeriesFragment fragment)
    {
        this.fragment=fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
