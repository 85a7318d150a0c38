package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.ChatMessage

/**
 * Index keeps keys unique when id and role are both equal.
 */
private fun transcriptItemKey(
    index: Int,
    item: ChatMessage,
): String = "${item.id}:${item.role.name}:$index"
