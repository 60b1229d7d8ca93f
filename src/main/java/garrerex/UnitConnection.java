/*
 * Exposes a connection's Unit and source string; both getters may throw IOException.
 */
package garrerex;

import java.io.IOException;

public interface UnitConnection
{
	public Unit getUnit() throws IOException;
	public String getConnectionSource() throws IOException;
}
