/*
 * Fetches video lists from the YouTube Data API and inserts each video through a ContentResolver
 * as one row of the entries provider, tagged with a channel id. loadUploadsPlaylist resolves a
 * channel's uploads playlist and hands it to loadPlaylistItems. That method and searchVideos run
 * the same paging loop, requesting pages until the stored item limit is reached or no next page
 * token is left. Two SharedPreferences files keyed by the channel id carry the next page token and
 * that limit from one call to the next. A call with background paging therefore resumes where the
 * previous call stopped, and when it adds rows it raises the limit by a page. Request failures are
 * caught, recorded by setError in errorCode and errorMessage, and reported as a false return.
 */
package com.taltatec.theroselyrics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

public final class YouTubeConnector {
    /**
     * Used to open both preference files and to read the error string.
     */
    private Context context;

    /**
     * Package-visible for callers; setError fills it with the localized error text and, for a
     * positive code, the code in parentheses.
     */
    String errorMessage = "";
    /**
     * Last positive code passed to setError; stays 0 while nothing has failed.
     */
    private int errorCode = 0;
    private long lastChannelId = -1;

    /**
     * Built once in the constructor and shared by every request method; each request sets its own
     * key.
     */
    com.google.api.services.youtube.YouTube youtube;
    private static int defaultMaxItems = 50;

