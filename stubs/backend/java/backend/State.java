/*
 * Stand-in for the taxi service's backend: its data, kept in memory and seeded from
 * stubs/backend/seed.json (users, drivers and cabs, coupons, fare rates, texts), with the
 * work behind the calls (distances, fares, routes, one-time codes, an SMS gateway outbox).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

class State {
    static State current;

    static class User {
        String id, username, password, fullname, email, mobile, gender, pic = "", referral, relNumber, accType;
        String status = "active", token, otp, pendingMobile, gcmId, locationTime;
        boolean verified, online;
        double wallet, lat, lng;
        Set<String> usedCoupons = new HashSet<>();
    }

    static class Driver {
        String id, firstName, lastName, email, mobile, pic, cabNumber, cabType;
        double rating, lat, lng, bearing;
        int ratings = 1;
        List<String[]> docs = new ArrayList<>();
    }

    static class Coupon {
        String id, code, description;
        double amount;
    }

    static class Trip {
        String id, userId, driverId, status, fromText, toText, fromDate, payType, couponId, startTime, endTime, comment;
        double fromLat, fromLng, toLat, toLng, travelled, initialWaiting;
        boolean booked, cancelledByDriver, rated;
        List<double[]> path = new ArrayList<>();
        JSONObject bill;
    }

    final String appKey, supportNo, payuKey, payuSalt, terms, about;
    final JSONObject rates;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<String, Coupon> coupons = new LinkedHashMap<>();
    final Map<String, Trip> trips = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<JSONObject> documents = new ArrayList<>();
    final List<String[]> outbox = new ArrayList<>();
    final Random random = new Random();
    int nextId = 1001;
    String failingCall;
    private byte[] placeholder;

    State(JSONObject seed) throws JSONException {
        appKey = seed.getString("app_key");
        supportNo = seed.getString("support_no");
        payuKey = seed.getJSONObject("payu").getString("key");
        payuSalt = seed.getJSONObject("payu").getString("salt");
        terms = seed.getString("terms");
        about = seed.getString("about");
        rates = seed.getJSONObject("rates");
        JSONArray a = seed.getJSONArray("passengers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            User u = new User();
            u.id = o.getString("userid");
            u.username = o.getString("username");
            u.password = o.getString("password");
            u.fullname = o.getString("fullname");
            u.email = o.getString("email");
            u.mobile = o.getString("mobile");
            u.gender = o.getString("gender");
            u.pic = o.getString("profile_pic");
            u.referral = o.getString("referral_code");
            u.relNumber = o.getString("relative_number");
            u.status = o.getString("status");
            u.wallet = o.getDouble("wallet");
            u.accType = "normal";
            u.verified = true;
            users.put(u.id, u);
        }
        a = seed.getJSONArray("drivers");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Driver d = new Driver();
            d.id = o.getString("id");
            d.firstName = o.getString("first_name");
            d.lastName = o.getString("last_name");
            d.email = o.getString("email");
            d.mobile = o.getString("mobile");
            d.pic = o.getString("profile_pic");
            d.cabNumber = o.getString("cab_number");
            d.cabType = o.getString("cab_type");
            d.rating = o.getDouble("rating");
            d.lat = o.getDouble("latitude");
            d.lng = o.getDouble("longitude");
            d.bearing = o.getDouble("bearing");
            JSONArray docs = o.getJSONArray("documents");
            for (int j = 0; j < docs.length(); j++)
                d.docs.add(new String[]{docs.getString(j), "images/documents/drivers/" + d.id + "-" + (j + 1) + ".png"});
            drivers.put(d.id, d);
        }
        a = seed.getJSONArray("coupons");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Coupon c = new Coupon();
            c.id = o.getString("id");
            c.code = o.getString("code");
            c.description = o.getString("description");
            c.amount = o.getDouble("amount");
            coupons.put(c.id, c);
        }
    }

    static State load(File seed) throws IOException, JSONException {
        current = new State(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        return current;
    }

    double rate(String name) {
        return rates.optDouble(name, 0);
    }

    String newId(String prefix) {
        return prefix + nextId++;
    }

    String code(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    String token() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++)
            sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    /**
     * In this stub no message leaves the process. Each text is only added to the outbox and
     * printed, where a real SMS gateway would deliver it to the number.
     */
    void sms(String to, String text) {
        outbox.add(new String[]{to, text});
        System.out.println("[sms gateway] to " + to + ": " + text);
    }

    User byName(String name) {
        if (name == null)
            return null;
        for (User u : users.values())
            if (name.equals(u.username) || name.equalsIgnoreCase(u.email))
                return u;
        return null;
    }

    User byToken(String token) {
        if (token == null || token.isEmpty())
            return null;
        for (User u : users.values())
            if (token.equals(u.token))
                return u;
        return null;
    }

    JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("userid", u.id).put("username", u.username).put("fullname", u.fullname)
                .put("email", u.email).put("mobile", u.mobile).put("gender", u.gender).put("profile_pic", u.pic)
                .put("referral_code", u.referral).put("sos_number", u.relNumber == null ? "" : u.relNumber);
    }

    JSONObject driverJson(Driver d, String mobileKey) throws JSONException {
        return new JSONObject().put("first_name", d.firstName).put("last_name", d.lastName).put("email", d.email)
                .put(mobileKey, d.mobile).put("profile_pic", d.pic).put("cab_number", d.cabNumber)
                .put("cab_type", d.cabType).put("rating", f2(d.rating));
    }

    /** Drivers that are not on an open trip, within the search radius, nearest first. */
    List<Driver> freeDriversNear(double lat, double lng) {
        List<Driver> list = new ArrayList<>();
        for (Driver d : drivers.values())
            if (activeTrip(d.id, null) == null && km(lat, lng, d.lat, d.lng) <= rate("search_radius_km"))
                list.add(d);
        for (int i = 1; i < list.size(); i++)
            for (int j = i; j > 0 && km(lat, lng, list.get(j).lat, list.get(j).lng) < km(lat, lng, list.get(j - 1).lat, list.get(j - 1).lng); j--)
                list.add(j - 1, list.remove(j));
        return list;
    }

    /** The driver's trip that is under way (accepted, waiting or running), other than the one named. */
    Trip activeTrip(String driverId, String except) {
        for (Trip t : trips.values())
            if (driverId.equals(t.driverId) && !t.id.equals(except)
                    && (t.status.equals("ARRIVING") || t.status.equals("WAITING") || t.status.equals("RUNNING")))
                return t;
        return null;
    }

    double quote(double km) {
        return round2(Math.max(rate("minimum_fare"), rate("base_fare") + rate("per_km") * km));
    }

    /** Works out the bill of a finished trip and settles wallet payment. */
    void settle(Trip t, double km, double rideWaiting) throws JSONException {
        User u = users.get(t.userId);
        Driver d = drivers.get(t.driverId);
        double running = quote(km);
        double totalWaiting = t.initialWaiting + rideWaiting, free = rate("free_waiting_minutes");
        double totalFree = Math.min(totalWaiting, free);
        double waiting = round2((totalWaiting - totalFree) * rate("waiting_per_minute"));
        Coupon c = t.couponId == null ? null : coupons.get(t.couponId);
        double discount = c == null ? 0 : Math.min(c.amount, running + waiting);
        double total = round2(running + waiting - discount);
        String payMode = "by_" + t.payType, balancePay = "no", balance = "0.00";
        if ("wallet".equals(t.payType)) {
            payMode = "by_ewallet";
            if (u.wallet >= total) {
                u.wallet = round2(u.wallet - total);
            } else {
                balancePay = "yes";
                balance = f2(total - u.wallet);
                u.wallet = 0;
            }
        }
        t.bill = new JSONObject().put("unique_id", t.id).put("start_time", t.startTime).put("end_time", t.endTime)
                .put("pay_mode", payMode).put("balance_pay", balancePay).put("balance", balance)
                .put("total_fare", f2(total)).put("running_charge", f2(running)).put("waiting_charge", f2(waiting))
                .put("minimum_fare", f2(rate("minimum_fare")))
                .put("total_waiting_time", f2(totalWaiting)).put("initial_waiting_time", f2(t.initialWaiting))
                .put("total_free_waiting", f2(totalFree)).put("initial_free_waiting", f2(Math.min(t.initialWaiting, free)))
                .put("discount", f2(discount)).put("trip_from", t.fromText).put("trip_to", t.toText)
                .put("profile_pic", d.pic).put("driver_name", d.firstName + " " + d.lastName)
                .put("total_distance", f2(km)).put("direction", encode(t.path));
    }

    /**
     * In this stub no stored image is read from disk. Apart from entries already in files, a path
     * that names a known driver photo, driver document or passenger photo gets one shared 96x96
     * one-colour PNG, built on first use. Any other path gives null, which the server answers with
     * 404.
     */
    byte[] file(String path) throws IOException {
        if (files.containsKey(path))
            return files.get(path);
        boolean known = false;
        for (Driver d : drivers.values()) {
            known |= path.equals("images/faces/" + d.pic);
            for (String[] doc : d.docs)
                known |= path.equals(doc[1]);
        }
        for (User u : users.values())
            known |= !u.pic.isEmpty() && path.equals("images/faces/passenger/" + u.pic);
        if (!known)
            return null;
        if (placeholder == null)
            placeholder = png(96, 96);
        return placeholder;
    }

    /** A plain one-colour picture, the stand-in for photos, documents and rendered maps. */
    static byte[] png(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, 0xB0BEC5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
    }

    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Google's encoded polyline format. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static String sha512(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static String f2(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
