/*
 * Stand-in for the M3G renderer's Graphics3D, which no served package provides. The game only
 * asks for the one instance with getInstance() and renders nothing through it.
 */
package javax.microedition.m3g;

public class Graphics3D
{
	private static Graphics3D instance;

	public static Graphics3D getInstance()
	{
		if (instance == null) instance = new Graphics3D();
		return instance;
	}
}
