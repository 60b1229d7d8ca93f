/*
 * Declares MillUnit as a subtype of Unit that adds no members of its own.
 */
package valvirex;

import garrerex.Unit;

public interface MillUnit extends Unit {
}
