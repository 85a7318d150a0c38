package net.cybetec.devtools.core.settings

import kotlinx.coroutines.flow.StateFlow

/**
 * 生效配置的读写入口。
 */
interface SettingsRepository {

    /** 当前生效配置的热流。 */
    val effective: StateFlow<AppSettings>

    /** 当前生效配置的同步快照。 */
    fun current(): AppSettings

    /**
     * 应用一份远端配置。
     */
    fun applyRemote(remote: RemoteSettings, nowEpochMs: Long): List<String>

    /**
     * 按设备 UUID 重新拉取配置。
     */
    suspend fun refetch(deviceUuid: String)
}
