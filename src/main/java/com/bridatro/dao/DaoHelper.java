package com.bridatro.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Helpers for JDBC data access objects.
 */
public final class DaoHelper {

    private static final Logger LOG = Logger.getLogger(DaoHelper.class);

    private DaoHelper() {
    }

    /**
     * Closes the result set, the statement and the connection, in that order, skipping nulls. A
     * failure to close is logged and does not stop the others from closing.
     */
    public static void close(ResultSet rs, Statement stmt, Connection conn) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                LOG.log(Level.WARN, "unable to close result set", e);
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                LOG.log(Level.WARN, "unable to close statement", e);
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                LOG.log(Level.WARN, "unable to close connection", e);
            }
        }
    }
}
