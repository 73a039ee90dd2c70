/*
 * Stand-in for the YouTube Data API server, which cannot be had here: search, videos and
 * playlistItems answered from the small catalogue stubs/server/catalogue.tsv by the query's own
 * terms, ids and page tokens, and thumbnails answered with a placeholder image.
 */
package standin;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemContentDetails;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YouTubeApiServer extends StandInServer {

    /** One catalogue row: a video, or a playlist with the ids of its items. */
    static class Entry {
        String id, kind, broadcast, duration, channel, title, description;
        DateTime publishedAt;
        List<String> items = new ArrayList<>();
    }

    private final Map<String, Entry> catalogue = new LinkedHashMap<>();

    public YouTubeApiServer() throws IOException {
        super("/");
        for (String line : Files.readAllLines(DIR.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\t");
            Entry e = new Entry();
            e.id = f[0];
            e.kind = f[1];
            e.broadcast = f[2];
            e.duration = f[3];
            e.publishedAt = new DateTime(f[4]);
            e.channel = f[5];
            e.title = f[6];
            e.description = f[7];
            if (f.length > 8) {
                e.items = List.of(f[8].split(","));
            }
            catalogue.put(e.id, e);
        }
    }

    /** The root that the setting ytfind.youtube.root takes. */
    public String root() {
        return address() + "/";
    }

    /**
     * Only the path chooses the answer. The real YouTube Data API also requires a part parameter
     * and an API key, and it returns only the parts asked for. This stub ignores both and always
     * fills snippet, and for videos contentDetails.
     */
    @Override
    void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Object response;
        if (path.startsWith("thumb/")) {
            sendFile(exchange, "thumb.png");
            return;
        } else if (path.equals("youtube/v3/search")) {
            response = search(query);
        } else if (path.equals("youtube/v3/videos")) {
            response = videos(query);
        } else if (path.equals("youtube/v3/playlistItems")) {
            Entry playlist = catalogue.get(query.get("playlistId"));
            if (playlist == null || !playlist.kind.equals("playlist")) {
                send(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"playlistNotFound\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            response = playlistItems(playlist, query);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8",
                JacksonFactory.getDefaultInstance().toString(response).getBytes(StandardCharsets.UTF_8));
    }

    private ThumbnailDetails thumbnails(Entry e) {
        // Only the medium size is set, where the real API also gives default and high thumbnails.
        return new ThumbnailDetails().setMedium(new Thumbnail().setUrl(root() + "thumb/" + e.id + ".png"));
    }

    /** The entries whose title, description or channel hold every word of q. */
    private SearchListResponse search(Map<String, String> query) {
        List<SearchResult> found = new ArrayList<>();
        // Matching is a plain substring test of every word, with no ranking. The real search ranks
        // by relevance, honours filters such as type, and treats - and | as operators, which are
        // plain text here.
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Entry e : catalogue.values()) {
            String text = (e.title + " " + e.description + " " + e.channel).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                ResourceId id = new ResourceId().setKind("youtube#" + e.kind);
                if (e.kind.equals("playlist")) {
                    id.setPlaylistId(e.id);
                } else {
                    id.setVideoId(e.id);
                }
                found.add(new SearchResult().setKind("youtube#searchResult").setId(id)
                        .setSnippet(new SearchResultSnippet().setTitle(e.title).setDescription(e.description)
                                .setChannelTitle(e.channel).setPublishedAt(e.publishedAt)
                                .setLiveBroadcastContent(e.broadcast).setThumbnails(thumbnails(e))));
            }
        }
        SearchListResponse response = new SearchListResponse().setKind("youtube#searchListResponse");
        response.setItems(page(found, query, response::setNextPageToken));
        return response;
    }

    /** The videos of a comma-separated id list; unknown ids, "null" and playlists are skipped. */
    private VideoListResponse videos(Map<String, String> query) {
        List<Video> items = new ArrayList<>();
        for (String id : query.getOrDefault("id", "").split(",")) {
            Entry e = catalogue.get(id);
            if (e != null && e.kind.equals("video")) {
                items.add(new Video().setKind("youtube#video").setId(e.id)
                        .setSnippet(new VideoSnippet().setTitle(e.title).setDescription(e.description)
                                .setChannelTitle(e.channel).setPublishedAt(e.publishedAt)
                                .setLiveBroadcastContent(e.broadcast).setThumbnails(thumbnails(e)))
                        .setContentDetails(new VideoContentDetails().setDuration(e.duration)));
            }
        }
        return new VideoListResponse().setKind("youtube#videoListResponse").setItems(items);
    }

    private PlaylistItemListResponse playlistItems(Entry playlist, Map<String, String> query) {
        List<PlaylistItem> items = new ArrayList<>();
        for (int i = 0; i < playlist.items.size(); i++) {
            Entry e = catalogue.get(playlist.items.get(i));
            items.add(new PlaylistItem().setKind("youtube#playlistItem").setId(playlist.id + "-" + i)
                    .setSnippet(new PlaylistItemSnippet().setTitle(e.title).setDescription(e.description)
                            .setChannelTitle(playlist.channel).setPublishedAt(e.publishedAt)
                            .setPlaylistId(playlist.id).setPosition((long) i).setThumbnails(thumbnails(e))
                            .setResourceId(new ResourceId().setKind("youtube#video").setVideoId(e.id)))
                    .setContentDetails(new PlaylistItemContentDetails().setVideoId(e.id)));
        }
        PlaylistItemListResponse response = new PlaylistItemListResponse().setKind("youtube#playlistItemListResponse");
        response.setItems(page(items, query, response::setNextPageToken));
        return response;
    }

    /**
     * The page of all that pageToken ("p" and the offset) and maxResults (5 when absent) select;
     * the next page's token is handed on when more remain.
     */
    private static <T> List<T> page(List<T> all, Map<String, String> query, java.util.function.Function<String, ?> setNext) {
        String token = query.getOrDefault("pageToken", "");
        int from = token.startsWith("p") ? Integer.parseInt(token.substring(1)) : 0;
        // Here maxResults has no cap, where the real API accepts at most 50. Real page tokens are
        // opaque strings, not p followed by an offset.
        int size = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        int to = Math.min(all.size(), from + size);
        if (to < all.size()) {
            setNext.apply("p" + to);
        }
        return new ArrayList<>(all.subList(Math.min(from, to), to));
    }
}
