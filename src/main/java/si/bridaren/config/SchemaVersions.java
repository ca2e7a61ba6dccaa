/*
 * Reads the schema version number of an open SQLite connection; readVersion hands the work to
 * userVersion, so both return the same value.
 */
package si.bridaren.config;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** The SQLite stores keep their schema version in PRAGMA user_version. */
public final class SchemaVersions {
    private SchemaVersions() {
    }

    public static int userVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("PRAGMA user_version")) {
            // A query that returns no row reads as version 0; the try-with-resources closes the
            // result set and the statement on both paths.
            return result.next() ? result.getInt(1) : 0;
        }
    }

    public static int readVersion(Connection connection) throws SQLException {
        return userVersion(connection);
    }
}
