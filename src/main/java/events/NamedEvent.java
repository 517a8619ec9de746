/*
 * Event carrying only an immutable name string, set at construction.
 */
package events;

public final class NamedEvent {
	public final String name;

	public NamedEvent(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}
}
