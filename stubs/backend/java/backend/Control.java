/*
 * Stand-in for the taxi service's backend: what the driver's app and the back office would do
 * (accept, move, arrive, start, finish, cancel, assign, block), called by a test or a run, and
 * readers of the state (SMS outbox, users, trips). The passenger calls read what these leave.
 */
package backend;

import backend.State.Driver;
import backend.State.Trip;
import backend.State.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Control {

    /** The nearest free driver to the pickup accepts the request (or takes up an assigned booked ride). */
    public static void driverAccepts(String tripId) {
        driverAccepts(tripId, null);
    }

    public static void driverAccepts(String tripId, String driverId) {
        State s = State.current;
        synchronized (s) {
            Trip t = trip(tripId, "REQUESTED", "ASSIGNED");
            if (driverId == null && t.driverId == null) {
                List<Driver> free = s.freeDriversNear(t.fromLat, t.fromLng);
                if (free.isEmpty())
                    throw new IllegalStateException("no free driver near the pickup");
                driverId = free.get(0).id;
            }
            if (driverId != null && !s.drivers.containsKey(driverId))
                throw new IllegalArgumentException("no driver " + driverId);
            if (driverId != null)
                t.driverId = driverId;
            t.status = "ARRIVING";
        }
    }

    public static void driverMoves(String tripId, double lat, double lng) {
        synchronized (State.current) {
            Trip t = trip(tripId, "ARRIVING", "WAITING", "RUNNING");
            Driver d = State.current.drivers.get(t.driverId);
            if (d.lat != lat || d.lng != lng)
                d.bearing = State.bearing(d.lat, d.lng, lat, lng);
            if (t.status.equals("RUNNING")) {
                t.travelled += State.km(d.lat, d.lng, lat, lng);
                t.path.add(new double[]{lat, lng});
            }
            d.lat = lat;
            d.lng = lng;
        }
    }

    /** The driver reaches the pickup and waits there (WAITING). */
    public static void driverArrives(String tripId) {
        synchronized (State.current) {
            Trip t = trip(tripId, "ARRIVING");
            Driver d = State.current.drivers.get(t.driverId);
            d.lat = t.fromLat;
            d.lng = t.fromLng;
            t.status = "WAITING";
        }
    }

    /** Adds minutes the driver waited at the pickup. */
    public static void driverWaits(String tripId, double minutes) {
        synchronized (State.current) {
            trip(tripId, "WAITING").initialWaiting += minutes;
        }
    }

    public static void startTrip(String tripId) {
        synchronized (State.current) {
            Trip t = trip(tripId, "WAITING");
            Driver d = State.current.drivers.get(t.driverId);
            t.path.add(new double[]{d.lat, d.lng});
            t.startTime = State.now();
            t.status = "RUNNING";
        }
    }

    /** Ends the ride at its destination; the fare is worked out from the distance and waiting. */
    public static void finishTrip(String tripId, double distanceKm, double waitingMinutes) {
        State s = State.current;
        synchronized (s) {
            Trip t = trip(tripId, "RUNNING");
            driverMoves(tripId, t.toLat, t.toLng);
            t.travelled = distanceKm;
            t.endTime = State.now();
            try {
                s.settle(t, distanceKm, waitingMinutes);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            t.status = "COMPLETED";
        }
    }

    public static void driverCancels(String tripId) {
        synchronized (State.current) {
            Trip t = trip(tripId, "ARRIVING", "WAITING", "ASSIGNED");
            t.cancelledByDriver = true;
            t.status = "CANCELLED";
        }
    }

    public static void assignBookedRide(String bookingId, String driverId) {
        synchronized (State.current) {
            Trip t = trip(bookingId, "BOOKED", "ASSIGNED");
            if (!State.current.drivers.containsKey(driverId))
                throw new IllegalArgumentException("no driver " + driverId);
            t.driverId = driverId;
            t.status = "ASSIGNED";
        }
    }

    /** The next call of that name gets a server error (HTTP 500), which the app takes as a network failure. */
    public static void failNext(String call) {
        synchronized (State.current) {
            State.current.failingCall = call;
        }
    }

    /** Back office: sets an account's status ("active" or "blocked"). */
    public static void setUserStatus(String userId, String status) {
        synchronized (State.current) {
            State.current.users.get(userId).status = status;
        }
    }

    /** Every SMS "sent", oldest first, each {number, text}. */
    public static List<String[]> smsOutbox() {
        synchronized (State.current) {
            return new ArrayList<>(State.current.outbox);
        }
    }

    public static String lastSmsTo(String number) {
        String text = null;
        for (String[] sms : smsOutbox())
            if (sms[0].equals(number))
                text = sms[1];
        return text;
    }

    /**
     * The account by id or user name: its user object plus status, wallet, verified, gcm_id, online
     * and location_time (the time the app sent with its last location).
     */
    public static JSONObject user(String idOrName) throws JSONException {
        State s = State.current;
        synchronized (s) {
            User u = s.users.containsKey(idOrName) ? s.users.get(idOrName) : s.byName(idOrName);
            if (u == null)
                return null;
            return s.userJson(u).put("status", u.status).put("wallet", u.wallet).put("verified", u.verified)
                    .put("gcm_id", u.gcmId == null ? "" : u.gcmId).put("online", u.online)
                    .put("location_time", u.locationTime == null ? "" : u.locationTime);
        }
    }

    public static String tripStatus(String tripId) {
        synchronized (State.current) {
            Trip t = State.current.trips.get(tripId);
            return t == null ? null : t.status;
        }
    }

    /** The id of the user's most recent trip or booking, or null. */
    public static String lastTripId(String userId) {
        String id = null;
        synchronized (State.current) {
            for (Trip t : State.current.trips.values())
                if (t.userId.equals(userId))
                    id = t.id;
        }
        return id;
    }

    private static Trip trip(String id, String... states) {
        Trip t = State.current.trips.get(id);
        if (t == null)
            throw new IllegalArgumentException("no trip " + id);
        for (String state : states)
            if (state.equals(t.status))
                return t;
        throw new IllegalStateException("trip " + id + " is " + t.status);
    }
}
