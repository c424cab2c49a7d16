/*
 * Fetches spaces through one gRPC unary call and decodes the protobuf reply by hand into AjaxSpace
 * values. listSpaces unwraps response field 1, then passes each of its field-1 entries to
 * parseSpace.
 */
package fr.quatania.sos.ajaxbridge

class AjaxSpacesRepository(private val client: AjaxGrpcClient) {
    suspend fun listSpaces(): List<AjaxSpace> {
        val request = AjaxProto.message(AjaxProto.intField(1, 100))
        val root = AjaxProto.parse(client.unary(FIND_SPACES_PATH, request, true))
        val list = AjaxProto.bytes(root, 1)?.let(AjaxProto::parse) ?: emptyList()
        // Wire type 2 is length-delimited, the only kind that can hold an embedded message;
        // entries that parse without an id are dropped.
        return list.filter { it.number == 1 && it.wireType == 2 }.mapNotNull { parseSpace(it.bytes) }
    }

    private fun parseSpace(payload: ByteArray): AjaxSpace? {
        val fields = AjaxProto.parse(payload)
        val id = AjaxProto.string(fields, 1).orEmpty()
        if (id.isBlank()) return null
        val nestedName = AjaxProto.bytes(fields, 2)?.let(AjaxProto::parse).orEmpty()
        // Falls back to the id, so a space with id "s1" and no name or a blank one is named "s1".
        val name = AjaxProto.string(nestedName, 1)?.takeIf { it.isNotBlank() } ?: id
        val state = AjaxProto.string(fields, 999).orEmpty()
        return AjaxSpace(id, name, state)
    }

    private companion object {
        const val FIND_SPACES_PATH = "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.find_user_spaces_with_pagination.FindUserSpacesWithPaginationService/execute"
    }
}
