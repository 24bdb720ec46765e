/** A marker object; its record has no data. */
final class Marker {
}
