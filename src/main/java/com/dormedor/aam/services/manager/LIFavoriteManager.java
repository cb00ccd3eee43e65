/*
 * Keeps favourites as an ordinary feed stored through LIResourceManager, under a caller-chosen
 * name or FAV_DEFAULT_FEEDNAME. Every public path first calls getFavoriteFeed. That call either
 * loads the stored feed or builds and caches an empty one, so the other methods always get a feed
 * to work on. Items are matched by guid only. Adding puts the item at the front of the list, and
 * removing drops the first guid match. Each change is handed back to LIResourceManager so the
 * stored feed follows the in-memory list.
 */
package com.dormedor.aam.services.manager;

import android.content.Context;

import com.dormedor.aam.model.list.LIListItem;
import com.dormedor.aam.model.list.feed.LIFeed;
import com.dormedor.aam.model.list.feed.LIFeedItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Class for handling of default favorites feed and items
 */
public class LIFavoriteManager {

    /**
     * Feed name used by every overload that takes no name. It is passed to LIResourceManager for
     * lookup and caching, and it becomes the title of a newly built feed.
     */
    public static final String FAV_DEFAULT_FEEDNAME = "FavDefaultFeedName";
    private static final String TAG = LIFavoriteManager.class.getName();

    public static LIFeed getFavoriteFeed(Context context) {
        return getFavoriteFeed(context, FAV_DEFAULT_FEEDNAME);
    }

    /**
     * Never returns null. When LIResourceManager has no feed under the name, an empty feed titled
     * with that name and dated now is built, then cached to EXTERNAL_CACHE before being returned.
     */
    public static LIFeed getFavoriteFeed(Context context, String favFeedName) {
        LIFeed favoriteFeed = LIResourceManager.getFeed(context, favFeedName);

        if (favoriteFeed == null) {
            favoriteFeed = new LIFeed();
            favoriteFeed.setTitle(favFeedName);
            favoriteFeed.setPubDate(new Date());
            List<LIFeedItem> favItems = new ArrayList<LIFeedItem>();
            favoriteFeed.setFeedItems(favItems);
            LIResourceManager.cacheFeed(context, favoriteFeed, favFeedName, LIResourceManager.LIResourceCacheType.EXTERNAL_CACHE);
        }

        return favoriteFeed;
    }

    public static LIFeedItem getFavoriteFeedItem(Context context, LIListItem itemTaskInfo) {
        return getFavoriteFeedItem(context, itemTaskInfo, FAV_DEFAULT_FEEDNAME);
    }

    public static LIFeedItem getFavoriteFeedItem(Context context, LIListItem itemTaskInfo, String favFeedName) {
        return getFavoriteFeedItem(getFavoriteFeed(context, favFeedName), itemTaskInfo);
    }

    public static LIFeedItem getFavoriteFeedItem(LIFeed favFeed, LIListItem itemTaskInfo) {
        return getFavoriteFeedItem(favFeed.getFeedItems(), itemTaskInfo);
    }

    public static boolean existsFreeSpace(Context context, int MAX_FAV_LIMIT) {
        return existsFreeSpace(context, FAV_DEFAULT_FEEDNAME, MAX_FAV_LIMIT);
    }

    /**
     * A limit of zero or less means no cap, so true comes back without loading the feed. Otherwise
     * space remains while the item count is below the limit: with a limit of 20, 19 items gives
     * true and 20 gives false.
     */
    public static boolean existsFreeSpace(Context context, String favFeedName, int MAX_FAV_LIMIT) {
        if (MAX_FAV_LIMIT > 0) {
            LIFeed favoriteFeed = getFavoriteFeed(context, favFeedName);
            int feedElementsSize = favoriteFeed.getFeedItems().size();
            return (feedElementsSize < MAX_FAV_LIMIT);
        }

        return true;
    }

    public static boolean existsFavoriteFeedItem(Context context, LIListItem itemTaskInfo) {
        return existsFavoriteFeedItem(context, itemTaskInfo, FAV_DEFAULT_FEEDNAME);
    }

    public static boolean existsFavoriteFeedItem(Context context, LIListItem itemTaskInfo, String favFeedName) {
        return existsFavoriteFeedItem(getFavoriteFeed(context, favFeedName), itemTaskInfo);
    }

    /**
     * Membership is decided by guid, not by object identity, through the private list search
     * below.
     */
    public static boolean existsFavoriteFeedItem(LIFeed aFeed, LIListItem itemTaskInfo) {
        return getFavoriteFeedItem(aFeed.getFeedItems(), itemTaskInfo) != null;
    }

    public static void addToFavorites(Context context, LIFeedItem itemToAdd) {
        addToFavorites(context, itemToAdd, FAV_DEFAULT_FEEDNAME);
    }

    /**
     * Inserts at index 0 so the newest favourite comes first. Neither a duplicate guid nor the
     * size limit is checked here; existsFavoriteFeedItem and existsFreeSpace test those. The
     * changed feed and the new item then go to LIResourceManager.cacheFeedItemDependencies with
     * EXTERNAL_CACHE.
     */
    public static void addToFavorites(Context context, LIFeedItem itemToAdd, String favFeedName) {
        LIFeed favoriteFeed = getFavoriteFeed(context, favFeedName);

        favoriteFeed.getFeedItems().add(0, itemToAdd);
        LIResourceManager.cacheFeedItemDependencies(context, favoriteFeed, favFeedName, itemToAdd, LIResourceManager.LIResourceCacheType.EXTERNAL_CACHE);
    }

    public static void removeFavoriteFeedItem(Context context, LIFeedItem itemToRemove) {
        removeFavoriteFeedItem(context, itemToRemove, FAV_DEFAULT_FEEDNAME);
    }

    /**
     * A null item is ignored. Only the first entry with a matching guid is removed; its media
     * groups are dropped through LIResourceManager and the shortened feed is cached again.
     */
    public static void removeFavoriteFeedItem(Context context, LIFeedItem itemToRemove, String favFeedName) {
        if (itemToRemove != null) {
            LIFeed provFeed = getFavoriteFeed(context, favFeedName);
            for (LIFeedItem feedItem : provFeed.getFeedItems()) {
                if (feedItem.getGuid().equals(itemToRemove.getGuid())) {
                    provFeed.getFeedItems().remove(feedItem);
                    LIResourceManager.removeFeedMediaGroups(context, feedItem); // remove dependencies
                    LIResourceManager.cacheFeed(context, provFeed, favFeedName, LIResourceManager.LIResourceCacheType.EXTERNAL_CACHE);
                    // Leaving the loop right after the removal keeps the for-each iterator from
                    // stepping over a list it has just changed, which a fail-fast list would
                    // reject with ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Linear scan that returns the first stored item whose guid equals the given item's, or null
     * when none does. The given item must really be an LIFeedItem because it is cast to one; any
     * other LIListItem throws ClassCastException.
     */
    private static LIFeedItem getFavoriteFeedItem(List<LIFeedItem> listOfItems, LIListItem itemTaskInfo) {
        for (LIFeedItem feedItem : listOfItems) {
            if (feedItem.getGuid().equals(((LIFeedItem) itemTaskInfo).getGuid())) {
                return feedItem;
            }
        }

        return null;
    }

}
