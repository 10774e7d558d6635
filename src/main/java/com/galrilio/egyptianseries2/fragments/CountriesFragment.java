/*
 * Replaces itself with a SeriesFragment for one fixed country code as soon as its view is created,
 * without adding a back stack entry. On each resume it sets the action bar title and starts
 * MetaFetchTask. That task reads the title, description, og:image and price meta tags of one page
 * into its fields, logs each link on a search results page, and logs the gathered fields in
 * onPostExecute.
 */
package com.galrilio.egyptianseries2.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;

import timber.log.Timber;

public class CountriesFragment extends Fragment {

    /**
     * Desktop browser user-agent sent with the first page request in MetaFetchTask.
     */
    String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";

    private class MetaFetchTask extends AsyncTask<String, Void, Void> {

        /**
         * These fields are written by doInBackground on the worker thread and read by
         * onPostExecute on the main thread after it returns; any field never set, such as imageUrl
         * for a page with no og:image tag, is logged as null.
         */
        String url;
        String title;
        String description;
        String imageUrl;
        String price;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                url = params[0];
                Connection connection = Jsoup.connect(url);
                connection.userAgent(userAgent);
                Document htmlDocument = connection.get();

                // Get the title
                title = htmlDocument.title();

                // Get the meta description
                description = htmlDocument.select("meta[name=description]").attr("content");
                // Get the og:image
                Elements imgElement = htmlDocument.select("meta[property=og:image]");
                if (imgElement != null && imgElement.first() != null) {
                    imageUrl = imgElement.first().attr("content");
                    System.out.println("src :<<<------>>> " + imageUrl);
                }
                // Elements.attr returns an empty string when nothing matches, so description and
                // price end up empty rather than null for pages without those tags.
                price = htmlDocument.select("meta[itemprop=price]").attr("content");


                // This second request fetches a search results page with a fixed query and a short
                // user-agent; each title link found is logged with its href and title, with the
                // first page's price beside it.
                Connection conn = Jsoup.connect( "http://www.youtube.com/results" );
                conn.data("search_query", "أفلام هندية");
                conn.userAgent( "Mozilla/5.0" );
                Document doc = conn.get();
                Elements links = doc.select(".yt-lockup-title > a[title]");
                for( Element link : links)
                {
                    System.out.println(link.attr("href") + " " + link.attr("title"));
                    String url = link.attr("href");
                    String websiteTitle = link.attr("title");
                    String websiteDescription = link.toString();
                    String priceRub = price;

                    Timber.d("Dev_test: MainActivity: selectDrawerItem: url = %s" +
                                    "websiteTitle = %s" +
                                    "websiteDescription = %s" +
                                    "imgurl = %s" +
                                    "priceRub = %s"
                            , url, websiteTitle, websiteDescription, imageUrl, priceRub);

                }

            } catch (IOException e) {
                // An IOException from either request ends the work early; onPostExecute still runs
                // and logs whatever fields were set before the failure.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Log the parsed data
            Timber.d("Dev_test: MainActivity: selectDrawerItem: url = %s" +
                            "websiteTitle = %s" +
                            "websiteDescription = %s" +
                            "imgurl = %s" +
                            "priceRub = %s"
                    , url, title, description, imageUrl, price);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_countries, container, false);
        openCountry("eg");
        return view;
    }


    private void openCountry(String country) {
        Fragment fragment = new SeriesFragment();
        Bundle args = new Bundle();//create bundle instance
        // The country code becomes the query parameter of the URL that SeriesFragment later reads
        // from its "url" argument.
        args.putString("url", "https://api.example/api/get_series_by_type.php?country=" + country);

        fragment.setArguments(args);
        if (getActivity() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flContent, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null) {
            HomeActivity.getInstance().setActionBarTitle(getContext().getResources().getString(R.string.series));
            // A new task object is created on every resume because an AsyncTask instance can be
            // executed only once.
            new MetaFetchTask().execute("https://www.youtube.com/watch?v=jBe_tV5_Z-E");
        }
    }
}
