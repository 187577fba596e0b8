/*
 * Reads every row of the Application table as Application objects.
 */
package fr.allano.remote.database.dao;

import fr.allano.remote.database.Application;

import java.util.List;

public interface ApplicationDao {

  List<Application> getAll();
}
