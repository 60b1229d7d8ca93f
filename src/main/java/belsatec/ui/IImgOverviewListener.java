/*
 * Declares the callbacks an image overview uses to report selection, view and study choices and
 * mouse clicks. It also asks through them to delete, inactivate, move or export images, and to
 * show or refresh the overview.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

public interface IImgOverviewListener
{
    public void selectionChanged();

    public void viewSelected(boolean isExtView);

    public void viewStudy(CStudy selStudy);

    public boolean deleteStudy(CStudy study);

    public void imageRightClicked(Object source, int x, int y);

    public void imageDblClicked(Object source);

    public void setOverviewImages(boolean b);

    public void refreshImageList(boolean showAll);

    public void showOverview(boolean show);

    public boolean getSelectedAsFullSized();

    /**
     * Image changes come as single-image and list overloads; each takes a parent component and
     * returns a boolean result.
     */
    public boolean deleteImage(Component parent, CDecodedImage img);

    public boolean inactivateImage(Component parent, CDecodedImage img);

    public boolean inactivateImage(Component parent, ArrayList<CDecodedImage> list);

    public boolean moveImage(Component parent, CDecodedImage imgToMove);

    public boolean moveImage(Component parent, ArrayList<CDecodedImage> list);

    public void exportImages(AbstractList<CDecodedImage> list);

    /**
     * Gives the overview the image context and the application it works within.
     */
    public ImgContext getImageContext();

    public IRxApplication getApp();
}
