/**
 * Action ids of the player, by status; column 0 is the status' default action.
 */
public final class ActionTable {
	/** ids[0][0]: the standing action GameActor.UpdateCursor returns to */
	public static final short[][] ids = { { 0 } };
}
