// Stand-in: wire types of the casting library's remote player, written from their callers in this
// project. Compiled at build time with thrift 0.17.0 (see pom.xml); only what the callers use.
include "whisperlink.thrift"

namespace java com.amazon.whisperlink.service.fling.media

enum SimplePlayerState {
  NO_MEDIA, PREPARING_MEDIA, READY_TO_PLAY, PLAYING, PAUSED, SEEKING, DONE, ERROR
}

enum SimplePlayerCondition {
  GOOD, WARN_CONTENT, WARN_BANDWIDTH, ERROR_CONTENT, ERROR_CHANNEL, ERROR_UNKNOWN
}

enum SimplePlayerError {
  UNKNOWN, ILLEGAL_ARGUMENT, ILLEGAL_STATE
}

enum SimplePlayerSeekMode {
  ABSOLUTE, RELATIVE
}

struct SimplePlayerStatus {
  1: SimplePlayerState state
  2: SimplePlayerCondition condition
  3: optional bool mute
  4: optional double volume
}

struct SimplePlayerMediaInfo {
  1: string source
  2: string metadata
  3: string extra
}

exception SimplePlayerException {
  1: SimplePlayerError error
  2: string message
}

service SimplePlayer {
  double getVolume() throws (1: SimplePlayerException e)
  void setVolume(1: double volume) throws (1: SimplePlayerException e)
  bool isMute() throws (1: SimplePlayerException e)
  void setMute(1: bool mute) throws (1: SimplePlayerException e)
  i64 getPosition() throws (1: SimplePlayerException e)
  i64 getDuration() throws (1: SimplePlayerException e)
  SimplePlayerStatus getStatus() throws (1: SimplePlayerException e)
  bool isMimeTypeSupported(1: string mimeType) throws (1: SimplePlayerException e)
  void pause() throws (1: SimplePlayerException e)
  void play() throws (1: SimplePlayerException e)
  void stop() throws (1: SimplePlayerException e)
  void seek(1: SimplePlayerSeekMode mode, 2: i64 position_msec) throws (1: SimplePlayerException e)
  void setMediaSource(1: string source_uri, 2: string json_metadata, 3: bool auto_play,
      4: bool keep_playing) throws (1: SimplePlayerException e)
  void setPlayerStyle(1: string json_style) throws (1: SimplePlayerException e)
  void addStatusCallback(1: whisperlink.DeviceCallback status_cb)
  void removeStatusCallback(1: whisperlink.DeviceCallback status_cb)
  void setPositionUpdateInterval(1: i64 interval_msec) throws (1: SimplePlayerException e)
  void sendCommand(1: string command) throws (1: SimplePlayerException e)
  SimplePlayerMediaInfo getMediaInfo() throws (1: SimplePlayerException e)
}

service SimplePlayerStatusCb {
  void onStatusChanged(1: string deviceUuid, 2: SimplePlayerStatus status, 3: i64 position)
}
