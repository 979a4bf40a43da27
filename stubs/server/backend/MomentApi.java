// Stands in for the backend's LiveMoment routes: W/lm/GetLiveMoments, W/lm/media/<id>,
// W/lm/media/audio/<id>, W/lm/SetFireLiveMoment and W/lm/SaveLiveMoment.
package backend;

import backend.Backend.Moment;
import backend.Backend.NotFound;
import backend.Backend.Request;
import backend.Backend.User;

import java.util.ArrayList;
import java.util.List;

final class MomentApi {
    private MomentApi() {
    }

    static void install(Backend b) {
        b.route("/lm/GetLiveMoments", req -> list(b));
        b.route("/lm/media/", req -> media(b, req.path.substring("/lm/media/".length())).images);
        b.route("/lm/media/audio/", req -> media(b, req.path.substring("/lm/media/audio/".length())).audio);
        b.route("/lm/SetFireLiveMoment", req -> setFire(b, req));
        b.route("/lm/SaveLiveMoment", req -> save(b, req));
    }

    /** Moments newest first: "id~;author name~;author uid~;caption~;views~;fires" joined by "~~". */
    static String list(Backend b) {
        List<String> rows = new ArrayList<>();
        for (int i = b.moments.size() - 1; i >= 0; i--) {
            Moment m = b.moments.get(i);
            rows.add(m.id + "~;" + m.author.username + "~;" + m.author.uid + "~;" + Backend.field(m.caption)
                    + "~;" + m.views + "~;" + m.fires);
        }
        return String.join("~~", rows);
    }

    static Moment media(Backend b, String id) {
        Moment moment = b.moment(id);
        if (moment == null) {
            throw new NotFound("moment " + id);
        }
        return moment;
    }

    /**
     * ar = "id~;fires~;views;~id~;fires~;views;~...": adds the fires and views to each moment.
     * An id may also be given as a url ending in "/id" (the client sends its media url).
     */
    static String setFire(Backend b, Request req) {
        for (String item : req.get("ar").split(";~")) {
            String[] parts = item.trim().replaceAll(";$", "").split("~;");
            if (parts.length < 3) {
                continue;
            }
            String id = parts[0].substring(parts[0].lastIndexOf('/') + 1).trim();
            Moment moment = b.moment(id);
            if (moment == null) {
                continue;
            }
            try {
                moment.fires += Integer.parseInt(parts[1].trim());
                moment.views += Integer.parseInt(parts[2].trim());
            } catch (NumberFormatException ex) {
                // a malformed item changes nothing
            }
        }
        return "ok";
    }

    /** multipart file (images), fileaud (audio), username, unsess, txt, preview: the new moment's id. */
    static String save(Backend b, Request req) {
        User user = b.user(req.get("unsess"));
        if (user == null) {
            return "error";
        }
        return b.addMoment(user, req.get("txt"), req.get("file"), req.get("fileaud"), req.get("preview")).id;
    }
}
