/*
 * Holds the locator's process-wide state on the Application object, which instance() returns once
 * onCreate has run. Values that must outlive the process go to the "nci" preferences: strings are
 * stored as they are, the guest and profile as their JSON text, and the location as "lat,lng".
 * Selection, markers and the geocode cache live only in memory. Guest and Profile are built from
 * their stored JSON on first access and changed in place, and they reach disk only through
 * saveGuest or saveProfile. watchQueue polls the guest's check-in on a main-thread handler, and
 * each answer is posted back to that thread before it is applied.
 */
package com.talratia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.services.StoreService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import api.ApiResponse;

import model.Brand;
import model.Guest;
import model.Profile;
import model.Store;

import org.json.JSONException;
import org.json.JSONObject;

import search.LocatorSource;

/**
 * The application: the locator's state, kept in SharedPreferences where it must outlive the
 * process (guest, profile, location source, last searched address, stored location).
 */
public class NciApp extends Application {
    /**
     * The first poll and every repeat wait this long: 30 000 ms is 30 seconds.
     */
    private static final long QUEUE_INTERVAL = 30_000L;
    private static NciApp instance;

    /**
     * Keyed by the exact address text, so "Union Station" and "union station" are cached as
     * separate entries.
     */
    private final Map<String, LatLng> addressLocations = new ConcurrentHashMap<>();
    /**
     * Both the polls and their posted answers run here, so busy and queueWatch are only changed on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private Guest guest;
    private Profile profile;
    private Brand brand;
    private StoreService service;
    private Activity currentActivity;
    private LatLng currentLocation;
    private Store selectedStore;
    private Store lastStore;
    private Object selectedService;
    private Set<Object> selectedOptions;
    private Object selectedTime;
    private ArrayList<Object> storeMarkers;
    /**
     * The scheduled poll; onQueueAnswer compares it with the answering Runnable to drop answers
     * from a watch that was stopped or replaced.
     */
    private Runnable queueWatch;
    private boolean busy;
    private boolean guestUpdated;

