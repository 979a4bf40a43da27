// Stands in for the backend's billing and ad routes: W/pay/noads_pass (answers unpaid),
// W/pay/success and L/oasis_ads/ad (plain pages).
package backend;

final class PayApi {
    private PayApi() {
    }

    static void install(Backend b) {
        b.route("/pay/noads_pass", req -> {
            b.payRequests.add(req);
            return "unpaid";
        });
        b.page("/pay/success", req -> "<html><body>Payment page</body></html>");
        b.page("/livesys/oasis_ads/ad", req -> "<html><body>Ad: " + Backend.escape(req.get("place")) + "</body></html>");
    }
}
