package events;

/**
 * Fired when updated remote configuration values have been downloaded from the server.
 */
public final class RemoteSettingsEvent {
}
