package events;

/**
 * Fired when the IAP inventory has changed.
 */
public final class InventoryChangedEvent {
}
