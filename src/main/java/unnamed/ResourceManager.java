/*
 * Keeps a static registry of the image and support files that each gadget uses, keyed by gadget
 * name and resource enum, and loads decoded images on demand. Loading a resource asks the key for
 * its path(s), gets or creates the gadget's entry, records the entry's URL(s), and counts each
 * entry that uses a URL in a shared usage list. When the last entry using a URL is unregistered,
 * the file record and any cached image for that URL are dropped. Images are decoded lazily in
 * getImage, with special handling for animated GIFs and BMPs. All state lives in static TreeMaps
 * with no locking, so calls are expected to come from one thread.
 */
package unnamed;

import com.renlalio.common.model.system.AdcSystem;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FileUtils;

import unnamed.ResourceEntry.ImageEntry;
import unnamed.ResourceEntry.SupportEntry;
import unnamed.SketchLibrary.SketchInfo;

public class ResourceManager {

    /**
     * Upper bound for BMPs decoded in readBmp: 8000 x 8000 gives maxCanvasPixels = 64,000,000,
     * which still fits in an int.
     */
    public static final Dimension maxCanvasSize = new Dimension(8000, 8000);
    /**
     * Limit checked by isWithinSizeLimit and quoted by sizeLimitMessage: 3840 x 2160 gives
     * maxDisplayPixels = 8,294,400.
     */
    public static final Dimension displaySize = new Dimension(3840, 2160);
    public static final int maxCanvasPixels = maxCanvasSize.width * maxCanvasSize.height;
    public static final int maxDisplayPixels = displaySize.width * displaySize.height;
    private static final DecimalFormat megapixelFormat = new DecimalFormat("#.#");

    /**
     * Shared zero-length result from getSupportUrls, so callers get an empty array instead of
     * null; every such caller receives the same instance.
     */
    private final static String[] emptyStrings = {};

    /**
     * Gadget name to resource key to the single entry object for that pair; getEntry fills it
     * lazily, and the entries it holds are the keys used in imageUrls, supportUrls and usages.
     */
    private static Map<String, Map<ImageResource, ImageEntry>> imageResources = new TreeMap<>();
    private static Map<String, Map<SupportResource, SupportEntry>> supportResources = new TreeMap<>();

    /**
     * Entry to the path it currently points at, in the form File.getPath produced; getImage only
     * decodes URLs that appear among these values.
     */
    private static Map<ImageEntry, String> imageUrls = new TreeMap<>();
    private static Map<SupportEntry, String[]> supportUrls = new TreeMap<>();

    /**
     * URL to every entry that currently uses it; this list acts as a reference count, and an empty
     * list triggers unloading of the file and the image.
     */
    private static Map<String, List<ResourceEntry<?>>> usages = new TreeMap<>();

    /**
     * URL to its File, filled by registerFile under File.getPath; readGif and readBmp look files
     * up here, so an image can only be decoded through them once its file is registered.
     */
    private static Map<String, File> files = new TreeMap<>();

    /**
     * Decoded images keyed by the form from normalizePath, filled lazily by getImage
     * and flushed by unloadImageResource(String).
     */
    private static Map<String, Image> images = new TreeMap<>();

    /**
     * Sketch images keyed by the sketch's image path; unlike images, they are never tied to usages
     * and are only dropped by clearAll.
     */
    private static Map<String, Image> sketches = new TreeMap<>();

    public static String getImageUrl(Gadget gadget, ImageResource key) {
        return getImageUrl(gadget.getGadgetName(), key);
    }

    /**
     * getEntry creates and registers an entry if none exists, so even a lookup for an unknown
     * gadget/key pair leaves an entry in imageResources; the result is null when no URL has been
     * registered for it.
     */
    public static String getImageUrl(final String gadgetName, ImageResource key) {
        ResourceEntry<?> entry = getEntry(gadgetName, key);
        return imageUrls.get(entry);
    }

    public static String[] getSupportUrls(Gadget gadget, SupportResource key) {
        return getSupportUrls(gadget.getGadgetName(), key);
    }

    public static String[] getSupportUrls(final String gadgetName, SupportResource key) {
        ResourceEntry<?> entry = getEntry(gadgetName, key);
        String[] entries = supportUrls.get(entry);
        return entries != null ? entries : emptyStrings;
    }

