package net.garrimex.data.localize.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.garrimex.common.a_2;
import net.garrimex.common.b;
import net.garrimex.common.e;
import net.garrimex.core.net.http.GarriMexRequest;
import net.garrimex.core.net.http.callback.ReqCallback;
import net.garrimex.core.net.json.JsonHelper;
import net.garrimex.data.model.init.AnnouncementEntity;
import net.garrimex.utils.GarriMexLog;
import net.garrimex.utils.ListUtil;
import net.garrimex.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for managing announcement display logic
 * Prevents duplicate display of announcements
 */
public enum AnnouncementHelper {
    INSTANCE;

    private static final String KEY_PREFIX = "announcement_shown_";

    /**
     * Callback interface for fetching announcements
     */
    public interface AnnouncementCallback {
        void onSuccess(List<AnnouncementEntity> announcements);
        void onFailure(String errorDesc, int errorCode, String errorMsg);
    }

    /**
     * Get storage key scoped to the current app ID
     * @return key prefix followed by the app ID and e.a
     */
    private String getStorageKey() {
        // Shown IDs are kept separately for each b.a and e.a pair; a new pair starts with nothing
        // marked shown.
        return KEY_PREFIX + b.a + "_" + e.a;
    }

    /**
     * Load shown announcement IDs from persistent storage
     * @return Set of announcement IDs that have been shown
     */
    private Set<String> getShownAnnouncementIds() {
        String storageKey = getStorageKey();
        String data = SpUtil.getInstance().getString(storageKey, "");
        Set<String> shownIds = new HashSet<>();

        if (!TextUtils.isEmpty(data)) {
            try {
                // The stored value is normally the JSON array written by saveShownAnnouncementIds.
                List<String> list = JsonHelper.toJavaList(data, String.class);
                shownIds.addAll(list);
            } catch (Exception e) {
                GarriMexLog.e("Failed to parse shown announcement IDs: " + e.getMessage());
                // Fallback to simple comma-separated format
                for (String id : data.split(",")) {
                    if (!TextUtils.isEmpty(id.trim())) {
                        shownIds.add(id.trim());
                    }
                }
            }
        }

        return shownIds;
    }

    /**
     * Save shown announcement IDs to persistent storage
     * @param shownIds Set of announcement IDs that have been shown
     */
    private void saveShownAnnouncementIds(Set<String> shownIds) {
        String storageKey = getStorageKey();
        try {
            JSONArray array = JsonHelper.wrap(shownIds);
            SpUtil.getInstance().put(storageKey, array.toString());
        } catch (Exception e) {
            // A failed save is only logged, so these announcements will be returned again on the
            // next fetch.
            GarriMexLog.e("Failed to save shown announcement IDs: " + e.getMessage());
        }
    }

    /**
     * Fetch announcements from server and filter out already shown ones
     * @param callback Callback to receive filtered announcements
     */
    public void fetchAnnouncements(final AnnouncementCallback callback) {
        // With no callback, no request is sent.
        if (callback == null) {
            return;
        }

        GarriMexRequest.getInstance().requestPostByJson(
                a_2.G,
                new JSONObject(),
                new ReqCallback<String>() {
                    @Override
                    public void onAsyncFailure(String errorDesc, int errorCode, String errorMsg) {
                        GarriMexLog.e("Failed to fetch announcements: " + errorMsg);
                        callback.onFailure(errorDesc, errorCode, errorMsg);
                    }

                    @Override
                    public void onAsyncReqSuccess(String result) {
                        try {
                            List<AnnouncementEntity> allAnnouncements =
                                    JsonHelper.toJavaList(result, AnnouncementEntity.class);

                            if (ListUtil.isListEmpty(allAnnouncements)) {
                                // An empty or missing list leaves storage untouched.
                                callback.onSuccess(new ArrayList<AnnouncementEntity>());
                                return;
                            }

                            // Filter out already shown announcements
                            Set<String> shownIds = getShownAnnouncementIds();
                            List<AnnouncementEntity> unshownAnnouncements = new ArrayList<>();
                            Set<String> updatedShownIds = new HashSet<>(shownIds);

                            for (AnnouncementEntity announcement : allAnnouncements) {
                                // Entries that are null or lack an ID are never returned.
                                if (announcement != null && !TextUtils.isEmpty(announcement.getId())) {
                                    // Checked against the stored set, not the updated one, so an
                                    // ID repeated within one response is returned each time.
                                    if (!shownIds.contains(announcement.getId())) {
                                        unshownAnnouncements.add(announcement);
                                        // Announcements are marked shown when fetched, before the
                                        // caller displays them.
                                        updatedShownIds.add(announcement.getId());
                                    }
                                }
                            }

                            // Save updated shown IDs if we have new announcements
                            if (!unshownAnnouncements.isEmpty()) {
                                saveShownAnnouncementIds(updatedShownIds);
                            }

                            // An exception thrown by onSuccess is caught below and reported
                            // through onFailure as well.
                            callback.onSuccess(unshownAnnouncements);

                        } catch (Exception e) {
                            GarriMexLog.e("Failed to parse announcement list: " + e.getMessage());
                            callback.onFailure("Failed to parse announcement list", -1, e.getMessage());
                        }
                    }
                });
    }

}
