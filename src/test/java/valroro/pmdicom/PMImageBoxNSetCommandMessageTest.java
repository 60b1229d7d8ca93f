/*
 * Builds the N-SET attribute list of a print image box for a small grey page, reads the bytes back
 * with pixelmed and checks what the image sequence item holds. The bytes are read with a fixed
 * explicit VR little endian syntax and without looking for file meta information.
 */
package valroro.pmdicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

public class PMImageBoxNSetCommandMessageTest {

    /** A print SCP refuses the image box (No such attribute) when its image sequence holds a Presentation LUT Shape. */
    @Test
    public void imageSequenceHoldsOnlyImagePixelAttributes() throws Exception {
        ImageInfo info = new ImageInfo();
        info.setImageType(1);
        CDecodedImage page = new CDecodedImage(new CImage(info, null));
        page.setImage(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY));

        byte[] bytes = new PMImageBoxNSetCommandMessage("1.2.3").getAttributeListBytes(1, 0, page, TransferSyntax.ExplicitVRLittleEndian);

        AttributeList list = new AttributeList();
        list.read(new DicomInputStream(new ByteArrayInputStream(bytes), TransferSyntax.ExplicitVRLittleEndian, false));
        // Item 0 of sequence (2020,0110) is the page's image.
        AttributeList item = ((SequenceAttribute) list.get(new AttributeTag(0x2020, 0x0110))).getItem(0).getAttributeList();
        assertNull(item.get(TagFromName.PresentationLUTShape));
        assertEquals("MONOCHROME2", item.get(TagFromName.PhotometricInterpretation).getSingleStringValueOrNull());
        // Rows must equal the page height, 6.
        assertEquals(6, item.get(TagFromName.Rows).getSingleIntegerValueOrDefault(0));
    }
}
