package fr.allano.remote.database.dao;

import fr.allano.remote.database.Epg2;

import java.util.List;

public interface EpgDao {

  void deleteAll();

  void insert(List<Epg2> programs);
}
