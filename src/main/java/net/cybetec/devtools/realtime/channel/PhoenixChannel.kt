package net.cybetec.devtools.realtime.channel

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.cybetec.devtools.realtime.wire.PhoenixMessage

/**
 * 单个 Phoenix 通道的帧构造器 + 状态机。**不直接写 socket**，只产出 [PhoenixMessage]：
 * `phx_join` / `phx_leave` / `presence` / `broadcast` 等业务语义帧。
 *
 * 一个通道实例只针对一个 topic。
 */
internal class PhoenixChannel(
    val topic: String,
    val role: ChannelRole,
    val config: JoinConfig,
) {
    /**
     * Stays null until the first joinMessage and again after markClosed; every other frame copies
     * it.
     */
    var joinRef: String? = null
        private set
    var state: ChannelState = ChannelState.CLOSED
        private set

    /** 构造 `phx_join` 帧；自动记下 [joinRef]（join_ref = ref）+ 切到 JOINING。 */
    fun joinMessage(ref: String, accessToken: String?): PhoenixMessage {
        joinRef = ref
        // No check on the current state, so joining again from any state overwrites joinRef and
        // restarts at JOINING.
        state = ChannelState.JOINING
        return PhoenixMessage(
            joinRef = ref,
            ref = ref,
            topic = topic,
            event = "phx_join",
            payload = config.buildPayload(accessToken),
        )
    }

    /** 构造 `phx_leave` 帧（空 payload）。joinRef = 上一次 join 的 ref。 */
    fun leaveMessage(ref: String): PhoenixMessage = PhoenixMessage(
        joinRef = joinRef,
        ref = ref,
        topic = topic,
        event = "phx_leave",
        payload = buildJsonObject {},
    )

    /** Presence-enabled 通道的 `presence` 帧。ref 由调用方分配。 */
    fun presenceTrackMessage(ref: String, payload: JsonObject): PhoenixMessage = PhoenixMessage(
        joinRef = joinRef,
        ref = ref,
        topic = topic,
        event = "presence",
        payload = payload,
    )

    /** Broadcast 帧：payload 为 {type:"broadcast", event, payload}。 */
    fun broadcastMessage(ref: String, event: String, inner: JsonObject): PhoenixMessage = PhoenixMessage(
        joinRef = joinRef,
        ref = ref,
        topic = topic,
        event = "broadcast",
        payload = buildJsonObject {
            // The caller's event name goes inside the payload; the frame's own event is always
            // broadcast.
            put("type", "broadcast")
            put("event", event)
            put("payload", inner)
        },
    )

    /** 推进状态机；markClosed 同时清掉 [joinRef]。 */
    fun markJoined() { state = ChannelState.JOINED }
    /**
     * Unlike markClosed, this keeps joinRef, so a later leave still names the failed join.
     */
    fun markErrored() { state = ChannelState.ERRORED }
    /**
     * Clearing joinRef means frames built before the next join carry a null join_ref instead of a
     * stale one.
     */
    fun markClosed() { state = ChannelState.CLOSED; joinRef = null }
}
