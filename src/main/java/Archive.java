/** The context that one load hands to its map readers (TileSet, Stage); the readers keep nothing in it. */
final class Archive {
}
