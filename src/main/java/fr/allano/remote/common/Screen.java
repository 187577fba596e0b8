/*
 * Names the app's screens as fixed constants: the pads, channel lists, program guide views,
 * recommendations, settings and video sections.
 */
package fr.allano.remote.common;

public enum Screen {

  DPAD,
  TOUCHPAD,
  APPS,
  CHANNELS,
  CHANNELS_PAD,
  EPG_NOW,
  EPG_TONIGHT,
  RECOMMENDATIONS,
  SETTINGS,
  EPG_DETAILS,
  RATE_APP,
  RECO,
  RECO_TONIGHT,
  YOUTUBE,
  VIDEO_POPULAR,
  VIDEO_TRENDING,
  VIDEO_SUBSCRIPTIONS

}
