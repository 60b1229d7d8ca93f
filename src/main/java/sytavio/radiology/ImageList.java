/*
 * Keeps images in a 2D list and a 3D list, split by CImage.is3dVolume, and joins them back on
 * request. Either list stays null until it is initialized, added to or set, and getAllImages
 * treats a null list as empty.
 */
package sytavio.radiology;

import java.util.LinkedList;

import sellemex.types.CImage;

class ImageList {

    private LinkedList<CImage> list2d;
    private LinkedList<CImage> list3d;
    
    public LinkedList<CImage> getAllImages() {
        // Builds a new list with all 2D images before all 3D ones, so changing the result leaves
        // the stored lists alone.
        LinkedList<CImage> all = new LinkedList<CImage>();
        if(list2d != null) {
            all.addAll(list2d);
        }
        if(list3d != null) {
            all.addAll(list3d);
        }
        return all;
    }

    public void initImgLists(final LinkedList<CImage> all) {
        // Discards both previous lists; a null argument leaves both empty.
        list2d = new LinkedList<CImage>();
        list3d = new LinkedList<CImage>();
    
        if(all != null) {
            for(CImage cimage : all) {
                if(cimage.is3dVolume()) {
                    list3d.add(cimage);
                } else {
                    list2d.add(cimage);
                }
            }
        }
    }
    
    public void add2dImages(final LinkedList<CImage> images) {
        if(list2d == null) {
            list2d = new LinkedList<CImage>();
        }
        // A null argument throws NullPointerException from addAll.
        list2d.addAll(images);
    }
    
    public void add3dImages(final LinkedList<CImage> images) {
        if(list3d == null) {
            list3d = new LinkedList<CImage>();
        }
        list3d.addAll(images);
    }
    
    public void set2dImages(final LinkedList<CImage> all2d) {
        list2d = all2d;
    }
    
    public void set3dImages(final LinkedList<CImage> all3d) {
        list3d = all3d;
    }

}
