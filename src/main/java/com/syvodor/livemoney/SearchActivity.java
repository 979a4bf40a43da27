/*
 * Runs a user search each time the button is pressed. The trimmed text and the current session id
 * are posted on a new thread; the reply is split into rows and then fields, and the parsed list
 * replaces the adapter's contents on the UI thread.
 */
package com.syvodor.livemoney;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.live.AppUrls;
import app.live.SearchAdapter;
import app.live.SearchResult;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Searches users by name (W/user/search: rows joined by ";~", each "username~;uid~;fires", "" when
 * none). With no match the list shows one "nothing found" row without a user id: not clickable.
 */
public class SearchActivity extends AppCompatActivity {

    /**
     * Backing list of the adapter; the shown code changes it only on the UI thread.
     */
    public ArrayList<SearchResult> results = new ArrayList<>();
    public SearchAdapter adapter;
    public EditText searchText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchText = findViewById(R.id.search_text);
        adapter = new SearchAdapter(this, results);
        ((ListView) findViewById(R.id.search_list)).setAdapter(adapter);

        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on the UI thread before the worker starts, since views must not be touched
                // from it.
                final String txt = searchText.getText().toString().trim();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Connection r = Jsoup.connect(AppUrls.searchUrl);
                            r.data("txt", txt);
                            r.data("session", LiveStreams.sessionId);
                            // text() gives the reply's body text with markup stripped and
                            // whitespace collapsed.
                            String response = r.post().text();
                            final ArrayList<SearchResult> found = new ArrayList<>();
                            // Rows with fewer than three fields are skipped: "ann~;u1~;5;~bob~;u2"
                            // yields only ann. An empty reply splits into one empty row, so it
                            // falls through to the placeholder.
                            for (String row : response.split(";~")) {
                                String[] parts = row.split("~;");
                                if (parts.length > 2)
                                    found.add(new SearchResult(parts[0], parts[1], parts[2]));
                            }
                            if (found.isEmpty())
                                found.add(new SearchResult(getString(R.string.nothing_found), "", ""));
                            // The adapter reads the list on the UI thread, so it is swapped and
                            // refreshed there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    results.clear();
                                    results.addAll(found);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (IOException e) {
                            // On a network failure the list keeps its previous contents and the
                            // user sees nothing.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }
}
