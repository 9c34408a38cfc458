/*
 * Stand-in for the app's backend server, which can't be had: the catalog side of it. Reads the data
 * file /server/rbt-data.json from the class path (stubs/server/data) and answers the lookups the
 * server's calls need: tones, singers, catalogs, home tabs, plans, FAQ and pages.
 */
package rbtserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Data {

    /** A tone as the app's Tone model reads it. */
    public static class Tone {
        String id;
        String name;
        String previewUrl;
        String albumImageUrl;
        Singer singer;
        FullTrackInfo fullTrackInfo;
        String albumName;
        String authorName;
        String publisher;
        String recordLabel;
    }

    public static class Singer {
        String name;
    }

    public static class FullTrackInfo {
        String toneDetailUrl;
        String toneDownloadUrl;
    }

    public static class Banner {
        String url;
    }

    /** A plan as the app's Plan model reads it. */
    public static class Plan {
        int brand;
        String name;
        String periodicity;
        String price;
        boolean isAvailable;
        List<Banner> banners;
    }

    /** A list of tones by id: a catalog, a home tab or a music box. */
    static class ToneList {
        String id;
        String name;
        String alias;
        String behavior;
        String description;
        String albumImageUrl;
        List<String> tones;
        List<String> highlights;
        List<ToneList> musicBoxes;
    }

    static class Content {
        String countryCode;
        Map<String, String> downloadPrices;
        List<Tone> tones;
        List<ToneList> catalogs;
        List<ToneList> tabs;
        List<Plan> plans;
        List<Map<String, String>> faq;
        Map<String, String> about;
        Map<String, String> pages;
    }

    final Content content;
    private final Map<String, Tone> tonesById = new LinkedHashMap<>();
    private final List<Map<String, String>> singers = new ArrayList<>();

    Data(String resource) throws IOException {
        try (InputStream in = Data.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("data file not on the class path: " + resource);
            }
            content = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Content.class);
        }
        List<String> names = new ArrayList<>();
        for (Tone tone : content.tones) {
            tonesById.put(tone.id, tone);
            if (!names.contains(tone.singer.name)) {
                names.add(tone.singer.name);
                Map<String, String> singer = new LinkedHashMap<>();
                singer.put("name", tone.singer.name);
                singers.add(singer);
            }
        }
    }

    Tone tone(String id) {
        return id == null ? null : tonesById.get(id);
    }

    List<Tone> tones(List<String> ids) {
        List<Tone> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                list.add(tonesById.get(id));
            }
        }
        return list;
    }

    ToneList catalog(String id) {
        for (ToneList catalog : content.catalogs) {
            if (catalog.id.equals(id)) {
                return catalog;
            }
        }
        return null;
    }

    ToneList tab(String alias) {
        for (ToneList tab : content.tabs) {
            if (tab.alias.equals(alias)) {
                return tab;
            }
        }
        return null;
    }

    /** Whether the tone is highlighted in a home tab, where a header shows its album image. */
    boolean highlighted(String toneId) {
        for (ToneList tab : content.tabs) {
            if (tab.highlights.contains(toneId)) {
                return true;
            }
        }
        return false;
    }

    /** Catalogs as the app's Catalog model reads them: id and name. */
    List<Map<String, Object>> catalogs() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ToneList catalog : content.catalogs) {
            list.add(RbtServer.obj("id", catalog.id, "name", catalog.name));
        }
        return list;
    }

    /** A home tab as HomeTabResponse reads it, with its tones limited to the given page. */
    Map<String, Object> tabReply(ToneList tab, Integer start, Integer end) {
        List<Map<String, Object>> boxes = new ArrayList<>();
        for (ToneList box : tab.musicBoxes) {
            boxes.add(RbtServer.obj("id", box.id, "name", box.name, "description", box.description,
                    "albumImageUrl", box.albumImageUrl, "tones", tones(box.tones)));
        }
        return RbtServer.obj("name", tab.name, "alias", tab.alias, "behavior", tab.behavior,
                "tones", page(tones(tab.tones), start, end), "highlights", tones(tab.highlights), "musicBoxes", boxes);
    }

    /** Tones whose name or singer contains the term, ignoring case. */
    List<Tone> searchTones(String term) {
        List<Tone> list = new ArrayList<>();
        for (Tone tone : content.tones) {
            if (contains(tone.name, term) || contains(tone.singer.name, term)) {
                list.add(tone);
            }
        }
        return list;
    }

    List<Tone> tonesOfSinger(String name) {
        List<Tone> list = new ArrayList<>();
        for (Tone tone : content.tones) {
            if (tone.singer.name.equalsIgnoreCase(name)) {
                list.add(tone);
            }
        }
        return list;
    }

    List<Map<String, String>> searchSingers(String term) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> singer : singers) {
            if (contains(singer.get("name"), term)) {
                list.add(singer);
            }
        }
        return list;
    }

    /** The plan with this brand, or the default plan when no brand was sent; null for an unknown brand. */
    Plan planByBrand(int brand) {
        for (Plan plan : content.plans) {
            if (brand == 0 ? "plan_default".equals(plan.name) : plan.brand == brand) {
                return plan;
            }
        }
        return null;
    }

    Plan plan(String name) {
        for (Plan plan : content.plans) {
            if (plan.name.equals(name)) {
                return plan;
            }
        }
        return null;
    }

    private static boolean contains(String text, String term) {
        return term != null && !term.trim().isEmpty()
                && text.toLowerCase(Locale.ROOT).contains(term.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * The records start..end of a list, counted from 1 with both ends included, as the app asks for
     * them (catalog 1..30 then n+1..n+30, search 0..30, home tab 1..20). A start below 1 counts as 1;
     * a page past the end is empty.
     */
    static <T> List<T> page(List<T> all, Integer start, Integer end) {
        int from = Math.max(start == null ? 1 : start, 1) - 1;
        int to = Math.min(end == null ? all.size() : end, all.size());
        return from >= to ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, to));
    }
}
