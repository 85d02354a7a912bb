/*
 * Stand-in for the taxi service's backend: the passenger calls under
 * /backoffice/android/Passenger/ and the payment initialisation. Form parameters in, JSON out.
 */
package backend;

import backend.State.Coupon;
import backend.State.Driver;
import backend.State.Trip;
import backend.State.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Api {
    /** Calls the app makes with the fixed key (getAppKey(false)); all others carry the user's token. */
    private static final Set<String> FIXED_KEY = new HashSet<>(Arrays.asList("login", "register", "verifyaccount",
            "resendotp", "sendotp", "verifyotp", "forgotpassword", "termsandconditions", "nearestdrivers",
            "trackTripAgain", "getDriverDocuments"));

    private final State s;
    private User me;
    private Map<String, String> p;

    Api(State s) {
        this.s = s;
    }

    JSONObject call(String name, Map<String, String> params) throws Exception {
        synchronized (s) {
            if (name.equals(s.failingCall)) {
                s.failingCall = null;
                throw new IllegalStateException("set to fail by Control.failNext");
            }
            p = params;
            me = null;
            if (FIXED_KEY.contains(name)) {
                if (!s.appKey.equals(p.get("appkey")))
                    return fail("Invalid app key");
            } else {
                me = s.byToken(p.get("appkey"));
                String uid = p.containsKey("userid") ? p.get("userid") : p.get("user_id");
                if (me == null || (uid != null && !uid.equals(me.id)))
                    return fail("Invalid app key");
            }
            try {
                return handle(name);
            } catch (IllegalArgumentException e) {
                return fail(e.getMessage());
            }
        }
    }

    private JSONObject handle(String name) throws Exception {
        switch (name) {
            case "login": return login();
            case "register": return register();
            case "verifyaccount": {
                User u = user(p.get("userid"));
                if (u.otp == null || !u.otp.equals(p.get("otp")))
                    return fail("The verification code is wrong");
                u.verified = true;
                u.otp = null;
                if (u.token == null)
                    u.token = s.token();
                return ok("Your account is verified").put("token", u.token).put("data", s.userJson(u));
            }
            case "resendotp": {
                User u = user(p.get("userid"));
                if (u.verified)
                    return fail("This account is already verified");
                u.otp = s.code(4);
                s.sms(u.mobile, "Your verification code is " + u.otp);
                return ok("A new code was sent to " + u.mobile);
            }
            case "sendotp": {
                User u = user(p.get("userid"));
                String mobile = need("mobile");
                for (User o : s.users.values())
                    if (o != u && mobile.equals(o.mobile))
                        return fail("This mobile number belongs to another account");
                u.pendingMobile = mobile;
                u.otp = s.code(4);
                s.sms(mobile, "Your verification code is " + u.otp);
                return ok("A verification code was sent to " + mobile);
            }
            case "verifyotp": {
                User u = user(p.get("userid"));
                if (u.pendingMobile == null || u.otp == null || !u.otp.equals(p.get("otp")))
                    return fail("The verification code is wrong");
                u.mobile = u.pendingMobile;
                u.pendingMobile = null;
                u.otp = null;
                return ok("Your mobile number is changed").put("data", s.userJson(u));
            }
            case "forgotpassword": {
                User u = s.byName(p.get("username"));
                if (u == null)
                    return fail("No account has this user name or e-mail");
                u.password = Long.toString(Math.abs(s.random.nextLong()), 36).substring(0, 8);
                s.sms(u.mobile, "Your new password is " + u.password);
                return ok("A new password was sent to your registered mobile number");
            }
            case "updateprofile": {
                String fullname = need("fullname"), email = need("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return fail("Enter a valid e-mail address");
                for (User o : s.users.values())
                    if (o != me && email.equalsIgnoreCase(o.email))
                        return fail("This e-mail belongs to another account");
                me.fullname = fullname;
                me.email = email;
                if (p.containsKey("gender"))
                    me.gender = p.get("gender");
                return ok("Your profile is updated").put("data", s.userJson(me));
            }
            case "updategcmid":
                me.gcmId = need("gcm_id");
                return ok("Push token updated");
            case "setlocation": {
                me.lat = num("latitude");
                me.lng = num("longitude");
                me.online = "0".equals(p.get("status"));
                me.locationTime = p.get("time");
                boolean blocked = "blocked".equals(me.status);
                return ok(blocked ? "Your account is blocked. Please call support." : "Location updated")
                        .put("data", new JSONObject().put("user_status", me.status).put("support_no", s.supportNo));
            }
            case "showbalance":
                return ok("Wallet balance").put("data", State.f2(me.wallet));
            case "pay_u_payment_initialize": return payUInitialize();
            case "nearestdrivers": {
                double lat = num("latitude"), lng = num("longitude");
                JSONArray data = new JSONArray();
                for (Driver d : s.freeDriversNear(lat, lng))
                    data.put(new JSONObject().put("latitude", d.lat).put("longitude", d.lng)
                            .put("bearing", String.valueOf(Math.round(d.bearing)))
                            .put("distance", State.f2(State.km(lat, lng, d.lat, d.lng))));
                if (data.length() == 0)
                    return fail("No cabs are available near you right now");
                return ok(data.length() + " cabs near you").put("data", data);
            }
            case "getquote": {
                double[] r = route("from", "to");
                double km = State.km(r[0], r[1], r[2], r[3]);
                List<double[]> line = Arrays.asList(new double[]{r[0], r[1]}, new double[]{r[2], r[3]});
                return ok("Fare estimate").put("polyline", State.encode(line))
                        .put("data", new JSONObject().put("total_fare", State.f2(s.quote(km))).put("distance", State.f2(km)));
            }
            case "instant_request": return instantRequest();
            case "instant_request_cancel": {
                Trip t = trip(p.get("trip_id"));
                if (!t.status.equals("REQUESTED"))
                    return fail("A driver has already accepted this request");
                t.status = "CANCELLED";
                return ok("Your request is cancelled");
            }
            case "check_request_accepted": {
                Trip t = trip(p.get("trip_id"));
                if (t.status.equals("REQUESTED")) {
                    t.status = "CANCELLED";
                    return fail("No driver accepted your request");
                }
                if (t.driverId == null || !Arrays.asList("ARRIVING", "WAITING", "RUNNING").contains(t.status))
                    return fail("This request is no longer open");
                Driver d = s.drivers.get(t.driverId);
                return ok("A driver accepted your request").put("data", new JSONObject()
                        .put("trip_id", t.id).put("driver_details", s.driverJson(d, "mobile1"))
                        .put("location", new JSONObject().put("latitude", d.lat).put("longitude", d.lng)));
            }
            case "track_trip": return trackTrip();
            case "trackTripAgain": {
                Trip t = s.trips.get(p.get("uniqueid"));
                if (t == null || !t.userId.equals(p.get("user_id")))
                    return fail("No such trip").put("is_completed", false).put("is_cancelled", false);
                JSONObject r = ok(t.status).put("trip_status", t.status)
                        .put("is_completed", t.status.equals("COMPLETED")).put("is_cancelled", t.status.equals("CANCELLED"));
                if (t.bill != null)
                    r.put("data", t.bill);
                if (t.driverId != null)
                    r.put("driver_details", s.driverJson(s.drivers.get(t.driverId), "mobile"));
                return r;
            }
            case "tripcancel": {
                Trip t = trip(p.get("tripid"));
                if (t.status.equals("RUNNING"))
                    return fail("The ride has started and can no longer be cancelled");
                if (t.status.equals("COMPLETED") || t.status.equals("CANCELLED"))
                    return fail("This trip is already " + t.status.toLowerCase(Locale.US));
                t.status = "CANCELLED";
                return ok("Your trip is cancelled");
            }
            case "ratedriver": {
                Trip t = trip(p.get("trip_id"));
                if (!t.status.equals("COMPLETED") || t.rated)
                    return fail("This trip cannot be rated");
                double rate = num("rate");
                if (rate < 0 || rate > 5)
                    return fail("The rating must be between 0 and 5");
                Driver d = s.drivers.get(t.driverId);
                d.rating = (d.rating * d.ratings + rate) / (d.ratings + 1);
                d.ratings++;
                t.rated = true;
                t.comment = p.get("comment");
                return ok("Thank you for rating your ride");
            }
            case "triphistory": return tripHistory();
            case "booktrip": return bookTrip();
            case "bookhistory": {
                List<Trip> list = new ArrayList<>();
                for (Trip t : s.trips.values())
                    if (t.booked && t.userId.equals(me.id) && (t.status.equals("BOOKED") || t.status.equals("ASSIGNED")))
                        list.add(t);
                Collections.sort(list, new java.util.Comparator<Trip>() {
                    public int compare(Trip a, Trip b) {
                        return a.fromDate.compareTo(b.fromDate);
                    }
                });
                JSONArray data = new JSONArray();
                for (Trip t : list) {
                    JSONObject o = new JSONObject().put("unique_id", t.id).put("from_date", t.fromDate)
                            .put("trip_from", t.fromText).put("trip_to", t.toText).put("driver_name", "");
                    if (t.driverId != null) {
                        Driver d = s.drivers.get(t.driverId);
                        o.put("driver_name", d.firstName + " " + d.lastName).put("driver_details", s.driverJson(d, "mobile1"));
                    }
                    data.put(o);
                }
                return ok(data.length() + " booked rides").put("data", data);
            }
            case "get_my_coupons": {
                JSONArray data = new JSONArray();
                for (Coupon c : s.coupons.values())
                    if (!me.usedCoupons.contains(c.id))
                        data.put(new JSONObject().put("coupon_id", c.id).put("coupon_code", c.code).put("description", c.description));
                return ok(data.length() + " coupons").put("data", data);
            }
            case "readyeem": {
                String code = p.get("coupon_code") == null ? "" : p.get("coupon_code").trim();
                for (Coupon c : s.coupons.values())
                    if (c.code.equalsIgnoreCase(code)) {
                        if (me.usedCoupons.contains(c.id))
                            return fail("You have already used this coupon");
                        me.usedCoupons.add(c.id);
                        return ok("Coupon applied: " + c.description).put("data", new JSONObject().put("coupon_id", c.id));
                    }
                return fail("This coupon code is not valid");
            }
            case "uploadDocuments": {
                String docName = need("documentname");
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(need("document"));
                } catch (IllegalArgumentException e) {
                    return fail("The document could not be read");
                }
                String id = s.newId("DOC");
                String path = "images/documents/" + me.id + "/" + id + (bytes.length > 1 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
                s.files.put(path, bytes);
                JSONObject doc = new JSONObject().put("id", id).put("name", docName).put("path", path).put("userid", me.id);
                s.documents.add(doc);
                return ok("Document uploaded").put("data", doc);
            }
            case "getDocuments": {
                JSONArray data = new JSONArray();
                for (JSONObject doc : s.documents)
                    if (doc.getString("userid").equals(me.id))
                        data.put(doc);
                return ok(data.length() + " documents").put("data", data);
            }
            case "getDriverDocuments": {
                Trip t = s.trips.get(p.get("trip_id"));
                if (t == null || t.driverId == null)
                    return fail("No driver is assigned to this trip");
                JSONArray data = new JSONArray();
                for (String[] doc : s.drivers.get(t.driverId).docs)
                    data.put(new JSONObject().put("name", doc[0]).put("path", doc[1]));
                return ok("Driver documents").put("data", data);
            }
            case "send_emergency_sms": {
                Trip t = trip(p.get("tripid"));
                Driver d = t.driverId == null ? null : s.drivers.get(t.driverId);
                String text = me.fullname + " is on a ride (trip " + t.id + ")"
                        + (d == null ? "" : " in cab " + d.cabNumber + " with " + d.firstName + " " + d.lastName + ", " + d.mobile
                        + ", now near " + State.f2(d.lat) + "," + State.f2(d.lng)) + ".";
                int n = 0;
                while (p.get("number" + (n + 1)) != null)
                    s.sms(p.get("number" + ++n), text);
                if (n == 0)
                    return fail("Add emergency contacts to share your trip");
                return ok("Your trip was shared with " + n + (n == 1 ? " contact" : " contacts"));
            }
            case "termsandconditions":
                return ok("Terms and conditions").put("data", new JSONObject().put("content", s.terms));
            case "aboutus":
                return ok("About us").put("data", new JSONObject().put("content", s.about).put("contact", s.supportNo));
            default:
                return null;
        }
    }

    private JSONObject login() throws JSONException {
        User u = s.byName(p.get("username"));
        JSONObject data = new JSONObject().put("support_no", s.supportNo);
        if (u == null || !u.password.equals(p.get("password")))
            return fail("The user name or password is wrong").put("data", data.put("user_status", "invalid"));
        if (u.status.equals("blocked"))
            return fail("Your account is blocked. Please call support.").put("data", data.put("user_status", "blocked"));
        if (!u.verified)
            return fail("Verify your mobile number first").put("data", data.put("user_status", "unverified"));
        if (u.token == null)
            u.token = s.token();
        return ok("Welcome " + u.fullname).put("token", u.token).put("data", s.userJson(u));
    }

    private JSONObject register() throws JSONException {
        String username = need("username"), password = need("password"), mobile = need("mobile"), email = need("email");
        need("fullname");
        for (User o : s.users.values()) {
            if (username.equals(o.username) || email.equalsIgnoreCase(o.email))
                return fail("This account is already registered");
            if (mobile.equals(o.mobile))
                return fail("This mobile number is already registered");
        }
        String referral = p.get("referral_code");
        if (referral != null && !referral.isEmpty()) {
            boolean found = false;
            for (User o : s.users.values())
                found |= referral.equalsIgnoreCase(o.referral);
            if (!found)
                return fail("This referral code is not valid");
        }
        User u = new User();
        u.id = s.newId("P");
        u.username = username;
        u.password = password;
        u.fullname = p.get("fullname");
        u.email = email;
        u.mobile = mobile;
        u.gender = p.get("gender") == null ? "" : p.get("gender");
        u.relNumber = p.get("relative_number");
        u.accType = p.get("acc_type");
        u.referral = "R" + Long.toString(Math.abs(s.random.nextLong()), 36).substring(0, 6).toUpperCase(Locale.US);
        String pic = p.get("profile_pic");
        if (pic != null && !pic.isEmpty())
            u.pic = u.id + ".jpg";
        u.otp = s.code(4);
        s.users.put(u.id, u);
        s.sms(mobile, "Your verification code is " + u.otp);
        return ok("A verification code was sent to " + mobile).put("data", new JSONObject().put("userid", u.id));
    }

    private JSONObject payUInitialize() throws Exception {
        double amount = num("amount");
        if (amount <= 0)
            return fail("Enter a valid amount");
        String txId = "TX" + System.currentTimeMillis() + s.nextId++;
        String amountText = State.f2(amount), product = "Wallet recharge", name = me.fullname.split(" ")[0];
        String hash = State.sha512(s.payuKey + "|" + txId + "|" + amountText + "|" + product + "|" + name + "|"
                + me.email + "|||||||||||" + s.payuSalt);
        String base = "https://ridehail.example/backoffice/android/payment/";
        return ok("Payment initialised").put("data", new JSONObject().put("tx_id", txId).put("amount", amountText)
                .put("product", product).put("name", name).put("email", me.email)
                .put("success_url", base + "pay_u_success").put("fail_url", base + "pay_u_failure")
                .put("key", s.payuKey).put("hash", hash));
    }

    private JSONObject instantRequest() throws JSONException {
        double[] r = route("from", "to");
        for (Trip t : s.trips.values())
            if (t.userId.equals(me.id) && Arrays.asList("REQUESTED", "ARRIVING", "WAITING", "RUNNING").contains(t.status))
                return fail("You already have a ride in progress");
        if (s.freeDriversNear(r[0], r[1]).isEmpty())
            return fail("No cabs are available near you right now");
        String couponId = p.get("coupon_id");
        if (couponId != null && !couponId.isEmpty() && !me.usedCoupons.contains(couponId))
            return fail("This coupon is not redeemed");
        Trip t = newTrip(r);
        t.payType = p.get("payment_type") == null || p.get("payment_type").isEmpty() ? "cash" : p.get("payment_type");
        t.couponId = couponId == null || couponId.isEmpty() ? null : couponId;
        t.status = "REQUESTED";
        return ok("Your request was sent to cabs near you").put("data", new JSONObject().put("trip_id", t.id));
    }

    private JSONObject bookTrip() throws JSONException {
        double[] r = route("source", "dest");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setLenient(false);
        Date when;
        try {
            when = f.parse(need("from_date"));
        } catch (ParseException e) {
            return fail("The date must be given as yyyy-MM-dd HH:mm:ss");
        }
        if (when.before(new Date()))
            return fail("Choose a time in the future");
        Trip t = newTrip(r);
        t.booked = true;
        t.fromDate = f.format(when);
        t.payType = "cash";
        t.status = "BOOKED";
        return ok("Your ride is booked for " + t.fromDate).put("data", new JSONObject().put("trip_id", t.id));
    }

    private Trip newTrip(double[] r) {
        Trip t = new Trip();
        t.id = s.newId("T");
        t.userId = me.id;
        t.fromLat = r[0];
        t.fromLng = r[1];
        t.toLat = r[2];
        t.toLng = r[3];
        t.fromText = text("trip_from", r[0], r[1]);
        t.toText = text("trip_to", r[2], r[3]);
        s.trips.put(t.id, t);
        return t;
    }

    private JSONObject trackTrip() throws JSONException {
        Trip t = trip(p.get("trip_id"));
        JSONObject r = ok(t.status).put("trip_status", t.status);
        if (t.driverId != null) {
            Driver d = s.drivers.get(t.driverId);
            double km = t.status.equals("RUNNING") || t.status.equals("COMPLETED") ? t.travelled : State.km(d.lat, d.lng, t.fromLat, t.fromLng);
            r.put("drivar_location", new JSONObject().put("latitude", d.lat).put("longitude", d.lng).put("distance", State.f2(km)));
            Trip other = s.activeTrip(d.id, t.id);
            if (t.status.equals("ARRIVING") && other != null && other.status.equals("RUNNING"))
                r.put("active_trip_details", new JSONObject().put("end_latitude", other.toLat).put("end_longitude", other.toLng));
        }
        if (t.status.equals("COMPLETED"))
            r.put("data", t.bill);
        if (t.status.equals("CANCELLED"))
            r.put("message", t.cancelledByDriver ? "The driver cancelled this trip" : "This trip is cancelled");
        return r;
    }

    private JSONObject tripHistory() throws JSONException {
        String type = p.get("type") == null ? "all" : p.get("type");
        String today = State.now().substring(0, 10);
        String prefix = type.equals("day") ? today : type.equals("month") ? today.substring(0, 7) : "";
        List<JSONObject> list = new ArrayList<>();
        for (Trip t : s.trips.values())
            if (t.userId.equals(me.id) && t.bill != null && t.startTime.startsWith(prefix))
                list.add(0, t.bill);
        int offset = (int) num("offset"), limit = (int) num("limit");
        JSONArray data = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++)
            data.put(list.get(i));
        return ok(data.length() + " trips").put("data", data);
    }

    /** Start and end coordinates of a route (parameters from_/to_ or source_/dest_); the end is required. */
    private double[] route(String from, String to) {
        if (p.get(to + "_latitude") == null || p.get(to + "_longitude") == null)
            throw new IllegalArgumentException("Choose a destination first");
        return new double[]{num(from + "_latitude"), num(from + "_longitude"), num(to + "_latitude"), num(to + "_longitude")};
    }

    private String text(String key, double lat, double lng) {
        String v = p.get(key);
        return v != null && !v.isEmpty() ? v : String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    private User user(String id) {
        User u = id == null ? null : s.users.get(id);
        if (u == null)
            throw new IllegalArgumentException("No such account");
        return u;
    }

    private Trip trip(String id) {
        Trip t = id == null ? null : s.trips.get(id);
        if (t == null || !t.userId.equals(me.id))
            throw new IllegalArgumentException("No such trip");
        return t;
    }

    private String need(String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty())
            throw new IllegalArgumentException("Missing " + key);
        return v.trim();
    }

    private double num(String key) {
        try {
            return Double.parseDouble(need(key));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + key);
        }
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", true).put("message", message);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", false).put("message", message);
    }
}
