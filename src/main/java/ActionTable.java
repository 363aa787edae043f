/**
 * Action ids of the player, by status; column 0 is the status' default action.
 */
public final class ActionTable {
	/** stand, walk, jump, crouch, roll, fire, reload; ids[0][0] is the standing action GameActor.UpdateCursor returns to */
	public static final short[][] ids = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 } };
}
