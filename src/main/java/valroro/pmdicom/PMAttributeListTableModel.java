package valroro.pmdicom;

import java.util.HashSet;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeListTableModel;

/**
 * The table of a DICOM record's attributes (tag, name, VR, value) shown beside a DICOMDIR tree,
 * limited by the include and exclude lists of tags.
 */
public class PMAttributeListTableModel extends AttributeListTableModel {

    /**
     * Passes the list and both tag sets to the pixelmed base model unchanged; the filtering
     * happens there.
     */
    public PMAttributeListTableModel(AttributeList list, HashSet includeList, HashSet excludeList) {
        super(list, includeList, excludeList);
    }
}
