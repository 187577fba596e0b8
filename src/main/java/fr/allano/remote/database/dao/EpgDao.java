/*
 * Declares the two writes on the Epg table: emptying it and inserting a list of programs.
 */
package fr.allano.remote.database.dao;

import fr.allano.remote.database.EpgProgram;

import java.util.List;

public interface EpgDao {

  void deleteAll();

  void insert(List<EpgProgram> programs);
}
