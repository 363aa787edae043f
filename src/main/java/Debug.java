public final class Debug {
	public static boolean traceEnabled 		= true;		// allow trace statements to be printed when calls are made
	public static boolean verbose 			= false;
	public static boolean collisionDebug 	= false;
	public static boolean infiniteAmmo 		= false;
	public static boolean musicDisabled 	= false;
	public static boolean frameStepping 	= false;
	
	/**
	 * Assert conditional, prints the message if the condition is false.
	 */
	public final static void assertTrue( boolean cond, String msg )
	{
		try {
			// Prints only when the condition fails and a message is given; a null message prints
			// nothing.
			if( !cond ) {
				if (msg != null)
				{
					System.out.print(" !!! ASSERT: ");
					System.out.println(msg);
				}
			}
		} catch( final Exception e ) {
			e.printStackTrace();
		}
	}

	public static final void trace(String msg) {
		if (traceEnabled) {
			System.out.print("Trace > ");
			System.out.println(msg);
		}
	}

	/**
	 * Number of actors counted by countActor().
	 */
	public static int _active_actors_count;

    /**
     * Counts every call; the trace string is built and printed only while traceEnabled is true,
     * which is its starting value.
     */
    public static final void countActor() {
		_active_actors_count++;
        if(traceEnabled) trace(" ++ _active_actors_count " + _active_actors_count);
    }
}
