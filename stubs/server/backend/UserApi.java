// Stands in for the backend's user routes: W/user/* (register, log in, keys, follow, profile,
// settings, search), W/LiveCoinInfo, L/LiveAppVersion and L/LiveAccountSettings.
package backend;

import backend.Backend.Moment;
import backend.Backend.Request;
import backend.Backend.User;

import java.util.ArrayList;
import java.util.List;

final class UserApi {
    private UserApi() {
    }

    static void install(Backend b) {
        b.route("/user/registbyemail", req -> register(b, req));
        b.route("/user/login", req -> login(b, req));
        b.route("/user/info", req -> info(b, req));
        b.route("/user/sendkey", req -> sendKey(b, req));
        b.route("/user/loginwthpincode", req -> loginWithKey(b, req));
        b.route("/user/follow", req -> follow(b, req));
        b.route("/user/profile", req -> profile(b, req));
        b.route("/user/ac_settings", req -> accountSettings(b, req));
        b.route("/user/search", req -> search(b, req));
        b.route("/LiveCoinInfo", req -> req.get("type").equals("LCtoUSD") ? b.lcToUsd : "error");
        b.route("/livesys/LiveAppVersion", req -> appVersion(b, req));
        b.route("/livesys/LiveAccountSettings", req -> liveAccountSettings(b, req));
    }

    static String register(Backend b, Request req) {
        String email = req.get("email").trim();
        String username = req.get("username").trim();
        String password = req.get("password");
        if (email.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return "empty";
        }
        if (b.userByName(username) != null || b.userByEmail(email) != null) {
            return "exists";
        }
        b.addUser(username, email, password);
        return "ok";
    }

    /** The user of username + password, or null. */
    static User loggedIn(Backend b, Request req) {
        User user = b.userByName(req.get("username"));
        return user != null && user.password.equals(req.get("password")) ? user : null;
    }

    static String login(Backend b, Request req) {
        User user = loggedIn(b, req);
        if (user == null) {
            return "wrong";
        }
        if (!req.get("FCM_token").isEmpty()) {
            user.fcmToken = req.get("FCM_token");
        }
        return "ok";
    }

    static String info(Backend b, Request req) {
        User user = loggedIn(b, req);
        return user == null ? "" : user.uid;
    }

    static String sendKey(Backend b, Request req) {
        User user = b.userByEmail(req.get("email").trim());
        if (user == null) {
            return "unknown";
        }
        b.keys.put(user.email.toLowerCase(), String.format("%06d", b.random.nextInt(1000000)));
        return "ok";
    }

    static String loginWithKey(Backend b, Request req) {
        User user = b.userByEmail(req.get("email").trim());
        String key = user == null ? null : b.keys.get(user.email.toLowerCase());
        if (key == null || !key.equals(req.get("pincode").trim()) || req.get("password").isEmpty()) {
            return "wrong";
        }
        b.keys.remove(user.email.toLowerCase());
        user.password = req.get("password");
        return user.username;
    }

    static String follow(Backend b, Request req) {
        User me = b.user(req.get("session"));
        User other = b.user(req.get("uid"));
        if (me == null || other == null || me == other) {
            return "error";
        }
        if (req.get("type").equals("follow")) {
            me.follows.add(other.uid);
            other.followers.add(me.uid);
        } else if (req.get("type").equals("unfollow")) {
            me.follows.remove(other.uid);
            other.followers.remove(me.uid);
        } else {
            return "error";
        }
        return "ok";
    }

    /** "name~~followers~~fires~~hashtag~~emotion~~" then the user's moments joined by ";~". */
    static String profile(Backend b, Request req) {
        User user = b.user(req.get("session"));
        if (user == null) {
            return "";
        }
        List<String> rows = new ArrayList<>();
        for (int i = b.moments.size() - 1; i >= 0; i--) {
            Moment m = b.moments.get(i);
            if (m.author == user) {
                rows.add("lm~;" + Backend.field(m.preview) + "~;" + m.id + "~;" + m.views + "~;" + Backend.field(m.caption));
            }
        }
        return user.username + "~~" + user.followers.size() + "~~" + b.fires(user) + "~~"
                + Backend.field(user.hashtag) + "~~" + Backend.field(user.emotion) + "~~"
                + String.join(";~", rows);
    }

    static String accountSettings(Backend b, Request req) {
        User user = b.user(req.get("session"));
        if (user == null) {
            return "error";
        }
        if (req.get("type").equals("save_hashtag")) {
            user.hashtag = req.get("txt");
        } else if (req.get("type").equals("save_emotion")) {
            user.emotion = req.get("txt");
        } else {
            return "error";
        }
        return "ok";
    }

    /** Users whose name contains txt: "username~;uid~;fires" joined by ";~". */
    static String search(Backend b, Request req) {
        String txt = req.get("txt").trim().toLowerCase();
        List<String> rows = new ArrayList<>();
        for (User user : b.users.values()) {
            if (user.username.toLowerCase().contains(txt)) {
                rows.add(user.username + "~;" + user.uid + "~;" + b.fires(user));
            }
        }
        return String.join(";~", rows);
    }

    static String appVersion(Backend b, Request req) {
        User user = b.user(req.get("session"));
        return "release~" + (user != null && user.noAdsPass ? "noads_pass_on" : "off");
    }

    static String liveAccountSettings(Backend b, Request req) {
        User user = b.user(req.get("session"));
        if (user == null) {
            return "error";
        }
        switch (req.get("type")) {
            case "lc_get":
                return Backend.number(user.balance) + "~" + b.fires(user);
            case "lac_get_ifollows":
                return String.join("~", user.follows);
            case "live_parameters":
                try {
                    int std = price(req.get("price_standart"));
                    int card = price(req.get("price_livecard"));
                    int challenge = price(req.get("price_challenge"));
                    user.priceStandart = std;
                    user.priceLivecard = card;
                    user.priceChallenge = challenge;
                } catch (NumberFormatException ex) {
                    return "error";
                }
                user.liveTitle = req.get("livetitle");
                return "ok";
            case "ads_block":
                user.adsBlockReports++;
                return "ok";
            default:
                return "error";
        }
    }

    /** A price as sent ("35", "35.0"): a whole number of LiveCoins, not negative. */
    static int price(String s) {
        int price = Math.round(Float.parseFloat(s.trim()));
        if (price < 0) {
            throw new NumberFormatException(s);
        }
        return price;
    }
}
