// Stands in for the backend's LiveDo routes: L/livedo/GetAll, create, WantWatch, start, claim.
package backend;

import backend.Backend.Idea;
import backend.Backend.Request;
import backend.Backend.User;

import java.util.ArrayList;
import java.util.List;

final class LiveDoApi {
    private LiveDoApi() {
    }

    static void install(Backend b) {
        b.route("/livesys/livedo/GetAll", req -> getAll(b, req));
        b.route("/livesys/livedo/create", req -> create(b, req));
        b.route("/livesys/livedo/WantWatch", req -> wantWatch(b, req));
        b.route("/livesys/livedo/start", req -> start(b, req));
        b.route("/livesys/livedo/claim", req -> claim(b, req));
    }

    /** Ideas newest first, paged, joined by "~SUB~". */
    static String getAll(Backend b, Request req) {
        String session = req.get("session");
        List<String> rows = new ArrayList<>();
        for (int i = b.ideas.size() - 1; i >= 0; i--) {
            Idea idea = b.ideas.get(i);
            rows.add("~TL~" + idea.title + "~ETL~~CUW~" + idea.wantWatch.size() + "~ECUW~~DOID~" + idea.id
                    + "~EDOID~~IW~" + idea.wantWatch.contains(session) + "~EIW~");
        }
        return String.join("~SUB~", Backend.page(rows, req));
    }

    static String create(Backend b, Request req) {
        User user = b.user(req.get("session"));
        if (user == null) {
            return "error";
        }
        if (req.get("title").trim().isEmpty()) {
            return "empty";
        }
        b.addIdea(user, req.get("title").trim());
        return "ok";
    }

    static String wantWatch(Backend b, Request req) {
        Idea idea = b.idea(req.get("doid"));
        String session = req.get("session");
        if (idea == null || session.isEmpty()) {
            return "error";
        }
        if (req.get("type").equals("add")) {
            idea.wantWatch.add(session);
        } else if (req.get("type").equals("remove")) {
            idea.wantWatch.remove(session);
        } else {
            return "error";
        }
        return "ok";
    }

    static String start(Backend b, Request req) {
        Idea idea = b.idea(req.get("doid"));
        if (idea == null || req.get("session").isEmpty()) {
            return "error";
        }
        idea.startedBy.add(req.get("session"));
        return "ok";
    }

    static String claim(Backend b, Request req) {
        Idea idea = b.idea(req.get("doid"));
        if (idea == null || req.get("session").isEmpty()) {
            return "error";
        }
        idea.claims.add(req.get("session"));
        return "ok";
    }
}
