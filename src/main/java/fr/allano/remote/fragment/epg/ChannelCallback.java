/*
 * Callback that hands a single EPG channel to its implementer through onChannel.
 */
package fr.allano.remote.fragment.epg;

import fr.allano.remote.database.EpgChannel;

public interface ChannelCallback {
    void onChannel(EpgChannel channel);
}
