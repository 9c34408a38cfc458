/*
 * Sends a search request for one term and keeps the tones and singers of the latest answered query
 * for later reads through the getters. Each call records its term in lastQuery before sending. The
 * callback compares its own term with lastQuery, so only the newest query stores results and
 * reports success. Replies to earlier terms are dropped silently. Errors are always passed on,
 * whichever query they belong to.
 */
package br.com.fenrofen.rbt.search;

import android.content.Context;

import br.com.fenrofen.rbt.dataprovider.model.Singer;
import br.com.fenrofen.rbt.dataprovider.model.Tone;
import br.com.fenrofen.rbt.requests.ServiceRequests;
import br.com.fenrofen.rbt.search.requests.SingleSearchRequest;
import br.com.fenrofen.rbt.search.requests.SingleSearchResponse;

import com.fenrofen.lib.http.HttpListener;
import com.fenrofen.lib.http.HttpResponse;

import java.util.ArrayList;

public class SearchController {
    private static final int MIN_SEARCH_CHARACTERS = 2;

    private String lastQuery;

    private ArrayList<Tone> tones;
    private ArrayList<Singer> singers;

    public ArrayList<Tone> getTones() {
        return tones;
    }

    public ArrayList<Singer> getSingers() {
        return singers;
    }

    public static boolean isValidQuery(String query) {
        // Null or shorter than two characters is rejected: "a" fails and "ab" passes.
        return query != null && query.length() >= MIN_SEARCH_CHARACTERS;
    }

    private ArrayList<String> getTonesAndSingers(ArrayList<Tone> tones, ArrayList<Tone> toneResults, ArrayList<Singer> singerResults) {
        // The cap is one more than the input size, and neither list can get more entries than
        // there are tones, so this overload never truncates.
        return getTonesAndSingers(tones, toneResults, singerResults, tones.size() + 1);
    }

    /**
     * Sorts tones into the two lists passed in. A tone whose name equals its artist name adds its
     * singer; any other tone is added as a tone. Each list stops growing at maxSize.
     */
    private ArrayList<String> getTonesAndSingers(ArrayList<Tone> tones, ArrayList<Tone> toneResults, ArrayList<Singer> singerResults, int maxSize) {
        ArrayList<String> names = new ArrayList<>();

        for (Tone tone : tones) {
            // Tones with a null or empty name are skipped entirely.
            if (tone.getName() != null && tone.getName().compareTo("") != 0) {
                if (tone.getName().compareTo(tone.getArtistName()) == 0) {
                    if (singerResults.size() < maxSize) {
                        singerResults.add(tone.getSinger());
                    }
                } else {
                    if (toneResults.size() < maxSize) {
                        toneResults.add(tone);
                    }
                }
            }
        }

        return names;
    }

    public void executeQuery(Context context, final String query, final HttpListener<SingleSearchResponse> searchTonesResponseHttpListener) {
        SingleSearchRequest request = new SingleSearchRequest();
        // Asks only for records 0 to 5 of the result set.
        request.setStartRecordNum(0);
        request.setEndRecordNum(5);
        request.setTerm(query);

        // Set before sending, so a later call overwrites it and earlier replies then fail the
        // check below.
        this.lastQuery = query;

        ServiceRequests.getSingleSearch(context, new HttpListener<SingleSearchResponse>() {
            @Override
            public boolean onSuccess(HttpResponse httpResponse, SingleSearchResponse response) {
                // A non-200 code, a missing body or a null tone list is treated as an error, even
                // when the request itself succeeded.
                if (httpResponse.getResponseCode() != 200 || response == null || response.getTones() == null) {
                    searchTonesResponseHttpListener.onGenericError(httpResponse, response);
                    return false;
                }

                // ignora respostas de buscas que não são a última
                if (query.compareTo(lastQuery) == 0) {
                    tones = response.getTones();
                    singers = response.getSingers();
                    searchTonesResponseHttpListener.onSuccess(httpResponse, response);
                }

                return true;
            }

            @Override
            public void onGenericError(HttpResponse httpResponse, SingleSearchResponse response) {
                searchTonesResponseHttpListener.onGenericError(httpResponse, response);
            }
        }, request);
    }
}
