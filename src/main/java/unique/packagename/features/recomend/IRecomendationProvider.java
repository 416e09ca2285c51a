package unique.packagename.features.recomend;

/**
 * Answers of RecomendationProvider, on a background thread.
 */
public interface IRecomendationProvider {

    /**
     * Who recommended the app to the user: type "pn" (phone number) or "un" (user name) and its
     * value; both empty when nobody did or the request failed.
     */
    void onWhoRecomendsResponse(String type, String value);

    /** The server's answer to setting the recommender. */
    void onRecomenderSetResponse(String response);

    /** A recommender was set before; value is the number that was offered. */
    void onRecomenderAlreadySet(String value);
}
