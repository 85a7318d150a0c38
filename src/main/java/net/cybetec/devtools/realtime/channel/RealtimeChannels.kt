package net.cybetec.devtools.realtime.channel

/**
 * 工厂：按 [ChannelRole] 构造一个 [PhoenixChannel]，把本端支持的六条通道固化为工厂函数。
 */
internal object RealtimeChannels {
    /** 本机设备通道 + PostgresChanges(settings_device UPDATE, filter device_uuid=eq.{小写}). */
    fun device(uuid: String): PhoenixChannel = PhoenixChannel(
        topic = RealtimeTopics.device(uuid),
        role = ChannelRole.DEVICE,
        config = JoinConfig(
            postgresChanges = listOf(
                PostgresChangeSpec(event = "UPDATE", table = "settings_device", filter = RealtimeTopics.settingsDeviceFilter(uuid)),
            ),
        ),
    )

    /** 全局设置通道：`settings:global` + PostgresChanges(settings_global UPDATE). */
    fun settingsGlobal(): PhoenixChannel = PhoenixChannel(
        topic = RealtimeTopics.SETTINGS_GLOBAL,
        role = ChannelRole.SETTINGS_GLOBAL,
        config = JoinConfig(
            postgresChanges = listOf(PostgresChangeSpec(event = "UPDATE", table = "settings_global")),
        ),
    )

    /** 多设备 presence 通道：`devices:all`，无 PostgresChanges；presence.key = 本机 uuid 小写、enabled=true。 */
    fun devicesAll(uuid: String): PhoenixChannel = PhoenixChannel(
        topic = RealtimeTopics.DEVICES_ALL,
        role = ChannelRole.DEVICES_ALL,
        config = JoinConfig(presenceKey = uuid.lowercase(), presenceEnabled = true, postgresChanges = emptyList()),
    )

    /** proxy 控制通道：`proxy-control`，无 PostgresChanges。 */
    fun proxyControl(): PhoenixChannel = PhoenixChannel(
        topic = RealtimeTopics.PROXY_CONTROL,
        role = ChannelRole.PROXY_CONTROL,
        config = JoinConfig(postgresChanges = emptyList()),
    )

    /** 用户 profile 通道：`profile:{userId}`，无 PostgresChanges。 */
    fun profile(userId: String): PhoenixChannel = PhoenixChannel(
        topic = RealtimeTopics.profile(userId),
        role = ChannelRole.PROFILE,
        config = JoinConfig(postgresChanges = emptyList()),
    )

    /** i18n catalog 通道：`i18n:catalog`，**public**（`"private": false`）。 */
    fun i18nCatalog(): PhoenixChannel = PhoenixChannel(
        topic = RealtimeTopics.I18N_CATALOG,
        role = ChannelRole.I18N_CATALOG,
        config = JoinConfig(isPrivate = false, postgresChanges = emptyList()),
    )
}
