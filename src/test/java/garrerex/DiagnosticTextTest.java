package garrerex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Diagnostic texts come from the units' XML text files, keyed the way each unit sends its codes. */
public class DiagnosticTextTest
{
	@Test
	public void compactErrorIdsAreScaled()
	{
		// E1 is sent as 10, E1.1 as 11
		assertEquals("Dental unit error 1", GARREREX.getDiagnosticText(Unit.UnitTypes.PLANMECA_COMPACT_UNIT, 10));
		assertEquals("Dental unit error 1.1", GARREREX.getDiagnosticText(Unit.UnitTypes.PLANMECA_COMPACT_UNIT, 11));
		// The Sovereign Classic sends its codes unscaled, so E1 arrives as 1.
		assertEquals("Dental unit error 1", GARREREX.getDiagnosticText(Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC, 1));
		// A code with no text gives this fallback text, not null or an exception.
		assertEquals("Missing diagnostic text for code 2", GARREREX.getDiagnosticText(Unit.UnitTypes.PLANMECA_SOVEREIGN_CLASSIC, 2));
	}
}
