/*
 * Lets an implementation classify each SQLException into one of two outcomes, with CONTINUE_EVICT
 * returned for every exception by default.
 */
package de.dalvevan.smartserverresourcemanager.libs.hikaricp;

import java.sql.SQLException;

public interface SQLExceptionOverride {
    enum Override {
        CONTINUE_EVICT,
        DO_NOT_EVICT
    }

    default Override adjudicate(SQLException sqlException) {
        return Override.CONTINUE_EVICT;
    }
}