    public YouTubeConnector(Context context) {
        this.context = context;
        errorMessage = "";
        errorCode = 0;
        // The request initializer is empty, so requests carry only what each method sets on them.
        // The system property youtube.rootUrl, when present, replaces the API's default root url.
        youtube = new com.google.api.services.youtube.YouTube.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                new com.google.api.client.json.jackson2.JacksonFactory(),
                new com.google.api.client.http.HttpRequestInitializer() {
                    @Override
                    public final void initialize(com.google.api.client.http.HttpRequest request) throws IOException {}
                })
                .setRootUrl(System.getProperty("youtube.rootUrl", com.google.api.services.youtube.YouTube.DEFAULT_ROOT_URL))
                .setApplicationName("com.taltatec.theroselyrics")
                .build();
        if (youtube == null) {
            setError(50);
            return;
        }
    }

    // Returns the max results query argument for a YouTube Search/PlaylistItems request.
    private static long computeMaxResults(boolean isPagination, String pageToken, int totalAddedSoFar, int maxItems) {
        // A request without a page token always asks for 50, the most the API returns in one page.
        long maxResults = 50;
        if (pageToken != null && !pageToken.isEmpty()) {
            if (!isPagination) {
                // Foreground paging asks only for what is left: maxItems 70 with 50 added gives
                // 20. When nothing is left, the method drops to 10 below.
                long remainingSlotSize = maxItems - totalAddedSoFar;
                if (remainingSlotSize >= maxResults)
                    return maxResults;
                if (maxItems > totalAddedSoFar)
                    return remainingSlotSize; // only what is left up to maxItems
            }
            // Background paging with a token always asks for 10, so each background call adds at
            // most one small page.
            maxResults = 10; // use background paging size
        }
        return maxResults;
    }

    // Inserts the search results for the channel. Returns whether a response was processed.
    final boolean searchVideos(Uri uri
            , long channelId
            , ContentResolver contentResolver
            , boolean useBackgroundPaging
    ) {
        if (uri == null)
            return false;

        // The query parameters of uri drive the request: part and fields have defaults, while q
        // and key are required.
        String part = uri.getQueryParameter("part");
        if (part == null || part.equals(""))
            part = "snippet";

        String fields = uri.getQueryParameter("fields");
        // The default fields keep only what insertVideo stores, plus nextPageToken and pageInfo,
        // which the loop reads.
        if (fields == null || fields.equals(""))
            fields = "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";

        String searchQuery = uri.getQueryParameter("q");
        if (searchQuery == null || searchQuery.equals("")) {
            setError(52); // missing parameter
            return false;
        }

        String key = uri.getQueryParameter("key");
        if (key == null || key.equals("")) {
            setError(52); // missing api_key parameter
            return false;
        }

        // Read before the loop; saveProgress is what grows this limit between background calls.
        int maxItems = loadMaxItems(context, channelId);
        try {
            boolean somethingAdded = false;
            int totalResults = 0;
            int totalAddedSoFar = 0;
            int addedJustThisTime = 0;
            int resultsPerPage = 0;
            com.google.api.services.youtube.YouTube.Search.List search = youtube.search().list(part);
            search.setKey(key);
            search.setQ(searchQuery);
            // Restricting the type to video keeps channels and playlists out, matching the
            // id/videoId field read below.
            search.setType("video");
            search.setFields(fields);
            String tmpNextPageToken = null;
            // Background calls resume from the token saved by the previous call; foreground calls
            // start with a null token, which means the first page.
            if (useBackgroundPaging)
                tmpNextPageToken = loadNextPageToken(context, channelId); // last token
            boolean isLastTokenAvailable = tmpNextPageToken != null;
            // No stored token means the previous call reached the end. There is nothing to page,
            // so the call reports success without sending a request.
            if (useBackgroundPaging && !isLastTokenAvailable) // null page token from last search
                return true;
            do {
                search.setPageToken(tmpNextPageToken);
                search.setMaxResults(computeMaxResults(useBackgroundPaging, tmpNextPageToken, totalAddedSoFar, maxItems));
                // An HTTP error from the API surfaces as GoogleJsonResponseException and is mapped
                // in handleApiError.
                com.google.api.services.youtube.model.SearchListResponse searchResponseList = search.execute();
                if (searchResponseList != null) {
                    List<com.google.api.services.youtube.model.SearchResult> listSearchResults = searchResponseList.getItems();
                    if (listSearchResults != null && !listSearchResults.isEmpty()) {
                        for (com.google.api.services.youtube.model.SearchResult searchResult : listSearchResults) {
                            // Each result becomes one row. A result lacking its id, snippet or
                            // publishedAt throws here and ends the call with code 99; rows already
                            // inserted are kept.
                            insertVideo(contentResolver
                                    , channelId
                                    , searchResult.getId().getVideoId()
                                    , searchResult.getSnippet().getTitle()
                                    , searchResult.getSnippet().getDescription()
                                    , searchResult.getSnippet().getPublishedAt().toStringRfc3339()
                                    , pickThumbnailUrl(searchResult.getSnippet().getThumbnails())
                            );
                            somethingAdded = true;
                        }
                        // re-compute
                        addedJustThisTime = listSearchResults.size();
                        totalAddedSoFar += addedJustThisTime;
                    }
                    else {
                        addedJustThisTime = 0;
                        // An empty page still counts as a processed response, so the method
                        // returns true; addedJustThisTime of 0 feeds the retry check below.
                        somethingAdded = true;
                    }
                    com.google.api.services.youtube.model.PageInfo pageInfo = searchResponseList.getPageInfo();
                    if (pageInfo != null) {
                        totalResults = pageInfo.getTotalResults();
                        resultsPerPage = pageInfo.getResultsPerPage();
                        // totalResults is the API's estimate, and the count is clamped to it: 50
                        // added against a total of 45 becomes 45.
                        if (totalAddedSoFar > totalResults && totalResults > 0)
                            totalAddedSoFar = totalResults;
                    }
                    tmpNextPageToken = searchResponseList.getNextPageToken(); // must be above than do_retry_later
                    // Trace: a background call resumes from a stored token but gets no items and
                    // no next token. The token is replaced by an empty one and background paging
                    // is switched off, so the loop repeats. computeMaxResults sees the empty token
                    // and asks for 50 from the first page, and paging then continues as in the
                    // foreground until the limit.
                    boolean do_retry_later = (
                            useBackgroundPaging // only for background paging
                                    && isLastTokenAvailable // already there was a page token,
                                    && addedJustThisTime == 0 // got nothing for once,
                                    && tmpNextPageToken == null // and no page token in this time
                    );
                    if (do_retry_later) {
                        tmpNextPageToken = ""; // give up the stored page token
                        useBackgroundPaging = false; // force call again without limiting pageToken
                    }
                }
            } while (tmpNextPageToken != null && totalAddedSoFar < maxItems && !useBackgroundPaging);
            // Only a background call raises the limit; after the retry above useBackgroundPaging
            // is false and the limit stays unchanged.
            if (useBackgroundPaging)
                saveProgress(totalAddedSoFar, maxItems, resultsPerPage, totalResults, channelId);
            // Saved on every completed call, foreground too, so the next background call continues
            // after the last fetched page. A null token removes the entry, because
            // SharedPreferences treats putString with null as a removal.
            saveNextPageToken(context, channelId, tmpNextPageToken);
            return somethingAdded;
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            handleApiError(e);
        } catch (IOException ioe) {
            setError(99);
        } catch (Throwable t) {
            setError(99);
        }
        return false;
    }

    // Inserts the playlist items for the channel. Returns whether a response was processed.
    final boolean loadPlaylistItems(Uri uri
            , long channelId
            , ContentResolver contentResolver
            , boolean useBackgroundPaging
    ) {
        if (uri == null)
            return false;

        String part = uri.getQueryParameter("part");
        if (part == null || part.equals(""))
            part = "snippet";

        String fields = uri.getQueryParameter("fields");
        if (fields == null || fields.equals("")) {
            // Playlist items name their video under snippet/resourceId, unlike search results.
            fields = "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
        }

        String playlistId = uri.getQueryParameter("playlistId");
        if (playlistId == null || playlistId.equals("")) {
            setError(52); // missing parameter
            return false;
        }

        String key = uri.getQueryParameter("key");
        if (key == null || key.equals("")) {
            setError(52); // missing api_key parameter
            return false;
        }

        // Search and playlist calls store their limit and token under the same channel-id key, so
        // they share paging progress for that channel.
        int maxItems = loadMaxItems(context, channelId);
        try {
            boolean somethingAdded = false;
            int totalResults = 0;
            int totalAddedSoFar = 0;
            int addedJustThisTime = 0;
            int resultsPerPage = 0;
            com.google.api.services.youtube.YouTube.PlaylistItems.List playlistItems = youtube.playlistItems().list(part);
            playlistItems.setPlaylistId(playlistId);
            playlistItems.setKey(key);
            playlistItems.setFields(fields);
            String tmpNextPageToken = null;
            if (useBackgroundPaging) {
                tmpNextPageToken = loadNextPageToken(context, channelId);
            }
            boolean isLastTokenAvailable = tmpNextPageToken != null;
            if (useBackgroundPaging && !isLastTokenAvailable) // null page token from last search
                return true;
            // Runs the same paging loop, retry rule and stopping rule as searchVideos.
            do {
                playlistItems.setPageToken(tmpNextPageToken);
                playlistItems.setMaxResults(computeMaxResults(useBackgroundPaging, tmpNextPageToken, totalAddedSoFar, maxItems));
                com.google.api.services.youtube.model.PlaylistItemListResponse listPlaylistItems = playlistItems.execute();
                if (listPlaylistItems != null) {
                    List<com.google.api.services.youtube.model.PlaylistItem> listPlaylistItemsList = listPlaylistItems.getItems();
                    if (listPlaylistItemsList != null && !listPlaylistItemsList.isEmpty()) {
                        for (com.google.api.services.youtube.model.PlaylistItem playlistItem : listPlaylistItemsList) {
                            insertVideo(contentResolver
                                    , channelId
                                    , playlistItem.getSnippet().getResourceId().getVideoId()
                                    , playlistItem.getSnippet().getTitle()
                                    , playlistItem.getSnippet().getDescription()
                                    , playlistItem.getSnippet().getPublishedAt().toStringRfc3339()
                                    , pickThumbnailUrl(playlistItem.getSnippet().getThumbnails())
                            );
                            somethingAdded = true;
                        }
                        // re-compute
                        addedJustThisTime = listPlaylistItemsList.size();
                        totalAddedSoFar += addedJustThisTime;
                    }
                    else {
                        addedJustThisTime = 0;
                        somethingAdded = true;
                    }
                    com.google.api.services.youtube.model.PageInfo pageInfo = listPlaylistItems.getPageInfo();
                    if (pageInfo != null) {
                        totalResults = pageInfo.getTotalResults();
                        resultsPerPage = pageInfo.getResultsPerPage();
                        if (totalAddedSoFar > totalResults && totalResults > 0)
                            totalAddedSoFar = totalResults;
                    }
                    tmpNextPageToken = listPlaylistItems.getNextPageToken(); // must be above than do_retry_later
                    boolean do_retry_later = (
                            useBackgroundPaging // only for background paging
                                    && isLastTokenAvailable // already there was a page token,
                                    && addedJustThisTime == 0 // got nothing for once,
                                    && tmpNextPageToken == null // and no page token in this time
                    );
                    if (do_retry_later) {
                        tmpNextPageToken = ""; // give up the stored page token
                        useBackgroundPaging = false; // force call again without limiting pageToken
                    }
                }
            } while (tmpNextPageToken != null
                    && totalAddedSoFar < maxItems
                    && !useBackgroundPaging
                    );
            if (useBackgroundPaging)
                saveProgress(totalAddedSoFar, maxItems, resultsPerPage, totalResults, channelId);
            saveNextPageToken(context, channelId, tmpNextPageToken);
            return somethingAdded;
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            handleApiError(e);
        } catch (IOException ioe) {
            setError(99);
        } catch (Throwable t) {
            setError(99);
        }
        return false;
    }

    // Raises the stored item limit by one page, capped just above the total result count.
    private void saveProgress(int totalAddedSoFar
            , int maxItems
            , int resultsPerPage
            , int totalResults
            , long channelId
    ) {
        // Nothing is saved when the call added no rows. Example: maxItems 50 with 10 per page
        // gives 60. Against totalResults 45 that exceeds the total, so it becomes 45/10*10+10 =
        // 50.
        if (totalAddedSoFar > 0) {
            maxItems = maxItems + resultsPerPage;
            if (maxItems > totalResults && totalResults > 0 && resultsPerPage > 0)
                maxItems = totalResults / resultsPerPage * resultsPerPage + resultsPerPage;
            saveMaxItems(context, channelId, maxItems);
        }
    }

    /**
     * A null context or empty key does nothing. apply writes asynchronously, and a null token
     * removes the key.
     */
    private static void putNextPageToken(Context context, String channelId, String nextPageToken) {
        if (context == null || channelId == null || channelId.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences(
                "com.taltatec.theroselyrics.YouTubeConnector.nextPageTokens"
                , Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(channelId, nextPageToken);
                editor.apply();
            }
        }
    }

    /**
     * Returns null when no token is stored, when it was removed, or when the context or key is
     * missing.
     */
    private static String getNextPageToken(Context context, String channelId) {
        if (context == null || channelId == null || channelId.length() <= 0)
            return null;
        String result = null;
        SharedPreferences settings = context.getSharedPreferences(
                "com.taltatec.theroselyrics.YouTubeConnector.nextPageTokens"
                , Context.MODE_PRIVATE
        );
        if (settings != null)
            result = settings.getString(channelId, null);
        return result;
    }

    /**
     * The long channel id becomes its decimal string, so id 7 is stored under key 7.
     */
    private static void saveNextPageToken(Context context, long channelId, String nextPageToken) {
        putNextPageToken(context, String.valueOf(channelId), nextPageToken);
    }

    private static String loadNextPageToken(Context context, long channelId) {
        return getNextPageToken(context, String.valueOf(channelId));
    }

    private static void putMaxItems(Context context, String channelId, int maxItems) {
        if (context == null || channelId == null || channelId.length() <= 0)
            return;
        SharedPreferences settings = context.getSharedPreferences(
                "com.taltatec.theroselyrics.YouTubeConnector.maxItems"
                , Context.MODE_PRIVATE
        );
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(channelId, maxItems);
                editor.apply();
            }
        }
    }

    /**
     * Falls back to defaultMaxItems for a missing context, key or stored value.
     */
    private static int getMaxItems(Context context, String channelId) {
        int result = defaultMaxItems;
        if (context == null || channelId == null || channelId.length() <= 0)
            return result;
        SharedPreferences settings = context.getSharedPreferences(
                "com.taltatec.theroselyrics.YouTubeConnector.maxItems"
                , Context.MODE_PRIVATE
        );
        if (settings != null)
            result = settings.getInt(channelId, defaultMaxItems);
        return result;
    }

    /**
     * Package-visible counterparts of the private helpers, using the same file and key as the
     * paging code.
     */
    static void saveMaxItems(Context context, long channelId, int maxItems) {
        putMaxItems(context, String.valueOf(channelId), maxItems);
    }

    static int loadMaxItems(Context context, long channelId) {
        return getMaxItems(context, String.valueOf(channelId));
    }

    // Looks up the channel's uploads playlist and loads its items. Returns whether something was loaded.
    final boolean loadUploadsPlaylist(Uri uri
            , long channelId
            , ContentResolver contentResolver
            , boolean useBackgroundPaging
    ) {
        if (uri == null)
            return false;

        // By default the channel lookup asks only for contentDetails, and its fields keep only the
        // uploads playlist id.
        String part = uri.getQueryParameter("part");
        if (part == null || part.equals(""))
            part = "contentDetails";

        String fields = uri.getQueryParameter("fields");
        if (fields == null || fields.equals("")) {
            fields = "items/contentDetails/relatedPlaylists/uploads";
        }

        String forUsername = uri.getQueryParameter("forUsername");
        String id = uri.getQueryParameter("id");
        // Either forUsername or id is required; when both are given, both are set on the request.
        if (forUsername == null || forUsername.equals("")) {
            if (id == null || id.equals("")) {
                setError(52); // missing parameter
                return false;
            }
        }

        String key = uri.getQueryParameter("key");
        if (key == null || key.equals("")) {
            setError(52); // missing api_key parameter
            return false;
        }

        try {
            com.google.api.services.youtube.YouTube.Channels.List channels = youtube.channels().list(part);
            if (forUsername != null && !forUsername.equals(""))
                channels.setForUsername(forUsername);
            if (id != null && !id.equals(""))
                channels.setId(id);
            channels.setKey(key);
            channels.setFields(fields);
            com.google.api.services.youtube.model.ChannelListResponse channelListResponse = channels.execute();
            if (channelListResponse != null) {
                List<com.google.api.services.youtube.model.Channel> channelsList = channelListResponse.getItems();
                if (channelsList == null || channelsList.isEmpty()) {
                    setError(55); // no channel found
                }
                else {
                    // Only the first returned channel is used.
                    String playlistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getUploads();
                    if (playlistId == null || playlistId.equals("")) {
                        setError(56); // no upload playlist id
                    }
                    else {
                        // The built uri carries only playlistId and key, so loadPlaylistItems
                        // falls back to its default part and fields; its own return value and
                        // error handling decide the result.
                        Uri constrUri = Uri.parse("https://www.googleapis.com/youtube/v3/playlistItems?" + "&playlistId=" + playlistId + "&key=" + key);
                        if (constrUri != null) {
                            return loadPlaylistItems(constrUri, channelId, contentResolver, useBackgroundPaging);
                        }
                    }
                }
            }
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            handleApiError(e);
        } catch (IOException ioe) {
            setError(99);
        } catch (Throwable t) {
            setError(99);
        }
        return false;
    }

    private static void insertVideo(ContentResolver cr
            , long channelId
            , String videoId
            , String title
            , String description
            , String publishedDate
            , String thumbnailUrl
    ) {
        // Null values are stored as empty strings, so readers of these columns get empty strings
        // rather than null.
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        if (videoId != null)
            values.put("video_id", videoId);
        else
            values.put("video_id", "");
        if (title != null)
            values.put("title", title);
        else
            values.put("title", "");
        if (description != null)
            values.put("description", description);
        else
            values.put("description", "");
        if (publishedDate != null)
            values.put("pubdate", publishedDate);
        else
            values.put("pubdate", "");
        if (thumbnailUrl != null)
            values.put("thumb", thumbnailUrl);
        else
            values.put("thumb", "");
        cr.insert(FeedContract.Entries.contentUri, values);
    }

    final void setError(int code) {
        // The message is rebuilt from the resource on each call, so only the latest error shows;
        // code 52 appends (52). A code of 0 or less leaves errorCode unchanged.
        errorMessage = context.getResources().getString(R.string.youtube_data_error);
        if (code > 0) {
            errorMessage += " (" + code + ")";
            errorCode = code;
        }
    }

    // Maps the first known error reason of the API response to an error code.
    private void handleApiError(com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
        // Starts at 99 for missing or unlisted reasons. The first error carrying one of the five
        // listed reasons decides the code: the break after the switch leaves the loop, while
        // continue skips null and unlisted reasons. For example, an unlisted reason followed by
        // quotaExceeded gives 58.
        int errorCodeInt = 99;
        if (e.getDetails() != null && e.getDetails().getErrors() != null) {
            List<com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo> errors = e.getDetails().getErrors();
            for (com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo error : errors) {
                if (error.getReason() == null)
                    continue;
                switch (error.getReason()) {
                    case "keyInvalid":
                        errorCodeInt = 53;
                        break;
                    case "playlistNotFound":
                        errorCodeInt = 54;
                        break;
                    case "playlistItemsNotAccessible":
                        errorCodeInt = 57;
                        break;
                    case "quotaExceeded":
                        errorCodeInt = 58;
                        break;
                    case "accessNotConfigured":
                        errorCodeInt = 59;
                        break;
                    default:
                        continue;
                }
                break;
            }
        }
        setError(errorCodeInt);
    }

    // Picks the largest available thumbnail url.
    private static String pickThumbnailUrl(com.google.api.services.youtube.model.ThumbnailDetails thumbnails) {
        // Tries maxres, then high, then default. Medium and standard are not checked, so when only
        // those exist the result is null, which insertVideo stores as an empty thumb.
        String thumbnailUrl = null;
        if (thumbnails != null) {
            com.google.api.services.youtube.model.Thumbnail thumbnailPath = thumbnails.getMaxres();
            if (thumbnailPath == null)
                thumbnailPath = thumbnails.getHigh();
            if (thumbnailPath == null)
                thumbnailPath = thumbnails.getDefault();
            if (thumbnailPath != null)
                thumbnailUrl = thumbnailPath.getUrl();
        }
        return thumbnailUrl;
    }
}
