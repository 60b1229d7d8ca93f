package belsatec.cloud;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import belsatec.res.img.ResImg;
import solmetra.types.CCloudCase;

/** The cloud case table: a cell set in a column reaches that column's field of the case. */
public class TableModelCloudCaseTest {

	@Test
	public void encryptionMethodSetLeavesThePasswordAlone() {
		CCloudCase cCase = new CCloudCase();
		cCase.setFilePW("case secret");
		ArrayList<CCloudCase> cases = new ArrayList<CCloudCase>();
		cases.add(cCase);
		TableModelCloudCase model = new TableModelCloudCase(
				new String[][] { { ResImg.L_CloudCasePW, "1" }, { "EncMethod", "1" } }, cases);
		model.setValueAt("2", 0, 1);
		assertEquals("case secret", model.getValueAt(0, 0));
		assertEquals("2", model.getValueAt(0, 1));
	}
}
