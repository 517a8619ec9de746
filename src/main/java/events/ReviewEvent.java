/*
 * Marker event with no fields; its type alone carries the meaning.
 */
package events;

public final class ReviewEvent {
}
