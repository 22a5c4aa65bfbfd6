package norterex;

public class SessionChecks {

    /**
     * Fails when the URL now points at another repository than at the location's first fetch,
     * which records the repository's UUID.
     */
    public static void check(FetchSession session) throws FetchException {
        String uuid = session.getUuid();
        String recorded = session.getRecordedUuid();
        if (recorded == null) {
            session.recordUuid(uuid);
        } else if (!recorded.equals(uuid)) {
            throw new FetchException(session.getUrl() + " now points at another repository (UUID " + uuid +
                                     ", was " + recorded + "); fetching from it would mix two histories");
        }
    }
}
