package net.cybetec.devtools.control.block

/** ルール一致結果。The entry's `blocked` block, one type with [net.cybetec.devtools.core.capture.BlockedOutcome]. */
typealias Blocked = net.cybetec.devtools.data.Blocked
