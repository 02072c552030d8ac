package cloud.zentalia.liveandaichat.upload

import cloud.zentalia.liveandaichat.model.MessageAttachment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class AttachmentQueue {
    private val _items = MutableStateFlow<List<QueuedAttachment>>(emptyList())
    val items: StateFlow<List<QueuedAttachment>> = _items.asStateFlow()

    fun add(item: QueuedAttachment) {
        _items.update { it + item }
    }

    fun update(id: String, transform: (QueuedAttachment) -> QueuedAttachment) {
        // Every entry with this id is transformed. The block may run again if another update races
        // it, so transform should have no side effects.
        _items.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    fun remove(id: String) {
        _items.update { list -> list.filterNot { it.id == id } }
    }

    fun clear() {
        _items.value = emptyList()
    }

    /** Removes uploaded entries that have a public URL and returns them as message attachments. */
    fun drainUploaded(): List<MessageAttachment> {
        var uploaded = emptyList<QueuedAttachment>()
        // update retries when another change lands first, so an item added or updated meanwhile
        // is not overwritten.
        _items.update { items ->
            val (done, remaining) = items.partition {
                it.status == AttachmentStatus.UPLOADED && it.publicUrl != null
            }
            uploaded = done
            remaining
        }
        return uploaded.map {
            // publicUrl cannot be null here because the partition kept only entries that have one.
            MessageAttachment(url = it.publicUrl!!, name = it.name, type = it.mimeType, size = it.size)
        }
    }
}
