/*
 * Shows six image grids side by side in one row, one grid per image category, so images can be
 * compared. The constructor builds every grid through create_GUI. setImages gives each grid its
 * own list and keeps the lists, so setPanelSizes can tell when all categories are empty. When the
 * panel is shown, each grid refreshes its selection and grids with nothing selected are hidden.
 * isImageOpen, clearSelection and frameMoved pass the call on to all six grids.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImageLayout;

public class ImgComparePanel extends RxPanel
{
	/**
	 * These lists are read only by setPanelSizes, to check whether every category is null or
	 * empty.
	 */
	private ArrayList<CDecodedImage> m_PanImages, m_PhotoImages, m_CephImages, m_IntraImages, m_OtherImages, m_CBCTImages;
	private ImageGridPanel m_PanPanel, m_CephPanel, m_IntraPanel, m_OtherPanel, m_PhotoPanel, m_CBCTPanel;
	private ImageGridPanel[] m_Panels;
	private IImagingProxy m_ImagingProxy;
	private final GridBagLayout m_GridBagLayout = new GridBagLayout();
	private IRxApplication m_App;
	
	public ImgComparePanel(Frame parent, IImagingProxy imagingproxy, int maxHeight, IImgOverviewListener imgOverviewListener, IRxApplication app)
	{
		super(0,null);
		m_App = app;
		m_ImagingProxy = imagingproxy;
		// Must run after m_App and m_ImagingProxy are assigned, because create_GUI passes both to
		// every grid it builds.
		create_GUI(parent,maxHeight,imgOverviewListener);
	}
	
	/**
	 * Returns true as soon as any grid reports the image as open, checking Pan, Ceph, Intra,
	 * Other, Photo and CBCT in that order.
	 */
	public boolean isImageOpen(CDecodedImage cdimage)
	{
		if(m_PanPanel.isImageOpen(cdimage,null)) return true;
		if(m_CephPanel.isImageOpen(cdimage,null)) return true;
		if(m_IntraPanel.isImageOpen(cdimage,null)) return true;
		if(m_OtherPanel.isImageOpen(cdimage,null)) return true;
		if(m_PhotoPanel.isImageOpen(cdimage,null)) return true;
		if(m_CBCTPanel.isImageOpen(cdimage,null)) return true;
		return false;
	}
	
	public void setImages(ArrayList<CDecodedImage> panImages, ArrayList<CDecodedImage> cbctImages, ArrayList<CDecodedImage> cephImages, ArrayList<CDecodedImage> intraImages, ArrayList<CDecodedImage> otherImages, ArrayList<CDecodedImage> camImages)
	{
		m_PanImages = panImages;
		m_CBCTImages = cbctImages;
		m_CephImages = cephImages;
		m_IntraImages = intraImages;
		m_OtherImages = otherImages;
		m_PhotoImages = camImages;
		
		m_PanPanel.setImages(panImages);
		m_CBCTPanel.setImages(cbctImages);
		m_CephPanel.setImages(cephImages);
		m_IntraPanel.setImages(intraImages);
		m_OtherPanel.setImages(otherImages);
		m_PhotoPanel.setImages(camImages);
		
		// The grids get their new lists first and only then have their selections cleared;
		// revalidate and repaint follow because the grid contents changed.
		clearSelection();
		revalidate();
		repaint();
	}
	
	private void create_GUI(Frame parent, int nMaxHeight, IImgOverviewListener imgOverviewListener)
	{
		m_PanPanel = new ImageGridPanel(parent,m_ImagingProxy,imgOverviewListener,m_App);
		m_CephPanel = new ImageGridPanel(parent,m_ImagingProxy,imgOverviewListener,m_App);
		m_IntraPanel = new ImageGridPanel(parent,m_ImagingProxy,imgOverviewListener,m_App);
		m_OtherPanel = new ImageGridPanel(parent,m_ImagingProxy,imgOverviewListener,m_App);
		m_PhotoPanel = new ImageGridPanel(parent,m_ImagingProxy,imgOverviewListener,m_App);
		m_CBCTPanel = new ImageGridPanel(parent,m_ImagingProxy,imgOverviewListener,m_App);
		// Only the intraoral grid has entry 2 of its layout config replaced; the other five keep
		// whatever ImageGridPanel sets up.
		m_IntraPanel.m_Config[2] = new ImageLayout(new int[] {2}, 1);
		
		m_Panels = new ImageGridPanel[] {m_PanPanel, m_CephPanel, m_IntraPanel, m_OtherPanel, m_PhotoPanel, m_CBCTPanel};
		setLayout(m_GridBagLayout);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		// Every grid sits in row 0 and gridx advances once per panel, giving columns 0 to 5. Equal
		// weights share spare space evenly among the visible columns.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0f;
		gbc.weighty = 1.0f;
		for(int n=0; n<m_Panels.length; n++)
		{
			add(m_Panels[n].getMainPanel(),gbc);
			gbc.gridx++;
			gbc.weightx = 1.0f;
		}
		
		setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
	}
	
	public void clearSelection()
	{
		for(int n=0; n<m_Panels.length; n++) m_Panels[n].clearSelection();
	}
	
	@Override
	public void setVisible(boolean bVisible)
	{
		super.setVisible(bVisible);
		if(bVisible)
		{
			for(int n=0; n<m_Panels.length; n++) m_Panels[n].updateSelection();
			// Runs after updateSelection because setPanelSizes decides visibility from
			// getNumSelected.
			setPanelSizes();
		}
	}
	
	public void frameMoved()
	{
		for(ImageGridPanel igp : m_Panels) igp.frameMoved();
	}
	
	private void setPanelSizes()
	{
		// If all six lists are null or empty, the method returns and every column keeps its
		// current visibility.
		if((m_PanImages==null || m_PanImages.isEmpty()) && (m_CephImages==null || m_CephImages.isEmpty()) && (m_IntraImages==null || m_IntraImages.isEmpty()) && (m_OtherImages==null || m_OtherImages.isEmpty()) && (m_PhotoImages==null || m_PhotoImages.isEmpty()) && (m_CBCTImages==null || m_CBCTImages.isEmpty())) return;
		// A grid is shown only when it has a selection. For example, with selections only in pan
		// and ceph, columns 0 and 1 stay visible, and GridBagLayout lays out just those two.
		for(int n=0; n<m_Panels.length; n++) m_Panels[n].getMainPanel().setVisible(m_Panels[n].getNumSelected()>0);
		
		revalidate();
	}
}
