/*
 * Stand-in for the app's backend server: the user's own multi-character scene as the square and
 * home pages show it (whether one was created, and its room and characters). The scene itself is
 * created by v5/multiScene/create (SceneEndpoints.kt), which stores it as a room with a sceneId.
 */
package server

/** The user's latest own scene, or null before one was created */
private fun Call.myScene(): RoomChat? =
    state.scene.rooms.lastOrNull { it.userId == me.id && it.sceneId != 0 }

fun Routes.squareSceneApi() {
    on("content/multiScene/createPermission") { c -> mapOf("created" to (c.myScene() != null)) }
    on("content/multiScene/myCustom") { c ->
        val room = c.myScene()
        val avatars = room?.aiIds.orEmpty().map { id ->
            c.state.catalog.characters.firstOrNull { it.id == id }?.avatar
        }
        mapOf(
            "roomId" to (room?.roomId ?: 0), "sceneId" to (room?.sceneId ?: 0),
            "characterList" to avatars.map { mapOf("avatar" to it) }
        )
    }
}
