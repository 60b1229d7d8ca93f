package tallelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tallelio.MAT.$;
import static tallelio.MAT.MAT;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The matrix library: its own self test passes, and a linear system and an inverse come out right. */
public class MATTest
{
	@Test
	public void selfTestPassesAndSystemsSolve()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// main prints its result; the output is captured and restored in finally even if main
		// throws.
		System.setOut(new PrintStream(buf));
		try {
			MAT.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().contains("All tests passed"));

		// $ separates rows: A = [2 1; 1 3]. Solving A x = [3; 5] gives det 5, x1 = (9 - 5) / 5 =
		// 0.8 and x2 = (10 - 3) / 5 = 1.4. Indices start at 1.
		MAT A = MAT(2, 1, $, 1, 3);
		MAT x = MAT.mldivide(A, MAT(3, $, 5));
		assertEquals(0.8, x.gets(1, 1), 1e-12);
		assertEquals(1.4, x.gets(2, 1), 1e-12);
		MAT I = MAT.inv(A).times(A);
		assertEquals(1.0, I.gets(1, 1), 1e-12);
		assertEquals(0.0, I.gets(1, 2), 1e-12);
	}
}
