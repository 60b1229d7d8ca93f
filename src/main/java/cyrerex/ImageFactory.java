/*
 * Loads icons lazily from URLs and builds resized, optionally recoloured images from a source
 * image using fixed borders. loadIcon hands out FastImageIcon objects, shared per URL through a
 * weak map when caching is on. Each icon reads the PNG header for its size and decodes pixels only
 * when first painted or asked for its image, falling back to the AWT toolkit for non-RGB PNGs,
 * failed decodes and other formats. strechImage copies the four corners unchanged, stretches or
 * tiles the edges and centre, tints the result with colorIt, and caches it under a key built from
 * every argument.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

import cyrerex.icons.Icons;

public class ImageFactory{
    
    /**
     * Maps CacheKey to finished strechImage results; entries are added but never removed here.
     */
    private static Hashtable m_ImageCache = new Hashtable(100); 
    private static Image m_NullImage;
    static{
        // A 1x1 transparent image shared by every call that cannot or need not build a real image.
        m_NullImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics g = m_NullImage.getGraphics();
        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, 1, 1);
    }
    /**
     * Counts getFromCache lookups that found nothing.
     */
    private static int m_CacheMissCount = 0;

    /**
     * Reuses the same icon for a URL while the URL key stays reachable.
     */
    private static WeakHashMap<URL,ImageIcon> m_IconHash = new WeakHashMap<URL,ImageIcon>();

    /**
     * Copies the stream into a byte array 256 bytes at a time until read reports end of stream.
     */
    private static final byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        while((read = input.read(buffer, 0, 256)) != -1){
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    /**
     * A null URL, for example from a resource that does not exist, gives a null icon instead of an
     * exception.
     */
    public static ImageIcon loadIcon(URL iconLocation){
        if(iconLocation == null){
            return null;
        }
        return loadIcon(iconLocation, true);
    }

    /**
     * Holds only the URL until a size, the image or painting is needed, so creating many icons
     * costs no decoding.
     */
    public static class FastImageIcon extends ImageIcon{
        URL furl;
        Image fimage;
        boolean ispng;
        PNGDecoder decoder;
        int width = -1;
        int height = -1;

        public FastImageIcon(URL url){
            super();
            furl = url;
            // The format is chosen by the URL text alone: any URL ending in png, in any case,
            // takes the PNG path.
            if(url.toString().toLowerCase().endsWith("png")){
                ispng = true;
                pngs++;
            }
            else{
                gifs++;
            }
        }

        @Override
        public Image getImage(){
            if(fimage != null){return fimage;}
            floadImage();
            return fimage;
        }

        @Override
        public synchronized void paintIcon(Component c, Graphics g, int x, int y){
            if(fimage == null){floadImage();}
            g.drawImage(fimage, x, y, c);
        }

        /**
         * Width and height are kept from the header before decoding so later size calls need no
         * second read.
         */
        private synchronized void floadImage(){
            long t2 = System.nanoTime();
            if(ispng){
                try{
                    if(decoder == null){
                        // Uses its own buffer sized like read_buf; floadImage is synchronized per
                        // icon only, not across icons.
                        decoder = new PNGDecoder(new ReusableBufferedInputStream(furl.openStream(), new byte[read_buf.length]));
                    }
                    if(width < 0){width = decoder.getWidth();}
                    if(height < 0){height = decoder.getHeight();}
                    if(decoder.isRGB()){
                        BufferedImage bi2 = new BufferedImage(decoder.getWidth(), decoder.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                        byte[] bufs = ((DataBufferByte)bi2.getRaster().getDataBuffer()).getData();
                        // The stride is width * 4 because ABGR stores four bytes per pixel, so
                        // decoded rows land directly in the image raster.
                        decoder.decode(ByteBuffer.wrap(bufs), decoder.getWidth() * 4, PNGDecoder.ABGR);
                        fimage = bi2;
                    }
                    else{
                        // PNGs that are not RGB are left to the toolkit, which loads them
                        // asynchronously; ImageIcon.loadImage tracks that load.
                        fimage = toolkit.createImage(furl);
                        super.loadImage(fimage);
                    }
                    // Dropping the decoder after use means a later size lookup opens a fresh
                    // stream.
                    decoder = null;
                }
                catch(Exception ex){
                    fimage = toolkit.createImage(furl);
                    super.loadImage(fimage);
                }
            }
            else{
                fimage = toolkit.createImage(furl);
                super.loadImage(fimage);
            }
            decoded++;
            summer2 += System.nanoTime() - t2;
        }

        /**
         * For PNGs only the header is read here, so asking for the size never decodes pixels;
         * other formats are loaded in full.
         */
        public int getIconWidth(){
            if(width >= 0){return width;}
            if(ispng){
                if(decoder == null){
                    try{
                        decoder = new PNGDecoder(new BufferedInputStream(furl.openStream()));
                    }
                    catch(IOException ex){}
                }
                width = decoder.getWidth();
            }
            else{
                if(fimage == null){floadImage();}
                width = fimage.getWidth(null);
            }
            return width;
        }

        public int getIconHeight(){
            if(height >= 0){return height;}
            if(ispng){
                if(decoder == null){
                    try{
                        decoder = new PNGDecoder(new BufferedInputStream(furl.openStream()));
                    }
                    catch(IOException ex){}
                }
                height = decoder.getHeight();
            }
            else{
                if(fimage == null){floadImage();}
                height = fimage.getHeight(null);
            }
            return height;
        }
    };

    private static long summer;
    private static long summer2;
    private static int calls;
    private static int cached;
    private static int decoded;
    private static int pngs;
    private static int gifs;

    public static volatile byte[] read_buf = new byte[8192];

    private static Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * Synchronized so the lookup and put on the shared map and the counters happen as one step.
     * With cache false a new icon is built on every call.
     */
    public static synchronized ImageIcon loadIcon(URL iconLocation, boolean cache){
        long t1 = System.nanoTime();
        ImageIcon iicon;
        if(cache){
            iicon = m_IconHash.get(iconLocation);
            if(iicon == null){
                iicon = new FastImageIcon(iconLocation);
                m_IconHash.put(iconLocation, iicon);
            }
            else{
                cached++;
            }
        }
        else{
            iicon = new FastImageIcon(iconLocation);
        }

        summer += System.nanoTime() - t1;

        calls++;

        return iicon;
    }

    public static ImageIcon loadIcon(Class clss, String name){
        // The name resolves relative to the given class, so a name without a leading slash looks
        // in that class's package.
        URL iconLocation = clss.getResource(name);
        return loadIcon(iconLocation);
    }

    public static ImageIcon loadIcon(String name){
        URL iconLocation = Icons.class.getResource(name);
        return loadIcon(iconLocation);
    }

    public static Image loadImage(String name){
        return loadImage(Icons.class, name);
    }

    public static Image loadImage(Class clss, String name){
        // Returns null when the resource is missing, since loadIcon then returns null.
        ImageIcon ii = loadIcon(clss.getResource(name));
        if (ii == null){return null;}
        return ii.getImage();
    }


    /**
     * Copies a w by h block at the same size; a zero or negative size draws nothing.
     */
    private static void copyPixels(Graphics g, Image src, int sx, int sy, int dx, int dy, int w, int h){
        if(w <= 0 || h <= 0){return;}
        g.drawImage(src, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
    }
    /**
     * Scales an sw by sh source block into a dw by dh destination block.
     */
    private static void copyPixels(Graphics g, Image src, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh){
        if(sh <= 0 || sw <= 0 || dw <= 0 || dh <= 0){return;}
        g.drawImage(src, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, null);
    }


    /**
     * Keys match only when they refer to the same Image and Color objects and all sizes and the
     * scale flag are equal.
     */
    static class CacheKey{
        private Image m_Image;
        private int m_Width;
        private int m_Height;
        private Color m_ForeColor;
        private Color m_BackColor;
        private int m_W1, m_W2, m_H1, m_H2;
        private boolean m_Scale;
        public CacheKey(Image i, int w, int h, Color fc, Color bc, int w1, int w2, int h1, int h2, boolean scale){
            this(i, w, h, fc, bc);
            m_W1 = w1; m_W2 = w2; m_H1 = h1; m_H2 = h2; m_Scale = scale;
        }
        public CacheKey(Image i, int w, int h, Color fc, Color bc){
            if(i == null){
                throw new IllegalArgumentException("Image parameter cannot be null");
            }
            m_Image = i; m_Width = w; m_Height = h; m_ForeColor = fc; m_BackColor = bc;
        }
        public boolean equals(Object o){
            CacheKey t = (CacheKey)o;
            return m_Image == t.m_Image && m_Width == t.m_Width && m_Height == t.m_Height &&
            m_ForeColor == t.m_ForeColor && m_BackColor == t.m_BackColor &&
            m_W1 == t.m_W1 && m_W2 == t.m_W2 && m_H1 == t.m_H1 && m_H2 == t.m_H2 && m_Scale == t.m_Scale;
        }
        /**
         * Built from fields that equals also compares, so equal keys always hash alike.
         */
        public int hashCode(){
            return m_Image.hashCode() + m_Width+m_Height;
        }
    }

    private static Image getFromCache(Image src, int w, int h, Color fc, Color bc, int w1, int w2, int h1, int h2, boolean scale){
        CacheKey key = new CacheKey(src, w, h, fc, bc, w1, w2, h1, h2, scale);
        Image img = (Image)m_ImageCache.get(key);
        if(img == null){
            m_CacheMissCount++;
        }
        return img;
    }

    private static void putIntoCache(Image image, Image src, int w, int h, Color fc, Color bc, int w1, int w2, int h1, int h2, boolean scale){
        CacheKey key = new CacheKey(src, w, h, fc, bc, w1, w2, h1, h2, scale);
        m_ImageCache.put(key, image);
    }

    /**
     * Each RGB channel becomes a blend in which full intensity gives the fore colour and zero
     * gives the back colour; alpha is kept. With fr=200 and br=50, channel 255 gives 200, 0 gives
     * 50, and 128 gives 100 + 25 = 125. The sum is capped at 255, and the source image is changed
     * in place and returned.
     */
    private static BufferedImage colorIt(BufferedImage src, Color fc, Color bc){
        int w = src.getWidth(null);
        int h = src.getHeight(null);
        int pxls[] = new int[w*h];
        src.getRGB(0,0,w,h,pxls, 0, w);

        int n = w*h;

        int fr = fc.getRed();
        int fg = fc.getGreen();
        int fb = fc.getBlue();

        int br = bc.getRed();
        int bg = bc.getGreen();
        int bb = bc.getBlue();

        for(int i=0;i<n;i++){
            int t = pxls[i];
            int pr = ((t >> 16) & 0xFF);
            int pg = ((t >> 8) & 0xFF);
            int pb = ((t >> 0) & 0xFF);

            pr = (pr*fr+127)/255 + ((255-pr)*br+127)/255;
            pg = (pg*fg+127)/255 + ((255-pg)*bg+127)/255;
            pb = (pb*fb+127)/255 + ((255-pb)*bb+127)/255;

            pr = pr>255?255:pr;
            pg = pg>255?255:pg;
            pb = pb>255?255:pb;

            t = (t & 0xFF000000) + (pr<<16) + (pg<<8) + (pb<<0);
            pxls[i] = t;
        }
        src.setRGB(0,0,w,h,pxls,0,w);
        return src;
    }

    /**
     * Caches by default.
     */
    public static Image strechImage(Image src, int w1, int w2, int h1, int h2, int w, int h, boolean scale, Color fc, Color bc){
        return strechImage(src, w1, w2 ,h1, h2, w, h, scale, fc, bc, true);
    }

    /**
     * w1 and w2 are the left and right border widths and h1 and h2 the top and bottom border
     * heights, kept unscaled. Example: a 30x20 source with w1=w2=10 and h1=h2=5 gives a centre of
     * 10x10; at 100x40 without scale, the 80x30 middle is filled with 8 by 3 tiles.
     */
    public static Image strechImage(Image src, int w1, int w2, int h1, int h2, int w, int h, boolean scale, Color fc, Color bc, boolean useCache){

        // Checked before the cache so a non-positive size never reaches CacheKey or allocation.
        if(w <= 0 || h <= 0){return m_NullImage;}
        if(useCache){
            Image cached = getFromCache(src, w, h, fc, bc, w1, w2, h1, h2, scale);
            if(cached != null){return cached;}
        }
        
        int sw = src.getWidth(null);
        int sh = src.getHeight(null);

        int mw = sw - w1 - w2;
        int mh = sh - h1 - h2;

        // With no middle strip in the source, a target larger than the borders cannot be filled,
        // and the tiling loops below could never advance.
        if( (mw <= 0 && w > w1+w2) || (mh <= 0 && h > h1+h2) ){
            throw new IllegalArgumentException("Unscalable size(s) (2) w1=" + w1 + " w2=" + w2 + " h1=" + h1 + " h2=" + h2 + " sw=" + sw + " sh=" + sh + " w=" + w + " h=" + h + " mh=" + mh + " mw=" + mw);
        }

        BufferedImage dst = null;
        try{
            dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        catch(Exception ex){
            // Image allocation can fail for very large sizes; the shared transparent image is
            // returned and nothing is cached.
            System.out.println("ImageFactory:stretchImage:" + ex);
            return m_NullImage;
        }

        Graphics g = dst.getGraphics();
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g.setColor(new Color(0, 0, 0, 0));
        g.fillRect(0, 0, w, h);

        // draw corners
        copyPixels(g, src, 0, 0, 0, 0, w1, h1);
        // Corners are copied at full size; a border of 0 skips its corners through copyPixels'
        // size check.
        copyPixels(g, src, 0, sh - h2, 0, h - h2, w1, h2);
        copyPixels(g, src, sw - w2, sh - h2, w - w2, h - h2, w2, h2);
        copyPixels(g, src, sw - w2, 0, w - w2, 0, w2, h1);

        // draw margins
        if(scale){
            copyPixels(g, src, 0 , h1, w1, mh, 0 , h1, w1, h - h1 - h2);
            copyPixels(g, src, sw - w2 , h1, w2, mh, w - w2 , h1, w2, h - h1 - h2);
        }
        else{
            int ty = h1;
            int hl = h - h1 - h2;
            // Tiles the source's middle strip of height mh down the left and right edges; the last
            // tile is cut to the height left.
            while(hl > 0){
                int th = hl > mh ? mh : hl;
                copyPixels(g, src, 0 , h1, 0 , ty, w1, th);
                copyPixels(g, src, sw - w2 , h1, w - w2 , ty, w2, th);
                ty += th;
                hl -= th;
            }
        }

        if(scale){
            copyPixels(g, src, w1, 0, mw, h1, w1, 0, w - w1 - w2, h1);
            copyPixels(g, src, w1, sh - h2, mw, h2, w1, h - h2, w - w1 - w2, h2);
        }
        else{
            int tx = w1;
            int wl = w - w1 - w2;
            while(wl > 0){
                // Same tiling across the top and bottom edges, mw at a time.
                int tw = wl > mw ? mw : wl;
                copyPixels(g, src, w1, 0, tx, 0, tw , h1);
                copyPixels(g, src, w1, sh - h2, tx, h - h2, tw, h2);
                tx += tw;
                wl -= tw;
            }
        }

        // draw center
        if(scale){
            copyPixels(g, src, w1, h1, mw, mh, w1, h1, w - w1 - w2, h - h1 - h2);
        }
        else{
            int ty = h1;
            int hl = h - h1 - h2;
            // Fills the centre row by row, each row tiled across with the source centre block.
            while(hl > 0){
                int th = hl > mh ? mh : hl;
                int tx = w1;
                int wl = w - w1 - w2;
                while(wl > 0){
                    int tw = wl > mw ? mw : wl;
                    copyPixels(g, src, w1, h1, tx, ty, tw, th);
                    tx += tw;
                    wl -= tw;
                }
                ty += th;
                hl -= th;
            }
        }
        // Tinting only happens when both colours are given.
        if(fc != null && bc != null){
            colorIt(dst, fc, bc);
        }
        if(useCache){
            putIntoCache(dst, src, w, h, fc, bc, w1, w2, h1, h2, scale);
        }
        return dst;
    }
}
