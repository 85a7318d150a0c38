package net.cybetec.devtools.realtime.channel

import net.cybetec.devtools.core.realtime.RealtimeClient

/**
 * 通道 topic 常量 & filter 拼装，覆盖六条通道：device / settings:global / devices:all / proxy-control /
 * profile:{userId} / i18n:catalog。
 */
internal object RealtimeTopics {
    /** 本机设备通道 topic（由 [RealtimeClient.lowercaseDeviceTopic] 生成）。 */
    fun device(uuid: String): String = RealtimeClient.lowercaseDeviceTopic(uuid)

    /** 全局设置通道。 */
    const val SETTINGS_GLOBAL: String = "settings:global"

    /** 多设备 presence 通道。 */
    const val DEVICES_ALL: String = "devices:all"

    /** proxy 控制通道。 */
    const val PROXY_CONTROL: String = "proxy-control"

    /** 用户 profile 通道：`profile:{userId}`。 */
    fun profile(userId: String): String = "profile:$userId"

    /** i18n catalog 通道。 */
    const val I18N_CATALOG: String = "i18n:catalog"

    /** settings_device 订阅的行过滤串：`device_uuid=eq.{小写uuid}`。 */
    fun settingsDeviceFilter(uuid: String): String = "device_uuid=eq.${uuid.lowercase()}"
}
