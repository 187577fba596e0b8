package fr.allano.remote.database;

import java.util.Date;

// Converts between Date and epoch milliseconds for storage.
public class DateConverter {
    /**
     * Null maps to null in both directions, so nullable time columns stay null.
     */
    public Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    public Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
