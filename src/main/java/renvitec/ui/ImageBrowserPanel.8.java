package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.types.ToothMask;

/**
 * Image browser panel. Draws the category headers, thumbnails, carousel
 * and the related labels of the image browser.
 */
public class ImageBrowserPanel extends JPanel {

    int mode = 0;

    int currentcat = -1;

    int currentedit = -1;
    int currenteditcat = -1;
    int m_AddCommentFadeCount = 0;

    String catnames[] = catnames1;
    String minmaxdates[] = new String[5];
    boolean empties[] = new boolean[5];
    boolean expandedcats[] = expandedcats1;
    boolean oncatheader[] = new boolean[5];
    int maxcats = 5;

    // thumbnail cache
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();

    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();

    ImgContext m_ImgContext;
    ImgOverviewPanel2 m_Parent;

    BufferedImage bfr[];
    BufferedImage scrb;

    boolean prerend = false;
    boolean cardir = false;

    volatile boolean paintDone = true;

    @Override
    public void paint(Graphics g) {

        super.paint(g);

        Graphics2D g2 = (Graphics2D) g;

        int w = largesize.width;
        int h = largesize.height;

        // With no context or no images only the background is painted, black in carousel mode 4.
        if (m_ImgContext == null || m_ImgContext.getImageCount() == 0) {

            if (mode == 4) {
                g2.setColor(Color.BLACK);
                g2.fillRect(0, 0, getWidth(), getHeight());
            } else {
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            return;
        }

        // Only the top area of largesize plus 30 px is cleared here. Everything below is left to
        // super.paint.
        if (mode == 4) {
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, w, h + 30);
        } else {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, w, h + 30);
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        getSize();

        ArrayList<CDecodedImage> pics[] = getPics();

        int thumbdescoff = 0;

        // Extra space below a thumbnail for its text: a full thumbdesc when both the comment and a
        // date line are shown, half when only one of them is shown, and none otherwise.
        if (showComment && (showImageDate || showUpdateDate)) {
            thumbdescoff += thumbdesc;
        }

        if (showComment && !showImageDate && !showUpdateDate) {
            thumbdescoff += thumbdesc / 2;
        }

        if (!showComment && (showImageDate || showUpdateDate)) {
            thumbdescoff += thumbdesc / 2;
        }

        // carousel presentation
        if (!prerend && mode == 4) {

            // The carousel needs the layout rects of the current category. Without them the
            // painting ends early and is marked finished.
            if (imagerects[currentcat] == null) {
                paintDone = true;
                return;
            }

            this.m_ImagePanelScroll.getViewport().getViewPosition();

            int vw = this.m_ImagePanelScroll.getViewport().getExtentSize().width;
            int vh = this.m_ImagePanelScroll.getViewport().getExtentSize().height;

            // Work is fixed at two threads: one paints the cards left of center, the other the
            // cards right of center.
            int cpus = 2;

            if (bfr == null) {
                bfr = new BufferedImage[cpus];
            }


            // Use multiple threads for faster 3D calculations

            class Worker implements Runnable {

                int thumbdescoff, thread;
                Graphics g;
                int picstopaint[];
                int rendered = 0;

                public Worker(int ithread, int ipicstopaint[], Graphics ig, int ithumbdescoff) {
                    thumbdescoff = ithumbdescoff;
                    g = ig;
                    thread = ithread;
                    picstopaint = ipicstopaint;
                }

                @Override
                public void run() {

                    // The timing value is read and discarded.
                    System.nanoTime();

                    try {

                        for (int image : picstopaint) {

                            if (imagerects != null && imagerects[currentcat] != null) {

                                if (image >= 0 && image < imagerects[currentcat].length) {

                                    Rectangle source = new Rectangle(imagerects[currentcat][image]);

                                    source.x -= 8;
                                    source.y -= 8; // make room for the shine
                                    source.width += 16;
                                    source.height += 16 + thumbdescoff; // this is needed for the shine...

                                    // dist is the whole index distance from the centered image. It
                                    // sets the linear layout position and the tilt direction,
                                    // while disttocur_ adds the fractional jello offset used
                                    // during animation.
                                    int dist = image - curCarouselImage;

                                    int xpos = vw / 2 + (source.width + thumbdist) * dist;
                                    xpos -= source.width / 2;

                                    // divisor scales the spiral curvature with the thumbnail size.
                                    // With a 200 px source height it is 10, so larger thumbs bend
                                    // less per step.
                                    double divisor = source.getHeight() * 0.05;

                                    double disttocur_ = (image - curCarouselImage - jello);
                                    double disttocur = disttocur_;

                                    double threestep = 0.0;

                                    boolean negdist = false;

                                    if (disttocur < 0.0) {
                                        negdist = true;
                                    }

                                    // Within three steps of the center the position follows a
                                    // curved spiral. Farther out it continues linearly from the
                                    // value at plus or minus three, so the two branches meet
                                    // there.
                                    if (disttocur < 3.0 && disttocur > -3.0) {

                                        // real 3D issues, simulate a spiral (xpos)

                                        // these are always positive
                                        double dddisttocur = disttocur / 6.0 / divisor;
                                        if (dddisttocur < 0.0) {
                                            dddisttocur = -dddisttocur;
                                        }

                                        // The quadratic term pulls cards toward the center harder
                                        // as the distance grows. At distance 2 with divisor 10 it
                                        // takes off 0.4 of a card width.
                                        double ddisttocur = (disttocur * disttocur) / divisor;

                                        // pos if left, neg if right
                                        disttocur = (negdist) ? disttocur + ddisttocur + dddisttocur : disttocur - ddisttocur - dddisttocur;

                                        threestep = source.width * disttocur;

                                        xpos = (int) ((((double) vw / 2.0) + threestep) - (double) (source.width) / 2.0 + 0.5);

                                    } else {
                                        // less than -3 or more than 3 steps, linear method, jump to back

                                        // make space to the left, jumping!
                                        double diff = (negdist)
                                                ?
                                                (disttocur + 3.0)
                                                :
                                                (disttocur - 3.0) / 1.0;

                                        // these are always positive
                                        double dddisttocur = 0.5 / divisor;
                                        if (dddisttocur < 0.0) {
                                            dddisttocur = -dddisttocur;
                                        }

                                        double ddisttocur = (3.0 * 3.0) / divisor;

                                        // pos if left, neg if right
                                        disttocur = (negdist) ? -3.0 + ddisttocur + dddisttocur : 3.0 - ddisttocur - dddisttocur;

                                        threestep = source.width * disttocur;

                                        // this is used to produce dist, the real position, to determine the size of the image
                                        disttocur += (diff * (source.height / 2000.0));

                                        // finally linear step and jump to back
                                        xpos = (int) ((((double) vw / 2.0) + threestep + ((diff * source.height) / 2.5)) - (double) (source.width) / 2.0 + 0.5);
                                    }

                                    // only images that are inside the visible width
                                    if (xpos + source.width >= 0 && xpos <= vw) {

                                        // Each worker thread keeps its own buffer, 1.5 times the
                                        // source height so the mirrored reflection fits below the
                                        // image, and rebuilds it only when the size changes.
                                        if (bfr[thread] == null || bfr[thread].getWidth() != source.width || bfr[thread].getHeight() != source.height * 3 / 2) {
                                            bfr[thread] = new BufferedImage(source.width, source.height * 3 / 2, BufferedImage.TYPE_INT_ARGB);
                                        }

                                        // Reads raw ARGB ints straight from the prerendered screen
                                        // buffer, so scrb must be an INT-backed image that already
                                        // holds every thumbnail at its imagerects position.
                                        int[] sdata = ((DataBufferInt) scrb.getRaster().getDataBuffer()).getData();
                                        int[] ddata = ((DataBufferInt) bfr[thread].getRaster().getDataBuffer()).getData();

                                        int source_offs0, source_offs1, other_offs, sw = source.width, sh = source.height;
                                        int val, val1;

                                        double dy, ystep, xwidth, startyheight, stopyheight, curyheight, ydecreasestep, tilt;

                                        int bw = scrb.getWidth();

                                        xwidth = sw;
                                        startyheight = sh;

                                        // tilt is the absolute effective distance capped at 3. It
                                        // drives the column shrink (10 px per step), the fade and
                                        // the draw size.
                                        tilt = (disttocur < 0.0) ? -disttocur : disttocur;
                                        if (tilt > 3) {
                                            tilt = 3;
                                        }

                                        stopyheight = sh - tilt * 10;

                                        ydecreasestep = (startyheight - stopyheight) / xwidth;

                                        curyheight = startyheight;

                                        boolean reverse = false;

                                        // Cards right of center, or the center card when cardir is
                                        // set, lean the other way, because the shrinking starts
                                        // from the far edge.
                                        if (dist > 0) {
                                            reverse = true;
                                        }

                                        if (dist == 0 && cardir) {
                                            reverse = true;
                                        }

                                        if (reverse) {
                                            curyheight = stopyheight;
                                            ydecreasestep = -ydecreasestep;
                                        }

                                        double opa = 1.0;

                                        if (tilt > 0.1) {
                                            // Opacity drops 0.2 per tilt step from 1.2, so it
                                            // stays 1.0 up to tilt 1 and reaches 0.6 at tilt 3.
                                            // The negative branch cannot happen while tilt is
                                            // capped.
                                            opa = 1.2 - tilt * 0.2;
                                            if (opa < 0.0) {
                                                continue;
                                            }
                                            if (opa > 1.0) {
                                                opa = 1.0;
                                            }
                                        }

                                        double dopa, ropa, red, green, blue, rd, ord, topa;

                                        // The reflection starts half a step dimmer than the image,
                                        // with a floor of 0.5.
                                        topa = opa - 0.5;
                                        if (topa < 0.5) {
                                            topa = 0.5;
                                        }

                                        // Each column is resampled on its own, and its visible
                                        // height shrinks linearly from startyheight to stopyheight
                                        // across the width, which gives the card a perspective
                                        // tilt.
                                        for (int x = 0; x < sw; x++) {

                                            // Source rows advanced per destination row. With sh =
                                            // 100 and curyheight = 80 the step is 1.25, so the
                                            // column is squeezed into 80 rows.
                                            ystep = (double) sh / curyheight;

                                            dopa = topa;

                                            dy = sh;

                                            int desy = sh;

                                            // Writing of the reflection starts just below the
                                            // image bottom and moves downward while the image
                                            // itself is written upward from desy.
                                            int mdesy = (int) (dy + 1.5);

                                            int sourcexx = source.x + x;

                                            while (dy >= 0) {

                                                int y = (int) dy;

                                                // rd and ord are the weights between row y and the
                                                // row above it (source_offs0 - bw). This reads one
                                                // row above source.y + y, so the source rect needs
                                                // at least one row of scrb above it.
                                                rd = (dy - y);
                                                ord = (1.0 - rd);

                                                // When the card is faded the weights are scaled
                                                // below one, which darkens the pixel toward black
                                                // instead of using alpha.
                                                if (opa < 1.0) {
                                                    rd = rd * opa;
                                                    ord = ord * opa;
                                                }

                                                source_offs0 = bw * (source.y + y);

                                                source_offs0 += sourcexx;

                                                val = sdata[source_offs0];

                                                source_offs1 = source_offs0 - bw;

                                                val1 = sdata[source_offs1];

                                                red = (rd * ((val & 0x00FF0000) >> 16)) + (ord * ((val1 & 0x00FF0000) >> 16));
                                                green = (rd * ((val & 0x0000FF00) >> 8)) + (ord * ((val1 & 0x0000FF00) >> 8));
                                                blue = (rd * ((val & 0x000000FF) >> 0)) + (ord * ((val1 & 0x000000FF) >> 0));

                                                source_offs0 = desy * sw + x;

                                                if (source_offs0 >= 0 && source_offs0 < ddata.length) {
                                                    // The image pixel is always written opaque, and the
                                                    // bounds check drops writes that fall outside the
                                                    // worker buffer.
                                                    ddata[source_offs0] = 0xFF000000 | (((int) red) << 16) | (((int) green) << 8) | ((int) blue);
                                                }

                                                // The reflection starts at topa brightness and loses
                                                // 0.004 per row. From 0.5 it reaches zero after
                                                // about 125 rows, and past that no mirror pixels are
                                                // written.
                                                if (dopa > 0) {

                                                    // dopa multiplies the already attenuated color
                                                    // again, so each mirror row gets darker both from
                                                    // dopa falling and from the compounded product.
                                                    ropa = dopa * red;
                                                    red = ropa;

                                                    ropa = dopa * green;
                                                    green = ropa;

                                                    ropa = dopa * blue;
                                                    blue = ropa;

                                                    dopa -= 0.004;

                                                    // mirror position
                                                    other_offs = mdesy * sw + x;
                                                    if (other_offs >= 0 && other_offs < ddata.length) {
                                                        ddata[other_offs] = 0xFF000000 | (((int) red) << 16) | (((int) green) << 8) | ((int) blue);
                                                    }
                                                }

                                                dy = dy - ystep;
                                                desy--;
                                                mdesy++;
                                            }

                                            // clear the rest!
                                            while (desy >= 0) {

                                                source_offs0 = desy * sw + x;

                                                if (source_offs0 >= 0 && source_offs0 < ddata.length) {
                                                    ddata[source_offs0] = 0 << 24 | 0;
                                                }

                                                desy--;
                                            }

                                            // A negative ydecreasestep, used when the tilt is
                                            // reversed, makes the column height grow across the
                                            // width instead.
                                            curyheight -= ydecreasestep;
                                        }

                                        // paint the image
                                        int drawwidth = source.width - (int) (tilt * 40);
                                        if (drawwidth < 40) {
                                            drawwidth = 40;
                                        }

                                        int drawxoff = (source.width - drawwidth) / 2;

                                        int drawheight = source.height * 3 / 2 - (int) (tilt * 40);
                                        if (drawheight < 60) {
                                            drawheight = 60;
                                        }

                                        int drawyoff = (source.height * 3 / 2 - drawheight) / 6;

                                        // set rect in carousel!
                                        Rectangle car = new Rectangle();

                                        car.x = xpos + drawxoff;
                                        car.y = vh / 2 - source.height / 2 + drawyoff;
                                        car.width = drawwidth;
                                        car.height = drawheight;

                                        // carouselrects records where each card was drawn so mouse
                                        // handling can hit-test it. It is filled from worker
                                        // threads, and Hashtable keeps the concurrent puts
                                        // synchronized.
                                        carouselrects.put(image, car);

                                        // Each worker paints through its own Graphics copy, so
                                        // restoring the composite only affects that worker.
                                        Composite old = ((Graphics2D) g).getComposite();

                                        // Beyond four steps the card fades out over the next
                                        // eight. At distance 10 the alpha is 0.25, and below 0.05
                                        // the card is not drawn. Its carousel rect is still
                                        // recorded.
                                        if (disttocur_ < -4.0 || disttocur_ > 4.0) {
                                            float fdist = (float) (disttocur_);
                                            if (fdist < 0) {
                                                fdist = -fdist;
                                            }
                                            float alpha = 1 - (fdist - 4.0f) / 8.0f;
                                            if (alpha < 0.05) {
                                                // do not paint!
                                                continue;
                                            }
                                            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                                        }

                                        g.drawImage(bfr[thread], car.x, car.y, car.width, car.height, null);

                                        rendered++;

                                        ((Graphics2D) g).setComposite(old);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace(System.out);

                    }


                }
            }

            Worker workers[] = new Worker[cpus];
            Thread threads[] = new Thread[cpus];
            Worker currw;
            Thread currt;

            // Assumes the current category has at least one rect, because index 0 is read below
            // for the card width.
            int npics = imagerects[currentcat].length;

            /**
             * Let's split the work by npics and cpu count
             *
             * Image 0 is first
             */
            int start = 0;

            carouselrects = new Hashtable<Integer, Rectangle>();

            Rectangle source = new Rectangle(imagerects[currentcat][0]);

            // this is the virtual view area, width of the panel visible area divided by width of a thumb = the half thumb count
            int fitsinview = vw / source.width / 2 + 6;

            int perthread = fitsinview;
            int stop = npics;

            int[] imagestopaint, picstopaint;

            int count;

            if (stop >= start) {

                for (int i = 0; i < cpus; i++) {

                    imagestopaint = new int[stop - start];

                    count = 0;

                    // Thread 0 takes every image before the current one and advances start past
                    // them, so later slices never include them.
                    if (i == 0) {

                        // paint the items before the current one
                        for (int pic = start; pic < stop; pic++) {

                            if (pic < this.curCarouselImage) {

                                if (pic != this.curCarouselImage) {
                                    imagestopaint[count] = pic;
                                    count++;
                                    start++;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {

                        // paint rest of the items

                        for (int pic = stop - 1; pic >= start; pic--) {

                            if (pic > this.curCarouselImage) {

                                if (pic != this.curCarouselImage) {
                                    imagestopaint[count] = pic;
                                    count++;
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // copy only the used entries
                    picstopaint = new int[count];

                    for (int pic = 0; pic < count; pic++) {
                        picstopaint[pic] = imagestopaint[pic];
                    }

                    workers[i] = new Worker(i, picstopaint, g.create(), thumbdescoff);
                    threads[i] = new Thread(workers[i]);

                    threads[i].start();

                    // Limits the next slice to perthread images past start. With two threads the
                    // cpus - 2 check is true on the first pass, so it reopens to npics, and the
                    // second thread covers every image right of center.
                    stop = start + perthread;

                    if (i == cpus - 2 && stop < npics) {
                        stop = npics;
                    }
                }

                try {

                    // Both side threads must finish before the center card is painted, so it
                    // always ends up on top.
                    for (int i = 0; i < cpus; i++) {
                        threads[i].join();
                    }

                    // lastly paint the current carousel item!!

                    imagestopaint = new int[1];
                    imagestopaint[0] = this.curCarouselImage;

                    // The center card runs on a fresh thread but is joined immediately, so it
                    // works like a synchronous call that reuses the Worker code and buffer 0.
                    currw = new Worker(0, imagestopaint, g.create(), thumbdescoff);
                    currt = new Thread(currw);

                    currt.start();
                    currt.join();

                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

            paintDone = true;

            return;
        }

        /**
         * STARTPAGE ONLY!
         */
        if (mode == 0) {

            // calculate width, height and offsets in case many cats visible...
            int visibleCats = 0;

            // Bits 0 to 4 of m_ShowCats enable categories 0 to 4. Only the enabled ones are
            // counted for centering.
            if ((m_Parent.m_ShowCats & 1) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 2) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 4) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 8) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 16) > 0) {
                visibleCats++;
            }

            int cd = (m_Parent.m_isDR) ? 20 : 40;

            // The tile size fits five categories with six gaps of cd, capped so a tile plus two
            // gaps fits the height. It stays the same however many categories are visible.
            int cw = (w - (6 * cd)) / 5; // 5 cats max
            if (cw > h - cd * 2) {
                cw = h - cd * 2;
            }

            // Centers the visible tiles horizontally. With w = 1000, cd = 40, cw = 152 and three
            // visible, xoff = (920 - 536) / 2 + 40 = 232.
            int xoff = (w - 2 * cd - (cw * visibleCats + (visibleCats - 1) * cd)) / 2 + cd;

            int yoff = ((h - cw) / 2) - 20;

            Rectangle selRec = null;

            int visibleCount = -1;

            for (int i = 0; i < 5; i++) {

                // Hidden categories keep their previous catrects entry, since it is neither set
                // nor cleared here.
                if ((m_Parent.m_ShowCats & (1 << i)) == 0) {
                    continue;
                }

                visibleCount++;

                catrects[i] = new Rectangle(xoff + visibleCount * cw + visibleCount * cd, yoff, cw, cw);

                Rectangle inner = new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 6, yoff - 6, cw + 12, cw + 12);

                if (pics[i] == null || pics[i].isEmpty()) {
                    // just a rectangle...
                    g2.setColor(Color.BLACK);
                    g2.setStroke(new BasicStroke(5));
                    g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 4, yoff - 4, cw + 8, cw + 8, 30, 30);
                } else {

                    // make sure that current is not over the size of items in the list
                    if (catcurs[i] >= pics[i].size()) {
                        catcurs[i] = pics[i].size() - 1;
                    }

                    // make sure that previous is not over the size of items in the list
                    if (catcurspre[i] >= pics[i].size()) {
                        catcurspre[i] = pics[i].size() - 1;
                    }

                    // While a scroll animation runs on the hovered tile, the strip stays centered
                    // on the previous image and jumpoffset slides it toward the new one.
                    int centerIndex = catcurscroll >= 0 && hasmouse[i] ? catcurspre[i] : catcurs[i];

                    BufferedImage bi = pics[i].get(centerIndex).getImageThumbnail();

                    if (bi == null) {
                        bi = pics[i].get(catcurs[i]).getDisplayImage(true);
                    }

                    if (bi != null) {

                        int jumpoffset = 0;

                        if (catcurscroll >= 0 && hasmouse[i]) {

                            // inner.height is the image height
                            int steph = (inner.height + 10) / 10;

                            if (catcurs[i] > catcurspre[i]) {
                                jumpoffset = -(steph * catcurscroll);
                            } else {
                                jumpoffset = (steph * catcurscroll);
                            }
                        }

                        if (hasmouse[i]) {
                        }

                        for (int cpic = 0; cpic < pics[i].size(); cpic++) {

                            int dist = cpic - centerIndex;

                            int pdist = (inner.height + 10) * dist;

                            // calculate y pos without the yoff!
                            if (inner.y + pdist + jumpoffset + inner.height >= 0 && inner.y + pdist + jumpoffset < h) {

                                bi = pics[i].get(cpic).getImageThumbnail();

                                if (bi == null) {
                                    bi = pics[i].get(cpic).getDisplayImage(true);
                                }

                                if (bi != null) {
                                    /**
                                     * Paint the rope image!
                                     */
                                    int pw = bi.getWidth();
                                    int ph = bi.getHeight();

                                    int sxoff = 0;
                                    int syoff = 0;
                                    int sw = pw;
                                    int sh = ph;

                                    // Takes the largest centered square of the thumbnail. For
                                    // 300x200 that is a 200 px square starting at x = 50.
                                    if (pw <= ph) {
                                        sxoff = 0;
                                        sh = pw;
                                        syoff = (ph - pw) / 2;
                                    } else {
                                        syoff = 0;
                                        sw = ph;
                                        sxoff = (pw - ph) / 2;
                                    }

                                    g2.drawImage(bi, inner.x, inner.y + pdist + jumpoffset, inner.x + inner.width + 1, inner.y + inner.height + 1 + pdist + jumpoffset, sxoff, syoff, sxoff + sw, syoff + sh, null);

                                    drawPatches(new Rectangle(xoff + visibleCount * cw + visibleCount * cd, yoff + pdist + jumpoffset, cw + 20, cw + 20), g2, pics[i].get(cpic));

                                    // draw the background rounded box
                                    g2.setColor(getBackground());
                                    g2.setStroke(new BasicStroke(8));
                                    g2.drawRoundRect(inner.x - 3, inner.y + pdist - 3 + jumpoffset, inner.width + 1 + 5, inner.height + 1 + 5, 34, 34);

                                    Color bg = getBackground();
                                    Color fade = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128);

                                    g2.setColor(fade);
                                    // Neighbour images in the strip get a half transparent
                                    // background veil so they recede behind the center tile.
                                    g2.fillRoundRect(inner.x - 3, inner.y + pdist - 3 + jumpoffset, inner.width + 1 + 5, inner.height + 1 + 5, 34, 34);
                                }
                            }
                        }

                        /**
                         * Now paint the upper and lower gradient...
                         */
                        Color bg = getBackground();
                        Color fade = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);

                        // Top and bottom gradients fade the scrolling strip into the background at
                        // the panel edges.
                        GradientPaint gp = new GradientPaint(0f, 0f, bg, 0f, inner.height / 2, fade);
                        Paint oldp = g2.getPaint();

                        g2.setPaint(gp);
                        g2.fillRect(inner.x, 0, inner.width, inner.height / 2);

                        gp = new GradientPaint(0f, h, bg, 0f, h - inner.height / 2, fade);
                        g2.setPaint(gp);
                        g2.fillRect(inner.x, h - inner.height / 2, inner.width, inner.height / 2 + 2);

                        g2.setPaint(oldp);

                        bi = pics[i].get(centerIndex).getImageThumbnail();

                        if (bi == null) {

                            bi = pics[i].get(centerIndex).getDisplayImage(true);
                        }

                        if (bi != null) {
                            /**
                             * Paint the center image!
                             */
                            int pw = bi.getWidth();
                            int ph = bi.getHeight();

                            int sxoff = 0;
                            int syoff = 0;
                            int sw = pw;
                            int sh = ph;

                            if (pw <= ph) {
                                sxoff = 0;
                                sh = pw;
                                syoff = (ph - pw) / 2;
                            } else {
                                syoff = 0;
                                sw = ph;
                                sxoff = (pw - ph) / 2;
                            }

                            g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1, inner.y + inner.height + 1, sxoff, syoff, sxoff + sw, syoff + sh, null);

                            drawPatches(new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 10 + 10, yoff - 10 + 10, cw + 20, cw + 20), g2, pics[i].get(centerIndex));

                            if (catcurscroll > 0 && hasmouse[i]) {

                                // paint the currently selected image on top of this
                                Composite oldc = g2.getComposite();

                                // Cross-fades the newly selected image in over the old one. Alpha
                                // grows by 0.1 per scroll step, so catcurscroll has to stay at or
                                // below 10.
                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f * catcurscroll));

                                bi = pics[i].get(catcurs[i]).getImageThumbnail();

                                if (bi == null) {
                                    bi = pics[i].get(catcurs[i]).getDisplayImage(true);
                                }

                                if (bi != null) {
                                    /**
                                     * Paint the center image!
                                     */
                                    pw = bi.getWidth();
                                    ph = bi.getHeight();

                                    sxoff = 0;
                                    syoff = 0;
                                    sw = pw;
                                    sh = ph;

                                    if (pw <= ph) {
                                        sxoff = 0;
                                        sh = pw;
                                        syoff = (ph - pw) / 2;
                                    } else {
                                        syoff = 0;
                                        sw = ph;
                                        sxoff = (pw - ph) / 2;
                                    }

                                    g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1, inner.y + inner.height + 1, sxoff, syoff, sxoff + sw, syoff + sh, null);

                                    drawPatches(new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 10 + 10, yoff - 10 + 10, cw + 20, cw + 20), g2, pics[i].get(catcurs[i]));
                                }

                                g2.setComposite(oldc);
                            }
                        }

                        // draw the frame!
                        if (hasmouse[i]) {
                            g2.setColor(getBackground());
                            g2.setStroke(new BasicStroke(8));
                            g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 10, yoff - 10, cw + 20, cw + 20, 34, 34);
                            selRec = new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 10, yoff - 10, cw + 20, cw + 20);
                        } else {
                            g2.setColor(getBackground());
                            g2.setStroke(new BasicStroke(8));
                            g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 10, yoff - 10, cw + 20, cw + 20, 34, 34);
                        }

                        g2.setStroke(new BasicStroke(3));

                        GradientPaint gp1 = new GradientPaint(xoff + visibleCount * cw + visibleCount * cd, yoff, new Color(255, 255, 255, 64), xoff + visibleCount * cw + visibleCount * cd, yoff + cw / 2, new Color(0, 0, 0, 64));
                        Paint oldp1 = g2.getPaint();

                        g2.setPaint(gp1);
                        g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 6, yoff - 6, cw + 12, cw + 12, 30, 30);

                        g2.setPaint(oldp1);
                    }

                }

                // the label - calculate size...
                g2.setColor(new Color(0, 0, 0, 64));
                g2.fillRoundRect(inner.x, inner.y + inner.height + 6 + 5, inner.width + 1, 38, 28, 28);

                g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));
                int fw = g2.getFontMetrics().stringWidth(catnames[i]);

                g2.setColor(Color.BLACK);
                g2.drawString(catnames[i], xoff + visibleCount * cw + visibleCount * cd + (cw - fw) / 2 + 1, yoff + cw + 31 + 1);
                g2.setColor(Color.WHITE);
                g2.drawString(catnames[i], xoff + visibleCount * cw + visibleCount * cd + (cw - fw) / 2, yoff + cw + 31);

                g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                g2.setColor(Color.LIGHT_GRAY);
                if (empties[i]) {
                    String noi = ResImg.L_BROWSER_NO_IMAGES;

                    fw = g2.getFontMetrics().stringWidth(noi);
                    g2.drawString(noi, xoff + visibleCount * cw + visibleCount * cd + (cw - fw) / 2, yoff + cw + 50);
                } else {
                    String nums = "" + pics[i].size();
                    fw = g2.getFontMetrics().stringWidth(nums);
                    g2.drawString(nums, xoff + visibleCount * cw + visibleCount * cd + cw - fw - 10, yoff + cw + 50);

                    if (minmaxdates[i] != null) {

                        int fw2 = g2.getFontMetrics().stringWidth(minmaxdates[i]);

                        // Shows the full date range only if it fits beside the count with 24 px to
                        // spare. Otherwise only the part before the first dash is shown.
                        if (fw2 + fw + 24 < cw) {
                            g2.drawString(minmaxdates[i], xoff + visibleCount * cw + visibleCount * cd + 10, yoff + cw + 50);
                        } else {
                            String[] stripped = minmaxdates[i].split("-");
                            g2.drawString(stripped[0], xoff + visibleCount * cw + visibleCount * cd + 10, yoff + cw + 50);
                        }
                    }
                }

            }

            if (selRec != null) {
                g2.setColor(new Color(196, 207, 230));
                g2.setStroke(new BasicStroke(5));
                g2.drawRoundRect(selRec.x, selRec.y, selRec.width, selRec.height, 34, 34);
            }

        }

        if (mode >= 1) {

            for (int cat = 0; cat < maxcats; cat++) {

                // Outside intramode, modes 2 and up draw only the current category.
                if (!intramode && mode >= 2 && cat != currentcat) {
                    continue;
                }

                // Empty categories or those without layout rects are skipped entirely, including
                // their header.
                if (pics[cat].isEmpty() || imagerects[cat] == null) {
                    continue;
                }

                boolean expanded = true;

                if (mode == 1 || (mode == 2 && intramode)) {
                    expanded = expandedcats[cat];
                }

                // paint category header thumbnail
                if (mode == 1 || intramode) {

                    // The header sits above the first thumbnail rect. Small headings use a 22 px
                    // strip placed 61 px lower than the 80 px full header.
                    int catyoff = imagerects[cat][0].y - 100 - 8;
                    if (showSmallHeadings) {
                        catyoff += 61;
                    }

                    Color headerc = getBackground();
                    // Brightening the background by 10 per channel has no clamp, so the background
                    // channels must stay at or below 245 or Color throws. The line color must
                    // likewise stay at or above 10.
                    headerc = new Color(headerc.getRed() + 10, headerc.getGreen() + 10, headerc.getBlue() + 10);
                    g2.setColor(headerc);

                    if (showSmallHeadings) {
                        g2.fillRect(0, catyoff + 7, getWidth(), 22);
                    } else {
                        g2.fillRect(0, catyoff + 8, getWidth(), 80);
                    }

                    Color linec = getBackground();
                    linec = new Color(linec.getRed() - 10, linec.getGreen() - 10, linec.getBlue() - 10);

                    g2.setColor(linec);
                    g2.setStroke(new BasicStroke(1));

                    BufferedImage bi = pics[cat].get(0).getImageThumbnail();

                    if (bi == null) {
                        bi = pics[cat].get(0).getDisplayImage(true);
                    }

                    if (bi != null) {

                        if (!showSmallHeadings) {

                            /**
                             * Paint the header thumbnail!
                             */
                            int pw = bi.getWidth();
                            int ph = bi.getHeight();

                            int sxoff = 0;
                            int syoff = 0;
                            int sw = pw;
                            int sh = ph;

                            if (pw <= ph) {
                                sxoff = 0;
                                sh = pw;
                                syoff = (ph - pw) / 2;
                            } else {
                                syoff = 0;
                                sw = ph;
                                sxoff = (pw - ph) / 2;
                            }

                            // The 55 px header thumbnail is cached by image ID and rebuilt when
                            // the source image's hashCode differs from the one stored with it,
                            // which is how a changed thumbnail is detected.
                            BufferedImage cached = catthumbcache.get(pics[cat].get(0).getImageID());

                            if (cached != null) {
                                if (!m_CatThumbHashCache.get(pics[cat].get(0).getImageID()).equals(bi.hashCode())) {
                                    // this image has changed, use new thumbnail
                                    cached = null;
                                }
                            }

                            if (cached == null) {

                                cached = (BufferedImage) createImage(55, 55);
                                Graphics2D cg = cached.createGraphics();

                                cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                                cg.drawImage(bi, 0, 0, 55, 55, sxoff, syoff, sxoff + sw, syoff + sh, null);

                                cg.dispose();
                                catthumbcache.put(new Integer(pics[cat].get(0).getImageID()), cached);
                                m_CatThumbHashCache.put(new Integer(pics[cat].get(0).getImageID()), bi.hashCode());
                            }

                            g2.drawImage(cached, 18, 19 + catyoff, null);
                            g2.setColor(headerc);
                            g2.setStroke(new BasicStroke(8));
                            g2.drawRoundRect(16, 17 + catyoff, 56 + 4, 56 + 4, 20, 20);

                            if (oncatheader[cat]) {
                                g2.setColor(new Color(255, 255, 255, 20));
                                g2.setStroke(new BasicStroke(6));
                                g2.drawRoundRect(16, 17 + catyoff, 56 + 4, 56 + 4, 20, 20);

                                g2.setColor(new Color(255, 255, 255, 40));
                                g2.setStroke(new BasicStroke(4));
                                g2.drawRoundRect(16 + 1, 17 + catyoff + 1, 56 + 2, 56 + 2, 20, 20);
                            }

                            // draw the expander button
                            g2.setStroke(new BasicStroke(3));

                            Paint oldp = g2.getPaint();

                            if (expanded) {
                                // expanded
                                g2.setColor(new Color(0, 0, 0, 20));
                                g2.fillRoundRect(20 + 2, 21 + catyoff + 2, 48, 48, 16, 16);

                                GradientPaint gp = new GradientPaint(20, catyoff + 21, new Color(0, 0, 0, 86), 20 + 52, catyoff + 21 + 52, new Color(255, 255, 255, 86));
                                g2.setPaint(gp);

                                g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16, 16);
                            } else {
                                // collapsed
                                g2.setColor(new Color(255, 255, 255, 20));
                                g2.fillRoundRect(20 + 2, 21 + catyoff + 2, 48, 48, 16, 16);

                                GradientPaint gp = new GradientPaint(20, catyoff + 21, new Color(255, 255, 255, 86), 20 + 52, catyoff + 21 + 52, new Color(0, 0, 0, 86));
                                g2.setPaint(gp);

                                g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16, 16);
                            }

                            g2.setPaint(oldp);
                        } else {
                            // a black triangle
                            Polygon p = new Polygon();
                            if (expanded) {
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                                p.addPoint(10 + 1 + 10, 15 + catyoff - 3);
                                p.addPoint(6 + 10, 15 + catyoff + 10 - 3);
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                            } else {
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                                p.addPoint(10 + 1 + 10, 15 + catyoff + 5 - 3);
                                p.addPoint(10 + 1, 15 + catyoff + 10 - 3);
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                            }

                            g2.setColor(Color.BLACK);
                            g2.fill(p);
                            g2.setColor(Color.LIGHT_GRAY);
                            g2.setStroke(new BasicStroke(1));
                            g2.draw(p);
                        }

                        // draw the category name
                        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));

                        g2.setColor(Color.BLACK);
                        g2.drawString(catnames[cat], (showSmallHeadings ? 20 + 10 : 90 + 1), (showSmallHeadings ? 25 : 45) + 1 + catyoff - 3);
                        g2.setColor(Color.WHITE);
                        g2.drawString(catnames[cat], (showSmallHeadings ? 20 + 10 : 90), (showSmallHeadings ? 25 : 45) + catyoff - 3);

                        int chw = g2.getFontMetrics().stringWidth(catnames[cat]);

                        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                        g2.setColor(Color.LIGHT_GRAY);
                        String nums = "" + pics[cat].size();

                        // minmaxdates may be null here, in which case the string concatenation
                        // prints it as text.
                        g2.drawString(minmaxdates[cat] + ", " + nums + " " + (pics[cat].size() > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE), (showSmallHeadings ? chw + 40 : 90), (showSmallHeadings ? 25 : 45 + 20) + catyoff - 3);
                    }
                }

                if (!expanded) {
                    continue;
                }

                if (imagerects != null && imagerects[cat] != null) {

                    g2.setStroke(new BasicStroke(5));

                    int c = 0;

                    for (Rectangle rec : imagerects[cat]) {

                        // A null rect ends the category, and so does running out of images.
                        if (rec == null) {
                            break;
                        }
                        BufferedImage bi;

                        if (UITools.isMac()) {

                            float fsize = RomexisLookAndFeel.getFont().getSize2D();

                            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 1f));
                        } else {

                            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                        }

                        if (pics[cat].size() <= c) {
                            break;
                        }

                        CDecodedImage cdi = pics[cat].get(c);

                        // draw image background colors
                        Color bgl = getBackground();

                        // Selected images get a slightly bluer tint than the plain +10 of
                        // unselected ones. Both are clamped at 255.
                        int nred = (cdi.isSelected()) ? bgl.getRed() + 5 : bgl.getRed() + 10;
                        int ngreen = (cdi.isSelected()) ? bgl.getGreen() + 7 : bgl.getGreen() + 10;
                        int nblue = (cdi.isSelected()) ? bgl.getBlue() + 9 : bgl.getBlue() + 10;

                        if (nred > 255) {
                            nred = 255;
                        }
                        if (ngreen > 255) {
                            ngreen = 255;
                        }
                        if (nblue > 255) {
                            nblue = 255;
                        }

                        Color nbgl = new Color(nred, ngreen, nblue);

                        g2.setColor(nbgl);

                        g2.fillRoundRect(rec.x - 4, rec.y - 4, rec.width + 8, rec.height + thumbdescoff + 8, 10, 10);

                        bi = cdi.getImageThumbnail();

                        if (bi == null) {
                            bi = cdi.getDisplayImage(true);
                        }

                        if (bi == null) {
                            c++;
                            continue;
                        }

                        int sxoff = 0, syoff = 0, sw = 0, sh = 0;

                        int pw = bi.getWidth();
                        int ph = bi.getHeight();

                        sxoff = 0;
                        syoff = 0;
                        sw = pw;
                        sh = ph;

                        // Scales the thumbnail to fit inside rec while keeping its aspect ratio,
                        // and centers it on the short axis. Unlike the header and start page it
                        // does not crop.
                        if (pw <= ph) {
                            sxoff = 0;
                            sh = rec.height + 1;
                            double reduc = (double) sh / (double) ph;
                            sw = (int) ((double) pw * reduc + 0.5);
                            syoff = 0;
                            sxoff = (rec.width - sw) / 2;
                        } else {
                            sxoff = 0;
                            sw = rec.width + 1;
                            double reduc = (double) sw / (double) pw;
                            sh = (int) ((double) ph * reduc + 0.5);
                            if (sh > rec.height + 1) {
                                sh = rec.height + 1;
                                reduc = (double) sh / (double) ph;
                                sw = (int) ((double) pw * reduc + 0.5);
                                syoff = 0;
                                sxoff = (rec.width - sw) / 2;
                            } else {
                                sxoff = 0;
                                syoff = (rec.height - sh) / 2;
                            }
                        }

                        // thumbnail cache lookup

                        BufferedImage cached = thumbcache.get(cdi.getImageID());

                        if (cached != null) {
                            // compare cached and actual picture hashcode, if image is different then remove cached
                            if (!m_ThumbHashCache.get(cdi.getImageID()).equals(bi.hashCode())) {
                                cached = null;
                            }
                        }

                        // Rebuilt also when the fitted size changes, for example on resize.
                        if (cached == null || cached.getWidth() != sw || cached.getHeight() != sh) {

                            // sw, sh can be negative while changing with in the scroll panel!
                            if (sw > 0 && sh > 0) {

                                cached = (BufferedImage) createImage(sw, sh);
                                Graphics2D cg = cached.createGraphics();

                                cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                                cg.drawImage(bi, 0, 0, sw, sh, null);
                                cg.dispose();
                                thumbcache.put(new Integer(cdi.getImageID()), cached);
                                m_ThumbHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
                            }
                        }

                        g2.drawImage(cached, rec.x + sxoff, rec.y + syoff, null);

                        drawPatches(rec, g2, cdi);

                        g2.setStroke(new BasicStroke(5));

                        if (cdi.isSelected()) {

                            // The edited image gets a brighter frame, but prerendering never shows
                            // the edit highlight. Unselected images get a gray frame only when
                            // edited or prerendered.
                            if (prerend || c != currentedit || cat != currenteditcat) {
                                g2.setColor(new Color(196, 207, 230));
                            } else {
                                g2.setColor(new Color(244, 255, 255));
                            }

                            g2.drawRoundRect(rec.x - 6, rec.y - 6, rec.width + 12, rec.height + thumbdescoff + 12, 10, 10);
                        } else {
                            g2.setColor(Color.GRAY);
                            if (prerend || (c == currentedit && cat == currenteditcat)) {
                                g2.drawRoundRect(rec.x - 6, rec.y - 6, rec.width + 12, rec.height + thumbdescoff + 12, 10, 10);
                            }
                        }

                        // paint bottom strip
                        String date = cdi.getImageDateTime();

                        int descoff = 0;

                        if (showUpdateDate || showImageDate) {
                            descoff += 16;
                        }

                        g2.setColor(Color.LIGHT_GRAY);

                        String updated = cdi.getCImage().getUpdatedDateTime();

                        // treat a blank updated date as missing
                        if (updated != null && updated.trim().length() < 1) {
                            updated = null;
                        }

                        int fw2 = g2.getFontMetrics().stringWidth(date);

                        if (updated != null && showUpdateDate) {

                            if (showImageDate) {

                                int fw = g2.getFontMetrics().stringWidth(updated);

                                // check if space
                                if (fw + fw2 < rec.width) {
                                    g2.drawString(date, rec.x, rec.y + rec.height + 16);
                                    g2.drawString(updated, rec.x + rec.width - fw, rec.y + rec.height + 16);
                                } else {

                                    int xoff = (rec.width - fw2) / 2;

                                    g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16);
                                }

                            } else {

                                int fw = g2.getFontMetrics().stringWidth(updated);
                                int xoff = (rec.width - fw) / 2;

                                g2.drawString(updated, rec.x + xoff, rec.y + rec.height + 16);
                            }

                        } else if (showImageDate) {

                            int xoff = (rec.width - fw2) / 2;
                            g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16);
                        }

                        if (showEvaluation) {

                            String eval = cdi.getEvaluationText();

                            if (eval != null && eval.trim().length() > 0) {

                                g2.getFontMetrics().stringWidth(eval);
                                Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(eval, g2);

                                Composite old = g2.getComposite();
                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                                g2.setColor(Color.DARK_GRAY);
                                g2.fillRoundRect(rec.x - 3, rec.y - 2 - 1, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10, 10);
                                g2.setComposite(old);
                                g2.setColor(Color.LIGHT_GRAY);
                                g2.drawString(eval, rec.x, rec.y + 9);
                            }
                        }

                        if (showToothSites) {

                            // The tooth site string is rebuilt from the mask on every paint and
                            // drawn right-aligned on a translucent badge.
                            ToothMask tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
                            String qstr = tm.makeQuadString(RxSettings.getGN(100, 0));

                            if (qstr != null && qstr.trim().length() > 0) {

                                int fw = g2.getFontMetrics().stringWidth(qstr);
                                Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(qstr, g2);

                                Composite old = g2.getComposite();
                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                                g2.setColor(Color.DARK_GRAY);
                                g2.fillRoundRect(rec.x + rec.width - fw - 3, rec.y - 2 - 1, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10, 10);
                                g2.setComposite(old);
                                g2.setColor(Color.LIGHT_GRAY);
                                g2.drawString(qstr, rec.x + rec.width - fw, rec.y + 9);
                            }
                        }

                        String comment = cdi.getCImage().getStringAttrib(2);

                        g2.setColor(Color.WHITE);

                        if (showComment) {

                            if (comment != null) {

                                JLabel lab = new JLabel(comment);
                                lab.setHorizontalTextPosition(JLabel.CENTER);
                                lab.setHorizontalAlignment(JLabel.CENTER);
                                lab.setForeground(Color.WHITE);

                                lab.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

                                // paint the label!, FIXED SIZE!
                                int lh = lab.getPreferredSize().height;

                                Dimension dim = new Dimension(rec.width, lh);

                                lab.setMinimumSize(dim);
                                lab.setPreferredSize(dim);
                                lab.setMaximumSize(dim);
                                lab.setSize(dim);

                                AffineTransform af = g2.getTransform();

                                // The translation is made on g, which is the same object as g2, so
                                // restoring g2's transform undoes it.
                                g.translate(rec.x, rec.y + rec.height + 5 + descoff);
                                lab.paint(g);

                                g2.setTransform(af);
                            } else {

                                // fade in the "add comment" hint on the edited image
                                if (!prerend && c == currentedit && cat == currenteditcat) {
                                    g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                                    String s = ResImg.L_BROWSER_ADD_COMMENT;

                                    Color c1 = getBackground();
                                    c1 = new Color(c1.getRed() + 10, c1.getGreen() + 10, c1.getBlue() + 10);
                                    Color c2 = Color.WHITE;

                                    // Blends the header color into white in ten steps.
                                    // m_AddCommentFadeCount must stay within 0 to 10, because only
                                    // overflow above 255 is clamped.
                                    int f1 = 10 - m_AddCommentFadeCount;
                                    int f2 = m_AddCommentFadeCount;

                                    int red = (f1 * c1.getRed() + f2 * c2.getRed()) / 10;
                                    int green = (f1 * c1.getGreen() + f2 * c2.getGreen()) / 10;
                                    int blue = (f1 * c1.getBlue() + f2 * c2.getBlue()) / 10;

                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }

                                    Color fade = new Color(red, green, blue);

                                    g2.setColor(fade);

                                    int fw = g2.getFontMetrics().stringWidth(s);

                                    int offx = (rec.width - fw) / 2;

                                    g2.drawString(s, rec.x + offx, rec.y + rec.height + 18 + descoff);

                                }
                            }
                        }

                        c++;
                    }
                }
            }

        }

        if (mode == 2) {
        }

        if (mode == 3) {
        }

    }

    int catcurs[] = new int[5];
    int catcurspre[] = new int[5];
    int catcurscroll = -1;

    boolean hasmouse[] = new boolean[5];
    Rectangle catrects[] = new Rectangle[5];
    /**
     * Layout rects per category. A row can end early with null entries.
     */
    Rectangle imagerects[][] = new Rectangle[5][];
    Hashtable<Integer, Rectangle> carouselrects;
    int curCarouselImage = 0;
    /**
     * Fractional offset of the carousel during animation, subtracted from each image's distance to
     * the center.
     */
    double jello = 0.0;
    Dimension largesize = null;
    int thumbdist = 31;
    int thumbdesc = 36;
    boolean showToothSites = true;
    boolean showImageDate = true;
    boolean showEvaluation = true;
    boolean showSmallHeadings = false;
    boolean showUpdateDate = true;
    boolean showComment = true;

    boolean intramode = false;
    JScrollPane m_ImagePanelScroll;
}