    /**
     * Concatenates the URLs of every key in order; keys with nothing registered add nothing, so
     * the list is empty when no key has URLs.
     */
    public static List<String> getAllSupportUrls(Gadget gadget, SupportResource[] keys) {
        List<String> list = new ArrayList<>();
        for (SupportResource key : keys) {
            list.addAll(Arrays.asList(getSupportUrls(gadget.getGadgetName(), key)));
        }
        return list;
    }

    /**
     * Tries the URL exactly as given, then its backslash form, so "res/a.png" still finds a file
     * that was registered as "res\a.png".
     */
    public static File getFile(String url) {
        if (files.containsKey(url)) {
            return files.get(url);
        }
        else {
            String norm = normalizePath(url);
            return norm != null ? files.get(norm) : null;
        }
    }

    /**
     * Lazily decodes and caches the image the first time a registered URL is requested; later
     * calls return the cached image. Lookup in images uses the backslash form, so a URL is only
     * decoded when imageUrls holds that same form. If the image is already cached or the URL is
     * unregistered, a sketch cached under the raw URL takes precedence. Otherwise the result is
     * whatever images holds, possibly null.
     */
    public static Image getImage(String url) {
        String norm = normalizePath(url);
        if (!isImageLoaded(norm) && imageUrls.containsValue(norm)) {
            Image image = loadImageFile(norm);
            // A failed decode is not cached, so the next call tries again.
            if (image != null) {
                images.put(norm, image);
            }
        }
        else {
            if (sketches.containsKey(url)) {
                return sketches.get(url);
            }
            // only log warning if URL was valid
            else if (norm != null && norm.length() > 0 && !imageUrls.containsValue(norm)) {
                log("Tried to get image for URL that isn't registered [" + norm + "]");
            }
        }
        return images.get(norm);
    }

    /**
     * Loads each sketch image at most once per path through ResourceLoader; the result is cached
     * even if it is null, so a load is not repeated until clearAll.
     */
    public static Image getSketchImage(SketchInfo info) {
        Image image;
        String key = info.getImagePath();
        if (key != null && key.length() > 0 && !sketches.containsKey(key)) {
            log("Loading sketch image for [" + info.getName() + "]");
            image = ResourceLoader.loadImage(key);
            sketches.put(key, image);
        }
        return sketches.get(key);
    }

    /**
     * Copies the file under its own name into the exports directory; a null or missing origin is
     * ignored.
     */
    public static void exportFile(File origin) {
        if (origin != null && origin.exists()) {
            String filename = origin.getName();
            // copy to exports
            File dest = new File(AdcSystem.getExportsDirectory(), filename);
            copyFile(origin, dest);
        }
    }

    /**
     * Places a registered resource file in the exports directory when the gadget is a user gadget
     * or is not exported, and always in the user directory's images folder. The file comes from
     * getFile, so the URL must already be registered, which loadImageResource ensures by calling
     * registerFile first.
     */
    private static void copyResourceFile(Gadget gadget, String url) {
        File origin, dest = null;
        if (url != null) {
            // copy image file
            origin = getFile(url);
            String filename = origin.getName();

            boolean isExternal = gadget.isUserGadget() || !gadget.isExported();
            boolean copyToImages = true;

            // first, copy image file to gadget exports
            if (isExternal) {
                dest = new File(AdcSystem.getExportsDirectory(), filename);
                copyFile(origin, dest);
            }

            // second, copy image to images directory
            if (copyToImages) {
                dest = new File(AdcSystem.getUserDirectory(), "images/" + filename);
                copyFile(origin, dest);
            }
        }
    }

