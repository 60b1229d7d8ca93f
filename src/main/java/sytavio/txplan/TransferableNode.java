/*
 * Carries dragged tree nodes, optionally with drag images, their bounds and a point, through AWT
 * data transfer, handing back one of the four parts according to which of the four flavor
 * constants is requested.
 */
package sytavio.txplan;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.Arrays;

	public class TransferableNode implements Transferable {
		public static final DataFlavor NODE_FLAVOR = new DataFlavor(
				DataFlavor.javaJVMLocalObjectMimeType, "Node");
		public static final DataFlavor IMAGE_FLAVOR = new DataFlavor(
				DataFlavor.javaJVMLocalObjectMimeType, "BufferedImage");
		public static final DataFlavor REC_FLAVOR = new DataFlavor(
				DataFlavor.javaJVMLocalObjectMimeType, "Rectangle");
		public static final DataFlavor POINT_FLAVOR = new DataFlavor(
				DataFlavor.javaJVMLocalObjectMimeType, "Point");
		private Object[] m_Nodes;
		private BufferedImage[] m_Images;
		private Rectangle[] m_Recs;
		private Point m_Point;
		private DataFlavor[] flavors = { NODE_FLAVOR, IMAGE_FLAVOR, REC_FLAVOR,
				POINT_FLAVOR };

		public TransferableNode(Object[] nodes) {
			this.m_Nodes = nodes;
		}

		/**
		 * Wraps the single node in a one-element array so NODE_FLAVOR always yields an Object[].
		 */
		public TransferableNode(Object node) {
			this.m_Nodes = new Object[1];
			this.m_Nodes[0] = node;
		}

		public TransferableNode(Object[] nodes, BufferedImage[] images,
				Rectangle[] recs, Point point) {
			this.m_Nodes = nodes;
			this.m_Images = images;
			this.m_Recs = recs;
			this.m_Point = point;
		}

		/**
		 * Flavors are compared by reference, so callers must pass these constants; images,
		 * rectangles and point are null unless the four-argument constructor was used.
		 */
		public synchronized Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException {
			if (flavor == NODE_FLAVOR) {
				return m_Nodes;
			} else if (flavor == IMAGE_FLAVOR) {
				return m_Images;
			} else if (flavor == REC_FLAVOR) {
				return m_Recs;
			} else if (flavor == POINT_FLAVOR) {
				return m_Point;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			// Unlike getTransferData, this check uses equals.
			return Arrays.asList(flavors).contains(flavor);
		}
	}
