package com.taltatec.theroselyrics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

public final class YouTubeConnector {
    private Context context;

    String errorMessage = "";
    private int errorCode = 0;
    private long lastChannelId = -1;

    com.b.a.b.a.a_2 youtube;
    private static int defaultMaxItems = 50;

    public YouTubeConnector(Context context) {
        this.context = context;
        errorMessage = "";
        errorCode = 0;
        com.b.a.b.a.a_2.a_3 youtube3;
        youtube3 = new com.b.a.b.a.a_2.a_3(new com.b.a.a.b.a.e(),
                new com.b.a.a.c.a.a_2(),
                new com.b.a.a.b.q() {
                    @Override
                    public final void a(com.b.a.a.b.o o) throws IOException {}
                })
                .h("com.taltatec.theroselyrics");
        youtube = new com.b.a.b.a.a_2(youtube3);
        if (youtube == null) {
            setError(50);
            return;
        }
    }

    // Returns the max results query argument for a YouTube Search/PlaylistItems request.
    private static long computeMaxResults(boolean isPagination, String pageToken, int totalAddedSoFar, int maxItems) {
        long maxResults = 50;
        if (pageToken != null && !pageToken.isEmpty()) {
            if (!isPagination) {
                long remainingSlotSize = maxItems - totalAddedSoFar;
                if (remainingSlotSize >= maxResults)
                    return maxResults;
                if (maxItems > totalAddedSoFar)
                    return remainingSlotSize; // only what is left up to maxItems
            }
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

        String part = uri.getQueryParameter("part");
        if (part == null || part.equals(""))
            part = "snippet";

        String fields = uri.getQueryParameter("fields");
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

        int maxItems = loadMaxItems(context, channelId);
        try {
            boolean somethingAdded = false;
            int totalResults = 0;
            int totalAddedSoFar = 0;
            int addedJustThisTime = 0;
            int resultsPerPage = 0;
            com.b.a.b.a.a_2.d.a_3 search = youtube.new d().a(part);
            search.b(key);
            search.q = searchQuery;
            search.type = "video";
            search.a(fields);
            String tmpNextPageToken = null;
            if (useBackgroundPaging)
                tmpNextPageToken = loadNextPageToken(context, channelId); // last token
            boolean isLastTokenAvailable = tmpNextPageToken != null;
            if (useBackgroundPaging && !isLastTokenAvailable) // null page token from last search
                return true;
            do {
                search.pageToken = tmpNextPageToken;
                search.maxResults = computeMaxResults(useBackgroundPaging, tmpNextPageToken, totalAddedSoFar, maxItems);
                com.b.a.b.a.a.ab searchResponseList = search.c();
                if (searchResponseList != null) {
                    List<com.b.a.b.a.a.ac> listSearchResults = searchResponseList.items;
                    if (listSearchResults != null && !listSearchResults.isEmpty()) {
                        for (com.b.a.b.a.a.ac searchResponse : listSearchResults) {
                            insertVideo(contentResolver
                                    , channelId
                                    , searchResponse.id.videoId
                                    , searchResponse.snippet.title
                                    , searchResponse.snippet.description
                                    , searchResponse.snippet.publishedAt.a()
                                    , pickThumbnailUrl(searchResponse.snippet.thumbnails)
                            );
                            somethingAdded = true;
                        }
                        // re-compute
                        addedJustThisTime = listSearchResults.size();
                        totalAddedSoFar += addedJustThisTime;
                    }
                    else {
                        addedJustThisTime = 0;
                        somethingAdded = true;
                    }
                    com.b.a.b.a.a.u pageInfo = searchResponseList.pageInfo;
                    if (pageInfo != null) {
                        totalResults = pageInfo.totalResults;
                        resultsPerPage = pageInfo.resultsPerPage;
                        if (totalAddedSoFar > totalResults && totalResults > 0)
                            totalAddedSoFar = totalResults;
                    }
                    tmpNextPageToken = searchResponseList.nextPageToken; // must be above than do_retry_later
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
            if (useBackgroundPaging)
                saveProgress(totalAddedSoFar, maxItems, resultsPerPage, totalResults, channelId);
            saveNextPageToken(context, channelId, tmpNextPageToken);
            return somethingAdded;
        } catch (com.b.a.a.a.a.b e) {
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

        int maxItems = loadMaxItems(context, channelId);
        try {
            boolean somethingAdded = false;
            int totalResults = 0;
            int totalAddedSoFar = 0;
            int addedJustThisTime = 0;
            int resultsPerPage = 0;
            com.b.a.b.a.a_2.c.a_3 playlistItems = youtube.new c().a(part);
            playlistItems.playlistId = playlistId;
            playlistItems.b(key);
            playlistItems.a(fields);
            String tmpNextPageToken = null;
            if (useBackgroundPaging) {
                tmpNextPageToken = loadNextPageToken(context, channelId);
            }
            boolean isLastTokenAvailable = tmpNextPageToken != null;
            if (useBackgroundPaging && !isLastTokenAvailable) // null page token from last search
                return true;
            do {
                playlistItems.pageToken = tmpNextPageToken;
                playlistItems.maxResults = computeMaxResults(useBackgroundPaging, tmpNextPageToken, totalAddedSoFar, maxItems);
                com.b.a.b.a.a.x listPlaylistItems = playlistItems.c();
                if (listPlaylistItems != null) {
                    List<com.b.a.b.a.a.v> listPlaylistItemsList = listPlaylistItems.items;
                    if (listPlaylistItemsList != null && !listPlaylistItemsList.isEmpty()) {
                        for (com.b.a.b.a.a.v playlistItem : listPlaylistItemsList) {
                            insertVideo(contentResolver
                                    , channelId
                                    , playlistItem.snippet.resourceId.videoId
                                    , playlistItem.snippet.title
                                    , playlistItem.snippet.description
                                    , playlistItem.snippet.publishedAt.a()
                                    , pickThumbnailUrl(playlistItem.snippet.thumbnails)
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
                    com.b.a.b.a.a.u pageInfo = listPlaylistItems.pageInfo;
                    if (pageInfo != null) {
                        totalResults = pageInfo.totalResults;
                        resultsPerPage = pageInfo.resultsPerPage;
                        if (totalAddedSoFar > totalResults && totalResults > 0)
                            totalAddedSoFar = totalResults;
                    }
                    tmpNextPageToken = listPlaylistItems.nextPageToken; // must be above than do_retry_later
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
        } catch (com.b.a.a.a.a.b e) {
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
        if (totalAddedSoFar > 0) {
            maxItems = maxItems + resultsPerPage;
            if (maxItems > totalResults && totalResults > 0 && resultsPerPage > 0)
                maxItems = totalResults / resultsPerPage * resultsPerPage + resultsPerPage;
            saveMaxItems(context, channelId, maxItems);
        }
    }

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

        String part = uri.getQueryParameter("part");
        if (part == null || part.equals(""))
            part = "contentDetails";

        String fields = uri.getQueryParameter("fields");
        if (fields == null || fields.equals("")) {
            fields = "items/contentDetails/relatedPlaylists/uploads";
        }

        String forUsername = uri.getQueryParameter("forUsername");
        String id = uri.getQueryParameter("id");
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
            com.b.a.b.a.a_2.b.a_3 channels = youtube.new b().a(part);
            if (forUsername != null && !forUsername.equals(""))
                channels.forUsername = forUsername;
            if (id != null && !id.equals(""))
                channels.id = id;
            channels.b(key);
            channels.a(fields);
            com.b.a.b.a.a.h channelListResponse = channels.c();
            if (channelListResponse != null) {
                List<com.b.a.b.a.a.a_2> channelsList = channelListResponse.items;
                if (channelsList == null || channelsList.isEmpty()) {
                    setError(55); // no channel found
                }
                else {
                    String playlistId = channelsList.get(0).contentDetails.relatedPlaylists.uploads;
                    if (playlistId == null || playlistId.equals("")) {
                        setError(56); // no upload playlist id
                    }
                    else {
                        Uri constrUri = Uri.parse("https://www.googleapis.com/youtube/v3/playlistItems?" + "&playlistId=" + playlistId + "&key=" + key);
                        if (constrUri != null) {
                            return loadPlaylistItems(constrUri, channelId, contentResolver, useBackgroundPaging);
                        }
                    }
                }
            }
        } catch (com.b.a.a.a.a.b e) {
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
        errorMessage = context.getResources().getString(R.string.youtube_data_error);
        if (code > 0) {
            errorMessage += " (" + code + ")";
            errorCode = code;
        }
    }

    // Maps the first known error reason of the API response to an error code.
    private void handleApiError(com.b.a.a.a.a.b e) {
        int errorCodeInt = 99;
        if (e.a != null && e.a.errors != null) {
            List<com.b.a.a.a.a.a_2.a_3> errors = e.a.errors;
            for (com.b.a.a.a.a.a_2.a_3 error : errors) {
                switch (error.reason) {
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
    private static String pickThumbnailUrl(com.b.a.b.a.a.af thumbnails) {
        String thumbnailUrl = null;
        if (thumbnails != null) {
            com.b.a.b.a.a.ae thumbnailPath = thumbnails.maxres;
            if (thumbnailPath == null)
                thumbnailPath = thumbnails.high;
            if (thumbnailPath == null)
                thumbnailPath = thumbnails.default__;
            if (thumbnailPath != null)
                thumbnailUrl = thumbnailPath.url;
        }
        return thumbnailUrl;
    }
}
