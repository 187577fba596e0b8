package fr.allano.remote.database.dao;

import fr.allano.remote.database.Channel;

import java.util.List;

public interface ChannelDao {

  List<Channel> getAllChannels();

  /**
   * Inserts or replaces: a channel with id 0 gets a new id, one with an existing id replaces its
   * row.
   */
  void insert(List<Channel> channels);

  List<Channel> getChannelsByEpgNumber(int epgChannelNumber);

  /**
   * The channels of one brand of box, in zapping order.
   */
  List<Channel> getChannelsByDevice(String device);
}
