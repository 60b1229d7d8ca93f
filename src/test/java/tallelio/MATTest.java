package tallelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tallelio.MAT.$;
import static tallelio.MAT.MAT;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The matrix library: its own self test passes, and a linear system and an inverse come out right. */
public class MATTest
{
	@Test
	public void selfTestPassesAndSystemsSolve()
	{
		// MAT.main prints its results, so standard output is captured and restored in finally even
		// if the self test throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			MAT.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The captured output serves as the failure message.
		assertTrue(buf.toString(), buf.toString().contains("All tests passed"));

		// $ ends a row: A is [2 1; 1 3] and b is [3; 5], so 2x + y = 3 and x + 3y = 5 give x = 0.8
		// and y = 1.4. gets counts from 1.
		MAT A = MAT(2, 1, $, 1, 3);
		MAT x = MAT.mldivide(A, MAT(3, $, 5));
		assertEquals(0.8, x.gets(1, 1), 1e-12);
		assertEquals(1.4, x.gets(2, 1), 1e-12);
		// inv(A) times A must give the identity, here checked on its first row.
		MAT I = MAT.inv(A).times(A);
		assertEquals(1.0, I.gets(1, 1), 1e-12);
		assertEquals(0.0, I.gets(1, 2), 1e-12);
	}

	/** The main diagonal of a wide matrix has as many elements as the matrix has rows. */
	@Test
	public void diagonalOfAWideMatrix()
	{
		// For a 2 by 3 matrix the diagonal is a column of two elements, 1 and 5.
		MAT d = MAT.diag(MAT(1, 2, 3, $, 4, 5, 6));
		assertEquals(2, MAT.rows(d));
		assertEquals(1.0, d.gets(1, 1), 0);
		assertEquals(5.0, d.gets(2, 1), 0);
	}

	/** A non-square image split into ShortImage components and put together again is the same image. */
	@Test
	public void nonSquareImageSurvivesShortImageComponents()
	{
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				image.setRGB(x, y, 0xff000000 | (10 * x + y) << 16 | (20 * y) << 8 | x);
		BufferedImage back = MAT.ShortImage2BufferedImage(BufferedImage.TYPE_INT_ARGB, MAT.BufferedImage2ShortImage(image));
		assertEquals(3, back.getWidth());
		assertEquals(2, back.getHeight());
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				assertEquals(image.getRGB(x, y), back.getRGB(x, y));
	}
}
