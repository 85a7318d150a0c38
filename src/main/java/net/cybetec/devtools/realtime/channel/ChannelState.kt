package net.cybetec.devtools.realtime.channel

/** Phoenix 通道状态。 */
enum class ChannelState { CLOSED, JOINING, JOINED, ERRORED }
