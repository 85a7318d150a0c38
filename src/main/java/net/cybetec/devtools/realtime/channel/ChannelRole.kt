package net.cybetec.devtools.realtime.channel

/**
 * 六条 realtime 通道的角色标签：
 * - [DEVICE]：本机设备通道，订阅 settings_device 的 UPDATE（按 filter 过滤）
 * - [SETTINGS_GLOBAL]：topic `settings:global`，订阅 settings_global UPDATE
 * - [DEVICES_ALL]：topic `devices:all`，无 PostgresChanges，仅 presence（key 为本机 uuid 小写）
 * - [PROXY_CONTROL]：topic `proxy-control`
 * - [PROFILE]：topic `profile:{userId}`
 * - [I18N_CATALOG]：topic `i18n:catalog`
 */
enum class ChannelRole { DEVICE, SETTINGS_GLOBAL, DEVICES_ALL, PROXY_CONTROL, PROFILE, I18N_CATALOG }