    public static NciApp instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = getSharedPreferences("nci", MODE_PRIVATE);
    }

    /**
     * A missing key reads as "{}", and stored text that cannot be parsed also yields an empty
     * object, so callers never see a JSONException.
     */
    private JSONObject read(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stores value.toString(), which saves Guest and Profile as their JSON text; a null value
     * removes the key, and apply() writes to disk asynchronously.
     */
    private void write(String key, Object value) {
        prefs.edit().putString(key, value == null ? null : value.toString()).apply();
    }

    public LocatorSource getLocationSource() {
        // Defaults to MANUAL_ADDRESS when nothing is stored; valueOf throws on a stored name that
        // matches no constant.
        return LocatorSource.valueOf(prefs.getString("locationSource", LocatorSource.MANUAL_ADDRESS.name()));
    }

    public void setLocationSource(LocatorSource source) {
        write("locationSource", source.name());
    }

    public String getLastSearchedAddress() {
        return prefs.getString("lastSearchedAddress", null);
    }

    public void setLastSearchedAddress(String address) {
        write("lastSearchedAddress", address);
    }

    public void cacheAddressLocation(String address, LatLng latLng) {
        addressLocations.put(address, latLng);
    }

    public LatLng getCachedAddressLocation(String address) {
        return addressLocations.get(address);
    }

    public void setSearchLocation(LatLng latLng) {
        currentLocation = latLng;
    }

    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Writes for example "45.52,-122.68" for latitude 45.52 and longitude -122.68; nothing is
     * written while no location is set.
     */
    public void saveLocation() {
        if (currentLocation != null) {
            write("location", currentLocation.latitude + "," + currentLocation.longitude);
        }
    }

    /**
     * Splits the text at the comma and parses each half, so "45.529,-122.6768" gives
     * LatLng(45.529, -122.6768).
     */
    public LatLng getStoredLocation() {
        String location = prefs.getString("location", null);
        if (location == null) return null;
        String[] parts = location.split(",");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    public void setSelectedStore(Store store) {
        selectedStore = store;
        if (store != null) lastStore = store;
    }

    /** The last store selected, kept when the selection is cleared. */
    public Store getLastStore() {
        return lastStore;
    }

    public void setSelectedService(Object service) {
        selectedService = service;
    }

    public void setSelectedOptions(Set<Object> options) {
        selectedOptions = options;
    }

    public void setSelectedTime(Object time) {
        selectedTime = time;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Guest getGuest() {
        // Read from the stored JSON on the first call and cached; later calls share this one
        // object.
        if (guest == null) guest = new Guest(read("guest"));
        return guest;
    }

    public void saveGuest() {
        write("guest", getGuest());
    }

    public void setGuestUpdated(boolean updated) {
        guestUpdated = updated;
    }

    /** Fills the guest from check-in JSON and saves it; a malformed check-in is returned, not thrown. */
    public Exception parseGuest(JSONObject checkIn) {
        try {
            // fill validates before replacing anything, so a rejected check-in leaves both the
            // guest in memory and its stored copy unchanged.
            getGuest().fill(checkIn);
            saveGuest();
            return null;
        } catch (JSONException e) {
            return e;
        }
    }

    /** The app's brand; no other brand is kept. */
    public Brand getBrand(String name) {
        if (brand == null) brand = new Brand(this);
        return brand;
    }

    public ArrayList<Object> getStoreMarkers() {
        return storeMarkers;
    }

    public void setStoreMarkers(ArrayList<Object> markers) {
        storeMarkers = markers;
    }

    public Profile getProfile() {
        if (profile == null) profile = new Profile(read("profile"));
        return profile;
    }

    public void saveProfile() {
        write("profile", getProfile());
    }

    public String getSearchKey() {
        return prefs.getString("searchKey", null);
    }

    /**
     * Fine location alone is enough. With coarseToo, a coarse grant is also accepted, so a
     * coarse-only grant gives true here and false without coarseToo.
     */
    public boolean isLocationAllowed(Context context, boolean coarseToo) {
        return granted(context, "android.permission.ACCESS_FINE_LOCATION")
            || coarseToo && granted(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The base URL comes from the api_url resource; each call creates a new service with its own
     * client and thread.
     */
    public StoreService createStoreService() {
        return new StoreService(getString(R.string.api_url), this);
    }

    public void attachService(StoreService service) {
        this.service = service;
    }

    /** While the guest waits at the store, fetches its check-in every 30 s until it stops waiting. */
    public void watchQueue(StoreService service, Store store) {
        // Cancelling any earlier watch first keeps at most one poll scheduled; a null store simply
        // leaves the watch stopped.
        stopUpdates();
        if (store == null) return;
        // Inside this anonymous class, this is the Runnable itself, which onQueueAnswer compares
        // with queueWatch and posts again.
        Runnable watch = new Runnable() {
            @Override
            public void run() {
                // Checked on every run: once the guest stops waiting or is checked in elsewhere,
                // the watch ends without sending a request.
                if (!isWaitingAt(store)) {
                    stopUpdates();
                    return;
                }
                // Cleared in onQueueAnswer, so isBusy stays true for the whole round trip.
                busy = true;
                // The callback runs on the service thread; posting to the handler moves the answer
                // onto the main thread.
                service.fetchCheckIn(getGuest().checkInId(), getGuest().checkInKey(),
                    response -> handler.post(() -> onQueueAnswer(this, response)));
            }
        };
        queueWatch = watch;
        handler.postDelayed(watch, QUEUE_INTERVAL);
    }

    private boolean isWaitingAt(Store store) {
        return getGuest().isCheckedInAt(store.id()) && getGuest().status() == Guest.Status.WAITING.ordinal();
    }

    private void onQueueAnswer(Runnable watch, ApiResponse response) {
        // Cleared even for a dropped answer, so a stopped watch cannot leave isBusy stuck at true.
        busy = false;
        if (watch != queueWatch) return;
        // Error answers carry no data and change nothing, so polling continues while the guest
        // still waits.
        if (response != null && response.data() instanceof JSONObject) {
            parseGuest((JSONObject) response.data());
        }
        // Any status other than WAITING, for example 2, stops polling and marks the guest as
        // updated.
        if (getGuest().status() != Guest.Status.WAITING.ordinal()) {
            setGuestUpdated(true);
            stopUpdates();
        } else {
            handler.postDelayed(watch, QUEUE_INTERVAL);
        }
    }

    /** True while a queue fetch is in flight. */
    public boolean isBusy() {
        return busy;
    }

    public void stopUpdates() {
        // Only the pending run is removed; an answer already in flight is then dropped by the
        // identity check in onQueueAnswer.
        handler.removeCallbacks(queueWatch);
        queueWatch = null;
    }
}