    /**
     * Does nothing when the source is missing or when source and destination resolve to the same
     * absolute path, which avoids copying a file onto itself; I/O failures are logged and not
     * rethrown.
     */
    private static void copyFile(File origin, File dest) {
        try {
            if (origin.exists()) {
                if (!origin.getAbsolutePath().equals(dest.getAbsolutePath())) {
                    FileUtils.copyFile(origin, dest);
                }
            }
        }
        catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Clears every registry at once, including sketches and the usage counts; cached images are
     * dropped without flush, unlike unloadImageResource(String). The context string is only used
     * in the log message.
     */
    public static void clearAll(String context) {
        usages.clear();
        images.clear();
        sketches.clear();
        files.clear();
        imageUrls.clear();
        supportUrls.clear();
        imageResources.clear();
        supportResources.clear();
        log("Resources cleared due to [" + context + "]");
    }

    /**
     * Registers the key's current path for the gadget, or unregisters it when the key returns no
     * path.
     */
    public static void loadImageResource(Gadget gadget, ImageResource key) {
        String uri = key.getPath(gadget);
        if (uri != null) {
            ImageEntry entry = (ImageEntry)ResourceManager.getEntry(gadget.getGadgetName(), key);
            File file = new File(uri);
            // File.getPath gives the path in the platform's normal form, and that string is the
            // key shared by imageUrls, usages and files.
            String url = file.getPath();

            // check if entry already registered
            if (imageUrls.containsKey(entry)) {
                String oldUrl = imageUrls.get(entry);
                // if new url is same as old, return
                if (oldUrl.equals(url)) {
                    // Same path as before, so the existing registration, file and cached image are
                    // kept as they are.
                    return;
                }
                // remove old registration
                unregisterImage(oldUrl, entry);
            }

            log("\tLoading [" + key + "] for [" + gadget.getInfo().getName() + "]");
            // register new url
            registerImage(url, entry);
            // register new file
            if (!ResourceManager.isFileLoaded(url)) {
                ResourceManager.registerFile(file);
            }
            // copy image file
            if (key.shouldCopy()) {
                ResourceManager.copyResourceFile(gadget, url);
            }
        }
        else {
            ResourceManager.unloadImageResource(gadget, key);
        }
    }

    public static void loadImageResources(Gadget gadget, ImageResource[] keys) {
        for (ImageResource key : keys) {
            loadImageResource(gadget, key);
        }
    }

    /**
     * getEntry ensures the gadget's inner map exists, creating it if needed, so the two lookups
     * below cannot find a missing gadget; removing the last key also removes the gadget's map so
     * that printSummary counts only gadgets with entries.
     */
    public static void unloadImageResource(Gadget gadget, ImageResource key) {
        ImageEntry entry = (ImageEntry)getEntry(gadget.getGadgetName(), key);
        // remove from image urls
        if (imageUrls.containsKey(entry)) {
            unregisterImage(imageUrls.get(entry), entry);
        }
        imageResources.get(entry.gadgetName).remove(key);
        if (imageResources.get(entry.gadgetName).size() == 0) {
            imageResources.remove(entry.gadgetName);
        }
    }

    /**
     * Registers every path the key returns for the gadget, with the stored URLs using forward
     * slashes; an entry that already has URLs gets those released before the new ones are
     * recorded.
     */
    public static void loadSupportResource(Gadget gadget, SupportResource key) {
        String[] uris = key.getPaths(gadget);
        if (uris != null) {
            String[] urls = new String[uris.length];
            for (int j = 0; j < uris.length; j++) {
                urls[j] = new File(uris[j]).getPath().replace("\\", "/");
            }
            SupportEntry entry = (SupportEntry)ResourceManager.getEntry(gadget.getGadgetName(), key);

            // check if entry already registered
            if (supportUrls.containsKey(entry)) {
                String[] oldUrls = supportUrls.get(entry);
                // if new url is same as old, return
                if (Arrays.equals(oldUrls, urls)) {
                    return;
                }
                // remove old registration
                unregisterSupport(oldUrls, entry);
            }

            int i = 0;
            for (String uri : uris) {
                File file = new File(uri);
                String url = file.getPath();
                // The stored URL uses forward slashes while files is keyed by the File.getPath
                // form; getFile and isFileLoaded also try the backslash form, so either form can
                // be used for lookups.
                urls[i] = url.replace("\\", "/");

                log("\tLoading [" + key + "] for [" + gadget.getInfo().getName() + "]");
                // register new file
                if (!ResourceManager.isFileLoaded(url)) {
                    ResourceManager.registerFile(file);
                }
                i++;
            }
            // Registration happens after the loop, so usages gains this entry under the
            // forward-slash strings held in urls.
            registerSupport(urls, entry);
        }
        else {
            ResourceManager.unloadSupportResource(gadget, key);
        }
    }

    public static void unloadSupportResource(Gadget gadget, SupportResource key) {
        SupportEntry entry = (SupportEntry)getEntry(gadget.getGadgetName(), key);
        // remove from support urls
        if (supportUrls.containsKey(entry)) {
            unregisterSupport(supportUrls.get(entry), entry);
        }
        supportResources.get(entry.gadgetName).remove(key);
        if (supportResources.get(entry.gadgetName).size() == 0) {
            supportResources.remove(entry.gadgetName);
        }
    }

    /**
     * Goes through every image key, then every support key, so each one is loaded or, when the
     * gadget has no path for it, unloaded. Stack frame 2 is the method that called this one, and
     * it is used only in the log text.
     */
    public static void loadAllResources(Gadget gadget) {
        log("Loading all resources for gadget [" + gadget.getGadgetName() + "] from " + Thread.currentThread().getStackTrace()[2].getMethodName());
        for (ImageResource key : ImageResource.values()) {
            loadImageResource(gadget, key);
        }

        for (SupportResource key : SupportResource.values()) {
            loadSupportResource(gadget, key);
        }
    }

    /**
     * Unloads every key, even ones that were never loaded; getEntry creates an entry for each, and
     * the unload then removes it again.
     */
    public static void unloadAllResources(Gadget gadget) {
        log("Unloading all resources for gadget [" + gadget.getGadgetName() + "]");
        for (ImageResource key : ImageResource.values()) {
            unloadImageResource(gadget, key);
        }
        for (SupportResource key : SupportResource.values()) {
            unloadSupportResource(gadget, key);
        }
    }

    /**
     * Adds the entry to the URL's usage list at most once, so registering the same pair again does
     * not raise its count.
     */
    private static void registerImage(String url, ImageEntry entry) {
        imageUrls.put(entry, url);

        // add usage
        if (!usages.containsKey(url)) {
            usages.put(url, new ArrayList<>());
        }
        if (!usages.get(url).contains(entry)) {
            usages.get(url).add(entry);
        }
    }

    /**
     * Removes this entry's claim on the URL; the file and decoded image go only when no other
     * entry still uses the same URL string.
     */
    private static void unregisterImage(String url, ImageEntry entry) {
        imageUrls.remove(entry);
        if (usages.containsKey(url)) {
            usages.get(url).remove(entry);
            // if no usages exist, unload the file and image for this url
            if (usages.get(url).size() == 0) {
                usages.remove(url);
                unloadFile(url);
                unloadImageResource(url);
            }
        }
    }

    private static void registerSupport(String[] urls, SupportEntry entry) {
        supportUrls.put(entry, urls);

        for (String url : urls) {
            // add usage
            if (!usages.containsKey(url)) {
                usages.put(url, new ArrayList<>());
            }
            if (!usages.get(url).contains(entry)) {
                usages.get(url).add(entry);
            }
        }
    }

    /**
     * Same reference-count release as unregisterImage, applied to each URL of the support entry in
     * turn.
     */
    private static void unregisterSupport(String[] urls, SupportEntry entry) {
        supportUrls.remove(entry);
        for (String url : urls) {
            if (usages.containsKey(url)) {
                usages.get(url).remove(entry);
                // if no usages exist, unload the file and image for this url
                if (usages.get(url).size() == 0) {
                    usages.remove(url);
                    unloadFile(normalizePath(url));
                    unloadImageResource(normalizePath(url));
                }
            }
        }
    }

    /**
     * Like getFile, checks the exact key first and then the backslash form; null is reported as
     * not loaded.
     */
    public static boolean isFileLoaded(String url) {
        if (url == null) {
            return false;
        }
        else if (files.containsKey(url)){
            return true;
        }
        else {
            String norm = normalizePath(url);
            return norm != null ? files.containsKey(norm) : false;
        }
    }

    /**
     * Turns every forward slash into the platform's separator, the form File.getPath produces, so
     * "a/b/c.png" becomes "a\b\c.png" on Windows and stays as it is elsewhere.
     */
    private static String normalizePath(String url) {
        return url != null ? url.replace('/', File.separatorChar) : null;
    }

    private static boolean isImageLoaded(String url) {
        return images.containsKey(url);
    }

    private static void registerFile(File file) {
        if (file != null) {
            files.put(file.getPath(), file);
            log("Loaded file resource [" + file.getPath() + "]");
        }
    }

    private static void unloadFile(String url) {
        if (files.containsKey(url)) {
            files.remove(url);
            log("Unloaded file resource [" + url + "]");
        }
    }

    /**
     * Only ".gif" URLs, in any case, take the animated-GIF path (tryParse false); everything else
     * is decoded directly.
     */
    private static Image loadImageFile(String url) {
        return decodeImage(url, !(url != null && url.toLowerCase().endsWith(".gif")));
    }

    /**
     * Picks one decoding route per URL: an animated GIF frame re-encoded as a PNG, a BMP read
     * through ImageIO, or a plain ImageIO or Toolkit load. A GIF with only one frame yields null
     * from readGif and falls through to the plain route.
     */
    private static Image decodeImage(String url, boolean tryParse) {
        Image image = null;
        BufferedImage tmp = null;

        // check if animated gif
        BufferedImage gif = (!tryParse && url != null) ? readGif(url) : null;
        // check if bmp
        BufferedImage bmp = url.toUpperCase().endsWith(".BMP") ? readBmp(url) : null;

        if (gif != null) {
            // The frame is drawn onto a premultiplied ARGB buffer so it can be written out as a
            // PNG.
            tmp = new BufferedImage(gif.getWidth(null), gif.getHeight(null), BufferedImage.TYPE_INT_ARGB_PRE);
            tmp.getGraphics().drawImage(gif, 0, 0, null);

            File tempFile = null;

            try {
                String fileName = files.get(url).getName();
                // The temporary PNG keeps the registered file's name in the temp directory;
                // Toolkit loads images asynchronously, so the file is only marked for deletion at
                // JVM exit, not removed here.
                tempFile = new File(AdcSystem.getTempDirectory() + File.separator + fileName);
                ImageIO.write(tmp, "png", tempFile);
                image = Toolkit.getDefaultToolkit().createImage(tempFile.getAbsolutePath());
            }
            catch (IOException e) {
                // If writing the PNG fails, Toolkit loads the original GIF from the URL instead.
                image = Toolkit.getDefaultToolkit().getImage(url);
            }
            finally {
                if (tempFile != null) {
                    tempFile.deleteOnExit();
                }
            }
        }
        else if (bmp != null) {
            image = bmp;
        }
        else {
            try {
                File file = new File(url);
                if (file.exists()) {
                    image = ImageIO.read(file);
                }
                else {
                    // Toolkit.createImage does not throw for a missing path, so this branch can
                    // yield an Image that never finishes loading.
                    image = Toolkit.getDefaultToolkit().createImage(url);
                }
            }
            catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }

        return image;
    }

    /**
     * Reads only the header dimensions of the first image to check the pixel count before any full
     * decode. The suffix after the last dot selects the ImageIO reader by format name. For
     * example, 3840 x 2160 = 8,294,400 passes, while 4000 x 3000 = 12,000,000 fails. When there is
     * no URL or the header cannot be read, the check passes.
     */
    public static boolean isWithinSizeLimit(String url) {
        // get image pixel count from file only to perform pixel size check before image is processed
        String suffix = url == null || url.length() == 0 ? null : url.substring(url.lastIndexOf(".") + 1);
        Iterator<ImageReader> readers = suffix != null ? ImageIO.getImageReadersByFormatName(suffix) : null;
        if (readers != null && readers.hasNext()) {
            File file = new File(url);
            ImageReader reader = readers.next();
            try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
                if (in == null) {
                    return true;
                }
                reader.setInput(in);

                int area = reader.getWidth(0) * reader.getHeight(0);
                return (area <= maxDisplayPixels);
            }
            catch (IOException e) {
                ErrorLogger.logException(e);
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Integer division turns 8,294,400 into 8 before formatting, so the text reads "8 megapixels"
     * followed by the 3840 x 2160 dimensions.
     */
    public static String sizeLimitMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Image exceeds maximum size of ");
        sb.append(megapixelFormat.format(maxDisplayPixels/1000000)).append(" megapixels. ");
        sb.append("Please reduce pixel area to ");
        sb.append(displaySize.width).append(" x ").append(displaySize.height);
        sb.append(" or less.");
        return sb.toString();
    }

    /**
     * Reads frame index 1, the second frame, and returns it only when the GIF has more than one
     * frame; getNumImages(true) may scan the whole stream to count frames. The file comes from
     * files, so the URL must be registered in the same form.
     */
    private static BufferedImage readGif(String url) {
        BufferedImage image = null;
        File file = files.get(url);
        ImageReader reader = ImageIO.getImageReadersByFormatName("GIF").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            reader.setInput(in);
            // check that gif is animated
            if (reader.getNumImages(true) > 1) {
                image = reader.read(1);
            }
        }
        catch (IOException e) {
            ErrorLogger.logException(e);
        }
        return image;
    }

    /**
     * Checks the header size against maxCanvasPixels before decoding frame 0. An image that is too
     * large raises IllegalArgumentException carrying sizeLimitMessage; only IOException is caught
     * here, so that exception reaches the caller of getImage.
     */
    private static BufferedImage readBmp(String url) {
        BufferedImage image = null;
        File file = files.get(url);
        String suffix = url.substring(url.lastIndexOf(".") + 1);
        ImageReader reader = ImageIO.getImageReadersByFormatName(suffix).next();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) {
                return null;
            }
            reader.setInput(in);
            // enforce max image dimensions
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            int area = width * height;
            if (area <= maxCanvasPixels) {
                image = reader.read(0);
            }
            else {
                String msg = sizeLimitMessage();
                throw new IllegalArgumentException(msg);
            }
        }
        catch (IOException e) {
            ErrorLogger.logException(e);
        }
        return image;
    }

    /**
     * Flushes the cached image to release its pixel resources before dropping the reference; URLs
     * that were never decoded are ignored.
     */
    private static void unloadImageResource(String url) {
        if (images.containsKey(url)) {
            // flush image
            images.get(url).flush();
            // remove reference
            images.remove(url);

            log("Unloaded image resource [" + url + "]");
        }
    }

    /**
     * Returns the one entry for a gadget and key, creating and registering it on first request, so
     * entry identity stays stable across calls; keys of any other enum type give null.
     */
    private static ResourceEntry<?> getEntry(String gadgetName, Enum<?> key) {
        if (key instanceof ImageResource) {
            // check if gadget name and resource are mapped
            if (imageResources.containsKey(gadgetName) && imageResources.get(gadgetName).containsKey(key)) {
                return imageResources.get(gadgetName).get(key);
            }
            // if not, create the entry
            else {
                return createEntry(gadgetName, key);
            }
        }
        else if (key instanceof SupportResource) {
            // check if gadget name and resource are mapped
            if (supportResources.containsKey(gadgetName) && supportResources.get(gadgetName).containsKey(key)) {
                return supportResources.get(gadgetName).get(key);
            }
            // if not, create the entry
            else {
                return createEntry(gadgetName, key);
            }
        }
        else {
            return null;
        }
    }

    /**
     * The two instanceof checks are exclusive in practice, so exactly one branch runs; an inner
     * TreeMap is created the first time a gadget gets an entry of that kind.
     */
    private static ResourceEntry<?> createEntry(String gadgetName, Enum<?> key) {
        ResourceEntry<?> entry = null;

        if (key instanceof ImageResource) {
            entry = new ImageEntry(gadgetName, (ImageResource)key);
            if (!imageResources.containsKey(gadgetName)) {
                imageResources.put(gadgetName, new TreeMap<>());
            }
            imageResources.get(gadgetName).put((ImageResource)key, (ImageEntry)entry);
        }

        if (key instanceof SupportResource) {
            entry = new SupportEntry(gadgetName, (SupportResource)key);
            if (!supportResources.containsKey(gadgetName)) {
                supportResources.put(gadgetName, new TreeMap<>());
            }
            supportResources.get(gadgetName).put((SupportResource)key, (SupportEntry)entry);
        }

        return entry;
    }

    /**
     * Also matches on the last path segment after either separator, so "icon.png" matches both
     * "C:\res\icon.png" and "res/icon.png", but not "res/myicon.png".
     */
    public static boolean isReferenced(String filename) {
        // check for direct match
        if (usages.containsKey(filename)) {
            return true;
        }

        // check for match with filename only
        for (String entry : usages.keySet()) {
            if (entry.endsWith("\\" + filename) || entry.endsWith("/" + filename)) {
                return true;
            }
        }

        return false;
    }

    // logging is disabled
    private static void log(String msg) {}

    /**
     * Gadget counts are the number of gadget names with at least one entry; the support URL count
     * adds up the array lengths, so a URL shared by two entries counts twice.
     */
    public static void printSummary() {
        StringBuffer sb = new StringBuffer();
        int supportCount = 0;

        for (ResourceEntry<?> entry : supportUrls.keySet()) {
            supportCount += supportUrls.get(entry).length;
        }

        sb.append("\n========================================");
        sb.append("\n Resource Manager - Summary");
        sb.append("\n========================================");
        sb.append("\nRegistered image gadgets:\t").append(imageResources.size());
        sb.append("\nRegistered support gadgets:\t").append(supportResources.size());
        sb.append("\nRegistered image URLs:\t\t\t").append(imageUrls.size());
        sb.append("\nRegistered support URLs:\t").append(supportCount);
        sb.append("\nFiles:\t\t\t\t").append(files.size());
        sb.append("\nImages:\t\t\t\t").append(images.size());
        sb.append("\nSketches:\t\t\t").append(sketches.size());

        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

    /**
     * The keys come from imageResources itself, so getImageUrl finds the existing entry and
     * creates no new one while the map is being iterated.
     */
    public static void printImageDetails() {
        StringBuffer sb = new StringBuffer();

        sb.append("\n========================================");
        sb.append("\n Resource Manager - Image Details");
        sb.append("\n========================================");
        for (String gadget : imageResources.keySet()) {
            sb.append("\nGadget [").append(gadget).append("] - registered resources: ").append(imageResources.get(gadget).size());
            for (Enum<?> key : imageResources.get(gadget).keySet()) {
                if (key instanceof ImageResource) {
                    sb.append("\n\t{").append(key).append("} -> '").append(getImageUrl(gadget, (ImageResource)key)).append("'");
                }
            }
            sb.append("\n");
        }
        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

    /**
     * As in printImageDetails, getSupportUrls finds the existing entries; a key with no URLs
     * prints its heading with nothing below it.
     */
    public static void printSupportDetails() {
        StringBuffer sb = new StringBuffer();

        sb.append("\n========================================");
        sb.append("\n Resource Manager - Support Details");
        sb.append("\n========================================");

        for (String gadget : supportResources.keySet()) {
            sb.append("\nGadget [").append(gadget).append("] - registered resources: ").append(supportResources.get(gadget).size());
            for (Enum<?> key : supportResources.get(gadget).keySet()) {
                if (key instanceof SupportResource) {
                    String[] urls = getSupportUrls(gadget, (SupportResource)key);
                    sb.append("\n\t{").append(key).append("} ->");
                    for (String url : urls) {
                        sb.append("\n\t\t'").append(url).append("'");
                    }
                }
            }
            sb.append("\n");
        }
        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

    /**
     * Each line shows how many entries currently hold the URL, the same count that unregisterImage
     * and unregisterSupport bring down to zero before unloading.
     */
    public static void printUsage() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n========================================");
        sb.append("\n Resource Manager - Usage");
        sb.append("\n========================================");
        for (String key : usages.keySet()) {
            sb.append("\n").append(usages.get(key).size()).append(" references to [").append(key).append("]");
        }
        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

    /**
     * The key is the registered URL string, and the value is the file's absolute path as resolved
     * against the current working directory.
     */
    public static void printFiles() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n========================================");
        sb.append("\n Resource Manager - Files");
        sb.append("\n========================================");
        for (String url : files.keySet()) {
            sb.append("\n[").append(url).append("] -> ").append(files.get(url).getAbsolutePath());
        }
        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

    public static void printImages() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n========================================");
        sb.append("\n Resource Manager - Images");
        sb.append("\n========================================");
        // Only images decoded so far appear, since getImage fills this map lazily; the value is
        // the Image's toString.
        for (String url : images.keySet()) {
            sb.append("\n[").append(url).append("] -> ").append(String.valueOf(images.get(url)));
        }
        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

    public static void printSketches() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n========================================");
        sb.append("\n Resource Manager - Sketches");
        sb.append("\n========================================");
        // Lists cached sketches by image path, including any whose cached image is null, which
        // prints as "null".
        for (String url : sketches.keySet()) {
            sb.append("\n[").append(url).append("] -> ").append(String.valueOf(sketches.get(url)));
        }
        sb.append("\n========================================");
        System.out.println(sb.toString());
    }

}
