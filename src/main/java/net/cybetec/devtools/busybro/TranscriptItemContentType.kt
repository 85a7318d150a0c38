package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.ChatMessage

// All transcript items share the default (null) content type.
private fun transcriptItemContentType(item: ChatMessage): Any? = null
