package fr.allano.remote.database.dao;

import fr.allano.remote.database.EpgChannel;

import java.util.Date;
import java.util.List;

/**
 * Programmes joined with their channel, for the programme guide and recommendation screens.
 */
public interface EpgChannelDao {

  List<EpgChannel> getEpgChannelsForNumber(int number, String device, Date startTime);

  List<EpgChannel> getEpgChannelsForNumberInRange(int number, String device, Date from, Date to);

  List<EpgChannel> getEpgChannelsForDevice(String device, String category, Date startTime);

  List<EpgChannel> getEpgChannelsForDeviceInRange(String device, String category, Date from, Date to);

  List<EpgChannel> getNextEpgChannelsForDevice(String query, String device, Date startTime);

  List<EpgChannel> getNextEpgChannelsForDeviceInRange(String query, String device, Date from, Date to);

  List<EpgChannel> getEpgChannelsAtTime(String device, Date startTime);

  List<EpgChannel> getEpgChannelsInRange(String device, Date from, Date to);

  /**
   * Programmes whose eventId column holds one of the labels that the recommendations name.
   */
  List<EpgChannel> findByLabels(String device, String... labels);

  List<EpgChannel> getNextEpgChannelsForNumber(int number, String device, Date from);
}
