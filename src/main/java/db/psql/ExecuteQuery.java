package db.psql;

import db.schema.Incident;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads incidents from the PostgreSQL table of schema.sql, at DB_URL as DB_USER with DB_PASSWORD.
 */
public class ExecuteQuery {

  private static Logger logger = LogManager.getLogger(ExecuteQuery.class);

  /**
   * The incidents of a tier incident: those whose id ends with its id. An SQLException is logged
   * and the incidents read so far are returned.
   */
  public static ArrayList<Incident> getServersOfTierIncident(String tierIncidentId) {
    ArrayList<Incident> incidents = new ArrayList<>();
    String sql = "SELECT id, start_time, end_time, root_cause, probable_root_cause FROM incident WHERE id LIKE ?";
    try (Connection con = DriverManager.getConnection(setting("DB_URL", "jdbc:postgresql://localhost:5432/postgres"),
            setting("DB_USER", "postgres"), setting("DB_PASSWORD", ""));
         PreparedStatement statement = con.prepareStatement(sql)) {
      statement.setString(1, "%" + tierIncidentId);
      try (ResultSet rs = statement.executeQuery()) {
        while (rs.next()) {
          incidents.add(new Incident(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
        }
      }
    } catch (SQLException e) {
      logger.error("unable to read the incidents of {}", tierIncidentId, e);
    }
    return incidents;
  }

  private static String setting(String name, String defaultValue) {
    String value = System.getenv(name);
    return value == null ? defaultValue : value;
  }
}
