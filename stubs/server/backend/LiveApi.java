// Stands in for the backend's live stream routes: L/UploadLiveVideo, L/GetLiveManager_5418,
// L/GetLiveAudioManager_5418, L/ViewLiveManager, L/CommentLiveManager, L/LiveDoManager
// (clear_stream) and L/GetAllLiveStreams.
package backend;

import backend.Backend.Comment;
import backend.Backend.Live;
import backend.Backend.Moment;
import backend.Backend.Request;
import backend.Backend.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class LiveApi {
    private LiveApi() {
    }

    static void install(Backend b) {
        b.route("/livesys/UploadLiveVideo", req -> b.upload(req.get("session"), req.get("frames"), req.get("audio")));
        b.route("/livesys/GetLiveManager_5418", req -> frames(b, req));
        b.route("/livesys/GetLiveAudioManager_5418", req -> audio(b, req));
        b.route("/livesys/ViewLiveManager", req -> views(b, req));
        b.route("/livesys/CommentLiveManager", req -> comments(b, req));
        b.route("/livesys/LiveDoManager", req -> clearStream(b, req));
        b.route("/livesys/GetAllLiveStreams", req -> allStreams(b, req));
    }

    static String frames(Backend b, Request req) {
        Live live = b.lives.get(req.get("session"));
        return live == null ? "" : live.frames;
    }

    /** "" when there is no upload or the client has it already, else time + audio chunk. */
    static String audio(Backend b, Request req) {
        Live live = b.lives.get(req.get("session"));
        if (live == null || live.time.isEmpty() || live.time.equals(req.get("audtime"))) {
            return "";
        }
        return live.time + live.audio;
    }

    /** The viewer count after add_user / remove_user, or as it is for get_views. */
    static String views(Backend b, Request req) {
        Live live = b.live(req.get("session"));
        String viewer = req.get("usession");
        switch (req.get("type")) {
            case "add_user":
                live.viewers.add(viewer.isEmpty() ? "anonymous-" + (++b.anonSeq) : viewer);
                break;
            case "remove_user":
                live.viewers.remove(viewer);
                break;
            default:
                break;
        }
        return String.valueOf(live.viewers.size());
    }

    /** Ends the live: frames, audio, viewers and comments cleared, no longer listed. */
    static String clearStream(Backend b, Request req) {
        if (!req.get("type").equals("clear_stream")) {
            return "error";
        }
        Live live = b.lives.get(req.get("session"));
        if (live != null) {
            live.frames = "";
            live.audio = "";
            live.time = "";
            live.current = false;
            live.viewers.clear();
            live.comments.clear();
        }
        return "ok";
    }

    static String comments(Backend b, Request req) {
        User streamer = b.user(req.get("session"));
        if (streamer == null) {
            return "";
        }
        Live live = b.live(streamer.uid);
        switch (req.get("do")) {
            case "getPrices":
                return streamer.priceStandart + ";" + streamer.priceLivecard + ";" + streamer.priceChallenge;
            case "getTitle":
                return streamer.liveTitle;
            case "getAll":
                List<String> all = new ArrayList<>();
                for (Comment c : live.comments) {
                    all.add(c.json());
                }
                return String.join(";", all);
            case "send":
                return send(b, req, streamer, live);
            case "livechallenge_rate": {
                // the streamer's and the viewers' requests carry the same session: the first "0" on a
                // challenge is the streamer's Accept; after it a viewer's Done ("1") or a countdown's
                // end ("0") settles it, and only the first of those counts
                Comment challenge = pendingChallenge(live);
                if (challenge != null && req.get("rate").equals("0") && !challenge.accepted) {
                    challenge.accepted = true;
                } else if (challenge != null) {
                    challenge.settled = true;
                    live.comments.add(new Comment("sys_lch", "LiveBot", req.get("rate").equals("1") ? "Edone" : "Enotdone"));
                }
                return "ok";
            }
            case "livechallenge_rate_ll": {
                if (!req.get("willdo").equals("deny")) {
                    return "error";
                }
                Comment challenge = pendingChallenge(live);
                if (challenge != null) {
                    challenge.settled = true;
                    User sender = b.user(challenge.senderUid);
                    if (sender != null) {
                        sender.balance += challenge.price;
                        streamer.balance -= challenge.price;
                    }
                }
                live.comments.add(new Comment("sys_lch", "LiveBot", "Enotdone"));
                return "ok";
            }
            default:
                return "error";
        }
    }

    /** The latest livechallenge not yet rated or denied, or null. */
    static Comment pendingChallenge(Live live) {
        for (int i = live.comments.size() - 1; i >= 0; i--) {
            Comment c = live.comments.get(i);
            if (c.type.equals("livechallenge") && !c.settled) {
                return c;
            }
        }
        return null;
    }

    /** The sender (by username) pays the streamer the price of the comment's type. */
    static String send(Backend b, Request req, User streamer, Live live) {
        String type = req.get("type");
        int price;
        if (type.equals("standart")) {
            price = streamer.priceStandart;
        } else if (type.equals("livecard")) {
            price = streamer.priceLivecard;
        } else if (type.equals("livechallenge")) {
            price = streamer.priceChallenge;
        } else {
            return "error";
        }
        User sender = b.userByName(req.get("username"));
        if (price > 0) {
            if (sender == null || sender.balance < price) {
                return "nomoney";
            }
            sender.balance -= price;
            streamer.balance += price;
        }
        Comment comment = new Comment(type, req.get("username"), req.get("comment"));
        comment.senderUid = sender == null ? null : sender.uid;
        comment.price = price;
        if (type.equals("livechallenge")) {
            comment.time = new SimpleDateFormat("HH:mm").format(new Date());
        }
        live.comments.add(comment);
        return "ok";
    }

    /**
     * The current lives (newest upload first) then the moments (newest first), paged by from/max:
     * rows "type~;preview~;id~;views~;username~;title" joined by ";~".
     */
    static String allStreams(Backend b, Request req) {
        List<Live> current = new ArrayList<>();
        for (Live live : b.lives.values()) {
            if (live.current && b.users.containsKey(live.uid)) {
                current.add(live);
            }
        }
        current.sort((x, y) -> Long.compare(y.seq, x.seq));
        List<String> rows = new ArrayList<>();
        for (Live live : current) {
            User user = b.users.get(live.uid);
            int end = live.frames.indexOf("~IMGSUB~");
            String preview = end < 0 ? live.frames : live.frames.substring(0, end);
            rows.add("live~;" + Backend.field(preview) + "~;" + live.uid + "~;" + live.viewers.size() + "~;"
                    + user.username + "~;" + Backend.field(user.liveTitle));
        }
        for (int i = b.moments.size() - 1; i >= 0; i--) {
            Moment m = b.moments.get(i);
            rows.add("lm~;" + Backend.field(m.preview) + "~;" + m.id + "~;" + m.views + "~;"
                    + m.author.username + "~;" + Backend.field(m.caption));
        }
        return String.join(";~", Backend.page(rows, req));
    }
}
